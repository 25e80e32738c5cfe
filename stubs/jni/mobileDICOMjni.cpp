/*
 * Stand-in for the native library mobileDICOMjni: the native side of fenvolix.feng.gao.DicomAPIs,
 * written on DCMTK. A handle is a DicomImage pointer. Results and messages go back through the
 * static DicomAPIs.onJNINotification: 0 notice or error, 3 data set complete, 4 one data set row
 * (group@!@element@!@name@!@VR@!@VM@!@value), 7 Store SCP started, 8 Store SCP log line, 9 Store
 * SCP stopped, 10 "Received DICOM file: <path>", 11 work list entry patient@!@study@!@series@!@path.
 */
#include <jni.h>

#include "dcmtk/config/osconfig.h"
#include "dcmtk/dcmdata/dctk.h"
#include "dcmtk/dcmdata/dcrledrg.h"
#include "dcmtk/dcmimgle/dcmimage.h"
#include "dcmtk/dcmimage/diregist.h"
#include "dcmtk/dcmjpeg/djdecode.h"
#include "dcmtk/dcmjpls/djdecode.h"
#include "dcmtk/dcmnet/dstorscp.h"
#include "dcmtk/dcmnet/scu.h"

#include <atomic>
#include <chrono>
#include <cstring>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

#define FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_fenvolix_feng_gao_DicomAPIs_##name

static const std::string GLUE = "@!@";

// The Store SCP: one at a time; a stop request ends it after its current association or within
// its one-second connection timeout.
static std::mutex g_scpLock;
static std::atomic<bool> g_scpRunning(false);
static std::atomic<bool> g_scpStop(false);
static std::string g_ourAet = "MOBILEDICOM"; // replaced by the AE title the Store SCP starts with

/** Calls DicomAPIs.onJNINotification.Notify_callback(code, text), when a handler is set. */
static void notify(JNIEnv *env, jclass cls, int code, const std::string &text)
{
    jfieldID field = env->GetStaticFieldID(cls, "onJNINotification", "Lfenvolix/feng/gao/DicomNotifications;");
    jobject handler = env->GetStaticObjectField(cls, field);
    if (handler == NULL)
        return;
    // DICOM text is taken as Latin-1, which JNI's modified UTF-8 would reject.
    std::vector<jchar> chars(text.begin(), text.end());
    for (size_t i = 0; i < chars.size(); i++)
        chars[i] = (unsigned char)text[i];
    jstring jtext = env->NewString(chars.data(), (jsize)chars.size());
    jclass handlerClass = env->GetObjectClass(handler);
    env->CallVoidMethod(handler, env->GetMethodID(handlerClass, "Notify_callback", "(ILjava/lang/String;)V"), code, jtext);
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
    env->DeleteLocalRef(handlerClass);
    env->DeleteLocalRef(jtext);
    env->DeleteLocalRef(handler);
}

