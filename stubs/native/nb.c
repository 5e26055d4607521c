/*
 * Stand-in for the SDK's native core, libnb.so: the vendor's library can't be had here.
 * Each native method of com.selrira.midapp.ast.sdk.comm.InterfaceNative hands its call, with
 * the same arguments, to the static method of the same name in the Java class NativeCore
 * (stubs/java), which does the work. The class is looked up through the caller's class loader.
 */
#include <jni.h>

#define ENTRY(name) Java_com_selrira_midapp_ast_sdk_comm_InterfaceNative_##name

static jclass core(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
    jclass c = (*env)->FindClass(env, "com/selrira/midapp/ast/sdk/comm/NativeCore");
    *method = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return c;
}

JNIEXPORT jint JNICALL ENTRY(nb_11)(JNIEnv *env, jobject self, jbyteArray a)
{
    jmethodID m;
    jclass cls = core(env, "nb_1", "([B)I", &m);
    return m ? (*env)->CallStaticIntMethod(env, cls, m, a) : -1;
}

JNIEXPORT jint JNICALL ENTRY(nb_12)(JNIEnv *env, jobject self, jbyteArray a, jobject b, jobject c)
{
    jmethodID m;
    jclass cls = core(env, "nb_2", "([BLandroid/content/Context;Landroid/content/Intent;)I", &m);
    return m ? (*env)->CallStaticIntMethod(env, cls, m, a, b, c) : -1;
}

JNIEXPORT jint JNICALL ENTRY(nb_13)(JNIEnv *env, jobject self, jlong a, jbyteArray b, jboolean c, jboolean d, jint e)
{
    jmethodID m;
    jclass cls = core(env, "nb_3", "(J[BZZI)I", &m);
    return m ? (*env)->CallStaticIntMethod(env, cls, m, a, b, c, d, e) : -1;
}

JNIEXPORT jint JNICALL ENTRY(nb_13a)(JNIEnv *env, jobject self, jlong a, jbyteArray b, jbyteArray c, jint d, jboolean e, jobjectArray f)
{
    jmethodID m;
    jclass cls = core(env, "nb_3a", "(J[B[BIZ[Ljava/lang/String;)I", &m);
    return m ? (*env)->CallStaticIntMethod(env, cls, m, a, b, c, d, e, f) : -1;
}

JNIEXPORT jbyteArray JNICALL ENTRY(nb_14)(JNIEnv *env, jobject self, jlong a)
{
    jmethodID m;
    jclass cls = core(env, "nb_4", "(J)[B", &m);
    return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, a) : NULL;
}

JNIEXPORT jbyteArray JNICALL ENTRY(nb_15)(JNIEnv *env, jobject self)
{
    jmethodID m;
    jclass cls = core(env, "nb_5", "()[B", &m);
    return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
}

JNIEXPORT void JNICALL ENTRY(nb_16a)(JNIEnv *env, jobject self, jlong a)
{
    jmethodID m;
    jclass cls = core(env, "nb_6a", "(J)V", &m);
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, a);
}

JNIEXPORT void JNICALL ENTRY(nb_16b)(JNIEnv *env, jobject self, jlong a)
{
    jmethodID m;
    jclass cls = core(env, "nb_6b", "(J)V", &m);
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, a);
}

JNIEXPORT jint JNICALL ENTRY(nb_17)(JNIEnv *env, jobject self)
{
    jmethodID m;
    jclass cls = core(env, "nb_7", "()I", &m);
    return m ? (*env)->CallStaticIntMethod(env, cls, m) : -1;
}

JNIEXPORT jbyteArray JNICALL ENTRY(nb_18)(JNIEnv *env, jobject self)
{
    jmethodID m;
    jclass cls = core(env, "nb_8", "()[B", &m);
    return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
}

JNIEXPORT jint JNICALL ENTRY(nb_19)(JNIEnv *env, jobject self, jbyteArray a, jbyteArray b, jbyteArray c)
{
    jmethodID m;
    jclass cls = core(env, "nb_9", "([B[B[B)I", &m);
    return m ? (*env)->CallStaticIntMethod(env, cls, m, a, b, c) : -1;
}

JNIEXPORT jint JNICALL ENTRY(nb_111)(JNIEnv *env, jobject self, jlong a, jint b, jbyteArray c)
{
    jmethodID m;
    jclass cls = core(env, "nb_11", "(JI[B)I", &m);
    return m ? (*env)->CallStaticIntMethod(env, cls, m, a, b, c) : -1;
}

JNIEXPORT jobjectArray JNICALL ENTRY(nb_112)(JNIEnv *env, jobject self, jlong a)
{
    jmethodID m;
    jclass cls = core(env, "nb_12", "(J)[Ljava/lang/String;", &m);
    return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, m, a) : NULL;
}

JNIEXPORT void JNICALL ENTRY(nb_113)(JNIEnv *env, jobject self, jboolean a)
{
    jmethodID m;
    jclass cls = core(env, "nb_13", "(Z)V", &m);
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, a);
}

JNIEXPORT void JNICALL ENTRY(nb_114)(JNIEnv *env, jobject self)
{
    jmethodID m;
    jclass cls = core(env, "nb_14", "()V", &m);
    if (m) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT jint JNICALL ENTRY(nb_115)(JNIEnv *env, jobject self)
{
    jmethodID m;
    jclass cls = core(env, "nb_15", "()I", &m);
    return m ? (*env)->CallStaticIntMethod(env, cls, m) : -1;
}

JNIEXPORT void JNICALL ENTRY(nb_116)(JNIEnv *env, jobject self, jbyteArray a)
{
    jmethodID m;
    jclass cls = core(env, "nb_16", "([B)V", &m);
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, a);
}
