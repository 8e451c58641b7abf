/*
 * Turns a broadcast from the push service into a UPushMsg stamped with the receive time and posts
 * it to the core.
 */
package com.meldator.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldator.data.DBManager;
import com.meldator.data.cell.UPushMsg;

public class XGPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A message of the push service, extras named as the push columns; DataCore stores it (602).
		UPushMsg pushMsg = new UPushMsg(null, intent.getLongExtra(DBManager.XG_PUSH_MSG_ID, 0),
				intent.getStringExtra(DBManager.XG_PUSH_TITLE), intent.getStringExtra(DBManager.XG_PUSH_CONTENT),
				intent.getStringExtra(DBManager.XG_PUSH_ACTIVITY), intent.getStringExtra(DBManager.XG_PUSH_URL),
				System.currentTimeMillis());
		// Extras that are missing arrive as a zero ID and null strings; the core event carries the
		// message on to be handled outside the receiver.
		UCore.getInstance().postCoreEvent(UCore.U_XG_PUSH_MESSAGE, pushMsg);
	}
}
