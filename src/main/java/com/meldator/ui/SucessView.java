/*
 * Runs the last step of registration or password reset. It validates the new password, plus a
 * nickname when registering, and sends the uppercased result of EncryptUtil.MD5 to the server. The
 * bundle's "type" flag picks the mode: true registers with request id 3, false resets with request
 * id 5. Both success paths call autoLogin, which requests user info with id 2. When that succeeds,
 * the credentials go to UApplication and TabActivity replaces the current activity. strUserPwd and
 * strMD5Pwd are set at submit time and read later by the listener, so the callbacks depend on the
 * click having run first.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.EncryptUtil;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UUtil;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.HTTPUtil;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.RegisterResult;
import com.meldator.ui.activitys.SettingPageActivity;
import com.meldator.ui.activitys.TabActivity;
import com.meldator.ui.view.AutoEditText;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.TitleBar;

/**
 * 设置密码界面（注册或重置密码）
 *
 */
public class SucessView extends BaseView {

	private AutoEditText etNewPwd;
	private AutoEditText etpwdEnsure;
	private AutoEditText etNickName;
	private Button btnSetpwd;
	/**
	 * Overlay shown by startLoginAnim during autoLogin and hidden on every HTTP callback by
	 * closeLoginAnim.
	 */
	private View loginViewAnim;// 登录动画
	private ImageView imgLoignAnim;
	private AnimationDrawable animationDrawable;// 帧动画
	private UApplication uApp;
	private RelativeLayout rlNickName;
	private RelativeLayout rlPwdEnsure;

	private String strPNumber;
	/**
	 * Holds the plain confirmed password, kept for saving to preferences and for autoLogin;
	 * strMD5Pwd holds the value sent to the server and saved alongside it.
	 */
	private String strUserPwd;
	private String strMD5Pwd;

	private boolean viewType;// viewType为true 为注册界面、为false 为重置密码界面

	public SucessView(Context context, Bundle bundle, TitleBar titlebar) {
		super(context, bundle, titlebar);
	}

