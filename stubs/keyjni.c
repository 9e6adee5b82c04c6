/*
 * Stand-in for the native key runtime libKeyJNI, which can't be had here.
 * It fills KeyJNI's nine native methods: a run status that is the ordinal of
 * KeyService.ENUM_SS_STATE, and a key count taken the way the runtime takes it,
 * through the app's own USB helper (USBKeyHandle.enumDevice and openDevice).
 * It serves local USB keys alone.
 */
#include <jni.h>
#include <string.h>

/* Ordinals of KeyService.ENUM_SS_STATE. */
enum { STATE_UNREADY = 0, STATE_STOPPED = 3, STATE_RUNNING = 6 };
/* Nonzero results. */
enum { SS_OK = 0, SS_ERROR_STATE = 0x101, SS_ERROR_CALLBACK = 0x102 };

#define SUPPORT_LOCAL 1
#define VERSION "2.3.0-stand-in"

static int run_status = STATE_UNREADY;
static int dongle_count = 0;

static int refresh(JNIEnv *env)
{
    if (run_status != STATE_RUNNING)
        return SS_ERROR_STATE;
    jclass handle = (*env)->FindClass(env, "com/fenvatra/ssapp/USBKeyHandle");
    if (handle == NULL)
        return SS_ERROR_CALLBACK;
    jmethodID enum_device = (*env)->GetStaticMethodID(env, handle, "enumDevice", "()Ljava/lang/String;");
    jmethodID open_device = (*env)->GetStaticMethodID(env, handle, "openDevice",
            "(Ljava/lang/String;)Landroid/hardware/usb/UsbDeviceConnection;");
    if (enum_device == NULL || open_device == NULL)
        return SS_ERROR_CALLBACK;
    jstring names = (jstring) (*env)->CallStaticObjectMethod(env, handle, enum_device);
    if ((*env)->ExceptionCheck(env) || names == NULL)
        return SS_ERROR_CALLBACK;

    /* "a:b:" lists two device names, each followed by ':'. */
    const char *list = (*env)->GetStringUTFChars(env, names, NULL);
    int count = 0;
    const char *start = list;
    for (const char *end; (end = strchr(start, ':')) != NULL; start = end + 1) {
        char name[256];
        size_t len = (size_t) (end - start);
        if (len == 0 || len >= sizeof(name))
            continue;
        memcpy(name, start, len);
        name[len] = '\0';
        jstring path = (*env)->NewStringUTF(env, name);
        jobject connection = (*env)->CallStaticObjectMethod(env, handle, open_device, path);
        if ((*env)->ExceptionCheck(env))
            break;
        if (connection != NULL)
            count++;
        (*env)->DeleteLocalRef(env, connection);
        (*env)->DeleteLocalRef(env, path);
    }
    (*env)->ReleaseStringUTFChars(env, names, list);
    if ((*env)->ExceptionCheck(env))
        return SS_ERROR_CALLBACK;
    dongle_count = count;
    return SS_OK;
}

JNIEXPORT jint JNICALL Java_com_fenvatra_ssapp_KeyJNI_ss_1init(JNIEnv *env, jclass cls)
{
    if (run_status != STATE_UNREADY)
        return SS_ERROR_STATE;
    run_status = STATE_STOPPED;
    return SS_OK;
}

JNIEXPORT jint JNICALL Java_com_fenvatra_ssapp_KeyJNI_ss_1start(JNIEnv *env, jclass cls)
{
    if (run_status != STATE_STOPPED)
        return SS_ERROR_STATE;
    run_status = STATE_RUNNING;
    return refresh(env);
}

JNIEXPORT void JNICALL Java_com_fenvatra_ssapp_KeyJNI_ss_1stop(JNIEnv *env, jclass cls)
{
    if (run_status == STATE_RUNNING)
        run_status = STATE_STOPPED;
}

JNIEXPORT jint JNICALL Java_com_fenvatra_ssapp_KeyJNI_ss_1uninit(JNIEnv *env, jclass cls)
{
    if (run_status != STATE_STOPPED)
        return SS_ERROR_STATE;
    run_status = STATE_UNREADY;
    dongle_count = 0;
    return SS_OK;
}

JNIEXPORT jint JNICALL Java_com_fenvatra_ssapp_KeyJNI_ss_1refresh_1local_1dongle(JNIEnv *env, jclass cls)
{
    return refresh(env);
}

JNIEXPORT jint JNICALL Java_com_fenvatra_ssapp_KeyJNI_ss_1get_1dongle_1count(JNIEnv *env, jclass cls)
{
    return dongle_count;
}

JNIEXPORT jint JNICALL Java_com_fenvatra_ssapp_KeyJNI_ss_1get_1run_1status(JNIEnv *env, jclass cls)
{
    return run_status;
}

JNIEXPORT jstring JNICALL Java_com_fenvatra_ssapp_KeyJNI_ss_1get_1version(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jint JNICALL Java_com_fenvatra_ssapp_KeyJNI_ss_1get_1support_1module(JNIEnv *env, jclass cls)
{
    return SUPPORT_LOCAL;
}
