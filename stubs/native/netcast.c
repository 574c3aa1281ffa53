/* Stand-in for the browser's natives (JNI): each native method of
 * netscape.netcast.NSCastanetEnvironment and netscape.netcast.NSTunerConnection
 * forwards to a static method of browser.Browser, the browser stand-in. */
#include <stdarg.h>
#include <jni.h>

/* find the static method NAME of browser.Browser; NULL (exception pending) when missing */
static jclass browser(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
    jclass c = (*env)->FindClass(env, "browser/Browser");
    if (c == NULL) {
	return NULL;
    }
    *m = (*env)->GetStaticMethodID(env, c, name, sig);
    return *m == NULL ? NULL : c;
}

static jboolean flag(JNIEnv *env, const char *name)
{
    jmethodID m;
    jclass c = browser(env, name, "()Z", &m);
    return c == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, c, m);
}

static jstring string(JNIEnv *env, const char *name)
{
    jmethodID m;
    jclass c = browser(env, name, "()Ljava/lang/String;", &m);
    return c == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethod(env, c, m);
}

static void forward(JNIEnv *env, const char *name, const char *sig, ...)
{
    jmethodID m;
    va_list args;
    jclass c = browser(env, name, sig, &m);
    if (c == NULL) {
	return;
    }
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, c, m, args);
    va_end(args);
}

/* NSCastanetEnvironment: the browser's preferences */

JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1networkEnabled(JNIEnv *env, jobject self)
{
    return flag(env, "networkEnabled");
}

JNIEXPORT jstring JNICALL
Java_netscape_netcast_NSCastanetEnvironment_getHTTPProxyHost(JNIEnv *env, jobject self)
{
    return string(env, "getHTTPProxyHost");
}

JNIEXPORT jint JNICALL
Java_netscape_netcast_NSCastanetEnvironment_getHTTPProxyPort(JNIEnv *env, jobject self)
{
    jmethodID m;
    jclass c = browser(env, "getHTTPProxyPort", "()I", &m);
    return c == NULL ? 0 : (*env)->CallStaticIntMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1trustHTTPProxy(JNIEnv *env, jobject self)
{
    return flag(env, "trustHTTPProxy");
}

JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1cookiesEnabled(JNIEnv *env, jobject self)
{
    return flag(env, "cookiesEnabled");
}

JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1loggingEnabled(JNIEnv *env, jobject self)
{
    return flag(env, "loggingEnabled");
}

JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1profileEnabled(JNIEnv *env, jobject self)
{
    return flag(env, "profileEnabled");
}

JNIEXPORT jstring JNICALL
Java_netscape_netcast_NSCastanetEnvironment_getWorkspaceDir(JNIEnv *env, jobject self)
{
    return string(env, "getWorkspaceDir");
}

/* NSTunerConnection: a castanet: stream shown in a browser window */

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_initConnection(JNIEnv *env, jobject self)
{
    forward(env, "initConnection", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processMimeHeader(JNIEnv *env, jobject self, jstring name, jstring value)
{
    forward(env, "processMimeHeader", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", self, name, value);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processInput(JNIEnv *env, jobject self)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID buf = (*env)->GetFieldID(env, c, "buf", "[B");
    jfieldID len = (*env)->GetFieldID(env, c, "len", "I");
    if (buf == NULL || len == NULL) {
	return;
    }
    forward(env, "processInput", "(Ljava/lang/Object;[BI)V", self,
	    (*env)->GetObjectField(env, self, buf), (*env)->GetIntField(env, self, len));
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processRedirect(JNIEnv *env, jobject self, jstring url)
{
    forward(env, "processRedirect", "(Ljava/lang/Object;Ljava/lang/String;)V", self, url);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processError(JNIEnv *env, jobject self, jstring msg)
{
    forward(env, "processError", "(Ljava/lang/Object;Ljava/lang/String;)V", self, msg);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processStatus(JNIEnv *env, jobject self, jstring msg)
{
    forward(env, "processStatus", "(Ljava/lang/Object;Ljava/lang/String;)V", self, msg);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processEOF(JNIEnv *env, jobject self)
{
    forward(env, "processEOF", "(Ljava/lang/Object;)V", self);
}