static std::string str(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return "";
    const char *chars = env->GetStringUTFChars(s, NULL);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

static jdoubleArray pair(JNIEnv *env, double a, double b)
{
    jdoubleArray result = env->NewDoubleArray(2);
    jdouble values[2] = {a, b};
    env->SetDoubleArrayRegion(result, 0, 2, values);
    return result;
}

static jbyteArray bytes(JNIEnv *env, const void *data, unsigned long size, jlong index, jint count)
{
    if (data == NULL || index < 0 || (unsigned long)index > size)
        return NULL;
    unsigned long n = size - index;
    if (count > 0 && (unsigned long)count < n)
        n = count;
    jbyteArray result = env->NewByteArray((jsize)n);
    if (result != NULL)
        env->SetByteArrayRegion(result, 0, (jsize)n, (const jbyte *)data + index);
    return result;
}

static inline DicomImage *image(jlong handle)
{
    return (DicomImage *)(intptr_t)handle;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *, void *)
{
    OFLog::configure(OFLogger::ERROR_LOG_LEVEL);
    DJDecoderRegistration::registerCodecs();
    DJLSDecoderRegistration::registerCodecs();
    DcmRLEDecoderRegistration::registerCodecs();
    return JNI_VERSION_1_6;
}

/** One code-4 row per element: group, element, name, VR, VM and value. */
static void sendRows(JNIEnv *env, jclass cls, DcmItem *item)
{
    for (unsigned long i = 0; i < item->card(); i++) {
        DcmElement *element = item->getElement(i);
        DcmTag tag = element->getTag();
        char group[8], elem[8];
        snprintf(group, sizeof group, "%04X", tag.getGTag());
        snprintf(elem, sizeof elem, "%04X", tag.getETag());
        OFString value;
        DcmEVR vr = element->ident();
        if (vr == EVR_SQ)
            value = "(sequence)";
        else if (vr == EVR_OB || vr == EVR_OW || vr == EVR_OF || vr == EVR_OD || vr == EVR_OL || vr == EVR_UN
                 || vr == EVR_pixelSQ || tag == DCM_PixelData)
            value = "(" + std::to_string(element->getLength()) + " bytes)";
        else
            element->getOFStringArray(value);
        std::string row = std::string(group) + GLUE + elem + GLUE + tag.getTagName() + GLUE + tag.getVRName()
            + GLUE + std::to_string(element->getVM()) + GLUE + value.c_str();
        notify(env, cls, 4, row);
    }
}

FN(jlong, pLoadDicomImage)(JNIEnv *env, jclass cls, jstring jfile)
{
    std::string file = str(env, jfile);
    DcmFileFormat *fileformat = new DcmFileFormat();
    OFCondition status = fileformat->loadFile(file.c_str());
    if (status.bad()) {
        delete fileformat;
        notify(env, cls, 0, "Cannot load " + file + ": " + status.text());
        return 0;
    }
    E_TransferSyntax xfer = fileformat->getDataset()->getOriginalXfer();
    DicomImage *img = new DicomImage(fileformat, xfer, CIF_TakeOverExternalDataset);
    if (img->getStatus() != EIS_Normal) {
        notify(env, cls, 0, "Cannot show " + file + ": " + DicomImage::getString(img->getStatus()));
        delete img;
        return 0;
    }
    sendRows(env, cls, fileformat->getMetaInfo());
    sendRows(env, cls, fileformat->getDataset());
    notify(env, cls, 3, "Data set loaded");
    return (jlong)(intptr_t)img;
}

FN(void, releaseImage)(JNIEnv *, jclass, jlong h) { delete image(h); }

// ---- image data and frames
FN(jint, processNextFrames)(JNIEnv *, jclass, jlong h, jlong n) { return h ? image(h)->processNextFrames(n) : 0; }
FN(jint, getStatus)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getStatus() : EIS_InvalidDocument; }
FN(jlong, getFrameCount)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getFrameCount() : 0; }
FN(jlong, getFirstFrame)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getFirstFrame() : 0; }
FN(jlong, getRepresentativeFrame)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getRepresentativeFrame() : 0; }
FN(jlong, getWidth)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getWidth() : 0; }
FN(jlong, getHeight)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getHeight() : 0; }
FN(jint, getDepth)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getDepth() : 0; }
FN(jint, isMonochrome)(JNIEnv *, jclass, jlong h) { return h ? image(h)->isMonochrome() : 0; }
FN(jdouble, getWidthHeightRatio)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getWidthHeightRatio() : 0; }
FN(jdouble, getHeightWidthRatio)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getHeightWidthRatio() : 0; }
FN(jint, setWidthHeightRatio)(JNIEnv *, jclass, jlong h, jdouble r) { return h ? image(h)->setWidthHeightRatio(r) : 0; }
FN(jint, setHeightWidthRatio)(JNIEnv *, jclass, jlong h, jdouble r) { return h ? image(h)->setHeightWidthRatio(r) : 0; }
FN(jint, isOutputValueUnused)(JNIEnv *, jclass, jlong h, jlong v) { return h ? image(h)->isOutputValueUnused(v) : 0; }
FN(jlong, getOutputDataSize)(JNIEnv *, jclass, jlong h, jint bits) { return h ? image(h)->getOutputDataSize(bits) : 0; }
FN(void, deleteOutputData)(JNIEnv *, jclass, jlong h) { if (h) image(h)->deleteOutputData(); }

