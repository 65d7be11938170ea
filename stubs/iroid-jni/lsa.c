/*
 * Stand-in for the licence client of the product's native library (libiroid-jni), which cannot be
 * had here: the natives of com.evbefen.android.licenseactivator.LicenseActivator. It reaches no
 * licence server; the server's stand-in always refuses, so activation, backup and restore end
 * with LicenseActivator.ERR_NO_INTERNET_CONNECTION and no licence is ever activated. No key,
 * file, setting or date changes these answers.
 */
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include <sys/utsname.h>
#include "iroid.h"

/* LicenseActivator.STATUS_FINISH */
#define LSA_STATUS_FINISH 1
/* LicenseActivator.ERR_NO_INTERNET_CONNECTION (LicenseError.CURLE_COULDNT_CONNECT) */
#define LSA_ERR_NO_INTERNET_CONNECTION 0x22000007

/* The request to the licence server: no server can be reached, so it always refuses. */
static jint lsa_server_request(void)
{
    return LSA_ERR_NO_INTERNET_CONNECTION;
}

JNIEXPORT jint JNICALL Java_com_evbefen_android_licenseactivator_LicenseActivator_actLicenseNative(
        JNIEnv *env, jclass cls, jobject context, jobject reporter, jstring lsaDir, jstring licenseDir,
        jstring logPath, jstring uid, jstring userKey, jstring secretKey, jboolean enableRefresh)
{
    jint code = lsa_server_request();
    jmethodID report = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, reporter),
                                           "onReportStatus", "(III)V");
    (*env)->CallVoidMethod(env, reporter, report, LSA_STATUS_FINISH, code, 0);
    return code;
}

JNIEXPORT jobject JNICALL Java_com_evbefen_android_licenseactivator_LicenseActivator_backupLicenseNative(
        JNIEnv *env, jclass cls, jobject context, jstring lsaDir, jstring licenseDir, jstring logPath,
        jstring uid, jstring userKey, jstring secretKey, jboolean enableRefresh)
{
    jclass result = (*env)->FindClass(env, "com/evbefen/android/licenseactivator/BackupResult");
    jmethodID init = (*env)->GetMethodID(env, result, "<init>", "(ILjava/lang/String;)V");
    return (*env)->NewObject(env, result, init, lsa_server_request(), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jint JNICALL Java_com_evbefen_android_licenseactivator_LicenseActivator_restoreLicenseNative(
        JNIEnv *env, jclass cls, jobject context, jstring lsaDir, jstring licenseDir, jstring logPath,
        jstring uid, jstring userKey, jstring secretKey, jstring backupInfo)
{
    return lsa_server_request();
}

/* A licence is activated only when the licence check passes, which it never does here. */
JNIEXPORT jboolean JNICALL Java_com_evbefen_android_licenseactivator_LicenseActivator_isActLicenseNative(
        JNIEnv *env, jclass cls, jstring lsaDir, jstring licenseDir, jstring licenseKey, jstring secInfo)
{
    return iroid_licence_check() == IDDK_OK ? JNI_TRUE : JNI_FALSE;
}

/* FNV-1a 64 over /etc/machine-id and the kernel's machine name, as 16 hex digits. */
JNIEXPORT jstring JNICALL Java_com_evbefen_android_licenseactivator_LicenseActivator_generateFingerprintNative(
        JNIEnv *env, jclass cls)
{
    uint64_t h = IROID_FNV_BASIS;
    char buf[256], hex[17];
    struct utsname u;
    size_t n;
    FILE *f = fopen("/etc/machine-id", "rb");
    if (f != NULL) {
        while ((n = fread(buf, 1, sizeof buf, f)) > 0)
            h = iroid_fnv1a(h, buf, n);
        fclose(f);
    }
    if (uname(&u) == 0)
        h = iroid_fnv1a(h, u.machine, strlen(u.machine));
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long)h);
    return (*env)->NewStringUTF(env, hex);
}
