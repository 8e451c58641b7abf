/* Stand-in for the Alipay secure-pay SDK (not served by any registry): no payment can be made on
 * this phone, so every payment ends unpaid (status 6001, cancelled; never 9000). Only the members
 * the app calls. */
package com.alipay.msp;

import android.util.Log;

/**
 * Small helpers of the secure-pay SDK.
 */
public class BaseHelper {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
