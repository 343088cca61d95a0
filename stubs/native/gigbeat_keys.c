/*
 * Stand-in for libgigbeat.so, the JNI library that fm.gigbeat.android.jni.NativeKeys loads.
 * It holds no key: each getter returns the JVM system property "gigbeat.key.<name>" (which the
 * stand-in servers set when they start), or null when that property is unset.
 * Built by the Maven build into target/native/libgigbeat.so.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
}

#define KEY(method, name) \
    JNIEXPORT jstring JNICALL Java_fm_gigbeat_android_jni_NativeKeys_##method(JNIEnv *env, jclass cls) { \
        return property(env, "gigbeat.key." name); \
    }

KEY(getGoogleClientId, "google.client")
KEY(getGoogleApiKey, "google.api")
KEY(getSongkickKey, "songkick")
KEY(getFoursquareSecret, "foursquare.secret")
KEY(getFoursquareKey, "foursquare")
KEY(getSoundcloudKey, "soundcloud")
KEY(getRdioSecret, "rdio.secret")
KEY(getRdioKey, "rdio")
KEY(getLastfmSecret, "lastfm.secret")
KEY(getLastfmKey, "lastfm")
KEY(getTwitterKey, "twitter")
KEY(getTwitterSecret, "twitter.secret")
KEY(getAnalyticsKey, "analytics")