FN(jint, hasSOPclassUID)(JNIEnv *env, jclass, jlong h, jstring uid)
{
    return h ? image(h)->hasSOPclassUID(str(env, uid).c_str()) : 0;
}

FN(jbyteArray, getOutputData)(JNIEnv *env, jclass, jlong h, jint bits, jlong index, jint count)
{
    if (!h)
        return NULL;
    const void *data = image(h)->getOutputData(bits);
    return bytes(env, data, image(h)->getOutputDataSize(bits), index, count);
}

/** One plane of the 8-bit output: the whole image when monochrome, else red, green or blue. */
FN(jbyteArray, getRGBData)(JNIEnv *env, jclass, jlong h, jint plane, jlong index, jint count)
{
    if (!h || image(h)->getOutputData(8, 0, 1) == NULL)
        return NULL;
    return bytes(env, image(h)->getOutputPlane(plane), image(h)->getWidth() * image(h)->getHeight(), index, count);
}

/** Copies size bytes of row irow of the output, from offset bytes into the row, into the array. */
FN(void, getRowData)(JNIEnv *env, jclass, jlong h, jint irow, jlong offset, jint bits, jint size, jbyteArray array)
{
    if (!h)
        return;
    DicomImage *img = image(h);
    const unsigned char *data = (const unsigned char *)img->getOutputData(bits);
    unsigned long total = img->getOutputDataSize(bits);
    unsigned long rowBytes = img->getHeight() ? total / img->getHeight() : 0;
    unsigned long start = irow * rowBytes + offset;
    if (data == NULL || irow < 0 || offset < 0 || size < 0 || start + size > total || size > env->GetArrayLength(array))
        return;
    env->SetByteArrayRegion(array, 0, size, (const jbyte *)data + start);
}

// ---- VOI
FN(jint, setNoDisplayFunction)(JNIEnv *, jclass, jlong h) { return h ? image(h)->setNoDisplayFunction() : 0; }
FN(jint, deleteDisplayLUT)(JNIEnv *, jclass, jlong h, jint depth) { return h ? image(h)->deleteDisplayLUT(depth) : 0; }
FN(jint, setNoVoiTransformation)(JNIEnv *, jclass, jlong h) { return h ? image(h)->setNoVoiTransformation() : 0; }
FN(jint, setMinMaxWindow)(JNIEnv *, jclass, jlong h, jint idx) { return h ? image(h)->setMinMaxWindow(idx) : 0; }
FN(jint, setHistogramWindow)(JNIEnv *, jclass, jlong h, jdouble p) { return h ? image(h)->setHistogramWindow(p) : 0; }
FN(jint, setWindow)(JNIEnv *, jclass, jlong h, jdouble c, jdouble w) { return h ? image(h)->setWindow(c, w) : 0; }
FN(jint, setWindowByIdx)(JNIEnv *, jclass, jlong h, jint idx) { return h && idx >= 0 ? image(h)->setWindow((unsigned long)idx) : 0; }
FN(jlong, getWindowCount)(JNIEnv *, jclass, jlong h) { return h ? image(h)->getWindowCount() : 0; }

FN(jint, setRoiWindow)(JNIEnv *, jclass, jlong h, jlong left, jlong top, jlong width, jlong height, jlong frame)
{
    return h ? image(h)->setRoiWindow(left, top, width, height, frame) : 0;
}

FN(jdoubleArray, getWindow)(JNIEnv *env, jclass, jlong h, jdouble center, jdouble width)
{
    return h && image(h)->getWindow(center, width) ? pair(env, center, width) : NULL;
}

