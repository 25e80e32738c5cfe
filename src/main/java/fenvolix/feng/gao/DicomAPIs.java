/*
 * Wraps a native DICOM library through JNI: each public sdk_ method forwards to a private static
 * native method. The static calls load a file or do network work (echo, store service, worklist,
 * push) without an image. Each instance holds a native image handle and its file name, and all
 * instance calls but sdk_pushImage pass that handle as the first argument. The expected order is
 * loadDicomImage, the two-argument constructor, any image calls, then sdk_release, which zeroes
 * the handle. A single static notification handler is shared by all instances.
 */
package fenvolix.feng.gao;

public class DicomAPIs {
    /**
     * Native handle kept as a long; zero means no image. The default constructor and sdk_release
     * both leave it at zero, and sdk_release calls native code only when it is nonzero.
     */
    private long m_dicomPtr;
    /**
     * Path that sdk_pushImage sends; it is null for an instance built with the no-argument
     * constructor.
     */
    private String m_fileName;

    /**
     * Static and package-private, so one handler is shared by every instance and is readable by
     * other code in this package; nothing in this class reads it.
     */
    static DicomNotifications onJNINotification;

    /**
     * Overwrites whatever handler was set before; passing null clears it.
     */
    public static void DicomSetDataHandler( DicomNotifications handler )
    {
        onJNINotification = handler;
    }

    /**
     * Stores the handle as given without checking it; the value returned by loadDicomImage is the
     * one that fits, paired with the same file name so later pushes send that file.
     */
    public DicomAPIs(long dicomPtr, String fileName) {
        m_dicomPtr = dicomPtr;
        m_fileName=fileName;
    }

    /**
     * Gives an empty wrapper (handle 0, file name null); calling sdk_release on it makes no native
     * call.
     */
    public DicomAPIs() {
        this(0,null);
    }
    public long getHandle() { return m_dicomPtr; }

    public String getFilename() { return m_fileName; }
    /**
     * @param dicomFileName
     * @return the dicom pointer returned by the native loader
     */
    public static long loadDicomImage(String dicomFileName) {
        // Returns the raw handle from native code; nothing is wrapped until the caller passes it
        // to the constructor.
        return pLoadDicomImage(dicomFileName);
    }

    private static native long pLoadDicomImage(String dicomFileName);

    /**
     * Static, so it needs no loaded image; the int result comes straight from native code.
     */
    public static int sdk_echoPeer(String hostname, String aet, int port) {
        return echoPeer(hostname, aet, port);
    }

    private static native int echoPeer(String hostname, String aet, int port);

    /**
     * All four arguments, including stop, are passed through unchanged.
     */
    public static int sdk_startStoreSCP(String ourAet, String storagePath, int port, int stop) {
        return startStoreSCP(ourAet, storagePath, port, stop);
    }

    private static native int startStoreSCP(String ourAet, String storagePath, int port, int stop);

    public static int sdk_getWorkList(String worklistFileName) {
        return getWorkList(worklistFileName);
    }

    private static native int getWorkList(String worklistFileName);

    /**
     * Uses the same native pushImage as sdk_pushImage, but with an explicit path instead of the
     * stored file name.
     */
    public static int sdk_pushWorkListImage(String filepath, String hostname, String aet, int port) {
        return pushImage(filepath, hostname, aet, port);
    }

    private static native int pushImage(String filepath, String hostname, String aet, int port);

    private static native int processNextFrames(long dicomPtr, long numberOfFrames);

    /**
     * The native int result is widened to long on return.
     */
    public long sdk_processNextFrames(long numberOfFrames) {
        return processNextFrames(m_dicomPtr, numberOfFrames);
    }

    private static native int getStatus(long dicomPtr);

    public int sdk_getStatus() {
        return getStatus(m_dicomPtr);
    }

    private static native long getFrameCount(long dicomPtr);

    public long sdk_getFrameCount() {
        return getFrameCount(m_dicomPtr);
    }

    private static native long getFirstFrame(long dicomPtr);

    public long sdk_getFirstFrame() {
        return getFirstFrame(m_dicomPtr);
    }

