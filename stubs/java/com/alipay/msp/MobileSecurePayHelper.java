/* Stand-in for the Alipay secure-pay SDK (not served by any registry): no payment can be made on
 * this phone, so every payment ends unpaid (status 6001, cancelled; never 9000). Only the members
 * the app calls. */
package com.alipay.msp;

import android.app.Activity;

/**
 * Checks for the secure-pay service before a payment.
 */
public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Activity activity) {
	}

	/**
	 * @return true: the service of this stand-in (MobileSecurePayer) is always there to answer
	 */
	public boolean detectMobile_sp() {
		// Always true; the SDK checks the service is installed.
		return true;
	}
}
