/* Stand-in for the Alipay secure-pay SDK (not served by any registry): no payment can be made on
 * this phone, so every payment ends unpaid (status 6001, cancelled; never 9000). Only the members
 * the app calls. */
package com.alipay.msp;

import android.app.Activity;
import android.os.Handler;

/**
 * Pays an order through the secure-pay service.
 */
public class MobileSecurePayer {

	private static final String RESULT = "resultStatus={6001};memo={payment cancelled};result={}";

	/**
	 * Pays orderInfo. The result string arrives once as a message (what, obj=result) on
	 * callback, after this returns.
	 *
	 * @return true: the payment was started
	 */
	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		// orderInfo is ignored: the same cancelled result is queued, unlike the SDK.
		callback.sendMessage(callback.obtainMessage(what, RESULT));
		return true;
	}
}
