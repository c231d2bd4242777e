/*
 * STAND-IN for the EZCA PDF seal library EZCASealLibClr that cn.com.zaldatec.jni.EZCABase loads with JNA
 * (interface CEZCAPdf: getSealPic, sealPdf, getVersion, sealPdfAs). Plain C functions taking and returning C
 * strings (in JNA's string encoding); each returned string is malloc'ed, as EZCABase frees it with Native.free.
 * The work needs the key, so each function calls back into the running JVM (JNI invocation API,
 * JNI_GetCreatedJavaVMs) and hands its arguments, as byte arrays, to stubs.ezca.EZCADevice (stubs/java), whose
 * answer (JSON bytes) it returns.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define DEVICE_CLASS "stubs.ezca.EZCADevice"

static char *copy_text(const char *s, size_t n)
{
    char *r = (char *) malloc(n + 1);
    if (r != NULL) {
        memcpy(r, s, n);
        r[n] = '\0';
    }
    return r;
}

static char *error_json(const char *msg)
{
    const char *head = "{\"code\":4,\"errMsg\":\"";
    const char *tail = "\",\"data\":\"\"}";
    size_t n = strlen(head) + strlen(msg) + strlen(tail);
    char *r = (char *) malloc(n + 1);
    if (r != NULL) {
        strcpy(r, head);
        strcat(r, msg);
        strcat(r, tail);
    }
    return r;
}

static JNIEnv *jvm_env(void)
{
    JavaVM *vm = NULL;
    jsize count = 0;
    JNIEnv *env = NULL;
    if (JNI_GetCreatedJavaVMs(&vm, 1, &count) != JNI_OK || count < 1) {
        return NULL;
    }
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) == JNI_EDETACHED) {
        if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) {
            return NULL;
        }
    }
    return env;
}

/* The device class, looked up by the caller's loader and else by the thread's context class loader. */
static jclass device_class(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "stubs/ezca/EZCADevice");
    if (cls != NULL) {
        return cls;
    }
    (*env)->ExceptionClear(env);
    jclass threadCls = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID current = (*env)->GetStaticMethodID(env, threadCls, "currentThread", "()Ljava/lang/Thread;");
    jobject thread = (*env)->CallStaticObjectMethod(env, threadCls, current);
    jmethodID getLoader = (*env)->GetMethodID(env, threadCls, "getContextClassLoader", "()Ljava/lang/ClassLoader;");
    jobject loader = (*env)->CallObjectMethod(env, thread, getLoader);
    if (loader == NULL) {
        return NULL;
    }
    jclass loaderCls = (*env)->FindClass(env, "java/lang/ClassLoader");
    jmethodID loadClass = (*env)->GetMethodID(env, loaderCls, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jstring name = (*env)->NewStringUTF(env, DEVICE_CLASS);
    cls = (jclass) (*env)->CallObjectMethod(env, loader, loadClass, name);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return cls;
}

static jbyteArray bytes(JNIEnv *env, const char *s)
{
    if (s == NULL) {
        return NULL;
    }
    jsize n = (jsize) strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
    return a;
}

/* Calls the static method (arguments as jvalues) and returns its byte[] answer as a malloc'ed C string. */
static char *call_device(const char *name, const char *sig, const jvalue *args, JNIEnv *env)
{
    jclass cls = device_class(env);
    if (cls == NULL) {
        return error_json("stubs.ezca.EZCADevice not found");
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return error_json("device method not found");
    }
    jbyteArray r = (jbyteArray) (*env)->CallStaticObjectMethodA(env, cls, mid, args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return error_json("device call failed");
    }
    if (r == NULL) {
        return error_json("no answer");
    }
    jsize n = (*env)->GetArrayLength(env, r);
    jbyte *b = (*env)->GetByteArrayElements(env, r, NULL);
    char *out = copy_text((const char *) b, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, r, b, JNI_ABORT);
    return out;
}

#define B "[B"

char *getSealPic(const char *subjectID, const char *pwd)
{
    JNIEnv *env = jvm_env();
    if (env == NULL) {
        return error_json("no JVM");
    }
    (*env)->PushLocalFrame(env, 16);
    jvalue a[2];
    a[0].l = bytes(env, subjectID);
    a[1].l = bytes(env, pwd);
    char *r = call_device("getSealPicNative", "(" B B ")" B, a, env);
    (*env)->PopLocalFrame(env, NULL);
    return r;
}

char *sealPdf(const char *subjectID, const char *pwd, const char *fileFullPath, int pageNum, float left, float top,
              int doTsStp, const char *timeStampUrl)
{
    JNIEnv *env = jvm_env();
    if (env == NULL) {
        return error_json("no JVM");
    }
    (*env)->PushLocalFrame(env, 16);
    jvalue a[8];
    a[0].l = bytes(env, subjectID);
    a[1].l = bytes(env, pwd);
    a[2].l = bytes(env, fileFullPath);
    a[3].i = pageNum;
    a[4].f = left;
    a[5].f = top;
    a[6].i = doTsStp;
    a[7].l = bytes(env, timeStampUrl);
    char *r = call_device("sealPdfNative", "(" B B B "IFFI" B ")" B, a, env);
    (*env)->PopLocalFrame(env, NULL);
    return r;
}

char *getVersion(void)
{
    JNIEnv *env = jvm_env();
    if (env == NULL) {
        return error_json("no JVM");
    }
    (*env)->PushLocalFrame(env, 16);
    char *r = call_device("getPDFVersionNative", "()" B, NULL, env);
    (*env)->PopLocalFrame(env, NULL);
    return r;
}

char *sealPdfAs(const char *userCN, const char *pwd, const char *fileFullPath, int pageNum, float left, float top,
                int doTsStp, const char *timeStampUrl, const char *asFilepath)
{
    JNIEnv *env = jvm_env();
    if (env == NULL) {
        return error_json("no JVM");
    }
    (*env)->PushLocalFrame(env, 16);
    jvalue a[9];
    a[0].l = bytes(env, userCN);
    a[1].l = bytes(env, pwd);
    a[2].l = bytes(env, fileFullPath);
    a[3].i = pageNum;
    a[4].f = left;
    a[5].f = top;
    a[6].i = doTsStp;
    a[7].l = bytes(env, timeStampUrl);
    a[8].l = bytes(env, asFilepath);
    char *r = call_device("sealPdfAsNative", "(" B B B "IFFI" B B ")" B, a, env);
    (*env)->PopLocalFrame(env, NULL);
    return r;
}
