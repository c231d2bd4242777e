/*
 * STAND-IN for the 上海CA (ALDEREL) native driver library scskJni, which
 * com.alderel.scsk.secKitAPIs loads with System.loadLibrary("scskJni").
 * Its one native method, priSCSK_C_CI(String reqJSON) -> String, is forwarded to the Java
 * stand-in stubs.device.ScskJni.call(String), which does the work on the software token.
 * Built by stubs/native/build.sh into libscskJni.so.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_alderel_scsk_secKitAPIs_priSCSK_1C_1CI(JNIEnv *env, jobject self, jstring req)
{
    jclass cls = (*env)->FindClass(env, "stubs/device/ScskJni");
    if (cls == NULL) {
        return NULL; /* NoClassDefFoundError pending */
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "call", "(Ljava/lang/String;)Ljava/lang/String;");
    if (mid == NULL) {
        return NULL; /* NoSuchMethodError pending */
    }
    jstring res = (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, req);
    (*env)->DeleteLocalRef(env, cls);
    return res;
}
