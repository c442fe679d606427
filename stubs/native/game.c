/*
 * Stand-in for the native game library, the cocos2d-x C++ core that is not in this repository.
 * It serves every native of the six *2CppJni classes: an event logs its name and argument
 * through android.util.Log under the tag "NativeGame"; a getter returns the Java system
 * property of its own name, "" when unset.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PASTE(a, b) a##b
#define NAME(cls, name) PASTE(cls, name)
#define IAP Java_me_tango_slotsmoneyrain_IAP_JavaIAP2CppJni_
#define ADS Java_me_tango_slotsmoneyrain_ads_JavaAds2CppJni_
#define ALERT Java_me_tango_slotsmoneyrain_alertDialog_JavaAlertView2CppJni_
#define APP Java_me_tango_slotsmoneyrain_appUtils_JavaAppUtils2CppJni_
#define STATS Java_me_tango_slotsmoneyrain_appUtils_JavaStatsTracker2CppJni_
#define FB Java_me_tango_slotsmoneyrain_facebook_JavaFacebook2CppJni_

#define EVENT(cls, name) \
    JNIEXPORT void JNICALL NAME(cls, name)(JNIEnv *env, jclass c) { logEvent(env, #name, NULL); }
#define EVENT_WITH(cls, name, type) \
    JNIEXPORT void JNICALL NAME(cls, name)(JNIEnv *env, jclass c, type arg) { logEvent(env, #name, arg); }
#define GETTER(cls, name) \
    JNIEXPORT jstring JNICALL NAME(cls, name)(JNIEnv *env, jclass c) { return property(env, #name); }

static void logInfo(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "NativeGame"),
                                (*env)->NewStringUTF(env, message));
}

/* Logs "name(argument)", the argument as String.valueOf gives it. */
static void logEvent(JNIEnv *env, const char *name, jobject arg) {
    jstring text = NULL;
    if (arg != NULL) {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
        text = (*env)->CallStaticObjectMethod(env, string, valueOf, arg);
    }
    const char *chars = text == NULL ? "" : (*env)->GetStringUTFChars(env, text, NULL);
    char *message = malloc(strlen(name) + strlen(chars) + 3);
    sprintf(message, "%s(%s)", name, chars);
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    logInfo(env, message);
    free(message);
}

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name),
                                          (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    logInfo(env, "native game library loaded");
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL NAME(IAP, failedTransaction)(JNIEnv *env, jclass c, jint errorCode) {
    char code[16];
    sprintf(code, "%d", (int) errorCode);
    logEvent(env, "failedTransaction", (*env)->NewStringUTF(env, code));
}
EVENT_WITH(IAP, completeTransaction, jstring)
EVENT_WITH(IAP, iapLoaded, jobject)
EVENT_WITH(IAP, AdIAPcompleteTransaction, jstring)
GETTER(IAP, getGooglePlayAppID)
GETTER(IAP, getGooglePlayVerificationURL)
GETTER(IAP, getAmazonAppID)
GETTER(IAP, getAmazonVerificationURL)
GETTER(IAP, getGooglePlayPublicKey)
GETTER(IAP, getAmazonPublicKey)

EVENT(ADS, increaseFeqCapHyprMX)
EVENT(ADS, increaseFeqCapAdColony)
EVENT(ADS, increaseFeqCapChartboost)
EVENT(ADS, increaseFeqCapApplovin)
EVENT(ADS, increaseFeqCapApplovinDisplayAd)
EVENT(ADS, increaseFeqCapVungle)
GETTER(ADS, getKConfigAdmobIAPUnitID)
GETTER(ADS, getKConfigAdmobUnitID)
GETTER(ADS, getKConfigAdColonyAmazonZoneID)
GETTER(ADS, getKConfigAdColonyAmazonAppID)
GETTER(ADS, getKConfigAdColonyAndroidZoneID)
GETTER(ADS, getKConfigAdColonyAndroidAppID)
GETTER(ADS, getKConfigChartboostAmazonAppID)
GETTER(ADS, getKConfigChartboostAmazonAppSign)
GETTER(ADS, getKConfigChartboostAndroidAppID)
GETTER(ADS, getKConfigChartboostAndroidAppSign)
GETTER(ADS, getKConfigHyprMXAndroidDistID)
GETTER(ADS, getKConfigHyprMXAndroidPropID)
GETTER(ADS, getKConfigNendAndroidAppID)
GETTER(ADS, getKConfigVungleID)
GETTER(ADS, getKConfigUnityAndroidID)
EVENT(ADS, onStarted)
EVENT(ADS, onFinish)
EVENT(ADS, onAbort)
EVENT(ADS, onError)
EVENT(ADS, onNoInventory)

EVENT(ALERT, doLeftButton)
EVENT(ALERT, doRightButton)

EVENT(APP, doReceiveMemoryWarning)
EVENT(APP, doExit)
EVENT_WITH(APP, setPromoCodeQuery, jstring)
GETTER(APP, getkConfigFBFanPageID)
GETTER(APP, getKConfigDeviceManufacturerAmazon)

EVENT_WITH(STATS, trackRemoteNotification, jstring)
EVENT_WITH(STATS, trackLocalNotification, jstring)
EVENT(STATS, trackUncaughtException)
EVENT_WITH(STATS, trackTxnComplete, jstring)

EVENT(FB, fbInviteFriendCompleted)
EVENT(FB, fbCheckPageLikesCompleted)
EVENT(FB, fbInviteFriendFailed)
EVENT(FB, fbCheckPageLikesFailed)
EVENT_WITH(FB, fbLoginCompleted, jstring)
EVENT(FB, fbLoginLoading)
EVENT_WITH(FB, updateFirstName, jstring)
EVENT_WITH(FB, updateUserName, jstring)
EVENT_WITH(FB, updateUserID, jstring)
EVENT_WITH(FB, updateLastName, jstring)
