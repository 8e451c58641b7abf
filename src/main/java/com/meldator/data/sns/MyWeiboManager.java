/*
 * Wraps the Sina Weibo, QQ and Tencent Weibo SDKs for sign-in, profile lookup, following an
 * account and sharing. The Sina calls build WeiboParameters and go through request, which appends
 * the access token and sends asynchronously, with results delivered to the caller's
 * RequestListener. authTencent stores the Tencent token in shared persistent storage once
 * authorization passes, and FocusTencentParam later reads it back from there. shareTencentWeibo
 * shows a loading dialog held in loadingDialog and dismisses it when the post returns.
 */
package com.meldator.data.sns;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.weibo.sdk.android.api.FriendAPI;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.meldator.UApplication;
import com.meldator.common.UConfig;
import com.meldator.common.ULogger;
import com.meldator.core.UCore;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BaseResult;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;

/**
 * 新浪微博帐号管理类
 *
 */
public class MyWeiboManager {
	
    private static final String LOG_TAG = "MyWeiboManager";

	private static MyWeiboManager mWeiboManager = null;
	
	private CustomDialog loadingDialog;

	
	/**
	 * Set true when authTencent starts and reset only in onAuthPassed, so it stays true after a
	 * failed or abandoned authorization.
	 */
	public static boolean isAuthTencent = false;
	
	public static MyWeiboManager getInstance(){
		if(mWeiboManager == null){
			return new MyWeiboManager();
		}
		return mWeiboManager;
	}
	
	/**
	 * 获得qq空间用户信息
	 */
	public void getQzoneUserInfo(IUiListener baseApiListener){
		// A QQAuth instance is created on each call, and its token is used to fetch the current
		// user's profile, with the outcome sent to baseApiListener.
		QQAuth mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", UApplication.getApplication());
		UserInfo info = new UserInfo(UApplication.getApplication(), mQQAuth.getQQToken());
	    info.getUserInfo(baseApiListener);
	}
	

	public void getSinaToken(Context context, String appKey , String appSecret ,  String code , String redirect_url , RequestListener mLis)
	{
		// Exchanges an OAuth authorization code for an access token; request adds an empty
		// access_token because none exists yet.
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("client_id", appKey);
		bundle.add("client_secret", appSecret);
		bundle.add("grant_type", "authorization_code");
		bundle.add("code", code);
		bundle.add("redirect_uri", redirect_url);
		
		String Url = "https://api.weibo.com/oauth2/access_token";

		request(Url, bundle, "", "POST", mLis);
	}


	private void request(String url, WeiboParameters params, String access_token, 
			String httpMethod, RequestListener listener) {
		
		// Every Sina call passes through here, so the token is added to whatever parameters the
		// caller built; the call returns at once and the listener receives the response.
		params.add("access_token", access_token);
		AsyncWeiboRunner.requestAsync(url, params, httpMethod, listener);

	}
	
	public void getSinaUserInfo(long uid, String sina_token, RequestListener mRequestListener){
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("uid", uid);
		String url = "https://api.weibo.com/2/users/show.json";
		request(url, bundle, sina_token, "GET", mRequestListener);
	}
	
	public void getSinaUserFollowersCount(String source, String sina_token, String uid, RequestListener mRequestListener){
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("uids", uid);
		String url = "https://api.weibo.com/2/users/counts.json";
		request(url, bundle, sina_token, "GET", mRequestListener);
	}
	public void sinaAnthorize(Context context, WeiboAuth mWeibo, SinaAuthDialogListener mAuthDialogListener){
		mWeibo.anthorize(mAuthDialogListener);
	}


	public boolean authTencent(final Context ctx, String imgurl, String strcontent) {
		isAuthTencent = true;
		// The listener sends users without a usable Tencent Weibo client to the Authorize screen,
		// and on success saves the token fields that FocusTencentParam and other callers read by
		// key.
		AuthHelper.register(ctx, UConfig.CONSUMER_KEY_TENCENT, UConfig.CONSUMER_SECRET_TENCENT,new OnAuthListener() {					
			@Override
			public void onWeiBoNotInstalled() {
				Intent i = new Intent(ctx, Authorize.class);
				ctx.startActivity(i);					
			}						
			@Override
			public void onWeiboVersionMisMatch() {
				Intent i = new Intent(ctx, Authorize.class);
				ctx.startActivity(i);					
			}					
			@Override
			public void onAuthFail(int result, String err) {
				CustomToast.showToast(UApplication.getApplication(),"result"+result+err,1);
			}					
			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				isAuthTencent = false;
				
				Util.saveSharePersistent(ctx,"ACCESS_TOKEN" ,token.accessToken);
				Util.saveSharePersistent(ctx,"EXPIRES_IN", String.valueOf(token.expiresIn));
				Util.saveSharePersistent(ctx, "OPEN_ID", token.openID);
				Util.saveSharePersistent(ctx, "REFRESH_TOKEN","");
				Util.saveSharePersistent(ctx,"CLIENT_ID",UConfig.STRCONSUMER_KEY_TENCENT);
				// Authorization time is stored in seconds since the epoch rather than
				// milliseconds.
				Util.saveSharePersistent(ctx,"AUTHORIZETIME",String.valueOf(System.currentTimeMillis()/1000l));
				AccountModel account = new AccountModel(token.accessToken);
				new WeiboAPI(account);
			}
					
		});
		// The returned flag is what auth reports, and it is logged and passed back; the token
		// itself arrives later through onAuthPassed.
		boolean ret=AuthHelper.auth(ctx, "");
		ULogger.d(LOG_TAG, "auth:" + ret);
		
