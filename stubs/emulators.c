/*
 * Plain stand-in for the native DOS emulator library "emulators" (an engine that is not rebuilt
 * here). It holds just the native calls of zone.dos.app.EmulatorNative: every message is answered
 * as a ws-log, a wc-run keeps its payload as the change set and ends with a ws-persist, and a
 * frame shows the last input.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define WIDTH 320
#define HEIGHT 200

static char *changes;
static jsize changesSize;
static jboolean inputChanged;
static jint lastKey, lastButton;
static jfloat mouseX;

static void answer(JNIEnv *env, jclass cls, const char *msg) {
    jmethodID onJniMessage = (*env)->GetStaticMethodID(env, cls, "onJniMessage", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, onJniMessage, (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_zone_dos_app_EmulatorNative_sendMessage(JNIEnv *env, jclass cls, jstring payload) {
    const char *text = (*env)->GetStringUTFChars(env, payload, NULL);
    char *msg = malloc(strlen(text) + 32);
    sprintf(msg, "\"name\":\"ws-log\",\"message\":\"%s\",", text);
    answer(env, cls, msg);
    free(msg);
    if (strncmp(text, "wc-run", 6) == 0) {
        free(changes);
        changes = strdup(text);
        changesSize = strlen(text);
        answer(env, cls, "\"name\":\"ws-persist\",");
    }
    (*env)->ReleaseStringUTFChars(env, payload, text);
}

JNIEXPORT jint JNICALL Java_zone_dos_app_EmulatorNative_getChangesSize(JNIEnv *env, jclass cls) {
    return changesSize;
}

JNIEXPORT void JNICALL Java_zone_dos_app_EmulatorNative_getChanges(JNIEnv *env, jclass cls, jbyteArray buffer) {
    (*env)->SetByteArrayRegion(env, buffer, 0, changesSize, (const jbyte *) changes);
}

JNIEXPORT jint JNICALL Java_zone_dos_app_EmulatorNative_getFrameWidth(JNIEnv *env, jclass cls) {
    return WIDTH;
}

JNIEXPORT jint JNICALL Java_zone_dos_app_EmulatorNative_getFrameHeight(JNIEnv *env, jclass cls) {
    return HEIGHT;
}

JNIEXPORT jint JNICALL Java_zone_dos_app_EmulatorNative_updateFrame(JNIEnv *env, jclass cls, jbyteArray frame) {
    if (!inputChanged) {
        return 0;
    }
    inputChanged = JNI_FALSE;
    jbyte pixel[3] = {lastKey, lastButton, (jint) mouseX};
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    jint used = 0;
    for (int y = 0; y < HEIGHT; y++) {
        bytes[used++] = 1;
        for (int x = 0; x < WIDTH * 3; x++) {
            bytes[used++] = pixel[x % 3];
        }
    }
    (*env)->ReleaseByteArrayElements(env, frame, bytes, 0);
    return used;
}

JNIEXPORT void JNICALL Java_zone_dos_app_EmulatorNative_mouseMove(JNIEnv *env, jclass cls, jfloat x, jfloat y, jboolean relative, jlong timeMs) {
    mouseX = relative ? mouseX + x : x;
    inputChanged = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_zone_dos_app_EmulatorNative_mouseButton(JNIEnv *env, jclass cls, jint button, jint pressed, jlong timeMs) {
    lastButton = button;
    inputChanged = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_zone_dos_app_EmulatorNative_addKey(JNIEnv *env, jclass cls, jint keyCode, jint pressed, jlong timeMs) {
    lastKey = keyCode;
    inputChanged = JNI_TRUE;
}
