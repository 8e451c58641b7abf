/* Stand-in for the QQ Connect Android SDK (not served by any registry): this phone has no QQ client
 * and no QQ account, so sign-in is cancelled and sharing fails with "QQ not installed".
 * Only the members the app calls. */
package com.tencent.tauth;

/**
 * An error reported to IUiListener.onError.
 */
public class UiError {

	public String errorMessage;

	/**
	 * Only a message is kept here; the QQ SDK's UiError also carries a code and a detail.
	 */
	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
