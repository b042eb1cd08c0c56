/*
 * Stand-in for the native program (C/C++ through JNI) that calls Controller.setUpNative. That
 * program implements Utils.send3dfData; this one keeps what arrives at the handle it handed out:
 * how many packets, and the last one. NativeCaller.java beside it is its Java face.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_PACKET 256

struct caller {
    jint count;
    jsize length;
    jbyte last[MAX_PACKET];
};

static struct caller *caller_at(jlong handle) {
    return (struct caller *) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL Java_nativecaller_NativeCaller_newHandle(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct caller));
}

JNIEXPORT void JNICALL Java_ai_nreal_controller_Utils_send3dfData(JNIEnv *env, jclass utils, jbyteArray data) {
    jfieldID field = (*env)->GetStaticFieldID(env, utils, "mNativeHandle", "J");
    struct caller *caller = caller_at((*env)->GetStaticLongField(env, utils, field));
    jsize length = (*env)->GetArrayLength(env, data);
    caller->length = length < MAX_PACKET ? length : MAX_PACKET;
    (*env)->GetByteArrayRegion(env, data, 0, caller->length, caller->last);
    caller->count++;
}

JNIEXPORT jint JNICALL Java_nativecaller_NativeCaller_count(JNIEnv *env, jclass cls, jlong handle) {
    return caller_at(handle)->count;
}

JNIEXPORT jbyteArray JNICALL Java_nativecaller_NativeCaller_lastPacket(JNIEnv *env, jclass cls, jlong handle) {
    struct caller *caller = caller_at(handle);
    jbyteArray packet = (*env)->NewByteArray(env, caller->length);
    (*env)->SetByteArrayRegion(env, packet, 0, caller->length, caller->last);
    return packet;
}
