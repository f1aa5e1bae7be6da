/*
 * Stand-in for the native game (libcocos2dcpp.so, built on cocos2d-x). It implements every
 * `native` method the Java side declares. Each call it receives is logged through
 * android.util.Log under the tag "cocos2dcpp" as "<Class>.<method>(<arguments>)", so runs and tests
 * see what reached the game. Getters answer plain values; the JVM system property
 * "cocos2dcpp.<Class>.<method>" overrides one.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    char *p;
    size_t n, cap;
} buf;

static void add(buf *b, const char *s, size_t len) {
    if (b->n + len + 1 > b->cap) {
        b->cap = (b->n + len + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, len);
    b->n += len;
    b->p[b->n] = 0;
}

static void addf(buf *b, const char *fmt, ...) {
    char tmp[64];
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    add(b, tmp, (size_t) len < sizeof tmp ? (size_t) len : sizeof tmp - 1);
}

static void add_str(JNIEnv *env, buf *b, jstring s) {
    if (s == NULL) {
        add(b, "null", 4);
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    add(b, c, strlen(c));
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* String.valueOf(o) */
static void add_obj(JNIEnv *env, buf *b, jobject o) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, o);
    add_str(env, b, s);
}

/* The bytes as text. */
static void add_bytes(JNIEnv *env, buf *b, jbyteArray a) {
    if (a == NULL) {
        add(b, "null", 4);
        return;
    }
    jsize len = (*env)->GetArrayLength(env, a);
    jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
    add(b, (const char *) bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
}

/* new String(bytes, "UTF-8"), so any bytes make a valid string */
static jstring to_jstring(JNIEnv *env, const char *s, size_t len) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) s);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Logs the call held in b, then frees it. */
static void log_call(JNIEnv *env, buf *b) {
    add(b, ")", 1);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "cocos2dcpp"), to_jstring(env, b->p, b->n));
    free(b->p);
}

static buf call(const char *name) {
    buf b = {NULL, 0, 0};
    add(&b, name, strlen(name));
    add(&b, "(", 1);
    return b;
}

static void log_plain(JNIEnv *env, const char *name) {
    buf b = call(name);
    log_call(env, &b);
}

/* System.getProperty("cocos2dcpp." + name, def) */
static jstring answer(JNIEnv *env, const char *name, const char *def) {
    log_plain(env, name);
    char key[128];
    snprintf(key, sizeof key, "cocos2dcpp.%s", name);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, def));
}

static jboolean answer_bool(JNIEnv *env, const char *name) {
    jstring s = answer(env, name, "false");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    jboolean ret = strcmp(c, "true") == 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
    return ret;
}

