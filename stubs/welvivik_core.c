/* Stand-in for the native core "welvivik", which this project does not hold: it writes a one-line
   page as its UI and reports the connection through HostCallbacks as the core does. */
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject host;
static jint answered = -1;

static void report(JNIEnv *env, jboolean connected) {
    if (!host) return;
    jmethodID changed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, host), "connectionChanged", "(ZLjava/lang/String;)V");
    (*env)->CallVoidMethod(env, host, changed, connected, (*env)->NewStringUTF(env, "vpn"));
}

JNIEXPORT jstring JNICALL Java_org_welvivik_client_NativeBridge_nativeStart(JNIEnv *env, jclass type, jstring filesDir, jstring libDir, jobject callbacks) {
    if (host) (*env)->DeleteGlobalRef(env, host);
    host = (*env)->NewGlobalRef(env, callbacks);
    const char *dir = (*env)->GetStringUTFChars(env, filesDir, NULL);
    char url[4200];
    snprintf(url, sizeof url, "file://%s/index.html", dir);
    (*env)->ReleaseStringUTFChars(env, filesDir, dir);
    FILE *page = fopen(url + 7, "w");
    if (!page) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), strerror(errno));
        return NULL;
    }
    fputs("<title>WelviVik</title>WelviVik\n", page);
    fclose(page);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT void JNICALL Java_org_welvivik_client_NativeBridge_nativeVpnResult(JNIEnv *env, jclass type, jint id, jint fd, jstring error) {
    // The core refuses a repeat of the last answer.
    if (id == answered) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "answered twice");
    else if (fd >= 0) report(env, JNI_TRUE);
    answered = id;
}

JNIEXPORT void JNICALL Java_org_welvivik_client_NativeBridge_nativeDisconnect(JNIEnv *env, jclass type) {
    report(env, JNI_FALSE);
}
