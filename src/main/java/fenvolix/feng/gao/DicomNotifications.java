package fenvolix.feng.gao;

/**
 * Startpoint for JNI data transport
 */

public interface DicomNotifications {
    /**
     * Notify_callback takes a command code; the data callbacks take an int handle, whereas
     * DicomAPIs stores handles as long.
     */
    public void Notify_callback(int command, String what);
    public void IntData_callback(int handle, int w, int h);
    public void DoubleData_callback(int handle, double min, double max);
}
