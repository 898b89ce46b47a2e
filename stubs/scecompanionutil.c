/* Stand-in for the native key store libscecompanionutil (the maker's secrets can't be had): the
   keys are the environment settings COMPANION_CLIENT_SECRET and COMPANION_TED_KEY, "" when unset. */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL
Java_jp_co_belvetro_companionplugin_CompanionActivity_getSecretKey(JNIEnv *env, jobject self) {
    return setting(env, "COMPANION_CLIENT_SECRET");
}

JNIEXPORT jstring JNICALL
Java_jp_co_belvetro_companionplugin_CompanionActivity_getTedKey(JNIEnv *env, jobject self) {
    return setting(env, "COMPANION_TED_KEY");
}
