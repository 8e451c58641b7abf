/*
 * Receives the alarm that SIPCore.runTimer sets with this class and, once the application reports
 * ready, calls SIPCore.keepAlive.
 */
package com.meldator.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldator.UApplication;

public class SIPTimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(UApplication.getApplication().appReady()){
			SIPCore.getSIPCore().keepAlive();
		}
	}
}