	@Override
	protected void init() {
		uApp = UApplication.getApplication();
		container = (ViewGroup) inflater.inflate(
				R.layout.activity_rest_password, null);
		rlNickName = (RelativeLayout) container.findViewById(R.id.rl_nick_name);
		rlPwdEnsure = (RelativeLayout) container
				.findViewById(R.id.rl_pwd_ensure);
		btnSetpwd = (Button) container.findViewById(R.id.btn_setpwd);
		loginViewAnim = container.findViewById(R.id.login_view_anim);
		imgLoignAnim = (ImageView) container.findViewById(R.id.img_loign_anim);
		// Taken from the image view's drawable; the cast throws if the layout supplies a different
		// drawable type.
		animationDrawable = (AnimationDrawable) imgLoignAnim.getDrawable();
		etNewPwd = (AutoEditText) container.findViewById(R.id.autoed_setpwd);
		etpwdEnsure = (AutoEditText) container
				.findViewById(R.id.ed_setpwd_ensure);
		etNickName = (AutoEditText) container.findViewById(R.id.auto_nick_name);
		etNewPwd.setHint(context.getString(R.string.pwd_hint_txt));
		etNewPwd.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Both password fields are capped at 16 characters, the upper end of the 6 to 16 length
		// check on submit; the nickname is capped at 8.
		etNewPwd.setInputFilter(16);
		etpwdEnsure.setHint(context.getString(R.string.pwd_sec_hint_txt));
		etpwdEnsure.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etpwdEnsure.setInputFilter(16);
		etNickName.setHint(context.getString(R.string.nick_name_hint_txt));
		etNickName.setInputFilter(8);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The mode is read again on every resume; a bundle without "type" gives false, which
		// selects the reset layout.
		viewType = bundle.getBoolean("type");
		strPNumber = bundle.getString("number");
		titleBar.showBtnLeft();
		etNewPwd.setFocuse();
		etNewPwd.showDelayedKeyBoard(context);
		String strNewPwd = etNewPwd.getText().toString();
		String strEnsurePwd = etpwdEnsure.getText().toString();
		String strNickName = etNickName.getText().toString();

		if (viewType) {
			titleBar.showBtnRight();
			// 如果是注册界面输入呢称
			rlNickName.setVisibility(View.VISIBLE);
			titleBar.setTitleName(context.getString(R.string.user_register_three));
			// Enables the button if any field has text; for example, with only a nickname typed
			// the button is enabled, and the click checks reject the empty passwords.
			if (TextUtils.isEmpty(strNewPwd) && TextUtils.isEmpty(strEnsurePwd)
					&& TextUtils.isEmpty(strNickName)) {
				btnSetpwd.setEnabled(false);
			} else {
				btnSetpwd.setEnabled(true);
			}
		} else {
			titleBar.hideBtnRight();
			// 如果是重置密码界面不输入呢称
			rlNickName.setVisibility(View.GONE);
			titleBar.setTitleName(context.getString(R.string.reset_passwd3));
			if (TextUtils.isEmpty(strNewPwd) && TextUtils.isEmpty(strEnsurePwd)) {
				btnSetpwd.setEnabled(false);
			} else {
				btnSetpwd.setEnabled(true);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// 每次离开时清空三个输入框
		etNewPwd.setText("");
		etpwdEnsure.setText("");
		etNickName.setText("");
		// Set to true on leaving; ResetPwdView sets it to false before opening the verification
		// code step.
		bundle.putBoolean("iscancel", true);

	}

	@Override
	public void registerListener() {

	}

	@Override
	public void unregisterListener() {

	}

	@Override
	protected void setListener() {
		btnSetpwd.setOnClickListener(this);
		// One listener is shared by all three fields, so the button follows whichever field
		// changed last: clearing the nickname disables it even when both passwords are filled.
		AutoEditText.AddTextChangedListener addTextChangedListener = new AutoEditText.AddTextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String strKey = s.toString();
				if (strKey.length() > 0) {
					btnSetpwd.setClickable(true);
					btnSetpwd.setEnabled(true);

				} else {
					btnSetpwd.setEnabled(false);
					btnSetpwd.setClickable(false);
				}
			}
		};
		etNewPwd.addTextChangedListener(addTextChangedListener);
		etpwdEnsure.addTextChangedListener(addTextChangedListener);
		etNickName.addTextChangedListener(addTextChangedListener);
		// The right title button, shown only in registration mode, opens the help page; the cast
		// requires the context to be an Activity.
		titleBar.setBtnRightOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity mActivity = (Activity) context;
				Intent intent = new Intent(context, SettingPageActivity.class);
				intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SETTING_HELP);
				mActivity.startActivity(intent);
			}
		});
	}

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		// 设置密码
		case R.id.btn_setpwd:
			String strNewPwd = etNewPwd.getText().toString();
			String strEnsurePwd = etpwdEnsure.getText().toString();
			String strNickName = etNickName.getText().toString();
			// All checks and the request run only when checkNetwork returns true; otherwise the
			// click shows nothing here.
			if (NetworkUtil.checkNetwork(context)) {
				// This message appears only when both fields are empty; if just one is empty, the
				// length checks below catch it.
				if (TextUtils.isEmpty(strNewPwd)
						&& TextUtils.isEmpty(strEnsurePwd)) {
					CustomToast.showCenterToast(context,
							context.getString(R.string.input_isnull),
							Toast.LENGTH_LONG);
					etNewPwd.setFocuse();
					break;
				}
				// The length must be 6 to 16: a 5-character password stops here, and 17 characters
				// cannot be typed because of the input filter.
				if (strNewPwd.length() < 6 || strNewPwd.length() > 16) {
					CustomToast.showCenterToast(context,
							context.getString(R.string.new_pwd),
							Toast.LENGTH_LONG);
					etNewPwd.setFocuse();
					break;
				}
				if (strEnsurePwd.length() < 6 || strEnsurePwd.length() > 16) {
					etpwdEnsure.setFocuse();
					CustomToast.showCenterToast(context,
							context.getString(R.string.confirm_pwd_hint_txt),
							Toast.LENGTH_LONG);
					break;
				}
				// 密码中含有中文字符时不提交
				if (UUtil.checkCN(strNewPwd)) {
					etNewPwd.setFocuse();
					CustomToast.showCenterToast(context, "您输入的密码不能包含中文字符!",
							Toast.LENGTH_LONG);
					break;
				}
				if (UUtil.checkCN(strEnsurePwd)) {
					etpwdEnsure.setFocuse();
					CustomToast.showCenterToast(context, "您输入的确认密码不能包含中文字符!",
							Toast.LENGTH_LONG);
					break;
				}
				// 验证两次输入密码是否一致
				if (!TextUtils.equals(strNewPwd, strEnsurePwd)) {
					CustomToast.showCenterToast(context,
							context.getString(R.string.different_pwd_input),
							Toast.LENGTH_LONG);
					etpwdEnsure.setFocuse();
					break;
				}
				// The nickname is required only in registration mode.
				if (viewType) {
					if (TextUtils.isEmpty(strNickName)) {
						etNickName.setFocuse();
						CustomToast.showCenterToast(context,
								context.getString(R.string.nick_name_warning),
								Toast.LENGTH_LONG);
						break;
					}
					showProcessDialog(context.getString(R.string.user_reg));
					// The confirmed password is used; it equals the new one here because the match
					// check has passed.
					strUserPwd = strEnsurePwd;
					strMD5Pwd = EncryptUtil.MD5(strEnsurePwd)
							.toUpperCase();
					// The trailing 3 here and the trailing 5 in the reset call are the request ids
					// matched in the listener's switch.
					HTTPInterface.getInstance().registerInterface(
							strPNumber, strNickName, strMD5Pwd,
							httpResponseListener,
							3);
				} else {
					showProcessDialog(context.getString(R.string.resetting_pwd_wating));
					strUserPwd = strEnsurePwd;
					strMD5Pwd = EncryptUtil.MD5(strEnsurePwd)
							.toUpperCase();
					HTTPInterface.getInstance().resetPwdInterface(
							strPNumber, strMD5Pwd, httpResponseListener,
							5);
				}
			}
			break;
		}
	}

	/**
	 * HTTP回调
	 */
	private HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>() {

		@Override
		public void onRequestFinished(BaseResult result, int stateCode,
				int requestId) {
			// Both overlays close before the switch, including the login animation that autoLogin
			// started for request 2.
			closeProcessDialog();
			closeLoginAnim();
			switch (requestId) {
			// 注册设置密码
			case 3:
				final RegisterResult resResult = (RegisterResult) result;
				if (resResult != null && resResult.isValid()) {
					// The message joins the returned name, number and minute count, with line
					// breaks between the parts.
					String content = context.getString(R.string.phone_nums)
							+ resResult.getName() + "\r\n"
							+ context.getString(R.string.xmpp_num)
							+ resResult.getNumber() + "\n" + "恭喜您已获赠"
							+ resResult.getMinute() + "分钟国内通话时长，快来体验吧！";
					CustomDialog
							.createBottomDilaogMenu(
									context,
									context.getString(R.string.register_success),
									content, true,
									context.getString(R.string.start_use),
									new View.OnClickListener() {
										public void onClick(View view) {
											// Clears every stored preference before saving the new
											// account's id, phone, number and both password forms,
											// so no values remain from a previous account; then it
											// logs in with the typed number and plain password.
											PreferencesUtil
													.clearSharedPreferences();
											PreferencesUtil
													.putString(
															"login_username",
															resResult.getNumber());
											PreferencesUtil.setUserID(resResult
													.getUid());
											PreferencesUtil
													.setUserPhone(resResult
															.getName());
											PreferencesUtil
													.setUserNumber(resResult
															.getNumber());
											PreferencesUtil
													.setUserPassword(strUserPwd);
											PreferencesUtil
													.setUserPasswordMD5(strMD5Pwd);
											PreferencesUtil.saveAppVersion();
											autoLogin(strPNumber, strUserPwd);
										}
									}, false, null, null, true);
				} else {
					// A null reply maps to -1 before the errMap lookup.
					int resultCode = resResult != null ? resResult.getResult() : -1;
					CustomToast.showCenterToast(context,
							HTTPUtil.errMap.get(resultCode),
							Toast.LENGTH_LONG);
				}
				break;

			// 获取用户信息
			case 2:
				final RegisterResult loginResult = (RegisterResult) result;
				if (loginResult != null && loginResult.isValid()) {
					// On success, UApplication receives the reply and all three credential values,
					// and then the activity is replaced.
					uApp.onHTTPLoginSuccess(loginResult, strPNumber,
							strUserPwd, strMD5Pwd);
					gotoTabActivity();
				} else {
					int reslutCode = loginResult != null ? loginResult.getResult() : -1;
					CustomDialog.createBottomDilaogMenu(context, null,
							HTTPUtil.errMap.get(reslutCode), true,
							context.getString(R.string.close), null, false,
							null, null, true);

					// An async report is sent with the number and code; for example, code 7 gives
					// the message "Get user info failed,return:7" and the tag "7PES".
					HTTPInterface.getInstance().sendLoginReportAsync(
							strPNumber,
							"Get user info failed,return:" + reslutCode,
							reslutCode + "PES");
				}
				break;

			// 重置登录密码
			case 5:
				// A successful reset updates only the two password keys and keeps the other saved
				// preferences, unlike registration, which clears them all.
				if (result != null && result.isValid()) {
					CustomToast
							.showCenterToast(context,
									context.getString(R.string.reset_pwd_success),
									Toast.LENGTH_LONG);
					PreferencesUtil.putString(
							"user_password",
							strUserPwd);
					PreferencesUtil.putString(
							"user_password_md5",
							strMD5Pwd);
					// 登录
					autoLogin(strPNumber, strUserPwd);
				} else {
					int reusltCode = result != null ? result.getResult() : -1;
					CustomToast.showCenterToast(context,
							HTTPUtil.errMap.get(reusltCode), Toast.LENGTH_LONG);
				}
				break;
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, int requestId) {
			closeProcessDialog();
			closeLoginAnim();
			CustomToast.showCenterToast(context,
					context.getString(R.string.request_error),
					Toast.LENGTH_LONG);
		}
	};

	/**
	 * 自动登陆
	 */
	private void autoLogin(String userName, String passwd) {
		// Without a network nothing happens here, and the overlay stays hidden.
		if (NetworkUtil.checkNetwork(context)) {
			UApplication.getApplication().setReady(true);
			startLoginAnim();
			PreferencesUtil.saveAppVersion();
			// Recomputed from the plain password, so it matches strMD5Pwd when called from the
			// success paths.
			String strMd5Passwd = EncryptUtil.MD5(passwd).toUpperCase();
			// Numbers starting with "95013" go in the third argument slot, all others in the
			// second; the first argument is always empty, and 2 is the request id.
			if (userName.startsWith("95013")) {
				HTTPInterface.getInstance().getUserInfoInterface("",
						"", userName, strMd5Passwd,
						httpResponseListener, 2);
			} else {
				HTTPInterface.getInstance().getUserInfoInterface("",
						userName, "", strMd5Passwd,
						httpResponseListener, 2);
			}
		}
	}

	/**
	 * 进入Tab页面
	 */
	private void gotoTabActivity() {
		// The context is cast to Activity, and finish removes it so the Tab screen takes its
		// place.
		Activity mActivity = (Activity) context;
		Intent intent = new Intent(mActivity, TabActivity.class);
		context.startActivity(intent);
		mActivity.finish();
	}

	/**
	 * 启动登录动画
	 */
	private void startLoginAnim() {
		// The title bar is hidden while the overlay is visible; closeLoginAnim reverses both
		// steps.
		titleBar.setVisibility(View.GONE);
		loginViewAnim.setVisibility(View.VISIBLE);
		animationDrawable.start();
	}

	/**
	 * 关闭登录动画
	 */
	private void closeLoginAnim() {
		titleBar.setVisibility(View.VISIBLE);
		loginViewAnim.setVisibility(View.GONE);
		if (animationDrawable != null) {
			animationDrawable.stop();
		}
	}

	@Override
	public void handleUIEvent(Object sender, int event, Object data) {

	}
}
