/*
 * Runs the login screen: it prefills the saved account and password, checks input, and sends an
 * asynchronous user-info request with an uppercase MD5 digest of the password. doLogin stores the
 * attempt in fields, starts a full-screen frame animation and marks the application as logged in.
 * httpResponseListener then stops the animation. On success it hands the stored values to the
 * application and replaces the host activity with TabActivity. Otherwise it clears the flag, shows
 * a dialog chosen by result code and reports the failure. The register and reset links pass the
 * typed account on through the shared bundle.
 */
package com.meldator.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.EncryptUtil;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.HTTPUtil;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.RegisterResult;
import com.meldator.ui.activitys.TabActivity;
import com.meldator.ui.view.AutoEditText;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.TitleBar;

public class LoginView extends BaseView {

	private AutoEditText etUserAccount;
	private AutoEditText etUserPassword;
	private TextView tvRegister;
	private TextView tvRestPwd;
	private Button btnLogin;
	private View loginViewAnim;
	private ImageView imgLoignAnim;
	private AnimationDrawable animationDrawable;
	private UApplication uApp;
	
	/**
	 * Account, plain password and uppercase MD5 digest of the most recent doLogin call. The
	 * response listener reads them later, so doLogin sets them before it sends the request.
	 */
	private String strLoginName;
	private String strLoginPwd;
	private String strMd5Passwd;
	
	public LoginView(Context context, Bundle bundle) {
		super(context, bundle);
	}
	
	public LoginView(Context context, Bundle bundle, TitleBar titlebar) {
		super(context, bundle, titlebar);
	}
	
	@Override
	protected void init() {
		uApp = UApplication.getApplication();
		titleBar.hideBtnLeft();
		container = (ViewGroup) inflater.inflate(R.layout.activity_view_login, null);
		etUserAccount = (AutoEditText) container.findViewById(R.id.login_edit_account);
		etUserPassword = (AutoEditText) container.findViewById(R.id.login_edit_pwd);
		btnLogin = (Button) container.findViewById(R.id.img_btn_login);
		tvRegister = (TextView) container.findViewById(R.id.tv_register);
		tvRestPwd = (TextView) container.findViewById(R.id.tv_get_pwd_back);
		loginViewAnim = container.findViewById(R.id.login_view_anim);
		imgLoignAnim = (ImageView) container.findViewById(R.id.img_loign_anim);
		// The cast assumes the layout's image holds a frame animation; playLoginAnim and
		// stopLoginAnim start and stop it.
		animationDrawable = (AnimationDrawable) imgLoignAnim.getDrawable();
		etUserAccount.setHint(context.getString(R.string.hint_login_code));
		// 设置为数字输入
		etUserAccount.setInputType(InputType.TYPE_CLASS_NUMBER);
		etUserPassword.setHint(context.getString(R.string.pwd_hint_txt));
		etUserPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Caps the password at 16 characters, the same upper bound the login button checks.
		etUserPassword.setInputFilter(16);
		initData();
	}

