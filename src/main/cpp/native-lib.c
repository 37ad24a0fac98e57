/*
 * Native values of the app. SERVER_URL, PROXY_USERNAME and ADMOB_INTERSTITIAL are string literals
 * given by the build (pom.xml properties server.url, proxy.username, admob.interstitial).
 */
#include <jni.h>

#define NATIVE_STRING(name, value) \
    JNIEXPORT jstring JNICALL name(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, value); }

NATIVE_STRING(Java_acr_browser_lightning_NativeCaller_updateStatusUrl, SERVER_URL "update_status.json")
NATIVE_STRING(Java_acr_browser_lightning_NativeCaller_proxySsl, SERVER_URL "proxy_ssl.json")
NATIVE_STRING(Java_acr_browser_lightning_NativeCaller_proxyHttp, SERVER_URL "proxy_http.json")
NATIVE_STRING(Java_acr_browser_lightning_NativeCaller_proxyUsername, PROXY_USERNAME)
NATIVE_STRING(Java_acr_browser_lightning_SplashActivity_admobInterstitial, ADMOB_INTERSTITIAL)
