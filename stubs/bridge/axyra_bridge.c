/*
 * Stand-in for the axyra native engine's JNI library (libaxyra_jni); built for tests and the
 * example only, never into the library jar.
 *
 * A generic bridge: at load it registers one generated thunk per native method of AxyraNative
 * (natives.inc, written by BuildBridge.java) and binds each to the Java static method of the same
 * name and JNI descriptor in the stand-in engine, whose classes io.obrifen.axyra.stub.Bridge
 * lists. A Java exception thrown by the stand-in stays pending and reaches the Java caller as is.
 */
#include <jni.h>
#include <stdio.h>

#include "natives.inc"

/* Whether native i has a stand-in method; throws UnsatisfiedLinkError when it has none. */
static int target(JNIEnv *env, int i) {
    if (MID[i] != NULL) {
        return 1;
    }
    char msg[512];
    snprintf(msg, sizeof msg, "stand-in engine has no static %s%s", NAMES[i], DESCS[i]);
    jclass err = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
    if (err != NULL) {
        (*env)->ThrowNew(env, err, msg);
    }
    return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void) reserved;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    jclass nat = (*env)->FindClass(env, "io/obrifen/axyra/sheets/internal/AxyraNative");
    jclass bridge = (*env)->FindClass(env, "io/obrifen/axyra/stub/Bridge");
    if (nat == NULL || bridge == NULL) {
        return JNI_ERR;
    }
    jmethodID classesId = (*env)->GetStaticMethodID(env, bridge, "classes", "()[Ljava/lang/Class;");
    if (classesId == NULL) {
        return JNI_ERR;
    }
    jobjectArray classes = (jobjectArray) (*env)->CallStaticObjectMethod(env, bridge, classesId);
    if (classes == NULL || (*env)->ExceptionCheck(env)) {
        return JNI_ERR;
    }
    jsize count = (*env)->GetArrayLength(env, classes);
    for (int i = 0; i < N_NATIVES; i++) {
        JNINativeMethod reg = {(char *) NAMES[i], (char *) DESCS[i], FNS[i]};
        if ((*env)->RegisterNatives(env, nat, &reg, 1) != 0) {
            return JNI_ERR;
        }
        for (jsize c = 0; c < count && MID[i] == NULL; c++) {
            jclass cls = (jclass) (*env)->GetObjectArrayElement(env, classes, c);
            jmethodID mid = (*env)->GetStaticMethodID(env, cls, NAMES[i], DESCS[i]);
            if (mid == NULL) {
                (*env)->ExceptionClear(env);
            } else {
                CLS[i] = (jclass) (*env)->NewGlobalRef(env, cls);
                MID[i] = mid;
            }
            (*env)->DeleteLocalRef(env, cls);
        }
    }
    return JNI_VERSION_1_8;
}
