/*
 * Stand-in for the native game, libmain.so. The game itself is not rebuilt here: each native method
 * of MegaManActivity only reports its call and arguments through android.util.Log under the tag
 * "NativeGame", so a run or a test sees what the game received.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define ACTIVITY(name) Java_com_valrifen_megaman64_MegaManActivity_##name

static void report(JNIEnv *env, const char *format, ...) {
    char line[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "NativeGame"),
            (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL ACTIVITY(nativeTouch)(JNIEnv *env, jclass cls, jint mask) {
    report(env, "nativeTouch 0x%x", mask);
}

JNIEXPORT void JNICALL ACTIVITY(nativeStick)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    report(env, "nativeStick %.3f %.3f", x, y);
}

JNIEXPORT void JNICALL ACTIVITY(nativeMenu)(JNIEnv *env, jclass cls) {
    report(env, "nativeMenu");
}

JNIEXPORT void JNICALL ACTIVITY(nativeGamePad)(JNIEnv *env, jclass cls) {
    report(env, "nativeGamePad");
}

JNIEXPORT void JNICALL ACTIVITY(nativeMenuKey)(JNIEnv *env, jclass cls, jint button,
        jboolean pressed) {
    report(env, "nativeMenuKey %d %s", button, pressed ? "pressed" : "released");
}

JNIEXPORT void JNICALL ACTIVITY(nativeDocumentsSelected)(JNIEnv *env, jclass cls,
        jobjectArray paths) {
    jsize count = (*env)->GetArrayLength(env, paths);
    report(env, "nativeDocumentsSelected %d", count);
    for (jsize index = 0; index < count; ++index) {
        jstring path = (*env)->GetObjectArrayElement(env, paths, index);
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        report(env, "nativeDocumentsSelected path %s", chars);
        (*env)->ReleaseStringUTFChars(env, path, chars);
    }
}

JNIEXPORT void JNICALL ACTIVITY(nativeFlushSaves)(JNIEnv *env, jclass cls) {
    report(env, "nativeFlushSaves");
}