    private static native long getRepresentativeFrame(long dicomPtr);

    public long sdk_getRepresentativeFrame() {
        return getRepresentativeFrame(m_dicomPtr);
    }

    private static native long getWidth(long dicomPtr);

    public long sdk_getWidth() {
        return getWidth(m_dicomPtr);
    }

    private static native long getHeight(long dicomPtr);

    public long sdk_getHeight() {
        return getHeight(m_dicomPtr);
    }

    private static native double[] getMinMaxValues(long dicomPtr, double minValue, double maxValue, int outputSelection);

    /**
     * Always passes 0 for both minValue and maxValue, so only outputSelection and the handle vary;
     * the returned array comes from native code as is.
     */
    public double[] sdk_getMinMaxValues(int outputSelection) {
        return getMinMaxValues(m_dicomPtr, 0, 0, outputSelection);
    }

    private static native double getWidthHeightRatio(long dicomPtr);

    public double sdk_getWidthHeightRatio() {
        return getWidthHeightRatio(m_dicomPtr);
    }

    private static native double getHeightWidthRatio(long dicomPtr);

    public double sdk_getHeightWidthRatio() {
        return getHeightWidthRatio(m_dicomPtr);
    }

    private static native int setWidthHeightRatio(long dicomPtr, double ratio);

    public int sdk_setWidthHeightRatio(double ratio) {
        return setWidthHeightRatio(m_dicomPtr, ratio);
    }

    private static native int setHeightWidthRatio(long dicomPtr, double ratio);

    public int sdk_setHeightWidthRatio(double ratio) {
        return setHeightWidthRatio(m_dicomPtr, ratio);
    }

    private static native int isOutputValueUnused(long dicomPtr, long outputData);

    public int sdk_isOutputValueUnused(long outputData) {
        return isOutputValueUnused(m_dicomPtr, outputData);
    }

    private static native long getOutputDataSize(long dicomPtr, int wantedBytesPerSample);

    public long sdk_getOutputDataSize(int wantedBytesPerSample) {
        return getOutputDataSize(m_dicomPtr, wantedBytesPerSample);
    }

    /**
     * The bytes come back in a new array from native code; index is a long start position and
     * count an int.
     */
    public byte[] sdk_getRGBData(int planeValue,  long index, int count) {
        return getRGBData(m_dicomPtr,planeValue,index,count);
    }

    private native static byte[] getRGBData(long dicomPtr,int planeValue, long index, int count);

    private static native byte[] getOutputData(long dicomPtr, int bytesPerSample, long index, int count);

    /**
     * get pixel data
     * @param bytesPerSample
     * @param index start index
     * @param count counts to be retrieved
     */
    public byte[] sdk_getOutputData(int bytesPerSample, long index, int count) {
        // Returns the array from native code directly; index and count are forwarded unchanged.
        return getOutputData(m_dicomPtr, bytesPerSample, index, count);
    }

    private static native void getRowData(long dicomPtr, int irow, long offset, int bytesperSample, int isize, byte[] bArray);

    public void sdk_getRowData(int irow, long offset, int bytesperSample, int isize, byte[] dstByteArray) {
        // Unlike sdk_getOutputData, no array is returned: the caller allocates dstByteArray, and
        // the native call fills it.
        getRowData(m_dicomPtr, irow, offset, bytesperSample, isize, dstByteArray);
    }

    private static native int getDepth(long dicomPtr);

    public int sdk_getDepth() {
        return getDepth(m_dicomPtr);
    }

    private static native void deleteOutputData(long dicomPtr);

    public void sdk_deleteOutputData() {
        deleteOutputData(m_dicomPtr);
    }

    private static native int isMonochrome(long dicomPtr);

    public int sdk_isMonochrome() {
        return isMonochrome(m_dicomPtr);
    }

    private static native int hasSOPclassUID(long dicomPtr, String uid);

    public int sdk_hasSOPclassUID(String uid) {
        return hasSOPclassUID(m_dicomPtr, uid);
    }


    ///
    /// setup voi functions
    ///========================
    ///
    private static native int setNoDisplayFunction(long dicomPtr);

