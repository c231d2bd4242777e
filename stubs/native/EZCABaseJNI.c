/*
 * STAND-IN for the EZCA (zaldatec) driver library EZCABaseJNI that cn.com.zaldatec.jni.EZCABase loads with
 * System.loadLibrary. Each of the 12 native methods of EZCABase is forwarded unchanged to the static Java method
 * of the same name and signature in stubs.ezca.EZCADevice (stubs/java), which does the work on the software token.
 */
#include <jni.h>

#define DEVICE_CLASS "stubs/ezca/EZCADevice"

static jstring forward(JNIEnv *env, const char *name, const char *sig, const jvalue *args)
{
    jclass cls = (*env)->FindClass(env, DEVICE_CLASS);
    if (cls == NULL) {
        return NULL; /* NoClassDefFoundError pending */
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (mid == NULL) {
        return NULL; /* NoSuchMethodError pending */
    }
    jstring r = (jstring) (*env)->CallStaticObjectMethodA(env, cls, mid, args);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

#define S "Ljava/lang/String;"

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_getVersion(JNIEnv *env, jobject self)
{
    return forward(env, "getVersion", "()" S, NULL);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_getUserList(JNIEnv *env, jobject self)
{
    return forward(env, "getUserList", "()" S, NULL);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_verifyPIN(JNIEnv *env, jobject self, jstring uid,
                                                                      jstring pwd)
{
    jvalue a[2];
    a[0].l = uid;
    a[1].l = pwd;
    return forward(env, "verifyPIN", "(" S S ")" S, a);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_getUserCert(JNIEnv *env, jobject self, jstring uid,
                                                                        jint certType)
{
    jvalue a[2];
    a[0].l = uid;
    a[1].i = certType;
    return forward(env, "getUserCert", "(" S "I)" S, a);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_signData(JNIEnv *env, jobject self, jstring uid,
                                                                     jstring indata)
{
    jvalue a[2];
    a[0].l = uid;
    a[1].l = indata;
    return forward(env, "signData", "(" S S ")" S, a);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_signDataByP7(JNIEnv *env, jobject self, jstring uid,
                                                                         jstring indata, jint alg)
{
    jvalue a[3];
    a[0].l = uid;
    a[1].l = indata;
    a[2].i = alg;
    return forward(env, "signDataByP7", "(" S S "I)" S, a);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_encryptData(JNIEnv *env, jobject self, jstring cert,
                                                                        jstring indata)
{
    jvalue a[2];
    a[0].l = cert;
    a[1].l = indata;
    return forward(env, "encryptData", "(" S S ")" S, a);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_decryptData(JNIEnv *env, jobject self, jstring uid,
                                                                        jstring indata)
{
    jvalue a[2];
    a[0].l = uid;
    a[1].l = indata;
    return forward(env, "decryptData", "(" S S ")" S, a);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_encryptFile(JNIEnv *env, jobject self, jstring key,
                                                                        jstring filePath, jstring outFilePath,
                                                                        jint type)
{
    jvalue a[4];
    a[0].l = key;
    a[1].l = filePath;
    a[2].l = outFilePath;
    a[3].i = type;
    return forward(env, "encryptFile", "(" S S S "I)" S, a);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_decryptFile(JNIEnv *env, jobject self, jstring key,
                                                                        jstring filePath, jstring outFilePath,
                                                                        jint type)
{
    jvalue a[4];
    a[0].l = key;
    a[1].l = filePath;
    a[2].l = outFilePath;
    a[3].i = type;
    return forward(env, "decryptFile", "(" S S S "I)" S, a);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_parsingCert(JNIEnv *env, jobject self, jstring cert,
                                                                        jint type)
{
    jvalue a[2];
    a[0].l = cert;
    a[1].i = type;
    return forward(env, "parsingCert", "(" S "I)" S, a);
}

JNIEXPORT jstring JNICALL Java_cn_com_zaldatec_jni_EZCABase_logOut(JNIEnv *env, jobject self, jstring uid)
{
    jvalue a[1];
    a[0].l = uid;
    return forward(env, "logOut", "(" S ")" S, a);
}
