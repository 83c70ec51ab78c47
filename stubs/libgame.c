/*
 * Stand-in for the hook's native library "game" (libgame.so). The real one patches the game's
 * Unity engine (libil2cpp.so) inside the game's process; neither exists on these machines.
 * setGame checks that the address and each value parse as hex and returns how many bytes it
 * would write (0 when one doesn't parse). It patches nothing.
 */
#include <jni.h>
#include <stdlib.h>

static int parses_as_hex(JNIEnv *env, jstring text) {
    if (text == NULL) {
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (chars == NULL) {
        return 0;
    }
    char *end = NULL;
    int ok = chars[0] != '\0' && chars[0] != '-' && chars[0] != '+';
    if (ok) {
        strtoul(chars, &end, 16);
        ok = end != chars && *end == '\0';
    }
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elrozo_virtual_client_hook_GameTool_ToolCore_setGame(
        JNIEnv *env, jobject self, jstring fileName, jstring address, jobjectArray value) {
    if (!parses_as_hex(env, address)) {
        return 0;
    }
    jsize count = (*env)->GetArrayLength(env, value);
    for (jsize i = 0; i < count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, value, i);
        int ok = parses_as_hex(env, item);
        (*env)->DeleteLocalRef(env, item);
        if (!ok) {
            return 0;
        }
    }
    return count;
}
