/*
 * Enumerates the named app actions: loading, image transforms, pushing, connection testing, the
 * service and the worklist.
 */
package dicom.feng.gao;

public enum EActions 
{
    EAction_Load,
    EAction_Invert,
    EAction_Windowing,
    EAction_Rotate,
    EAction_FlipH,
    EAction_FlipV,
    EAction_Zoom2Fit,
    EAction_Zoom121,
    EAction_Push,
    EAction_WorkList_Push,
    EAction_TestConnection,
	EAction_Service,
	EAction_WorkList,
	EAction_WorkList_Delete;
}
