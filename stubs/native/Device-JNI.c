/*
 * Stand-in for libDevice-JNI.so, the native library that
 * com.dalvivik.mobileconnect.util.DeviceUtil loads (System.loadLibrary("Device-JNI")).
 *
 * The host has no separate Wi-Fi network settings, so both the device and the Wi-Fi answers come
 * from the resolver configuration, /etc/resolv.conf: the DNS servers are its nameserver lines in
 * order, the domain its "domain" line, else the first name of its "search" line. An entry that
 * is not there reads as "".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(name) Java_com_dalvivik_mobileconnect_util_DeviceUtil_##name

/* The index-th nameserver (from 1), or the domain for index 0; "" when there is none. */
static jstring resolv_value(JNIEnv *env, int index)
{
    char line[512], value[256] = "", search[256] = "";
    int servers = 0;
    FILE *f = fopen("/etc/resolv.conf", "r");
    if (f != NULL) {
        while (fgets(line, sizeof line, f) != NULL) {
            char key[32], val[256];
            if (sscanf(line, "%31s %255s", key, val) != 2) continue;
            if (index > 0 && strcmp(key, "nameserver") == 0 && ++servers == index) {
                snprintf(value, sizeof value, "%s", val);
                break;
            }
            if (index == 0 && strcmp(key, "domain") == 0)
                snprintf(value, sizeof value, "%s", val);
            if (index == 0 && strcmp(key, "search") == 0 && search[0] == 0)
                snprintf(search, sizeof search, "%s", val);
        }
        fclose(f);
    }
    if (index == 0 && value[0] == 0)
        snprintf(value, sizeof value, "%s", search);
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL FN(jniGetWiFiDomain)(JNIEnv *env, jclass cls) { (void) cls; return resolv_value(env, 0); }
JNIEXPORT jstring JNICALL FN(jniGetDnsServer1)(JNIEnv *env, jclass cls) { (void) cls; return resolv_value(env, 1); }
JNIEXPORT jstring JNICALL FN(jniGetDnsServer2)(JNIEnv *env, jclass cls) { (void) cls; return resolv_value(env, 2); }
JNIEXPORT jstring JNICALL FN(jniGetDnsServer3)(JNIEnv *env, jclass cls) { (void) cls; return resolv_value(env, 3); }
JNIEXPORT jstring JNICALL FN(jniGetDnsServer4)(JNIEnv *env, jclass cls) { (void) cls; return resolv_value(env, 4); }
JNIEXPORT jstring JNICALL FN(jniGetWiFiDnsServer1)(JNIEnv *env, jclass cls) { (void) cls; return resolv_value(env, 1); }
JNIEXPORT jstring JNICALL FN(jniGetWiFiDnsServer2)(JNIEnv *env, jclass cls) { (void) cls; return resolv_value(env, 2); }
JNIEXPORT jstring JNICALL FN(jniGetWiFiDnsServer3)(JNIEnv *env, jclass cls) { (void) cls; return resolv_value(env, 3); }
JNIEXPORT jstring JNICALL FN(jniGetWiFiDnsServer4)(JNIEnv *env, jclass cls) { (void) cls; return resolv_value(env, 4); }
