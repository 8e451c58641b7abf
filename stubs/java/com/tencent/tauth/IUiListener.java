/* Stand-in for the QQ Connect Android SDK (not served by any registry): this phone has no QQ client
 * and no QQ account, so sign-in is cancelled and sharing fails with "QQ not installed".
 * Only the members the app calls. */
package com.tencent.tauth;

/**
 * Receives the outcome of a QQ sign-in or share, exactly one of the three.
 */
public interface IUiListener {

	/** response is an org.json.JSONObject whose "ret" is 0 on success */
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
