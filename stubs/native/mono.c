/*
 * Stand-in for the game engine's Mono runtime (libmono.so), which only the engine ships. It exports
 * the one entry point the launcher calls: it prints the assemblies folder it is given (through
 * System.out, so that a test runner's captured output shows it) and returns 0.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_teltanex_rm1_AppHelper_initJNI(JNIEnv *env, jobject self, jstring path)
{
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
    jclass printStreamClass = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStreamClass, "println", "(Ljava/lang/String;)V");
    jstring prefix = (*env)->NewStringUTF(env, "mono stand-in: initJNI ");
    jmethodID concat = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, prefix), "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallVoidMethod(env, out, println, (*env)->CallObjectMethod(env, prefix, concat, path));
    return 0;
}
