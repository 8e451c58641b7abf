/*
 * Hosts many small settings pages in one activity: the int extra under PAGE_KEY, read in initData,
 * picks both the layout in getContentView and the setup method run by initView, so currentPage
 * must be set before either runs. All server calls share httpResponseListener, which tells replies
 * apart by request id (1 and 16 call forwarding, 7 and 8 balance, 9 password, 10 feedback). Sina
 * user-info replies reach the UI through myHandler. Dial and sound checkboxes are saved only in
 * onStop through setConfig, while other pages write preferences when their buttons are clicked.
 * The balance page refetches in onResume whenever isRestLoad is set.
 */
package com.meldator.ui.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.google.gson.Gson;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.FriendshipsAPI;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.meldator.UApplication;
import com.meldator.common.AddContactUtil;
import com.meldator.common.EncryptUtil;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UConfig;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.data.CheckUdpaterManager;
import com.meldator.data.ContactManager;
import com.meldator.data.SinaUserBean;
import com.meldator.data.cell.UContact;
import com.meldator.data.sns.MyWeiboManager;
import com.meldator.data.sns.SinaAuthDialogListener;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BalanceResult;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.FwdNumberResult;
import com.meldator.http.result.UsablebizInfo;
import com.meldator.http.result.UsablebizResult;
import com.meldator.ui.adapter.InviteFriendsAdapter;
import com.meldator.ui.adapter.UsablebizAdapter;
import com.meldator.ui.view.AutoSearchView;
import com.meldator.ui.view.AutoSearchView.OnSearchListener;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPageActivity extends BaseActivity implements OnClickListener
{
	private static final String TAG = "SettingPageActivity";

	// 网络错误异常
	private static final int NETWORK_ERROR = 0X74;
	// 跳转页面的请求码 修改昵称
	public static final int PAGE_MODIFY_NICK_NAME = 1;
	// 跳转页面的请求码 修改签名
	public static final int PAGE_MODIFY_MOOD = 2;
	// 跳转页面的请求码 增加电话号码
	public static final int PAGE_ADD_XMPP_NUMBER = 3;
	// 跳转页面的请求码 修改密码
	public static final int PAGE_MODIFY_PWD = 4;
	// 跳转页面的请求码 修改备注
	public static final int PAGE_MODIFY_REMARK = 5;
	// 跳转页面的请求码 呼叫转移
	public static final int PAGE_CALL_FWD = 6;
	// 跳转页面的请求码 呼叫转移
	public static final int PAGE_SET_CALLFWD = 7;
	// 跳转页面的请求码 拨号设置
	public static final int PAGE_DIAL_SETTING = 8;
	// 跳转页面的请求码 声音设置
	public static final int PAGE_SOUND_SETTING = 9;
	// 跳转页面的请求码 好友验证
	public static final int PAGE_FRIEND_VERIFY = 10;
	// 跳转页面的请求码 好友推荐
	public static final int PAGE_FRIEND_RECOMMEND = 11;
	// 跳转页面的请求码 重置密码
	public static final int PAGE_RESET_PASSWORD = 12;
	// 跳转页面的请求码 好友邀请
	public static final int PAGE_FRIEND_INVITE = 13;
	// 跳转页面的请求码 反馈建议
	public static final int PAGE_FEED_BACK = 14;
	// 跳转页面的请求码 客服中心
	public static final int PAGE_CUSTOMER_SERVICE_CENTER = 15;
	// 跳转页面的请求码 关于我们
	public static final int PAGE_ABOUT_US = 16;
	// 跳转页面的请求码 账户余额
	public static final int PAGE_ACCOUNT_BALANCE = 17;
	//跳转的页面的请求码 帮助设置
	public static final int PAGE_SETTING_HELP = 18;
	//跳转的页面的请求码 加载webview
	public static final int PAGE_SETTING_LOAD_WEB_VIEW = 19;
	//跳转的页面的请求码 服务条款
	public static final int PAGE_SERVICE = 20;
	
	// 跳转页面Key
	public static final String PAGE_KEY = "SETTING_PAGE";
	// 跳转页面Contact
	public static final String PAGE_CONTACT = "SETTING_CONTACT";
	
	//加载url
	public static final String PAGE_URL_KEY = "url";
	//标题
	public static final String PAGE_TITLE_KEY = "title";
	
	// 新浪微博关注返回码
	public static final int SINA_FOUCS_WEIBO_SUCESS = 0X15;
	// 新浪微博关注返回码
	public static final int SINA_FOUCS_WEIBO_ERROR = 0x16;

	// 是否需要在onResume时重新加载余额信息
	private boolean isRestLoad = false;
	/**
	 * 跳转页面标志
	 */
	private int currentPage;
	/*-----------------------------------微博关注-----------------------------------------*/
	private ImageView btnFocusSina;
	private ImageView btnfocusTencent;
	/**
	 * Rebuilt by initSinaWeibo on every Sina follow click, together with mSsoHandler.
	 */
	private WeiboAuth mWeibo;
	/**
	 * Comes from preferences on a follow click, or is built in sinaAuthorize after authorization.
	 * FoucsSinaWeibo always uses whatever this holds.
	 */
	public Oauth2AccessToken accessToken;
	/**
	 * Stays null until the Sina follow button is first clicked, which is why onActivityResult
	 * checks it before forwarding results.
	 */
	private SsoHandler mSsoHandler;
	/**
	 * Built by initTencentWeibo only when a stored token exists, and used only to test whether
	 * that token's authorization has expired.
	 */
	private WeiboAPI tencentWeiboApi;
	// 好友关系管理
	private ContactManager contactManager;
	// 联系人
	private UContact uContact;
	/*-----------------------------------帐号余额-----------------------------------------*/
	private TextView totalAccountTv;
	/**
	 * Shows the expiry date from request 8, or is blanked when the server sends none.
	 */
	private TextView totalAccountTimeTv;
	private Button btnPayOhter;
	/**
	 * Hidden whenever request 7 fails. This also hides the pay-other footer, because the footer
	 * belongs to this list.
	 */
	private ListView usablebizListview;
	/**
	 * Filled by setData when request 7 succeeds.
	 */
	private UsablebizAdapter usablebizApdater;
	/*-----------------------------------关于我们-----------------------------------------*/
	private TextView webSiteTV;
	/*-----------------------------------反馈建议-----------------------------------------*/
	private EditText etFeedback;
	/*-----------------------------------反馈建议-----------------------------------------*/
	private EditText etFBNumber;
	/*-----------------------------------选择关注添加邀请好友页面 -----------------------------------------*/
	private CheckedTextView friendRecommendOnCb;
	/**
	 * friendRecommendOnCb and this view act as a radio pair. Each click handler unchecks the other
	 * view, so only one can show as checked.
	 */
	private CheckedTextView friendRecommendOffCb;
	private CheckedTextView friendNoVarifyCb;
	/**
	 * Paired with friendNoVarifyCb in the same radio-style way as the recommend pair above.
	 */
	private CheckedTextView friendNeedVarifyCb;
	/*-----------------------------------邀请好友-----------------------------------------*/
	private ListView inviteFriendsList;
	/**
	 * Built from the local contacts. Search results and the current selection both live in the
	 * adapter.
	 */
	private InviteFriendsAdapter inviteAdapter;
	private AutoSearchView inviteSearch;
	/**
	 * Tracks whether the select-all button is in its "cancel" state. It is reset to false after
	 * invites are sent.
	 */
	private boolean chooseAllFriends;

	/*-----------------------------------呼叫转移-----------------------------------------*/
	private EditText etFwdNumber;
	/**
	 * Filled from the server's enable flag by request 1, and sent back as "1" or "0" by
	 * setCallFwd.
	 */
	private CheckBox offLineCallisCheck;
	
	/*-----------------------------------修改备注-----------------------------------------*/
	private EditText etRemark;
	
	/*-----------------------------------添加电话号码-----------------------------------------*/
	private EditText etAddNumber;
	/**
	 * Visible only while the number field has text; clicking it empties that field through
	 * onClick.
	 */
	private ImageButton btnClear;
	/**
	 * Shows the verify-message length as "n/16", updated on every change to etVerifyContent.
	 */
	private TextView tvTotalWords;
	private EditText etVerifyContent;
	/*-----------------------------------拨号设置-----------------------------------------*/
	private CheckBox dialVibrateCB;
	private CheckBox dialSoundCB;
	private CheckBox connectVibrateCB;
	/*-----------------------------------声音设置-----------------------------------------*/
	private CheckBox msgSoundCB;
	
	/*-----------------------------------重置密码-----------------------------------------*/
	private EditText editOldpwd;
	private EditText editNewpwd;
	/**
	 * Kept in a field so the request-9 success branch can store the plain value after the reply
	 * arrives.
	 */
	private String strNewPwd;
	/**
	 * Upper-cased MD5 of strNewPwd. It is sent to the server and stored under "user_password_md5"
	 * once the change succeeds.
	 */
	private String strNewMd5Pwd;
	/*-----------------------------------微博组件管理类-----------------------------------------*/
	private MyWeiboManager myWeiboManager;
	
	/*-----------------------------------修改昵称-----------------------------------------*/
	private EditText etNickName;
	
	/*-----------------------------------修改签名-----------------------------------------*/
	private EditText etNewSignature;
	/**
	 * Exists only on the signature page; the shared textWatcher touches it only when currentPage
	 * is PAGE_MODIFY_MOOD.
	 */
	private TextView tvTotalCount;
	String strEmailOrQQ = null;
	/**
	 * Holds the trimmed nickname text read by modifyNickname's confirm handler.
	 */
	private String strNewremark;
	private String strRemark;
	/**
	 * Loaded from the "user_nickname" preference to prefill the nickname field.
	 */
	private String strNickName;
	private String strNewSignature;
	/**
	 * Shared by the nickname and signature pages. It enables the title bar's right button only
	 * while the field is non-empty and updates the character counter on the signature page.
	 */
	private TextWatcher textWatcher = new TextWatcher()
	{
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			// The guard matters because tvTotalCount is never looked up on the nickname page.
			// Typing "hello" on the signature page shows "5/30".
			if (currentPage == PAGE_MODIFY_MOOD)
			{
				tvTotalCount.setText(s.toString().length() + "/" + 30);
			}
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
			
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			String key = s.toString();
			// An empty field disables confirmation, so an empty value cannot be submitted from the
			// title bar.
			if (key.length() > 0)
			{
				titleBar.getBtnRight().setEnabled(true);
			}
			else
			{
				titleBar.getBtnRight().setEnabled(false);
			}
		}
	};
	
	/**
	 * Receives Sina user-info results posted by sendMessage. The SDK callbacks hand off here so
	 * that preference and log work runs on the thread that created this handler, the one
	 * constructing the activity.
	 */
	private Handler myHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Every message closes the loading dialog first, whichever branch follows.
			closeLoadingDialog();
			switch (msg.what)
			{
				case SINA_FOUCS_WEIBO_SUCESS:
					// msg.obj carries the raw JSON response string from getSinaUserInfo.
					String sinaInfoJson = (String) msg.obj;
					ULogger.v(TAG, sinaInfoJson);
					if (!TextUtils.isEmpty(sinaInfoJson))
					{
						Gson infoGson = new Gson();
						// Only the screen name is kept from the parsed bean. A null screen name
						// leaves the stored nickname unchanged.
						SinaUserBean userJson = infoGson.fromJson(
								sinaInfoJson, SinaUserBean.class);
						if (userJson.getScreen_name() != null)
						{
							PreferencesUtil.setSinaNickname(userJson
									.getScreen_name());
						}
					}
					break;
				case SINA_FOUCS_WEIBO_ERROR:
					// msg.obj here is the exception message from the SDK, which is parsed as a
					// JSON body carrying an error_code.
					String responseError = (String) msg.obj;
					ULogger.v(TAG, "responseError" + responseError);
					if (responseError != null)
					{
						try
						{
							JSONObject obj = new JSONObject(responseError);
							int errCode = obj.getInt("error_code");
							// For these listed codes, and for 10006 below, the stored Sina token
							// is cleared with keepSinaToken(null, ""). Any other code leaves it in
							// place.
							if (errCode == 21315 || errCode == 21327
									|| errCode == 21319)
							{
								PreferencesUtil.keepSinaToken(null, "");
							}
							if (errCode == 10006)
							{
								PreferencesUtil.keepSinaToken(null, "");
							}
						}
						catch (JSONException e)
						{
							// A message that is not JSON, or that lacks error_code, ends here with
							// only a stack trace.
							e.printStackTrace();
						}
					}
					break;
				case NETWORK_ERROR:
					// Runs the shared network check, then falls through into the empty default.
					NetworkUtil.checkNetwork(SettingPageActivity.this);
				default:
					break;
			}
		};
	};
	
	/**
	 * Routes every HTTP reply by the request id given when the call was made: 1 fetches
	 * forwarding, 16 saves forwarding, 8 balance, 7 usable services, 9 password change, 10
	 * feedback. Ids without a case are ignored.
	 */
	private HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>()
	{
		
		@Override
		public void onRequestFinished(BaseResult result, int stateCode,
				int requestId)
		{
			closeLoadingDialog();
			switch (requestId)
			{
				// Request 1 comes from callFwd. On a valid result the saved forwarding number and
				// enable flag are shown, with the cursor placed after the last digit; otherwise
				// the field falls back to the user's own phone number.
				case 1:
					if (result != null && result.isValid())
					{
						FwdNumberResult fwdNumber = (FwdNumberResult) result;
						String number = fwdNumber.getNumber();
						etFwdNumber.setText(number);
						etFwdNumber.setSelection(number.length());
						boolean enable = fwdNumber.isEnable();
						offLineCallisCheck.setChecked(enable);
					}
					else
					{
						String userPhone = PreferencesUtil.getUserPhone();
						etFwdNumber.setText(userPhone);
						etFwdNumber.setSelection(userPhone.length());
					}
					break;
				case 9:
					if (result != null && result.isValid())
					{
						// The flag set before sending stays true, and both password forms are
						// stored before the relogin event is posted.
						UApplication.getApplication().setPWDUpdated(true);
						PreferencesUtil.putString("user_password",
								strNewPwd);
						// 存储MD5的密码
						PreferencesUtil.putString(
								"user_password_md5", strNewMd5Pwd);
						// Asks the core to log in again now that the password has changed, then
						// the page closes.
						UCore.getInstance()
								.postCoreEvent(UCore.U_RELOGIN, null);
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.modify_pwd_success),
								Toast.LENGTH_LONG);
						finish();
						
					}
					else
					{
						// A reply that arrives but is invalid also clears the flag that
						// resetPassword set optimistically.
						UApplication.getApplication().setPWDUpdated(false);
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.change_password_fail),
								Toast.LENGTH_LONG);
					}
					break;
				case 8:
					// The cast runs before the null check, which is fine because casting null does
					// not throw.
					BalanceResult bresult = (BalanceResult) result;
					if (bresult != null && bresult.isValid())
					{
						String balance = bresult.getBalance();
						String expire = bresult.getExpiredate();
						if (balance != null && balance.length() > 0)
						{
							// A balance of "12.5" is shown as "12.5元". The expiry text is shown
							// only when a balance is present.
							totalAccountTv.setText(balance + "元");
							if (expire != null && expire.length() > 0)
							{
								totalAccountTimeTv.setText(expire);
							}
							else
							{
								totalAccountTimeTv.setText("");
							}
						}
						else
						{
							// An empty balance shows this placeholder and clears the expiry line.
							totalAccountTv.setText(" s");
							totalAccountTimeTv.setText("");
						}
					}
					else
					{
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.error_get_message),
								Toast.LENGTH_SHORT);
					}
					break;
				case 7:
					// Request 7 either fills the adapter and shows the list, or hides the list
					// entirely.
					UsablebizResult usbleRes = (UsablebizResult) result;
					if (usbleRes != null && usbleRes.isValid())
					{
						ArrayList<UsablebizInfo> infos = usbleRes.getUsablebizInfos();
						usablebizApdater.setData(infos);
						usablebizListview.setVisibility(View.VISIBLE);
					}
					else
					{
						usablebizListview.setVisibility(View.GONE);
					}
					break;
				case 10:
					// Feedback (request 10) closes the page only on success, so the typed text
					// survives a failed submit.
					if (result != null && result.isValid())
					{
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.submit_feedback_success),
								Toast.LENGTH_SHORT);
						finish();
					}
					else
					{
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.submit_feedback_fail),
								Toast.LENGTH_LONG);
					}
					break;
				case 16:
					// Request 16 from setCallFwd closes the page only when the server accepts the
					// setting.
					if (result != null && result.isValid())
					{
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.call_fwd_sucess),
								Toast.LENGTH_SHORT);
						finish();
					}
					else
					{
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.call_fwd_fail),
								Toast.LENGTH_SHORT);
					}
					break;
				default:
					break;
			}
		}
		
		// Handles transport failures, which carry no result. Balance and service-list failures
		// share one message, and the list is hidden when it cannot load.
		@Override
		public void onFailure(int statusCode, Throwable error, int requestId)
		{
			closeLoadingDialog();
			switch (requestId)
			{
				case 8:
					CustomToast.showCenterToast(SettingPageActivity.this,
							getString(R.string.request_getbalance_error),
							Toast.LENGTH_LONG);
					break;
				case 7:
					CustomToast.showCenterToast(SettingPageActivity.this,
							getString(R.string.request_getbalance_error),
							Toast.LENGTH_LONG);
					usablebizListview.setVisibility(View.GONE);
					break;
				case 9:
					// The password was not changed.
					UApplication.getApplication().setPWDUpdated(false);
					// fall through
				default:
					// Every other id, including 9 after its flag reset, shows the generic request
					// error.
					CustomToast.showCenterToast(SettingPageActivity.this,
							getString(R.string.request_error),
							Toast.LENGTH_LONG);
					break;
			}
			
		}
		
	};
	
	/*******************************************
	 * 初始化UI
	 */
	
	private void lookTermsOfService()
	{
		// Sets only the title; the terms text comes entirely from the layout_service layout.
		titleBar.setTitleName(getString(R.string.use_agreement_title));
	}
	
	/**
	 * Shows the page named by the url and title extras. The loading dialog opened here is closed
	 * by either onPageFinished or onReceivedError, so a failed load does not leave it spinning.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebView()
	{
		String strUrl = getIntent().getStringExtra(SettingPageActivity.PAGE_URL_KEY);
		String title = getIntent().getStringExtra(SettingPageActivity.PAGE_TITLE_KEY);
		titleBar.setTitleName(title);
		showLoadingDialog(getString(R.string.loading));
		final WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setDomStorageEnabled(true);
		// Single-column layout, wide viewport and zoom out let desktop-width pages fit the screen
		// and still be zoomed by hand.
		webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDefaultZoom(ZoomDensity.FAR);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		webView.loadUrl(strUrl);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				closeLoadingDialog();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				closeLoadingDialog();
			}
			
			// Keeps every followed link inside this WebView instead of handing it to another app.
			// Returning true tells the WebView that the load has already been handled.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				webView.loadUrl(url);
				return true;
			}
		});
		
		webView.setOnKeyListener(new OnKeyListener()
		{
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Back first walks the page history. Once there is nothing to go back to, false
				// lets the activity handle back and close.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
					{
						webView.goBack();
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Each of the four rows opens a new instance of this activity on the web-view page (see
	 * onClick), or nothing when the network check fails.
	 */
	private void settingHelp()
	{
		titleBar.setTitleName(getString(R.string.more_help));
		findViewById(R.id.help_instructions).setOnClickListener(this);
		findViewById(R.id.help_FAQ).setOnClickListener(this);
		findViewById(R.id.help_warmprompt).setOnClickListener(this);
		findViewById(R.id.help_tariff_query).setOnClickListener(this);
		
	}
	
	private void accountBalance()
	{
		// Setting the flag here makes the first onResume fetch the balance and service list, which
		// also closes the dialog shown below.
		isRestLoad = true;
		titleBar.setTitleName(getString(R.string.account_balance));
		totalAccountTv = (TextView) findViewById(R.id.tv_account_balance);
		totalAccountTimeTv = (TextView) findViewById(R.id.tv_expiration_time);
		usablebizListview = (ListView) findViewById(R.id.lv_usablebiz_listview);
		View payView = View.inflate(this, R.layout.layout_pay_other, null);
		btnPayOhter = (Button) payView.findViewById(R.id.btn_pay_ohter);
		btnPayOhter.setOnClickListener(this);
		// The footer is added before setAdapter, which older Android releases require for footers
		// to appear.
		usablebizListview.addFooterView(payView);
		usablebizApdater = new UsablebizAdapter(this);
		usablebizListview.setAdapter(usablebizApdater);
		showLoadingDialog(getString(R.string.loading));
	}
	
	private void setSound()
	{
		titleBar.setTitleName(getString(R.string.friend_msgsound_setting));
		msgSoundCB = (CheckBox) findViewById(R.id.sound_checkbox_isCheck);
		// The checkbox only reflects the stored value; the new choice is written back in onStop
		// through setConfig.
		msgSoundCB.setChecked(PreferencesUtil.getMsgSound());
		msgSoundCB.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				msgSoundCB.setChecked(isChecked);
			}
		});
	}
	
	/**
	 * 关于我们
	 */
	private void aboutUs()
	{
		titleBar.setTitleName(getString(R.string.about_us));
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		findViewById(R.id.btn_check_version).setOnClickListener(this);
		webSiteTV = (TextView) findViewById(R.id.tv_website);
		// Html.fromHtml renders the address underlined, so it reads as a link; the click itself
		// goes to onClick.
		webSiteTV.setText(Html
				.fromHtml("<u>http://www.voiceapp.example</u>"));
		webSiteTV.setOnClickListener(this);
		// The version label joins the app name with a fixed version text, not one read from the
		// package.
		tvVersion.setText(getString(R.string.app_name) + "V4.2.2");
	}
	
	/**
	 * 客户服务中心
	 */
	private void customerServiceCenter()
	{
		titleBar.setTitleName(getString(R.string.more_call_server));
		btnFocusSina = (ImageView) findViewById(R.id.btn_foucs_sina);
		btnfocusTencent = (ImageView) findViewById(R.id.btn_foucs_tencent);
		btnFocusSina.setOnClickListener(this);
		btnfocusTencent.setOnClickListener(this);
		findViewById(R.id.btn_call_number).setOnClickListener(this);
		findViewById(R.id.layout_customer_number).setOnClickListener(this);
		// The Tencent follow button's background reflects UConfig.FLAG_FOUCS_TENCENT when the page
		// opens; it is not updated after a follow.
		if (UConfig.FLAG_FOUCS_TENCENT)
		{
			btnfocusTencent.setBackgroundResource(R.drawable.foucs_pressed);
		}
		else
		{
			btnfocusTencent.setBackgroundResource(R.drawable.btn_foucs);
		}
	}
	
	/**
	 * 反馈建议
	 */
	private void feedBack()
	{
		titleBar.setTitleName(getString(R.string.more_feedback));
		findViewById(R.id.btn_feedback_submits).setOnClickListener(this);
		// Holds the contact value, which onClick requires to be a QQ number or an email before
		// sending.
		etFBNumber = (EditText) findViewById(R.id.et_feedback_email);
		etFeedback = (EditText) findViewById(R.id.et_feedback_text);
		
	}
	
	/**
	 * 好友邀请
	 */
	private void friendInvite()
	{
		showBaseTitleLine(false);
		titleBar.setTitleName(getString(R.string.invite_friends));
		inviteSearch = (AutoSearchView) findViewById(R.id.ll_invite_friend_search_layout);
		inviteSearch.setInivteIcon(true);
		inviteFriendsList = (ListView) findViewById(R.id.list_invitefriends);
		// The contact list is taken once when the page opens; later contact changes do not show
		// until the page is reopened.
		inviteAdapter = new InviteFriendsAdapter(this, ContactManager.getInstance().getLocalContacts());
		inviteFriendsList.setAdapter(inviteAdapter);
		final EditText etSearch = inviteSearch.getSearchEditText();
		// The search box accepts at most 11 characters, the length inviteFriendDialog requires for
		// a number.
		etSearch.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		// With 25 local contacts the hint reads the "total" string, then 25, then the
		// "total_contacts" string.
		inviteSearch.setHint(totalContacts());
		inviteSearch.setOnSearchListener(new OnSearchListener()
		{
			
			@Override
			public void onSearch(String key)
			{
				// Despite its name, emptyFlag is true when the key has text, so the hint is reset
				// only after the search box is cleared.
				boolean emptyFlag = !key.equals("");
				// 搜索联系人
				inviteAdapter.startSearch(
						contactManager.searchContacts(key, UContact.TYPE_LOCAL), key);
				if (!emptyFlag)
				{
					inviteSearch.setHint(totalContacts());
				}
			}
			
			@Override
			public void onLongClickClear()
			{
				inviteSearch.longclear();
			}
			
			@Override
			public void onClickClear()
			{
				
				inviteSearch.clickClear();
			}
		});
		inviteSearch.setInitvteOnclickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inviteFriendDialog();
			}
		});
		// With no local contacts the whole list area is hidden, and its two buttons never get
		// click listeners.
		if (inviteAdapter.getCount() <= 0)
		{
			findViewById(R.id.ll_invite_list).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.btn_invitefriends_all).setOnClickListener(this);
			findViewById(R.id.btn_invitefriends_finish).setOnClickListener(this);
		}
		
	}
	
	public String totalContacts()
	{
		// Built from the adapter's current count, so it reflects search results once a search is
		// active.
		return getString(R.string.total) + inviteAdapter.getCount()
				+ getString(R.string.total_contacts);
	}
	
	/**
	 * 重置密码
	 */
	private void resetPassword()
	{
		
		titleBar.setTitleName(getString(R.string.change_password));
		titleBar.setBtnLeft(R.drawable.selector_pwd_btn_false);
		titleBar.setBtnRight(R.drawable.selector_pwd_btn_true);
		titleBar.setTitleName(getString(R.string.change_password));
		editOldpwd = (EditText) findViewById(R.id.oldpwd);
		editNewpwd = (EditText) findViewById(R.id.newpwd);
		// Both fields are capped at 16 characters, the same upper bound checked again on submit.
		InputFilter[] oldPwd = new InputFilter[] { new InputFilter.LengthFilter(
				16) };
		editOldpwd.setFilters(oldPwd);
		InputFilter[] newPwd = new InputFilter[] { new InputFilter.LengthFilter(
				16) };
		editNewpwd.setFilters(newPwd);
		titleBar.setBtnLeftOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleBar.setBtnRightOnClickListener(new OnClickListener()
		{
			// Per-listener copy of the first field. The second field's value goes to the strNewPwd
			// activity field instead, so the success branch can reach it.
			private String strOldPwd;
			
			@Override
			public void onClick(View v)
			{
				strOldPwd = editOldpwd.getText().toString().trim();
				strNewPwd = editNewpwd.getText().toString().trim();
				// Checks run in order and only the first failure is reported: empties, length from
				// 6 to 16, Chinese characters, then whether both entries match. "abc12" stops at
				// the length check because it is only 5 long.
				if (TextUtils.isEmpty(strOldPwd))
				{
					CustomToast.showCenterToast(SettingPageActivity.this,
							getString(R.string.error_new_pwd_empty),
							Toast.LENGTH_LONG);
				}
				else if (TextUtils.isEmpty(strNewPwd))
				{
					CustomToast.showCenterToast(SettingPageActivity.this,
							getString(R.string.confirm_error_pwd_empty),
							Toast.LENGTH_LONG);
				}
				else if (strOldPwd.length() < 6 || strOldPwd.length() > 16)
				{
					CustomToast.showCenterToast(SettingPageActivity.this,
							getString(R.string.new_pwd),
							Toast.LENGTH_LONG);
				}
				else if (strNewPwd.length() < 6 || strNewPwd.length() > 16)
				{
					CustomToast.showCenterToast(SettingPageActivity.this,
							getString(R.string.confirm_pwd_hint_txt),
							Toast.LENGTH_LONG);
				}
				else if (UUtil.checkCN(strOldPwd))
				{
					CustomToast.showCenterToast(SettingPageActivity.this,
							"您输入的新密码不能包含中文字符!",
							Toast.LENGTH_LONG);
				}
				else if (UUtil.checkCN(strNewPwd))
				{
					CustomToast.showCenterToast(SettingPageActivity.this,
							"您输入的确认密码不能包含中文字符!",
							Toast.LENGTH_LONG);
				}
				else if (!TextUtils.equals(strOldPwd, strNewPwd))
				{
					CustomToast.showCenterToast(SettingPageActivity.this,
							getString(R.string.different_pwd_input),
							Toast.LENGTH_LONG);
				}
				else
				{
					showLoadingDialog(getString(R.string.modifying_pwd), true);
					// Only the upper-cased MD5 is sent to the server. The flag is set before the
					// reply, and the failure paths in httpResponseListener set it back to false.
					strNewMd5Pwd = EncryptUtil.MD5(strNewPwd).toUpperCase();
					UApplication.getApplication().setPWDUpdated(true);
					HTTPInterface.getInstance().modifyPwdInterface(strNewMd5Pwd,
							httpResponseListener,
							9);
				}
			}
		});
	}
	
	/**
	 * 选择推荐添加好友
	 */
	private void friendRecommend()
	{
		titleBar.setTitleName(getString(R.string.friend_recommend_setting));
		friendRecommendOnCb = (CheckedTextView) findViewById(R.id.setting_cb_friend_recommend_on);
		friendRecommendOnCb.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicking an already checked item leaves both views unchanged but still writes
				// the same preference value again.
				boolean isChecked = friendRecommendOnCb.isChecked() ? false : true;
				if (isChecked)
				{
					friendRecommendOnCb.setChecked(isChecked);
					friendRecommendOffCb.setChecked(isChecked ? false : true);
				}
				PreferencesUtil.setRecommendContact(true);
			}
		});
		
		friendRecommendOffCb = (CheckedTextView) findViewById(R.id.setting_cb_friend_recommend_off);
		friendRecommendOffCb.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean isChecked = friendRecommendOffCb.isChecked() ? false : true;
				if (isChecked)
				{
					friendRecommendOffCb.setChecked(isChecked);
					friendRecommendOnCb.setChecked(isChecked ? false : true);
				}
				PreferencesUtil.setRecommendContact(false);
			}
		});
		// The stored preference sets the starting state after the listeners are attached;
		// setChecked does not trigger click listeners.
		if (PreferencesUtil.getRecommendContact())
		{
			friendRecommendOnCb.setChecked(true);
			friendRecommendOffCb.setChecked(false);
		}
		else
		{
			friendRecommendOnCb.setChecked(false);
			friendRecommendOffCb.setChecked(true);
		}
		
	}
	
	/**
	 * 好友认证
	 */
	private void friendVerify()
	{
		titleBar.setTitleName(getString(R.string.friend_verify_setting));
		friendNoVarifyCb = (CheckedTextView) findViewById(R.id.setting_cb_no_varify);
		friendNoVarifyCb.setChecked(!PreferencesUtil.getCheckContact());
		friendNoVarifyCb.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both verify options refuse to change while offline, so the checked state always
				// matches what setCheckContact last saved.
				if (!NetworkUtil.checkNetwork(SettingPageActivity.this))
				{
					return;
				}
				boolean isChecked = friendNoVarifyCb.isChecked() ? false : true;
				if (isChecked)
				{
					friendNoVarifyCb.setChecked(isChecked);
					friendNeedVarifyCb.setChecked(isChecked ? false : true);
				}
				// The view state is updated before the preference is saved. The second argument to
				// setCheckContact is passed through as given.
				PreferencesUtil.setCheckContact(false, true);
			}
		});
		
		friendNeedVarifyCb = (CheckedTextView) findViewById(R.id.setting_cb_need_varify);
		friendNeedVarifyCb.setChecked(PreferencesUtil.getCheckContact());
		friendNeedVarifyCb.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetworkUtil.checkNetwork(SettingPageActivity.this))
				{
					return;
				}
				boolean isChecked = friendNeedVarifyCb.isChecked() ? false : true;
				if (isChecked)
				{
					friendNeedVarifyCb.setChecked(isChecked);
					friendNoVarifyCb.setChecked(isChecked ? false : true);
				}
				PreferencesUtil.setCheckContact(true, true);
			}
		});
		
		if (PreferencesUtil.getCheckContact())
		{
			friendNeedVarifyCb.setChecked(true);
			friendNoVarifyCb.setChecked(false);
		}
		else
		{
			friendNoVarifyCb.setChecked(true);
			friendNeedVarifyCb.setChecked(false);
		}
		
	}
	
	/**
	 * 拨号设置
	 */
	private void settingDial()
	{
		// The three dial checkboxes are loaded below and saved only in onStop through setConfig.
		titleBar.setTitleName(getString(R.string.dial_setting));
		dialVibrateCB = (CheckBox) findViewById(R.id.dial_vibrate_isCheck);
		dialVibrateCB.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				dialVibrateCB.setChecked(isChecked);
			}
		});
		
		dialSoundCB = (CheckBox) findViewById(R.id.dial_sound_isCheck);
		dialSoundCB.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				dialSoundCB.setChecked(isChecked);
			}
		});
		
		connectVibrateCB = (CheckBox) findViewById(R.id.dial_connect_vibrate_isCheck);
		connectVibrateCB.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				connectVibrateCB.setChecked(isChecked);
			}
		});
		
		// Stored values are applied after the listeners are attached and before the page is shown.
		dialVibrateCB.setChecked(PreferencesUtil.getDialVibrate());
		dialSoundCB.setChecked(PreferencesUtil.getDialSound());
		connectVibrateCB.setChecked(PreferencesUtil.getCallOKVibrate());
	}
	
	/**
	 * 呼叫转移
	 */
	private void callFwd()
	{
		titleBar.setTitleName(getString(R.string.call_fwd));
		titleBar.setTvRight(getString(R.string.submit));
		etFwdNumber = (EditText) findViewById(R.id.et_fwd_number);
		offLineCallisCheck = (CheckBox) findViewById(R.id.offLineCall_isCheck);
		RelativeLayout llOffLineCallCheck = (RelativeLayout) findViewById(R.id.ll_offLineCall_Check);
		llOffLineCallCheck.setOnClickListener(this);
		// The dialog shown here is closed by the request-1 reply or failure. Until then the number
		// field is empty.
		showLoadingDialog(getString(R.string.loading), true);
		HTTPInterface.getInstance().getFWDInterface(httpResponseListener,
				1);
		// The title bar's right text acts as the submit button, validated in setCallFwd.
		titleBar.setTvRightOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCallFwd();
			}
		});
	}
	
	/**
	 * 备注修改
	 */
	private void modifyRemark()
	{
		titleBar.setTitleName(getString(R.string.modify_reamrk));
		titleBar.setBtnLeft(R.drawable.selector_pwd_btn_false);
		titleBar.setBtnRight(R.drawable.selector_pwd_btn_true);
		etRemark = (EditText) findViewById(R.id.edit_newreamrk);
		// Remarks are capped at 8 characters. uContact must have been passed under PAGE_CONTACT,
		// since its remark is read here without a null check.
		etRemark.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		String remark = uContact.getRemark();
		if (!TextUtils.isEmpty(uContact.getRemark()))
		{
			etRemark.setText(remark);
			etRemark.setSelection(remark.length());
		}
		titleBar.setBtnLeftOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// The text is read again inside the posted runnables, so the value saved is whatever the
		// field holds when they run, after this click has returned.
		titleBar.setBtnRightOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				strRemark = etRemark.getText().toString().trim();
				getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						strRemark = etRemark.getText().toString().trim();
						getHandler().post(new Runnable()
						{
							public void run()
							{
								// Updates the passed contact object and hands it to the core as
								// U_UPDATE_XMPP_CONTACT_REMARK, then confirms with a toast.
								uContact.setRemark(strRemark);
								UCore.getInstance().postCoreEvent(
										UCore.U_UPDATE_XMPP_CONTACT_REMARK, uContact);
								CustomToast.showToast(SettingPageActivity.this,
										getString(R.string.modify_reamrk_sucess),
										Toast.LENGTH_SHORT);
							}
						});
						finish();
					}
				});
				finish();
			}
		});
	}
	
	/**
	 * 添加电话号码
	 */
	private void addContactNumber()
	{
		titleBar.setTitleName(getString(R.string.add_xmpp_number));
		titleBar.setBtnLeft(R.drawable.selector_pwd_btn_false);
		titleBar.setBtnRight(R.drawable.selector_pwd_btn_true);
		// Stays disabled until the number field has text, enforced by the watcher below.
		titleBar.getBtnRight().setEnabled(false);
		etAddNumber = (EditText) findViewById(R.id.et_pnumber);
		btnClear = (ImageButton) findViewById(R.id.btn_clear_data);
		tvTotalWords = (TextView) findViewById(R.id.et_total_words);
		etVerifyContent = (EditText) findViewById(R.id.et_verify_content);
		etVerifyContent.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// The counter is read from the field itself, for example "hello" gives "5/16".
				tvTotalWords.setText(etVerifyContent.getText().toString()
						.length()
						+ "/" + 16);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
		
		etAddNumber.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				String key = s.toString();
				// One check drives both the clear button's visibility and whether the add button
				// can be pressed.
				if (key.length() > 0)
				{
					btnClear.setVisibility(View.VISIBLE);
					titleBar.getBtnRight().setEnabled(true);
				}
				else
				{
					btnClear.setVisibility(View.GONE);
					titleBar.getBtnRight().setEnabled(false);
				}
			}
		});
		titleBar.setBtnRightOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String strNumber = etAddNumber.getText().toString();
				String verifyContent = etVerifyContent.getText().toString();
				// Sends the raw, untrimmed number and verify text. Adding the friend and any
				// feedback are left to AddContactUtil.
				AddContactUtil.addXMPPFriend(SettingPageActivity.this, strNumber,
						verifyContent, true);
			}
		});
		btnClear.setOnClickListener(this);
	}
	
	/**
	 * 初始数据
	 */
	@Override
	public void initData()
	{
		contactManager = ContactManager.getInstance();
		myWeiboManager = MyWeiboManager.getInstance();
		// A missing extra gives 0, which matches no page: getContentView then returns 0 and
		// initView does nothing.
		currentPage = getIntent().getIntExtra(PAGE_KEY, 0);
		uContact = (UContact) getIntent().getSerializableExtra(PAGE_CONTACT);
	}
	
	/**
	 * 设置监听事件
	 */
	@Override
	public void setListener()
	{
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves dial or sound choices every time the activity stops, including when it is only
		// hidden, not just when it finishes.
		setConfig(currentPage);
	}
	
	/**
	 * 隐藏键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Activity.onTouchEvent gets only touches no child view consumed, so a tap on empty space
		// hides the keyboard for the focused view.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			View view = getCurrentFocus();
			UUtil.hideKeyboard(this, view);
			break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected int getContentView()
	{
		// Stays 0 when currentPage matches no case.
		int contentView = 0;
		switch (currentPage)
		{
		case PAGE_FEED_BACK:// 反馈建议
			contentView = R.layout.setting_feedback;
			break;
		case PAGE_FRIEND_INVITE:// 邀请好友
			contentView = R.layout.setting_friend_invite;
			break;
		case PAGE_FRIEND_RECOMMEND:// 好友推荐
			contentView = R.layout.setting_friend_recommend;
			break;
		case PAGE_FRIEND_VERIFY:// 好友认证
			contentView = R.layout.setting_friend_verify;
			break;
		case PAGE_MODIFY_MOOD:// 修改签名
			contentView = R.layout.activity_modifysignature;
			break;
		case PAGE_MODIFY_NICK_NAME:// 修改昵称
			contentView = R.layout.activity_modifynickname;
			break;
		case PAGE_ADD_XMPP_NUMBER:// 添加好友
			contentView = R.layout.activity_addfriend;
			break;
		case PAGE_RESET_PASSWORD:// 修改密码
			contentView = R.layout.activity_modifypwd;
			break;
		case PAGE_MODIFY_REMARK:// 备注修改
			contentView = R.layout.activity_modifyremark;
			break;
		case PAGE_CALL_FWD:// 呼叫转移
			contentView = R.layout.setting_callfwd;
			break;
		case PAGE_DIAL_SETTING:// 拨号设置
			contentView = R.layout.setting_dial;
			break;
		case PAGE_SOUND_SETTING:// 声音设置
			contentView = R.layout.setting_sound;
			break;
		case PAGE_ABOUT_US:// 关于我们
			contentView = R.layout.setting_about_us;
			break;
		case PAGE_ACCOUNT_BALANCE:// 账号余额
			contentView = R.layout.setting_account_restmoney;
			break;
		case PAGE_CUSTOMER_SERVICE_CENTER:// 客户中心
			contentView = R.layout.layout_customer_service;
			break;
		case PAGE_SETTING_HELP://帮助
			contentView = R.layout.setting_help;
			break;
		case PAGE_SETTING_LOAD_WEB_VIEW:// 加载网页
			contentView = R.layout.activity_help;
			break;
		case PAGE_SERVICE:
			// Falls through into the empty default, which leaves contentView unchanged.
			contentView = R.layout.layout_service;
		default:
			break;
		}
		return contentView;
	}
	
	/**
	 * 初始化对象
	 */
	@Override
	public void initView()
	{
		switch (currentPage)
		{
		case PAGE_FEED_BACK:// 反馈建议
			feedBack();
			break;
		case PAGE_FRIEND_INVITE:// 邀请好友
			friendInvite();
			break;
		case PAGE_FRIEND_RECOMMEND:// 好友推荐
			friendRecommend();
			break;
		case PAGE_FRIEND_VERIFY:// 好友认证
			friendVerify();
			break;
		case PAGE_MODIFY_MOOD:// 修改签名
			modifySignature();
			break;
		case PAGE_MODIFY_NICK_NAME:// 修改昵称
			modifyNickname();
			break;
		case PAGE_ADD_XMPP_NUMBER:// 添加好友
			addContactNumber();
			break;
		case PAGE_RESET_PASSWORD:// 修改密码
			resetPassword();
			break;
		case PAGE_MODIFY_REMARK:// 备注修改
			modifyRemark();
			break;
		case PAGE_CALL_FWD:// 呼叫转移
			callFwd();
			break;
		case PAGE_DIAL_SETTING:// 拨号设置
			settingDial();
			break;
		case PAGE_SOUND_SETTING:// 声音设置
			setSound();
			break;
		case PAGE_ACCOUNT_BALANCE:// 账号余额
			accountBalance();
			break;
		case PAGE_ABOUT_US:// 关于我们
			aboutUs();
			break;
		case PAGE_CUSTOMER_SERVICE_CENTER:// 客户中心
			customerServiceCenter();
			break;
		case PAGE_SETTING_HELP://帮助
			settingHelp();
			break;
		case PAGE_SETTING_LOAD_WEB_VIEW:// 加载网页
			loadWebView();
			break;
		case PAGE_SERVICE:
			lookTermsOfService();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 接受广播
	 */
	@Override
	public void handleUIEvent(Object sender, int dataId, Object obj)
	{
		
	}
	
	@Override
	public void registerListener()
	{
		// Registered with the core so handleUIEvent can receive broadcasts; unregisterListener
		// below removes the same instance.
		UCore.getInstance().addUIListener(this);
	}
	
	@Override
	public void unregisterListener()
	{
		UCore.getInstance().removeUIListener(this);
	}
	
	/**
	 * 修改昵称
	 */
	public void modifyNickname()
	{
		titleBar.setTitleName(getString(R.string.modify_nickname));
		titleBar.setBtnLeft(R.drawable.selector_pwd_btn_false);
		titleBar.setBtnRight(R.drawable.selector_pwd_btn_true);
		etNickName = (EditText) findViewById(R.id.edit_newnickname);
		etNickName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		// The stored nickname is used to prefill the field, with the cursor at its end. An empty
		// value shows a hint instead.
		strNickName = PreferencesUtil.getString("user_nickname",
				"");
		if (!TextUtils.isEmpty(strNickName))
		{
			etNickName.setText(strNickName);
			etNickName.setSelection(strNickName.length());
		}
		else
		{
			etNickName.setHint(getString(R.string.please_input_your_new_nickname));
		}
		titleBar.setBtnLeftOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		titleBar.setBtnRightOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Refuses to save while offline. The page closes whether or not a non-empty
				// nickname was saved.
				if (!NetworkUtil.checkNetwork(SettingPageActivity.this))
				{
					return;
				}
				strNewremark = etNickName.getText().toString().trim();
				if (!TextUtils.isEmpty(strNewremark))
				{
					strNewremark = etNickName.getText().toString().trim();
					if (!TextUtils.isEmpty(strNewremark))
					{
						PreferencesUtil.setUserNickname(strNewremark, true);
					}
				}
				finish();
			}
		});
		// Attached after the initial text is set, so setText above does not fire the shared
		// watcher.
		etNickName.addTextChangedListener(textWatcher);
	}
	
	/**
	 * 修改签名
	 */
	public void modifySignature()
	{
		titleBar.setTitleName(getString(R.string.modify_signature));
		titleBar.setBtnLeft(R.drawable.selector_pwd_btn_false);
		titleBar.setBtnRight(R.drawable.selector_pwd_btn_true);
		etNewSignature = (EditText) findViewById(R.id.edit_new_sigature);
		etNewSignature.setSelection(etNewSignature.length());
		tvTotalCount = (TextView) findViewById(R.id.tv_total_words);
		// Signatures are limited to 30 characters, matching the "n/30" counter.
		etNewSignature.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		String strMood = PreferencesUtil.getUserMood();
		if (!TextUtils.isEmpty(strMood))
		{
			etNewSignature.setText(strMood);
		}
		else
		{
			etNewSignature.setHint(getString(R.string.please_input_your_signature));
		}
		titleBar.setBtnLeftOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		titleBar.setBtnRightOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetworkUtil.checkNetwork(SettingPageActivity.this))
				{
					return;
				}
				strNewSignature = etNewSignature.getText().toString().trim();
				// Unlike the nickname page, an empty signature keeps the page open instead of
				// closing it.
				if (!TextUtils.isEmpty(strNewSignature))
				{
					strNewSignature = etNewSignature.getText().toString().trim();
					if (!TextUtils.isEmpty(strNewSignature))
					{
						PreferencesUtil.setUserMood(strNewSignature, true);
					}
					finish();
				}
			}
		});
		// Starts the counter from the stored mood, for example "hi" gives "2/30".
		tvTotalCount.setText(strMood.length() + "/" + 30);
		etNewSignature.addTextChangedListener(textWatcher);
	}
	
	@Override
	public void onClick(View v)
	{
		// One dispatcher serves every page. Each case uses only views bound by that page's setup
		// method, since other pages leave those fields null.
		switch (v.getId())
		{
		case R.id.btn_clear_data:
			etAddNumber.setText("");
			break;
		case R.id.layout_customer_number:
		case R.id.btn_call_number:
			// Places a call through CallActivity, passing the fixed service number and whatever
			// contact ContactManager holds for it.
			CallActivity.callOut(this, ContactManager.getInstance()
					.getContact("12345678900"), "12345678900");
			break;
		case R.id.btn_foucs_sina:
			// The auth objects must exist before authorizing. An invalid stored session starts
			// authorization, which follows the account itself on success; a valid one follows
			// right away.
			initSinaWeibo();
			accessToken = PreferencesUtil.readSinaToken();
			if (!accessToken.isSessionValid())
			{
				sinaAuthorize();
			}
			else
			{
				if (!TextUtils.isEmpty(accessToken.getToken()))
				{
					FoucsSinaWeibo(Long.valueOf("1000000000"),
							"ExampleOfficial");
				}
			}
			break;
		case R.id.btn_foucs_tencent:
			// The Tencent token is read from the SDK's shared storage. A missing or expired token
			// starts authorization, and onResume finishes the follow once the app returns.
			String token = Util.getSharePersistent(this, "ACCESS_TOKEN");
			if (token == null || "".equals(token))
			{
				myWeiboManager.authTencent(SettingPageActivity.this, "", "");
			}
			else
			{
				initTencentWeibo(token);
				boolean authorizeExpired = tencentWeiboApi
						.isAuthorizeExpired(SettingPageActivity.this);
				if (authorizeExpired)
				{
					// 重新认证
					myWeiboManager.authTencent(SettingPageActivity.this, "", "");
				}
				else
				{
					// 腾讯微博关注
					myWeiboManager.FocusTencentParam(SettingPageActivity.this);
				}
			}
			break;
		case R.id.btn_pay_ohter:
			startActivity(new Intent(this, PayActivity.class));
			// Makes the next onResume, after returning from PayActivity, reload the balance.
			isRestLoad = true;
			break;
		case R.id.btn_check_version:
			checkUpdate();
			break;
		case R.id.help_warmprompt:
			// Each help row opens a new instance of this activity on the web-view page, passing
			// the address and title as extras. Nothing opens while offline.
			if (NetworkUtil.checkNetwork(this)) {
				Intent warmpromptIntent = new Intent(this, SettingPageActivity.class);
				warmpromptIntent.putExtra(SettingPageActivity.PAGE_URL_KEY, "http://pes.voiceapp.example/commons/androidChargeIntroduce.jsp");
				warmpromptIntent.putExtra(SettingPageActivity.PAGE_TITLE_KEY, getString(R.string.help_warmprompt));
				warmpromptIntent.putExtra(SettingPageActivity.PAGE_KEY, PAGE_SETTING_LOAD_WEB_VIEW);
				startActivity(warmpromptIntent);
			}
			break;
		case R.id.btn_feedback_submits:
			String content = etFeedback.getText().toString().trim();
			String strFBNumber = etFBNumber.getText().toString().trim();
			// Checks run in order: contact present, then either a QQ number or an email per UUtil,
			// then non-empty content. Only then is request 10 sent.
			if (TextUtils.isEmpty(strFBNumber))
			{
				CustomToast.showCenterToast(this,
						getString(R.string.email_fail_empty),
						Toast.LENGTH_LONG);
				return;
			}
			else if (!(UUtil.isQQ(strFBNumber) || UUtil
					.matchEmail(strFBNumber)))
			{
				CustomToast.showCenterToast(this,
						getString(R.string.setting_email_fail_empty),
						Toast.LENGTH_LONG);
				return;
			}
			else if (TextUtils.isEmpty(content))
			{
				CustomToast.showCenterToast(this,
						getString(R.string.setting_feedback_fail_empty),
						Toast.LENGTH_LONG);
				return;
			}
			showLoadingDialog(getString(R.string.submitting_later));
			HTTPInterface.getInstance().feedbackInterface(strFBNumber, content,
					httpResponseListener, 10);
			break;
		case R.id.btn_invitefriends_all:
			selectAllFriends();
			break;
		case R.id.btn_invitefriends_finish:
			inviteFriends();
			break;
		case R.id.help_instructions:
			if (NetworkUtil.checkNetwork(this)) {
				Intent instructionsIntent = new Intent(this, SettingPageActivity.class);
				instructionsIntent.putExtra(SettingPageActivity.PAGE_URL_KEY, "http://pes.voiceapp.example/commons/androidUseInstructions.jsp");
				instructionsIntent.putExtra(SettingPageActivity.PAGE_TITLE_KEY, getString(R.string.help_instructions));
				instructionsIntent.putExtra(SettingPageActivity.PAGE_KEY, PAGE_SETTING_LOAD_WEB_VIEW);
				startActivity(instructionsIntent);
			}
			break;
		case R.id.help_FAQ:
			if (NetworkUtil.checkNetwork(this)) {
				Intent faqIntent = new Intent(this, SettingPageActivity.class);
				faqIntent.putExtra(SettingPageActivity.PAGE_URL_KEY, "http://pes.voiceapp.example/commons/androidFAQ.jsp");
				faqIntent.putExtra(SettingPageActivity.PAGE_TITLE_KEY, getString(R.string.help_FAQ));
				faqIntent.putExtra(SettingPageActivity.PAGE_KEY, PAGE_SETTING_LOAD_WEB_VIEW);
				startActivity(faqIntent);
			}
			break;
		case R.id.help_tariff_query:
			if (NetworkUtil.checkNetwork(this)) {
				Intent intent = new Intent(this, SettingPageActivity.class);
				intent.putExtra(SettingPageActivity.PAGE_URL_KEY, "http://www.voiceapp.example/account.do?method=clientIndexRateList");
				intent.putExtra(SettingPageActivity.PAGE_TITLE_KEY, getString(R.string.help_tariff_query));
				intent.putExtra(SettingPageActivity.PAGE_KEY, PAGE_SETTING_LOAD_WEB_VIEW);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume()
	{
		// Refetches only when flagged, then clears the flag so ordinary resumes do not reload.
		// Both replies arrive through httpResponseListener.
		if (currentPage == PAGE_ACCOUNT_BALANCE)
		{
			if (isRestLoad)
			{
				HTTPInterface.getInstance()
						.getBalanceInterface(httpResponseListener,
								8);
				HTTPInterface.getInstance()
						.getUsableBizInterface(httpResponseListener,
								7);
				isRestLoad = false;
			}
		}
		else
		{
			// The static flag is consumed once. After the Tencent auth flow returns, a present and
			// unexpired token completes the follow, and a missing token shows the failure toast.
			if (MyWeiboManager.isAuthTencent)
			{
				MyWeiboManager.isAuthTencent = false;
				/**
				 * 未认证前，如果点击腾讯微博的按钮未认证 则开始进行微博认证授权
				 */
				String token = Util.getSharePersistent(this, "ACCESS_TOKEN");
				if (token != null && !"".equals(token))
				{
					initTencentWeibo(token);
					// 判断认证是否过期
					boolean authorizeExpired = tencentWeiboApi
							.isAuthorizeExpired(this);
					if (!authorizeExpired)
					{
						myWeiboManager.FocusTencentParam(this);
					}
				}
				else
				{
					CustomToast.showToast(getApplicationContext(),
							getString(R.string.Focused_tencent_fail),
							Toast.LENGTH_LONG);
				}
			}
		}
		// The base class's onResume runs after this page-specific work.
		super.onResume();
	}
	
	/**
	 * 检测更新
	 */
	private void checkUpdate()
	{
		// Update checking, including any dialog it shows, is left to CheckUdpaterManager, which
		// gets this activity as its context.
		CheckUdpaterManager manager = new CheckUdpaterManager();
		manager.setContext(this);
		manager.checkUpdater(true);
	}
	
	private void initSinaWeibo()
	{
		// Built from an app key, a redirect address and a comma-separated permission scope; the
		// SsoHandler wraps it for single sign-on.
		mWeibo = new WeiboAuth(SettingPageActivity.this,
				"YOUR_SINA_APP_KEY", "http://auth.voiceapp.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog");
		mSsoHandler = new SsoHandler(SettingPageActivity.this, mWeibo);
		
	}
	
	private void initTencentWeibo(String token)
	{
		AccountModel account = new AccountModel(token);
		tencentWeiboApi = new WeiboAPI(account);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// SSO authorization finishes only when the result is forwarded to the SsoHandler, which
		// exists only after a Sina follow click.
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null)
		{
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	private void sinaAuthorize()
	{
		// Needs mSsoHandler from initSinaWeibo. A result counts only if the bundle, token and
		// expiry are all present and the built token reports a valid session.
		mSsoHandler.authorize(new SinaAuthDialogListener()
		{
			@Override
			public void onComplete(Bundle values)
			{
				super.onComplete(values);
				if (values == null)
				{
					CustomToast.showCenterToast(SettingPageActivity.this,
							getString(R.string.auth_fail),
							Toast.LENGTH_LONG);
				}
				else
				{
					String expires_in = values.getString("expires_in");
					String access_token = values.getString("access_token");
					if (TextUtils.isEmpty(access_token)
							|| TextUtils.isEmpty(expires_in))
					{
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.auth_fail),
								Toast.LENGTH_LONG);
					}
					else
					{
						accessToken = new Oauth2AccessToken(access_token,
								expires_in);
						if (!accessToken.isSessionValid())
						{
							CustomToast.showCenterToast(
									SettingPageActivity.this,
									getString(R.string.auth_fail),
									Toast.LENGTH_LONG);
						}
						else
						{
							String uid = values.getString("uid");
							// The token and uid are stored first, then user info is fetched, and
							// the follow request is sent at the same time without waiting for it.
							PreferencesUtil.keepSinaToken(accessToken, uid);
							PreferencesUtil.putString(
									"user_sina_weibo_uid", uid);
							// 成功保持accessToken到preferences
							MyWeiboManager.getInstance().getSinaUserInfo(
									Long.valueOf(uid), access_token,
									new RequestListener()
									{
										@Override
										public void onWeiboException(
												WeiboException arg0)
										{
											// SDK callbacks only forward to myHandler, which
											// parses the reply and updates preferences.
											sendMessage(
													SINA_FOUCS_WEIBO_ERROR,
													arg0.getMessage());
										}
										
										@Override
										public void onComplete(String response)
										{
											sendMessage(
													SINA_FOUCS_WEIBO_SUCESS,
													response);
										}
									});
							FoucsSinaWeibo(
									Long.valueOf("1000000000"),
									"ExampleOfficial");
						}
					}
				}
			}
		});
	}
	
	private void sendMessage(int what, Object obj)
	{
		// obtainMessage takes a pooled Message with the given what and obj, so no new Message is
		// built per call.
		myHandler.sendMessage(myHandler.obtainMessage(what, obj));
	}
	
	private void FoucsSinaWeibo(long uid, String screen_name)
	{
		// Uses the accessToken field as it stands, so callers must set it first.
		FriendshipsAPI friendshipsAPI = new FriendshipsAPI(accessToken);
		friendshipsAPI.create(uid, screen_name, new RequestListener()
		{
			@Override
			public void onWeiboException(WeiboException exception)
			{
				// An SDK failure is logged and reported with a toast.
				ULogger.v(TAG, "weibiError=" + exception.toString());
				CustomToast.showCenterToast(SettingPageActivity.this,
						getString(R.string.Focused_tencent_fail),
						Toast.LENGTH_LONG);
			}
			
			@Override
			public void onComplete(String response)
			{
				try
				{
					JSONObject obj = new JSONObject(response);
					ULogger.v(TAG, response);
					// The follow reply's boolean "following" picks the success or "already" toast.
					// A reply without that key falls to the JSONException and shows nothing.
					boolean flag = obj.getBoolean("following");
					if (flag)
					{
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.Focused_success),
								Toast.LENGTH_LONG);
					}
					else
					{
						CustomToast.showCenterToast(SettingPageActivity.this,
								getString(R.string.Focused_already),
								Toast.LENGTH_LONG);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 邀请好友对话框
	 */
	public void inviteFriendDialog()
	{
		// The dialog is prefilled with the current search text.
		String inViteNum = inviteSearch.getSearchKey();
		CustomDialog.createWarningDialogMenu(SettingPageActivity.this,
				getString(R.string.invite_friends), true, inViteNum, false,
				null, true, null, new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The listener receives the dialog's EditText, as the cast requires. Only
						// an 11-digit numeric string starting with "1" gets an invite; "12345" is
						// rejected for its length.
						EditText edit = (EditText) v;
						String number = edit.getText().toString();
						if (number != null && UUtil.isNumeric(number)
								&& number.length() == 11 && number.startsWith("1"))
						{
							UUtil.sendInviteMsg(SettingPageActivity.this, number);
						}
						else
						{
							CustomToast.showToast(SettingPageActivity.this,
									getString(R.string.please_input_eleven_number),
									Toast.LENGTH_SHORT);
						}
					}
				}, true, null, null, true);
		
	}
	
	/**
	 * 提交呼叫转移号码给服务器
	 */
	private void setCallFwd()
	{
		// 检测网络
		if (NetworkUtil.checkNetwork(this))
		{
			String fwdNumber = etFwdNumber.getText().toString().trim();
			// Numbers shorter than 11 characters are rejected before anything is sent.
			if (TextUtils.isEmpty(fwdNumber) || fwdNumber.length() < 11)
			{
				CustomToast.showCenterToast(this,
						getString(R.string.accord_to_tip_input),
						Toast.LENGTH_LONG);
				return;
			}
			showLoadingDialog(getString(R.string.submit_your_set));
			// The checkbox becomes "1" or "0". The first two arguments are fixed values passed as
			// strings, and the reply comes back as request 16.
			boolean isChecked = offLineCallisCheck.isChecked();
			HTTPInterface.getInstance().setFWDInterface(
					String.valueOf(257),
					String.valueOf(0),
					fwdNumber,
					isChecked ? String.valueOf(1)
							: String.valueOf(0),
					httpResponseListener, 16);
		}
	}
	
	/**
	 * 保存设置
	 * 
	 */
	private void setConfig(int index)
	{
		// Only the dial and sound pages have checkboxes to save; every other page, including an
		// unknown one, does nothing.
		switch (index)
		{
		case PAGE_DIAL_SETTING:// 设置拨号
			// These fields are non-null here because settingDial bound them when the page was
			// built.
			PreferencesUtil.setDialVibrate(dialVibrateCB.isChecked());
			PreferencesUtil.setDialSound(dialSoundCB.isChecked());
			PreferencesUtil.setCallOKVibrate(connectVibrateCB.isChecked());
			break;
		
		case PAGE_SOUND_SETTING:// 声音设置
			PreferencesUtil.setMsgSound(msgSoundCB.isChecked());
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送sms 邀请选择的朋友们
	 */
	private void inviteFriends()
	{
		// With nothing selected only a prompt is shown. Otherwise SMS invites go to the selected
		// list, and the selection and button label are reset.
		if (inviteAdapter.getSelectLists() == null
				|| inviteAdapter.getSelectLists().size() == 0)
		{
			CustomToast.showCenterToast(SettingPageActivity.this,
					getString(R.string.please_choose_contact),
					Toast.LENGTH_LONG);
		}
		else
		{
			UUtil.sendInviteMsg(SettingPageActivity.this,
					inviteAdapter.getSelectLists());
			inviteAdapter.selectAll(false);
			chooseAllFriends = false;
			((Button) findViewById(R.id.btn_invitefriends_all))
					.setText(R.string.all_checked);
		}
	}
	
	/**
	 * 全选 所有好友
	 */
	private void selectAllFriends()
	{
		// Does nothing on an empty list. Otherwise it toggles between selecting all contacts and
		// clearing the selection, keeping chooseAllFriends and the button text in step.
		if (inviteAdapter.getCount() <= 0)
		{
			return;
		}
		if (!chooseAllFriends)
		{
			inviteAdapter.selectAll(true);
			((Button) findViewById(R.id.btn_invitefriends_all))
					.setText(R.string.Cancel);
			chooseAllFriends = true;
		}
		else
		{
			inviteAdapter.selectAll(false);
			((Button) findViewById(R.id.btn_invitefriends_all))
					.setText(R.string.all_checked);
			chooseAllFriends = false;
		}
	}
}
