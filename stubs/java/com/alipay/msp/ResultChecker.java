/* Stand-in for the Alipay secure-pay SDK (not served by any registry): no payment can be made on
 * this phone, so every payment ends unpaid (status 6001, cancelled; never 9000). Only the members
 * the app calls. */
package com.alipay.msp;

/**
 * Checks the signature of a payment result: 1 means the check failed.
 */
public class ResultChecker {

	/**
	 * The string is dropped here; the Alipay checker parses it to verify its signature.
	 */
	public ResultChecker(String result) {
	}

	/**
	 * @return 0: the result carries no signed data, so there is nothing to check (neither failed,
	 *         1, nor passed, 2)
	 */
	public int checkSign() {
		return 0;
	}
}