FN(jdoubleArray, getMinMaxValues)(JNIEnv *env, jclass, jlong h, jdouble min, jdouble max, jint mode)
{
    return h && image(h)->getMinMaxValues(min, max, mode) ? pair(env, min, max) : NULL;
}

// ---- overlays
FN(jint, removeOverlay)(JNIEnv *, jclass, jlong h, jint group) { return h ? image(h)->removeOverlay(group) : 0; }
FN(jint, removeAllOverlays)(JNIEnv *, jclass, jlong h) { return h ? image(h)->removeAllOverlays() : 0; }
FN(jint, isOverlayVisible)(JNIEnv *, jclass, jlong h, jint plane, jint idx) { return h ? image(h)->isOverlayVisible(plane, idx) : 0; }
FN(jint, showOverlayWithIdx)(JNIEnv *, jclass, jlong h, jint plane, jint idx) { return h ? image(h)->showOverlay(plane, (unsigned int)idx) : 0; }
FN(jint, showOverlayWithVal)(JNIEnv *, jclass, jlong h, jint plane, jshort v) { return h ? image(h)->showOverlay(plane, (Uint16)v) : 0; }
FN(jint, showAllOverlays)(JNIEnv *, jclass, jlong h, jint idx) { return h ? image(h)->showAllOverlays((unsigned int)idx) : 0; }
FN(jint, hideOverlay)(JNIEnv *, jclass, jlong h, jint plane, jint idx) { return h ? image(h)->hideOverlay(plane, idx) : 0; }
FN(jint, hideAllOverlays)(JNIEnv *, jclass, jlong h, jint idx) { return h ? image(h)->hideAllOverlays(idx) : 0; }
FN(jint, placeOverlay)(JNIEnv *, jclass, jlong h, jint plane, jint left, jint top, jint idx) { return h ? image(h)->placeOverlay(plane, left, top, idx) : 0; }
FN(jint, getOverlayCount)(JNIEnv *, jclass, jlong h, jint idx) { return h ? image(h)->getOverlayCount(idx) : 0; }
FN(jint, getOverlayGroupNumber)(JNIEnv *, jclass, jlong h, jint idx, jint plane) { return h ? image(h)->getOverlayGroupNumber(plane, idx) : 0; }
FN(void, deleteOverlayData)(JNIEnv *, jclass, jlong h) { if (h) image(h)->deleteOverlayData(); }

FN(jstring, getOverlayLabel)(JNIEnv *env, jclass, jlong h, jint idx, jint plane)
{
    const char *text = h ? image(h)->getOverlayLabel(plane, idx) : NULL;
    return text ? env->NewStringUTF(text) : NULL;
}

FN(jstring, getOverlayDescription)(JNIEnv *env, jclass, jlong h, jint idx, jint plane)
{
    const char *text = h ? image(h)->getOverlayDescription(plane, idx) : NULL;
    return text ? env->NewStringUTF(text) : NULL;
}

// ---- transforms and export
FN(jint, flipImage)(JNIEnv *, jclass, jlong h, jint horz, jint vert) { return h ? image(h)->flipImage(horz, vert) : 0; }
FN(jint, rotateImage)(JNIEnv *, jclass, jlong h, jint degree) { return h ? image(h)->rotateImage(degree) : 0; }

FN(jint, writeBMP)(JNIEnv *env, jclass, jlong h, jstring file, jint bits, jlong frame)
{
    return h ? image(h)->writeBMP(str(env, file).c_str(), bits, frame) : 0;
}

// ---- network
/** Opens an association from our AE title to the peer with one context for the SOP class. */
static OFCondition connect(DcmSCU &scu, const std::string &host, const std::string &aet, int port,
                           const char *sopClass, OFList<OFString> &syntaxes)
{
    scu.setAETitle(g_ourAet.c_str());
    scu.setPeerHostName(host.c_str());
    scu.setPeerAETitle(aet.c_str());
    scu.setPeerPort((Uint16)port);
    scu.setConnectionTimeout(10);
    scu.setACSETimeout(10);
    scu.setDIMSETimeout(30);
    scu.addPresentationContext(sopClass, syntaxes);
    OFCondition cond = scu.initNetwork();
    return cond.good() ? scu.negotiateAssociation() : cond;
}

