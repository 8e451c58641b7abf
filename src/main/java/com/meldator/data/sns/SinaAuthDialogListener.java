/*
 * Receives Sina Weibo authorization results. Success is forwarded to onCompleteSina, which is
 * empty here, so any handling comes from subclasses that override it; cancel and errors show a
 * centered toast through the application context.
 */
package com.meldator.data.sns;

import android.os.Bundle;

import com.garlero.vphone.R;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.meldator.UApplication;
import com.meldator.ui.view.CustomToast;

public class SinaAuthDialogListener implements WeiboAuthListener {


	@Override
	public void onComplete(Bundle values) {
		onCompleteSina(values);
	}

	public void onCompleteSina(Bundle values){
	}


	@Override
	public void onCancel() {
		CustomToast.showCenterToast(UApplication.getApplication().getApplicationContext(), UApplication.getApplication().getApplicationContext().getString(R.string.auth_fail),1);
	}
	@Override
	public void onWeiboException(WeiboException arg0) {
		// The exception message is appended to a fixed English prefix rather than to a string
		// resource.
		CustomToast.showCenterToast(UApplication.getApplication().getApplicationContext(), "Auth exception : " + arg0.getMessage(),1);
	}
}
