/*
 * Stand-in for the Cocos2d-x game's native library libgame: it holds no game. The Java side only
 * loads it (System.loadLibrary("game")). Written without jni.h: JNI_OnLoad(JavaVM *, void *)
 * returns a jint, here JNI_VERSION_1_6.
 * Build: gcc -shared -fPIC -o libgame.so libgame.c
 */

__attribute__((visibility("default")))
int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return 0x00010006; /* JNI_VERSION_1_6 */
}
