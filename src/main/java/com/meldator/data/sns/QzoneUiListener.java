/*
 * Adapts QQ SDK callbacks. onComplete casts the result to a JSONObject and hands it to doComplete,
 * and onError calls doError and then shows the error message as a toast on the activity's UI
 * thread; subclasses override the do methods.
 */
package com.meldator.data.sns;

import android.app.Activity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.meldator.ui.view.CustomToast;

import org.json.JSONException;
import org.json.JSONObject;

public class QzoneUiListener implements IUiListener{
	private Activity activity;
	
	public QzoneUiListener(final Activity activity) {
		this.activity = activity;
	}
	
	protected void doComplete(JSONObject values) {
		try {
			// Only reads ret; a missing key is printed, not thrown.
			values.getInt("ret");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onError(UiError e) {
		doError(e);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomToast.showCenterToast(activity, e.errorMessage, 1);
			}
		});
	}
	
	protected void doError(UiError e) {

	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onComplete(Object arg0) {
		JSONObject jsonValues = (JSONObject) arg0;
		doComplete(jsonValues);
	}

}
