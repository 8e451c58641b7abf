/*
 * Receives WeChat SDK results. On creation and on each new intent it passes the intent to the
 * application's WeChat API, which calls back onResp. onResp picks a message by error code, reports
 * a share count on success, shows a centered toast and finishes the activity.
 */
package com.garlero.vphone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.meldator.UApplication;
import com.meldator.common.UConfig;
import com.meldator.data.sns.WechatUitl;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BaseResult;
import com.meldator.ui.view.CustomToast;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private String TAG = "WXEntryActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UApplication.getApplication().getWxAPI().handleIntent(getIntent(), this);
	}
	@Override
	public void onReq(BaseReq req) {
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps later getIntent calls on the newest delivery.
		setIntent(intent);
		UApplication.getApplication().getWxAPI().handleIntent(intent, this);
	}
	@Override
	public void onResp(BaseResp resp) {
		// Holds a string resource id, and every branch of the switch sets it.
		int result = 0;
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
					result = R.string.errcode_success;
					// The flag chooses between the moments count and the friends count. Both the
					// success and failure callbacks of the request do nothing, so the toast
					// neither waits for the request nor reflects its outcome.
					if (WechatUitl.getIsFriendsCircle()) {
						HTTPInterface.getInstance().postShareCount(UConfig.WEBCHATMOMENTS, new  HTTPResponseListener<BaseResult>() {
									@Override
									public void onRequestFinished(BaseResult result,
											int stateCode, int requestId) {
									}
									@Override
									public void onFailure(int statusCode, Throwable error,
											int requestId) {
									}
								}, 19, UApplication.getApplication().getAppContext());// 任务分享
					} else {
						HTTPInterface.getInstance().postShareCount(UConfig.WEBCHATFRIENDS, new  HTTPResponseListener<BaseResult>() {
							@Override
							public void onRequestFinished(BaseResult result,
									int stateCode, int requestId) {
							}
							@Override
							public void onFailure(int statusCode, Throwable error,
									int requestId) {
							}
						}, 19, UApplication.getApplication().getAppContext());// 任务分享
					}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = R.string.errcode_cancel;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				break;
			default:
				result = R.string.errcode_unknown;
				break;
		}
		CustomToast.showCenterToast(this, getString(result), Toast.LENGTH_LONG);
		// Finishing after any response code closes the activity as soon as the toast is shown.
		finish();
	}
}