/** C-ECHO; the callers pass the peer's host first and its AE title second. */
FN(jint, echoPeer)(JNIEnv *env, jclass cls, jstring jhost, jstring jaet, jint port)
{
    std::string host = str(env, jhost), aet = str(env, jaet);
    std::string peer = aet + "@" + host + ":" + std::to_string(port);
    DcmSCU scu;
    OFList<OFString> syntaxes;
    syntaxes.push_back(UID_LittleEndianImplicitTransferSyntax);
    OFCondition cond = connect(scu, host, aet, port, UID_VerificationSOPClass, syntaxes);
    if (cond.good())
        cond = scu.sendECHORequest(0);
    if (cond.good()) {
        scu.releaseAssociation();
        notify(env, cls, 0, "Echo to " + peer + " succeeded");
        return 0;
    }
    notify(env, cls, 0, "Echo to " + peer + " failed: " + cond.text());
    return -1;
}

/** C-STORE of one file. */
FN(jint, pushImage)(JNIEnv *env, jclass cls, jstring jfile, jstring jhost, jstring jaet, jint port)
{
    std::string file = str(env, jfile), host = str(env, jhost), aet = str(env, jaet);
    std::string peer = aet + "@" + host + ":" + std::to_string(port);
    DcmFileFormat fileformat;
    OFCondition cond = fileformat.loadFile(file.c_str());
    OFString sopClass;
    if (cond.good())
        cond = fileformat.getDataset()->findAndGetOFString(DCM_SOPClassUID, sopClass);
    if (cond.bad()) {
        notify(env, cls, 0, "Cannot send " + file + ": " + cond.text());
        return -1;
    }
    std::string xfer = DcmXfer(fileformat.getDataset()->getOriginalXfer()).getXferID();
    DcmSCU scu;
    OFList<OFString> syntaxes;
    syntaxes.push_back(xfer.c_str());
    if (xfer != UID_LittleEndianExplicitTransferSyntax)
        syntaxes.push_back(UID_LittleEndianExplicitTransferSyntax);
    if (xfer != UID_LittleEndianImplicitTransferSyntax)
        syntaxes.push_back(UID_LittleEndianImplicitTransferSyntax);
    scu.setDatasetConversionMode(OFTrue);
    cond = connect(scu, host, aet, port, sopClass.c_str(), syntaxes);
    Uint16 status = 0;
    if (cond.good()) {
        T_ASC_PresentationContextID id = scu.findAnyPresentationContextID(sopClass, xfer.c_str());
        cond = id == 0 ? makeOFCondition(0, 1, OF_error, "peer accepts no presentation context for this image")
                       : scu.sendSTORERequest(id, "", fileformat.getDataset(), status);
        scu.releaseAssociation();
    }
    if (cond.good() && status == STATUS_Success) {
        notify(env, cls, 0, "Sent " + file + " to " + peer);
        return 0;
    }
    notify(env, cls, 0, "Sending " + file + " to " + peer + " failed: "
           + (cond.good() ? "status " + std::to_string(status) : std::string(cond.text())));
    return -1;
}

class StoreSCP : public DcmStorageSCP
{
public:
    StoreSCP(JNIEnv *env, jclass cls) : m_env(env), m_cls(cls) {}

protected:
    OFBool stopAfterConnectionTimeout() override { return g_scpStop; }
    OFBool stopAfterCurrentAssociation() override { return g_scpStop; }

    void notifyAssociationRequest(const T_ASC_Parameters &params, DcmSCPActionType &desiredAction) override
    {
        DcmStorageSCP::notifyAssociationRequest(params, desiredAction);
        notify(m_env, m_cls, 8, std::string("Association from ") + params.DULparams.callingAPTitle + " at "
               + params.DULparams.callingPresentationAddress);
    }