	/**
	 * Fills both fields from preferences, and starts an automatic login only when both stored
	 * values are non-empty.
	 */
	private void initData() {
		String lastLoginName = PreferencesUtil.getUserLoginName();
		String loginPassword = PreferencesUtil.getUserPassword();
		etUserAccount.setText(lastLoginName);
		etUserPassword.setText(loginPassword);
		
		if (!TextUtils.isEmpty(lastLoginName) 
		 && !TextUtils.isEmpty(loginPassword)) {
			// Posted: init() runs in the BaseView constructor, before httpResponseListener is set.
			getHandler().post(new Runnable() {
				public void run() {
					doLogin(lastLoginName, loginPassword);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		titleBar.hideBtnLeft();
		titleBar.hideBtnRight();
		titleBar.setTitleName(context.getString(R.string.login));
		// 获取输入框中的帐号和密码（密码不在本地保存）
		String userName = etUserAccount.getText().toString();
		String userPwd = etUserPassword.getText().toString();
		// Places focus by what is filled. With both fields filled, the cursor goes to the end of
		// the password and no keyboard is shown. With only the account filled, the password gets
		// focus and the keyboard. Otherwise the account field gets focus.
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userPwd)) {
			etUserPassword.setSelection(userPwd.length());
		} else if (!TextUtils.isEmpty(userName) && TextUtils.isEmpty(userPwd)) {
			etUserPassword.setSelection(userPwd.length());
			etUserPassword.setFocuse();
			etUserPassword.showDelayedKeyBoard(context);
		} else {
			etUserAccount.setFocuse();
			etUserAccount.showDelayedKeyBoard(context);
			etUserAccount.setSelection(userName.length());
		}
		// The button stays enabled if either field has text; the empty checks in onClickEvent
		// catch the other field.
		if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(userPwd)) {
			btnLogin.setEnabled(false);
		} else {
			btnLogin.setEnabled(true);
		}
	}

	@Override
	protected void setListener() {
		tvRegister.setOnClickListener(this);
		tvRestPwd.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		// 监听EditText中的变化
		AutoEditText.AddTextChangedListener tWatcher = new AutoEditText.AddTextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String strKey = s.toString();
				if (strKey.length() > 0) {
					btnLogin.setEnabled(true);
					btnLogin.setClickable(true);
				} else {
					btnLogin.setEnabled(false);
					btnLogin.setClickable(false);
				}
			}
		};
		etUserAccount.addTextChangedListener(tWatcher);
		etUserPassword.addTextChangedListener(tWatcher);
	}

	@Override
	protected void onClickEvent(View view) {
		// Read before the switch so the register and reset-password screens get the current
		// account text through the shared bundle.
		String strPNumber = etUserAccount.getText().toString();
		switch (view.getId()) {
		case R.id.img_btn_login:
			etUserAccount.hideKeyBoard(context);
			etUserPassword.hideKeyBoard(context);
			String name = etUserAccount.getText();
			String passwd = etUserPassword.getText().toString();
			if (TextUtils.isEmpty(name)) {
				CustomToast.showCenterToast(context,
						context.getString(R.string.you_account_empty),
						Toast.LENGTH_LONG);
				break;
			}
			if (TextUtils.isEmpty(passwd)) {
				CustomToast.showCenterToast(context,
						context.getString(R.string.you_pwd_empty),
						Toast.LENGTH_LONG);
				break;
			}
			// Accepts 6 to 16 characters inclusive; a five-character password shows the error
			// toast and no request is sent.
			if (!(passwd.length() >= 6 && passwd.length() <= 16)) {
				CustomToast.showCenterToast(context,
						context.getString(R.string.you_pwd_error),
						Toast.LENGTH_LONG);
				break;
			}
			doLogin(name, passwd);
			break;
		case R.id.tv_register:
			// A 500 ms debounce stops a double tap from pushing the screen twice.
			if (!UUtil.isFastDoubleClick(500)) {
				bundle.putString("number", strPNumber);
				bundle.putBoolean("type", true);
				UIManager.getInstance().changeView(RegisterView.class, bundle, titleBar, true);
			}
			break;
		case R.id.tv_get_pwd_back:
			if (!UUtil.isFastDoubleClick(500)) {
				bundle.putString("number", strPNumber);
				bundle.putBoolean("type", false);
				UIManager.getInstance().changeView(ResetPwdView.class, bundle, titleBar, true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发送登陆请求
	 */
	public void doLogin(final String userName, final String passwd) {
		// Without a network, nothing is sent and no animation starts; otherwise the result arrives
		// later through httpResponseListener.
		if (NetworkUtil.checkNetwork(context)) {
			UApplication.getApplication().setReady(true);
			playLoginAnim();
			// Writes the values back so that an automatic login from initData shows what was used.
			etUserAccount.setText(userName);
			etUserPassword.setText(passwd);
			PreferencesUtil.saveAppVersion();
			
			strLoginName = userName;
			strLoginPwd  = passwd;
			// Only this digest is sent; the plain password is kept so that onHTTPLoginSuccess can
			// receive it.
			strMd5Passwd = EncryptUtil.MD5(passwd).toUpperCase();
			
			// Accounts that begin with this prefix go in the third identifier argument and all
			// others in the second. The trailing 2 is the request id the listener switches on.
			if (userName.startsWith("95013")) {
				HTTPInterface.getInstance().getUserInfoInterface("", "", userName,
						strMd5Passwd, httpResponseListener, 2);
			} else {
				HTTPInterface.getInstance().getUserInfoInterface("", userName, "",
						strMd5Passwd, httpResponseListener, 2);
			}
			// Marked as logged in while the request is pending; every failure path, cancellation
			// and gotoTabActivity reset it.
			uApp.setLogined(true);
		}
	}
	
	private void playLoginAnim() {
		titleBar.setVisibility(View.GONE);
		loginViewAnim.setVisibility(View.VISIBLE);
		animationDrawable.start();
	}

	/**
	 * Runs on every response and on cancellation, so it may be called when no animation is
	 * playing.
	 */
	private void stopLoginAnim() {
		titleBar.setVisibility(View.VISIBLE);
		loginViewAnim.setVisibility(View.GONE);
		if (animationDrawable != null) {
			animationDrawable.stop();
		}
	}

	private HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>() {
		@Override
		public void onRequestFinished(BaseResult result, int stateCode,
				int requestId) {
			// Stopped first so the animation ends on every outcome, including unknown request ids.
			stopLoginAnim();
			switch (requestId) {
			case 2:
				RegisterResult loginResult = (RegisterResult) result;
				// A missing result becomes -1, which falls to the default branch and to the report
				// below.
				int resultCode = loginResult != null ? loginResult.getResult() : -1;
				if (loginResult != null && loginResult.isValid()) {
					uApp.onHTTPLoginSuccess(loginResult, strLoginName, strLoginPwd, strMd5Passwd);
					gotoTabActivity();
					break;
				}
				uApp.setLogined(false);
				switch (resultCode) {
				// Account not registered: offers to open RegisterView prefilled with the account
				// that was tried.
				case 304:
					CustomDialog.createBottomDilaogMenu(
							context,
							null,
							context.getString(R.string.unregisted_phonenum_warning),
							true,
							context.getString(R.string.register),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putString("number", strLoginName);
									UIManager.getInstance().changeView(RegisterView.class, bundle, titleBar, true);
									uApp.setLogined(false);
								}
							}, true, null, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									etUserAccount.hideKeyBoard(context);
									etUserPassword.hideKeyBoard(context);
								}
							}, true);
					break;
				// Password rejected: offers the reset-password screen prefilled with the account.
				case 402:
					CustomDialog.createBottomDilaogMenu(
							context, null,
							context.getString(R.string.forget_pwd_warning),
							true, context.getString(R.string.forget_pwd),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putString("number", strLoginName);
									UIManager.getInstance().changeView(
											ResetPwdView.class, bundle,
											titleBar, true);
									uApp.setLogined(false);
								}
							}, false,
							context.getString(R.string.Cancel),
							null, true);
					break;
				default:
					// A result of 1 that failed isValid gets no dialog but is still reported
					// below.
					if (resultCode != 1) {
						CustomDialog.createBottomDilaogMenu(
								context, null,
								HTTPUtil.errMap.get(resultCode),
								true, context.getString(R.string.close),
								null, false,
								null, null, true);
					}
				}
				// Every unsuccessful result, including 304 and 402, is reported with its code.
				HTTPInterface.getInstance().sendLoginReportAsync(
						strLoginName, "Get user info failed,return:"
								+ resultCode,
						String.valueOf(resultCode) + "PES");
				break;
			}
		}
		
		@Override
		public void onFailure(int statusCode, Throwable error, int requestId) {
			// A transport failure clears the pending flag and only shows a toast; unlike a bad
			// result, it sends no report.
			uApp.setLogined(false);
			stopLoginAnim();
			CustomToast.showCenterToast(context,
					context.getString(R.string.request_error), Toast.LENGTH_LONG);
		}
	};
	
	/**
	 * Needs context to be an Activity; finishing it after starting TabActivity takes the login
	 * screen out of the back stack.
	 */
	private void gotoTabActivity() {
		uApp.setLogined(false);
		Activity mActivity = (Activity) context;
		Intent intent = new Intent(mActivity, TabActivity.class);
		context.startActivity(intent);
		mActivity.finish();
	}
	
	@Override
	public void handleUIEvent(Object sender, int event, Object data) {
		switch (event) {
		// A cancel event from the core stops a pending login and asks the core to log out.
		case UCore.U_CANCEL_LOGIN:
			uApp.setLogined(false);
			stopLoginAnim();
			UCore.getInstance().postCoreEvent(UCore.U_LOGOUT, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void registerListener() {
		// Paired with unregisterListener, so handleUIEvent gets core events only while this view
		// is registered.
		UCore.getInstance().addUIListener(this);
	}

	@Override
	public void unregisterListener() {
		UCore.getInstance().removeUIListener(this);
	}
}