    public int sdk_setNoDisplayFunction() {
        return setNoDisplayFunction(m_dicomPtr);
    }

    private static native int deleteDisplayLUT(long dicomPtr, int wantedDepth);

    public int sdk_deleteDisplayLUT(int wantedDepth) {
        return deleteDisplayLUT(m_dicomPtr, wantedDepth);
    }

    private static native int setNoVoiTransformation(long dicomPtr);

    public int sdk_setNoVoiTransformation(int wantedDepth) {
        // Forwards only the handle to native code.
        return setNoVoiTransformation(m_dicomPtr);
    }

    private static native int setMinMaxWindow(long dicomPtr, int forceVoilut);

    public int sdk_setMinMaxWindow(int forceVoilut) {
        return setMinMaxWindow(m_dicomPtr, forceVoilut);
    }

    private static native int setHistogramWindow(long dicomPtr, double percent);

    public int sdk_setHistogramWindow(double percent) {
        return setHistogramWindow(m_dicomPtr, percent);
    }

    private static native int setRoiWindow(long dicomPtr, long left, long top, long right, long bottom, long inverse);

    public int sdk_setRoiWindow(long left, long top, long right, long bottom, long inverse) {
        return setRoiWindow(m_dicomPtr, left, top, right, bottom, inverse);
    }

    private static native int setWindow(long dicomPtr, double center, double width);

    public int sdk_setWindow(double center, double width) {
        // With two arguments this overload applies. For example, sdk_setWindow(40, 400) has int
        // arguments, which Java widens to double, so it sets center 40 and width 400.
        return setWindow(m_dicomPtr, center, width);
    }

    private static native int setWindowByIdx(long dicomPtr, int idx);

    /**
     * The one-argument overload selects a stored window by index. sdk_setWindow(0) takes this
     * path, while two numbers take the center and width path.
     */
    public int sdk_setWindow(int idx) {
        return setWindowByIdx(m_dicomPtr, idx);
    }

    private static native double[] getWindow(long dicomPtr, double dflt_center, double dflt_width);

    public boolean sdk_getWindow(double[] result) {
        // Both default arguments are always passed as 0.
        double[] dTmp = getWindow(m_dicomPtr, 0, 0);
        // A null native result returns false and leaves the caller's array untouched.
        if (dTmp == null) return false;

        // Copies the center into result[0] and the width into result[1], so result must hold at
        // least two elements.
        result[0] = dTmp[0];
        result[1] = dTmp[1];
        return true;
    }

    private static native long getWindowCount(long dicomPtr);

    public long sdk_getWindowCount() {
        return getWindowCount(m_dicomPtr);
    }


    /// OVERLAY functions
    ///====================
    private static native int removeOverlay(long dicomPtr, int idxOvl);

    /**
     * The int from native code is widened to long; sdk_removeAllOverlays and sdk_isOverlayVisible
     * do the same.
     */
    public long sdk_removeOverlay(int idxOvl) {
        return removeOverlay(m_dicomPtr, idxOvl);
    }

    private static native int removeAllOverlays(long dicomPtr);

    public long sdk_removeAllOverlays() {
        return removeAllOverlays(m_dicomPtr);
    }

    private static native int isOverlayVisible(long dicomPtr, int idxOvl, int nTimesValue);

    public long sdk_isOverlayVisible(int idxOvl, int nTimesValue) {
        return isOverlayVisible(m_dicomPtr, idxOvl, nTimesValue);
    }

    private static native int showOverlayWithIdx(long dicomPtr, int idxOvl, int nOverlayIndex);

    /**
     * The overload is chosen by the static type of the second argument. sdk_showOverlay(1, 2) has
     * an int second argument and reaches showOverlayWithIdx; sdk_showOverlay(1, (short) 2) reaches
     * showOverlayWithVal.
     */
    public int sdk_showOverlay(int idxOvl, int nTimesValue) {
        return showOverlayWithIdx(m_dicomPtr, idxOvl, nTimesValue);
    }

    private static native int showOverlayWithVal(long dicomPtr, int idxOvl, short nOverlayValue);