    void notifyInstanceStored(const OFString &filename, const OFString &, const OFString &, DcmDataset *) const override
    {
        notify(m_env, m_cls, 10, std::string("Received DICOM file: ") + filename.c_str());
    }

private:
    JNIEnv *m_env;
    jclass m_cls;
};

/** stop 0 runs a Store SCP in the calling thread until a call with stop 1 stops it. */
FN(jint, startStoreSCP)(JNIEnv *env, jclass cls, jstring jaet, jstring jfolder, jint port, jint stop)
{
    if (stop != 0) {
        if (g_scpRunning)
            g_scpStop = true;
        return 0;
    }
    // A stop that is under way is waited for, so a restart can take the port again.
    std::unique_lock<std::mutex> lock(g_scpLock, std::defer_lock);
    for (int i = 0; i < 50 && !lock.try_lock(); i++)
        std::this_thread::sleep_for(std::chrono::milliseconds(100));
    if (!lock.owns_lock()) {
        notify(env, cls, 0, "The Store SCP is already running");
        return -1;
    }
    g_ourAet = str(env, jaet);
    StoreSCP scp(env, cls);
    scp.setAETitle(g_ourAet.c_str());
    scp.setPort((Uint16)port);
    scp.setConnectionBlockingMode(DUL_NOBLOCK);
    scp.setConnectionTimeout(1);
    scp.setFilenameExtension(".dcm");
    OFList<OFString> syntaxes;
    syntaxes.push_back(UID_LittleEndianExplicitTransferSyntax);
    syntaxes.push_back(UID_BigEndianExplicitTransferSyntax);
    syntaxes.push_back(UID_LittleEndianImplicitTransferSyntax);
    for (int i = 0; i < numberOfDcmLongSCUStorageSOPClassUIDs; i++)
        scp.addPresentationContext(dcmLongSCUStorageSOPClassUIDs[i], syntaxes);
    OFCondition cond = scp.setOutputDirectory(str(env, jfolder).c_str());
    if (cond.good())
        cond = scp.openListenPort();
    if (cond.bad()) {
        notify(env, cls, 0, "Store SCP cannot start on port " + std::to_string(port) + ": " + cond.text());
        return -1;
    }
    g_scpStop = false;
    g_scpRunning = true;
    notify(env, cls, 7, "Store SCP " + g_ourAet + " listening on port " + std::to_string(port));
    cond = scp.acceptAssociations();
    g_scpRunning = false;
    notify(env, cls, 9, "Store SCP stopped" + (cond.bad() && cond != NET_EC_StopAfterConnectionTimeout
                                                   && cond != NET_EC_StopAfterAssociation ? std::string(": ") + cond.text() : std::string()));
    return 0;
}

/** Reports code 11 patient@!@study@!@series@!@file for a DICOM file. */
FN(jint, getWorkList)(JNIEnv *env, jclass cls, jstring jfile)
{
    std::string file = str(env, jfile);
    DcmFileFormat fileformat;
    OFCondition cond = fileformat.loadFile(file.c_str(), EXS_Unknown, EGL_noChange, 4096);
    if (cond.bad()) {
        notify(env, cls, 0, "Cannot read " + file + ": " + cond.text());
        return -1;
    }
    DcmDataset *ds = fileformat.getDataset();
    OFString patient, study, series;
    ds->findAndGetOFString(DCM_PatientName, patient);
    if (ds->findAndGetOFString(DCM_StudyDescription, study).bad() || study.empty())
        ds->findAndGetOFString(DCM_StudyInstanceUID, study);
    if (ds->findAndGetOFString(DCM_SeriesDescription, series).bad() || series.empty())
        ds->findAndGetOFString(DCM_SeriesInstanceUID, series);
    notify(env, cls, 11, std::string(patient.c_str()) + GLUE + study.c_str() + GLUE + series.c_str() + GLUE + file);
    return 0;
}
