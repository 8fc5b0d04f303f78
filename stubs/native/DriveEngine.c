/* Stand-in for the native drive engine (libDriveEngine.so). The engine is not rebuilt here: each
 * entry point of OverDriveActivity, VehicleController and PaymentAdapter only logs its name and
 * arguments through android.util.Log (tag DriveEngine), so a run or a test sees what reached it. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void engine_log(JNIEnv *env, const char *fmt, ...) {
    char msg[4096];
    va_list args;
    va_start(args, fmt);
    vsnprintf(msg, sizeof msg, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "DriveEngine");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* The text of a String argument, or "null". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

/* A byte[] argument as two-digit hex separated by spaces, or "null". */
static const char *hex(JNIEnv *env, jbyteArray a, char *buf, size_t size) {
    if (a == NULL) return "null";
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
    size_t used = 0;
    buf[0] = '\0';
    for (jsize i = 0; i < n && used + 4 < size; i++) {
        used += snprintf(buf + used, size - used, i ? " %02x" : "%02x", (unsigned char) bytes[i]);
    }
    (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
    return buf;
}

/* The class name of an object argument, or "null". */
static const char *cls(JNIEnv *env, jobject o, char *buf, size_t size) {
    if (o == NULL) return "null";
    jclass c = (*env)->GetObjectClass(env, o);
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
    return str(env, (jstring) (*env)->CallObjectMethod(env, c, getName), buf, size);
}

#define ACTIVITY(name) JNIEXPORT void JNICALL Java_com_altatec_overdrive_OverDriveActivity_##name
#define VEHICLES(name) JNIEXPORT void JNICALL Java_com_altatec_VehicleController_##name
#define NO_ARGS(prefix, name) prefix(name)(JNIEnv *env, jobject thiz) { engine_log(env, #name "()"); }
#define STRING_ARG(name) ACTIVITY(name)(JNIEnv *env, jobject thiz, jstring s) { \
        char b[1024]; engine_log(env, #name "(%s)", str(env, s, b, sizeof b)); }

NO_ARGS(ACTIVITY, NativeContextCreate)
NO_ARGS(ACTIVITY, NativeContextDestroy)
NO_ARGS(ACTIVITY, NativeDriveEngineDestroy)
NO_ARGS(ACTIVITY, NativeNotifyLowMemory)
NO_ARGS(ACTIVITY, NativeOnPause)
NO_ARGS(ACTIVITY, NativeOnResume)
NO_ARGS(ACTIVITY, NativeOnStart)
NO_ARGS(ACTIVITY, NativeOnStop)
NO_ARGS(ACTIVITY, NativeOnSubmit)
NO_ARGS(ACTIVITY, NativeEnableDevMenu)
NO_ARGS(ACTIVITY, NativeStartWebService)
STRING_ARG(NativeSetupBreakpad)
STRING_ARG(NativeOnTextChanged)
STRING_ARG(NativeSetRamsUrlForOverDriveProject)
STRING_ARG(NativeHandleABTestingForceURL)
STRING_ARG(NativeHandleLocationCountryOverride)
STRING_ARG(NativeReceivePushNotification)
STRING_ARG(NativeReceiveStoreRedeemGUID)
STRING_ARG(NativeReportNativeCrashToDAS)

ACTIVITY(NativeOnWindowFocusChanged)(JNIEnv *env, jobject thiz, jboolean hasFocus) {
    engine_log(env, "NativeOnWindowFocusChanged(%s)", hasFocus ? "true" : "false");
}

ACTIVITY(NativeEnableABTesting)(JNIEnv *env, jobject thiz, jboolean enable) {
    engine_log(env, "NativeEnableABTesting(%s)", enable ? "true" : "false");
}

ACTIVITY(NativeDriveEngineCreate)(JNIEnv *env, jobject thiz, jobject controller, jobject notificationAdapter,
        jobject paymentAdapter, jstring backupDir, jstring cachePath, jstring dataPath, jstring filePath,
        jstring mainObb, jobject assetManager) {
    char c[256], n[256], p[256], a[256], s1[1024], s2[1024], s3[1024], s4[1024], s5[1024];
    engine_log(env, "NativeDriveEngineCreate(%s, %s, %s, %s, %s, %s, %s, %s, %s)",
         cls(env, controller, c, sizeof c), cls(env, notificationAdapter, n, sizeof n),
         cls(env, paymentAdapter, p, sizeof p), str(env, backupDir, s1, sizeof s1),
         str(env, cachePath, s2, sizeof s2), str(env, dataPath, s3, sizeof s3),
         str(env, filePath, s4, sizeof s4), str(env, mainObb, s5, sizeof s5),
         cls(env, assetManager, a, sizeof a));
}

NO_ARGS(VEHICLES, NativeOnBluetoothEnabled)
NO_ARGS(VEHICLES, NativeOnBluetoothDisabled)

VEHICLES(NativeOnConnected)(JNIEnv *env, jobject thiz, jlong id) {
    engine_log(env, "NativeOnConnected(%lld)", (long long) id);
}

VEHICLES(NativeOnDisconnected)(JNIEnv *env, jobject thiz, jlong id) {
    engine_log(env, "NativeOnDisconnected(%lld)", (long long) id);
}

VEHICLES(NativeOnVehicleConnectionDisappeared)(JNIEnv *env, jobject thiz, jlong id) {
    engine_log(env, "NativeOnVehicleConnectionDisappeared(%lld)", (long long) id);
}

VEHICLES(NativeOnVehicleConnectionDiscovered)(JNIEnv *env, jobject thiz, jlong id, jint rssi, jbyteArray advData) {
    char b[1024];
    engine_log(env, "NativeOnVehicleConnectionDiscovered(%lld, %d, %s)", (long long) id, rssi, hex(env, advData, b, sizeof b));
}

VEHICLES(NativeOnAdvertisementUpdated)(JNIEnv *env, jobject thiz, jlong id, jint rssi, jbyteArray advData) {
    char b[1024];
    engine_log(env, "NativeOnAdvertisementUpdated(%lld, %d, %s)", (long long) id, rssi, hex(env, advData, b, sizeof b));
}

VEHICLES(NativeOnProximityChanged)(JNIEnv *env, jobject thiz, jlong id, jint rssi, jboolean isClose) {
    engine_log(env, "NativeOnProximityChanged(%lld, %d, %s)", (long long) id, rssi, isClose ? "true" : "false");
}

VEHICLES(NativeOnUpdateValueForToPhoneCharacteristic)(JNIEnv *env, jobject thiz, jlong id, jbyteArray data) {
    char b[1024];
    engine_log(env, "NativeOnUpdateValueForToPhoneCharacteristic(%lld, %s)", (long long) id, hex(env, data, b, sizeof b));
}

VEHICLES(NativeOnVehicleFlashCompleted)(JNIEnv *env, jobject thiz, jlong id, jshort version, jint status) {
    engine_log(env, "NativeOnVehicleFlashCompleted(%lld, %d, %d)", (long long) id, version, status);
}

VEHICLES(NativeOnVehicleFlashProgress)(JNIEnv *env, jobject thiz, jlong id, jshort version, jfloat progress) {
    engine_log(env, "NativeOnVehicleFlashProgress(%lld, %d, %g)", (long long) id, version, progress);
}

JNIEXPORT void JNICALL Java_com_altatec_payment_PaymentAdapter_NativeCreditCardTokenizedCallback(
        JNIEnv *env, jclass clazz, jstring token) {
    char b[1024];
    engine_log(env, "NativeCreditCardTokenizedCallback(%s)", str(env, token, b, sizeof b));
}