		return ret;
	}
	
	
	public void FocusTencentParam(final Context ctx){
		// Reads the token saved by authTencent's onAuthPassed, so this needs a prior successful
		// authorization.
		String ACCESS_TOKEN = Util.getSharePersistent(ctx,"ACCESS_TOKEN");
	
		AccountModel account = new AccountModel(ACCESS_TOKEN);
		FriendAPI friendAPI = new FriendAPI(account);
		friendAPI.addFriend(ctx,"json", "example_account", null, new HttpCallback() {				
			@Override
			public void onResult(Object arg0) {
				ModelResult result = (ModelResult) arg0;
					if(result!=null&&result.isSuccess()){//返回处理结果
						// The result is kept in UConfig.FLAG_FOUCS_TENCENT; a null or unsuccessful
						// result sets it false and shows the already-followed message.
						UConfig.FLAG_FOUCS_TENCENT =true;
						CustomToast.showCenterToast(ctx, ctx.getString(R.string.Focused_success),
								Toast.LENGTH_SHORT);
					} else{
						UConfig.FLAG_FOUCS_TENCENT =false;
						CustomToast.showCenterToast(ctx, ctx.getString(R.string.Focused_tencent_already),
								Toast.LENGTH_SHORT);
					}
			}
		}, null, 4);
	}
	
	public void shareTencentWeibo(final Context ctx, WeiboAPI tencentWeiboApi, String imageUrl, String strShareContent) {
		// The dialog shown here is dismissed first thing in onResult, whatever the outcome.
		updateLoadingMessage(ctx, ctx.getString(R.string.wait));
		tencentWeiboApi.addPicUrl(ctx, strShareContent,"json", 90.0,90.0, imageUrl, 0, 0, new HttpCallback() {				
			@Override
			public void onResult(Object arg0) {
				dismissLoadingDialog();
				ModelResult result = (ModelResult) arg0;
					if(result!=null&&result.isSuccess()){//返回处理结果
						//分享成功，通知界面并上报分享次数
						UCore.getInstance().notifyUIEvent(UCore.U_SHARE_SUCCESS, UConfig.TENCENTWEIBO);
						CustomToast.showCenterToast(ctx, ctx.getString(R.string.share_success),
								Toast.LENGTH_LONG).show();
						// Only a successful share notifies UCore and reports the count, with
						// request code 19 and shareHandler as the listener.
						HTTPInterface.getInstance().postShareCount( UConfig.TENCENTWEIBO, shareHandler, 19,
								UApplication.getApplication().getAppContext());
					} else{
						CustomToast.showCenterToast(ctx, ctx.getString(R.string.share_fail),
								Toast.LENGTH_LONG).show();
					} 
			}
		}, null, 4);

		
	}

	protected void updateLoadingMessage(final Context ctx,String desc) {
		///进度提示
		if(loadingDialog==null) {
			// The first call creates the dialog with desc; later calls reuse it, replacing the
			// text in tv_loading_dialog_content and showing it again.
			loadingDialog = CustomDialog.createLoadingDialog(ctx, desc, null,
					true);
		} else{
			TextView mTipTextView = (TextView) loadingDialog.getCustomView().findViewById(
				R.id.tv_loading_dialog_content);
			mTipTextView.setText(desc);
			loadingDialog.show();
		}
	}
	
	
	protected void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
			// Cleared after cancel, so the next updateLoadingMessage builds a new dialog.
			loadingDialog = null;
		}
	}

	private ResponseListener shareHandler = new ResponseListener();

	/**
	 * Receives the share-count response and takes no action on success or failure.
	 */
	static class ResponseListener implements HTTPResponseListener<BaseResult>{
		@Override
		public void onRequestFinished(BaseResult result, int statusCode,
				int requestCode) {
		}
		@Override
		public void onFailure(int statusCode, Throwable e, int requestCode) {
		}
		
	}
	

}
