package com.meldator.http;

/**
 * Reply of one HTTPInterface request, called on the main thread. requestCode is the code the
 * caller passed with the request.
 */
public interface HTTPResponseListener<T> {

	/**
	 * The reply was parsed; result.isValid() tells whether the server accepted the request.
	 */
	void onRequestFinished(T result, int statusCode, int requestCode);

	/**
	 * No reply: network error, timeout, an HTTP status other than 200 or an unreadable reply.
	 * statusCode is -1 when no HTTP status was received.
	 */
	void onFailure(int statusCode, Throwable error, int requestCode);
}