#define GLOBALS(cls, jname) JNIEXPORT JNICALL Java_com_meldelix_wordtilt_jni_Globals_00024##cls##_##jname
#define STRING_GETTER(cls, jname, name, def) \
    GLOBALS(cls, jname)(JNIEnv *env, jclass c) { return answer(env, #cls "." name, def); }
#define BOOLEAN_GETTER(cls, name) \
    GLOBALS(cls, name)(JNIEnv *env, jclass c) { return answer_bool(env, #cls "." #name); }
#define EVENT(cls, name) \
    GLOBALS(cls, name)(JNIEnv *env, jclass c) { log_plain(env, #cls "." #name); }

jstring STRING_GETTER(AppConstants, FB_1APP_1ID, "FB_APP_ID", "100000000000001")
jstring STRING_GETTER(AppConstants, Z_1LIVE_1APP_1ID, "Z_LIVE_APP_ID", "5001")
jstring STRING_GETTER(AppConstants, TWITTER_1CONSUMER_1KEY, "TWITTER_CONSUMER_KEY", "consumerKey")
jstring STRING_GETTER(AppConstants, TWITTER_1CONSUMER_1SECRET, "TWITTER_CONSUMER_SECRET", "consumerSecret")

jlong GLOBALS(TimeUtilities, getCurrentSteadyTimeInMilliseconds)(JNIEnv *env, jclass c) {
    log_plain(env, "TimeUtilities.getCurrentSteadyTimeInMilliseconds");
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

jboolean BOOLEAN_GETTER(Auth, isAttemptingFBAuth)
jboolean BOOLEAN_GETTER(Auth, isFBAuthenticated)
jstring STRING_GETTER(Auth, getCurrentUserFBID, "getCurrentUserFBID", "0")
jstring STRING_GETTER(Auth, getCurrentUserFBName, "getCurrentUserFBName", "")
jstring STRING_GETTER(Auth, getCurrentUserAnonZID, "getCurrentUserAnonZID", "0")
jstring STRING_GETTER(Auth, getCurrentUserPlayerID, "getCurrentUserPlayerID", "0")
jstring STRING_GETTER(Auth, getFacebookAccessToken, "getFacebookAccessToken", "")

void GLOBALS(NotificationManager, onNotificationClicked)(JNIEnv *env, jclass c, jstring id, jstring family,
        jstring queuedTimestamp) {
    buf b = call("NotificationManager.onNotificationClicked");
    add_str(env, &b, id);
    add(&b, ", ", 2);
    add_str(env, &b, family);
    add(&b, ", ", 2);
    add_str(env, &b, queuedTimestamp);
    log_call(env, &b);
}

void GLOBALS(NotificationManager, onPushNotificationClicked)(JNIEnv *env, jclass c, jint eventType) {
    buf b = call("NotificationManager.onPushNotificationClicked");
    addf(&b, "%d", eventType);
    log_call(env, &b);
}

void EVENT(AchievementService, tryAchievementAuthenticationStatusHasChanged)

jstring STRING_GETTER(DeviceInfoManager, clientID, "clientID", "1")
void EVENT(DeviceInfoManager, onNetworkConnectionEstablished)
void EVENT(DeviceInfoManager, onNetworkConnectionClosed)

void GLOBALS(Track, logShareClick)(JNIEnv *env, jclass c, jstring appName) {
    buf b = call("Track.logShareClick");
    add_str(env, &b, appName);
    log_call(env, &b);
}

void GLOBALS(Track, logCount)(JNIEnv *env, jclass c, jstring counter, jstring kingdom, jstring phylum,
        jstring className, jstring family, jstring genus, jstring value, jstring milestone) {
    jstring args[] = {counter, kingdom, phylum, className, family, genus, value, milestone};
    buf b = call("Track.logCount");
    for (int i = 0; i < 8; i++) {
        if (i > 0) add(&b, ", ", 2);
        add_str(env, &b, args[i]);
    }
    log_call(env, &b);
}

jstring STRING_GETTER(StateManager, getStateList, "getStateList", "")

JNIEXPORT void JNICALL Java_com_meldelix_wordtilt_jni_managers_DelegateManager_nativeInvokeDelegate(JNIEnv *env,
        jclass c, jlong pointer, jint callbackId, jstring data) {
    buf b = call("DelegateManager.nativeInvokeDelegate");
    addf(&b, "%lld, %d, ", (long long) pointer, callbackId);
    add_str(env, &b, data);
    log_call(env, &b);
}

/* The context the engine calls back through. */
static jobject context;

static void set_context(JNIEnv *env, const char *name, jobject ctx) {
    buf b = call(name);
    add_obj(env, &b, ctx);
    log_call(env, &b);
    if (context != NULL) (*env)->DeleteGlobalRef(env, context);
    context = ctx == NULL ? NULL : (*env)->NewGlobalRef(env, ctx);
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_cxx_CXXContext_nativeCreateCXXContext(JNIEnv *env, jclass c,
        jobject ctx) {
    set_context(env, "CXXContext.nativeCreateCXXContext", ctx);
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_cxx_CXXContext_nativeSetAndroidContext(JNIEnv *env, jclass c,
        jobject ctx) {
    set_context(env, "CXXContext.nativeSetAndroidContext", ctx);
}

JNIEXPORT void JNICALL Java_com_meldelix_wordtilt_jni_managers_OrientationManager_nativeOnOrientationChanged(
        JNIEnv *env, jclass c, jint orientation) {
    buf b = call("OrientationManager.nativeOnOrientationChanged");
    addf(&b, "%d", orientation);
    log_call(env, &b);
}

JNIEXPORT void JNICALL Java_com_meldelix_core_net_request_RequestManager_nativeOnHttpRequestComplete(JNIEnv *env,
        jclass c, jlong pointer, jint responseCode, jbyteArray body) {
    buf b = call("RequestManager.nativeOnHttpRequestComplete");
    addf(&b, "%lld, %d, ", (long long) pointer, responseCode);
    add_bytes(env, &b, body);
    log_call(env, &b);
}

static void request_complete(JNIEnv *env, const char *name, jlong pointer, jint responseCode, jbyteArray body,
        jobject headers) {
    buf b = call(name);
    addf(&b, "%lld, %d, ", (long long) pointer, responseCode);
    add_bytes(env, &b, body);
    add(&b, ", ", 2);
    add_obj(env, &b, headers);
    log_call(env, &b);
}

JNIEXPORT void JNICALL Java_com_meldelix_core_net_jni_Request_nativeHttpRequestCompleteDelegate(JNIEnv *env,
        jclass c, jlong pointer, jint responseCode, jbyteArray body, jobject headers) {
    request_complete(env, "Request.nativeHttpRequestCompleteDelegate", pointer, responseCode, body, headers);
}

JNIEXPORT void JNICALL Java_com_meldelix_core_net_jni_Request_nativeHttpRequestCompleteCallback(JNIEnv *env,
        jclass c, jlong pointer, jint responseCode, jbyteArray body, jobject headers) {
    request_complete(env, "Request.nativeHttpRequestCompleteCallback", pointer, responseCode, body, headers);
}
