/*
 * A plain stand-in for the native game engine, which is not part of this project. It receives the
 * Java side's JNI callbacks and makes each one visible as one line logged through android.util.Log
 * with the tag "engine"; it plays no game.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *line) {
  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"),
                              (*env)->NewStringUTF(env, line));
}

/* Logs the format with the string's modified UTF-8 in place of its %s. */
static void sayText(JNIEnv *env, const char *format, jstring text, int number, const char *flag) {
  const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
  size_t size = strlen(format) + strlen(chars) + 64;
  char *line = malloc(size);
  snprintf(line, size, format, chars, number, flag);
  (*env)->ReleaseStringUTFChars(env, text, chars);
  say(env, line);
  free(line);
}

JNIEXPORT void JNICALL Java_net_prirovio_ui_TextInputBridge_nativeOnText(
    JNIEnv *env, jclass type, jstring text, jint caret, jboolean composing) {
  sayText(env, "text \"%s\" caret=%d composing=%s", text, caret, composing ? "true" : "false");
}

JNIEXPORT void JNICALL Java_net_prirovio_ui_TextInputBridge_nativeOnSubmit(
    JNIEnv *env, jclass type, jstring text) {
  sayText(env, "submit \"%s\"", text, 0, "");
}

JNIEXPORT void JNICALL Java_net_prirovio_ui_TextInputBridge_nativeOnClosed(JNIEnv *env, jclass type) {
  say(env, "closed");
}

JNIEXPORT void JNICALL Java_net_prirovio_ui_TextInputBridge_nativeOnKeyboardHeight(
    JNIEnv *env, jclass type, jint heightPx) {
  char line[32];
  snprintf(line, sizeof line, "keyboard %d", heightPx);
  say(env, line);
}

JNIEXPORT void JNICALL Java_net_prirovio_app_MainActivity_nativeOnScreen(
    JNIEnv *env, jclass type, jboolean on) {
  say(env, on ? "screen on" : "screen off");
}
