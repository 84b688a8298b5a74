/*
 * Callback that receives the HTTP status and body of an HTTPS request.
 */
package cz.dorvezo.jni;

/**
 * Answer to JNI.postHttps and JNI.getHttps.
 */
public interface HttpsCallback {
	void onResponse(int httpStatusCode, String response);
}