    /**
     * Only a value typed as short, such as a cast or a short variable, selects this overload; a
     * plain int literal goes to the int version.
     */
    public int sdk_showOverlay(int idxOvl, short nTimesValue) {
        return showOverlayWithVal(m_dicomPtr, idxOvl, nTimesValue);
    }

    private static native int showAllOverlays(long dicomPtr, int graphicValue);

    public int sdk_showAllOverlays(int graphicValue) {
        return showAllOverlays(m_dicomPtr, graphicValue);
    }

    private static native int hideOverlay(long dicomPtr, int idxOvl, int nTimesValue);

    public int sdk_hideOverlay(int idxOvl, int nTimesValue) {
        return hideOverlay(m_dicomPtr, idxOvl, nTimesValue);
    }


    private static native int hideAllOverlays(long dicomPtr, int graphicValue);

    public int sdk_hideAllOverlays(int graphicValue) {
        return hideAllOverlays(m_dicomPtr, graphicValue);
    }

    private static native int placeOverlay(long dicomPtr, int idxOvl, int group, int element, int value);

    /**
     * group, element and value are forwarded as ints unchanged with the overlay index.
     */
    public int sdk_placeOverlay(int idxOvl, int group, int element, int value) {
        return placeOverlay(m_dicomPtr, idxOvl, group, element, value);
    }

    private static native int getOverlayCount(long dicomPtr, int nProcessedOverlayData);

    public int sdk_getOverlayCount(int nProcessedOverlayData) {
        return getOverlayCount(m_dicomPtr, nProcessedOverlayData);
    }


    private static native int getOverlayGroupNumber(long dicomPtr, int nProcessedOverlayData, int idxOvl);

    public int sdk_getOverlayGroupNumber(int nProcessedOverlayData, int idxOvl) {
        return getOverlayGroupNumber(m_dicomPtr, nProcessedOverlayData, idxOvl);
    }

    /**
     * Returns the String built by native code.
     */
    public String sdk_getOverlayLabel(int nProcessedOverlayData, int idxOvl) {
        return getOverlayLabel(m_dicomPtr, nProcessedOverlayData, idxOvl);
    }
    private native static String getOverlayLabel(long dicomPtr, int nProcessedOverlayData,int idxOvl);


    public String sdk_getOverlayDescription(int nProcessedOverlayData, int idxOvl) {
        return getOverlayDescription(m_dicomPtr, nProcessedOverlayData, idxOvl);
    }
    private native static String getOverlayDescription(long dicomPtr, int nProcessedOverlayData,int idxOvl);


    private static native void deleteOverlayData(long dicomPtr);

    public void sdk_deleteOverlayData() {
        deleteOverlayData(m_dicomPtr);
    }


    ///
    /// Image functions
    ///===================
    //
    private static native int flipImage(long dicomPtr, int flipHorz, int flipVert);

    public int sdk_flipImage(int flipHorz, int flipVert) {
        return flipImage(m_dicomPtr, flipHorz, flipVert);
    }

    private static native int rotateImage(long dicomPtr, int nrotate);

    public int sdk_rotateImage(int rotate) {
        return rotateImage(m_dicomPtr, rotate);
    }

    private static native int writeBMP(long dicomPtr, String filename, int renderingMode, long outputValue);

    public int sdk_writeBMP(String filename, int rendering, long smallestOutputValue) {
        // The rendering mode and smallest output value are forwarded to native code unchanged.
        return writeBMP(m_dicomPtr, filename, rendering, smallestOutputValue);
    }

    private static native void releaseImage(long dicomPtr);

    public void sdk_release() {
        // The nonzero check plus the zeroing on the next line make repeat calls harmless: a second
        // call sees 0 and skips native code. After release, other instance calls pass 0 as the
        // handle.
        if (m_dicomPtr!=0) releaseImage(m_dicomPtr);
        m_dicomPtr=0;
    }


    public int sdk_pushImage(String hostname, String aet, int port) {
        // Uses only the stored file name, never the handle, so it still works after sdk_release.
        // If the no-argument constructor was used, null is passed as the path.
        return pushImage(m_fileName, hostname, aet, port);
    }

}
