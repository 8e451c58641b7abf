/*
 * Runs XMPPCore.keepAlive on each alarm tick, but only once the application reports that it is
 * ready.
 */
package com.meldator.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldator.UApplication;

public class XMPPTimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (UApplication.getApplication().appReady()) {
			XMPPCore.getXMPPCore().keepAlive();
		}
	}
}
