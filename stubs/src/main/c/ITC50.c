/*
 * STAND-IN for ITC50, the handheld's native power library, which can't be had here. It is not the
 * device: it reports the power state that its environment gives and prints the resets it is asked
 * for, so that com.elrono.device.Power can be run and tested.
 *
 *   ITC50_AC_STATUS, ITC50_BATTERY_STATUS, ITC50_BATTERY_LIFE, ITC50_BACKUP_BATTERY_STATUS
 *       the values reported (255, "unknown", when unset)
 *   ITC50_HRESULT   the HRESULT every call returns (0 when unset; for example 0xC1910001)
 *
 * Built by the stubs module: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *   -o target/native/libITC50.so src/main/c/ITC50.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jint env_value(const char *name, jint unset)
{
    const char *value = getenv(name);
    return value == NULL ? unset : (jint) strtoll(value, NULL, 0);
}

static jint report(JNIEnv *env, jintArray out, const char *name)
{
    jint value = env_value(name, 255);
    (*env)->SetIntArrayRegion(env, out, 0, 1, &value);
    return env_value("ITC50_HRESULT", 0);
}

static jint request(const char *what)
{
    printf("ITC50: %s\n", what);
    fflush(stdout);
    return env_value("ITC50_HRESULT", 0);
}

JNIEXPORT jint JNICALL Java_com_elrono_device_Power_PowerStatus(JNIEnv *env, jclass cls,
        jintArray ac, jintArray battery, jintArray life, jintArray backup)
{
    report(env, ac, "ITC50_AC_STATUS");
    report(env, battery, "ITC50_BATTERY_STATUS");
    report(env, life, "ITC50_BATTERY_LIFE");
    return report(env, backup, "ITC50_BACKUP_BATTERY_STATUS");
}

JNIEXPORT jint JNICALL Java_com_elrono_device_Power_GetACStatus(JNIEnv *env, jclass cls, jintArray out)
{
    return report(env, out, "ITC50_AC_STATUS");
}

JNIEXPORT jint JNICALL Java_com_elrono_device_Power_GetBatteryStatus(JNIEnv *env, jclass cls, jintArray out)
{
    return report(env, out, "ITC50_BATTERY_STATUS");
}

JNIEXPORT jint JNICALL Java_com_elrono_device_Power_GetBatteryLifePercent(JNIEnv *env, jclass cls, jintArray out)
{
    return report(env, out, "ITC50_BATTERY_LIFE");
}

JNIEXPORT jint JNICALL Java_com_elrono_device_Power_GetBackupBatteryStatus(JNIEnv *env, jclass cls, jintArray out)
{
    return report(env, out, "ITC50_BACKUP_BATTERY_STATUS");
}

JNIEXPORT jint JNICALL Java_com_elrono_device_Power_ITCSuspend(JNIEnv *env, jclass cls)
{
    return request("suspend");
}

JNIEXPORT jint JNICALL Java_com_elrono_device_Power_ITCWarmboot(JNIEnv *env, jclass cls)
{
    return request("warm boot");
}

JNIEXPORT jint JNICALL Java_com_elrono_device_Power_ITCColdboot(JNIEnv *env, jclass cls)
{
    return request("cold boot");
}
