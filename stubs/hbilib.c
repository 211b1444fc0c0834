/* Stand-in for the app's native engine library (libhbilib): keeps what HAInterface hands it and says the paths. */
#include <jni.h>
#include <stdio.h>

static jobject context;
static char initialPath[4096];
static char extPath[4096];

JNIEXPORT void JNICALL Java_com_midara_hbilib_HAInterface_nativeSetContext(JNIEnv *env, jclass cls, jobject ctx) {
    if (context != NULL) {
        (*env)->DeleteGlobalRef(env, context);
    }
    context = (*env)->NewGlobalRef(env, ctx);
}

static void keep(JNIEnv *env, jstring from, char *to) {
    const char *s = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, 4096, "%s", s);
    (*env)->ReleaseStringUTFChars(env, from, s);
}

JNIEXPORT void JNICALL Java_com_midara_hbilib_HAInterface_nativeInitStorage(JNIEnv *env, jclass cls, jstring initialFilePath, jstring extFilePath) {
    keep(env, initialFilePath, initialPath);
    keep(env, extFilePath, extPath);
    fprintf(stderr, "hbilib: storage %s %s\n", initialPath, extPath);
}
