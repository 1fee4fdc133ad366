/*
 * Stand-in for the app's native library libTikTokDL.so (whose code is not part of this project),
 * implementing the native methods of tiktokutils.TiktokLibs:
 * - TiktokMyTiktok: the app's authorization check. It always refuses (JNI_FALSE); nothing lets it pass.
 * - TiktokMySignature: a digest of its arguments, the lowercase hex 64-bit FNV-1a hash of
 *   "<context package name>:<filename>" (of the filename alone when the package name is unavailable).
 * - TiktokAds: an empty ad id.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

#define FN(name) Java_com_belvinex_musical_lytik_tokvideo_downloaderapp_tiktokutils_TiktokLibs_##name

static uint64_t fnv1a(uint64_t h, const char *s) {
    for (; *s; s++) {
        h ^= (unsigned char) *s;
        h *= 1099511628211ULL;
    }
    return h;
}

JNIEXPORT jboolean JNICALL FN(TiktokMyTiktok)(JNIEnv *env, jclass cls, jobject context) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(TiktokMySignature)(JNIEnv *env, jclass cls, jobject context, jstring filename) {
    uint64_t h = 14695981039346656037ULL;
    jstring pkg = NULL;
    if (context != NULL) {
        jclass c = (*env)->GetObjectClass(env, context);
        jmethodID m = (*env)->GetMethodID(env, c, "getPackageName", "()Ljava/lang/String;");
        if (m != NULL) pkg = (jstring) (*env)->CallObjectMethod(env, context, m);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            pkg = NULL;
        }
    }
    if (pkg != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, pkg, NULL);
        h = fnv1a(fnv1a(h, p), ":");
        (*env)->ReleaseStringUTFChars(env, pkg, p);
    }
    if (filename != NULL) {
        const char *f = (*env)->GetStringUTFChars(env, filename, NULL);
        h = fnv1a(h, f);
        (*env)->ReleaseStringUTFChars(env, filename, f);
    }
    char out[17];
    snprintf(out, sizeof out, "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL FN(TiktokAds)(JNIEnv *env, jclass cls, jobject context, jstring name) {
    return (*env)->NewStringUTF(env, "");
}
