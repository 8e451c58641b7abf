/*
 * Runs the first step of a password reset. It takes a phone number, requires the agreement
 * checkbox, and asks the server for a verification code with request id 4. The shared bundle
 * carries the number both ways: onResume prefills the field from its "number" entry, and the
 * response listener writes the number and flags back before opening GainVerifyCodeView. The reply
 * either sends a code, asks the user to send a system SMS, or returns a result code that shows a
 * toast or offers registration. init must run before setListener and onResume, because both use
 * the widgets it looks up.
 */
package com.meldator.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.NetworkUtil;
import com.meldator.common.UUtil;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.HTTPUtil;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.CodeResult;
import com.meldator.ui.view.AutoEditText;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.TitleBar;

/**
 * 重置密码界面第一步
 *
 */
public class ResetPwdView extends BaseView {

	private AutoEditText etPNumber;

	private Button btnNextStep;
	private CheckBox cbReadAgree;
	private TextView tvVerifyViewTips;
	private TextView tvVerifyViewOneTips;
	private TextView tvVerifyViewTwoTips;

	private UApplication uApp;
	private UIManager mUIManager;

	/**
	 * Holds the number passed in through the bundle and is used only to prefill the field; the
	 * response listener declares its own field with the same name, which shadows this one.
	 */
	private String strPNumber;

	public ResetPwdView(Context context, Bundle bundle, TitleBar titlebar) {
		super(context, bundle, titlebar);
	}

	@Override
	protected void init() {
		// Reuses the registration layout, so the agreement checkbox and the three tip views come
		// from that screen.
		container = (ViewGroup) inflater.inflate(R.layout.activity_register,
				null);
		etPNumber = (AutoEditText) container
				.findViewById(R.id.et_register_phone);
		btnNextStep = (Button) container
				.findViewById(R.id.btn_register_next_step);
		cbReadAgree = (CheckBox) container.findViewById(R.id.cb_read_agree);
		tvVerifyViewTips = (TextView) container
				.findViewById(R.id.tv_register_tip);
		tvVerifyViewOneTips = (TextView) container
				.findViewById(R.id.tv_register_tip_one);
		tvVerifyViewTwoTips = (TextView) container
				.findViewById(R.id.tv_register_tip_two);
		// The application object is flagged when the user confirms the system SMS route, and the
		// UI manager switches views after a reply.
		uApp = UApplication.getApplication();
		mUIManager = UIManager.getInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The slide-in animation is attached on every resume; onPause attaches the matching exit
		// animation.
		container.setAnimation(AnimationUtils.loadAnimation(context,
				R.anim.pull_right_in));
		titleBar.showBtnLeft();// 显示左侧按钮
		titleBar.hideBtnRight();
		titleBar.setTitleName(context.getString(R.string.reset_passwd1));
		etPNumber.setHint(context.getString(R.string.register_num_tips));
		etPNumber.setInputFilter(11);// 输入的字符最多11位
		etPNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		tvVerifyViewTips.setVisibility(View.VISIBLE);
		tvVerifyViewTips.setText(R.string.default_tips);
		tvVerifyViewOneTips.setVisibility(View.VISIBLE);
		tvVerifyViewTwoTips.setVisibility(View.VISIBLE);
		// The same bundle object gets "number" written back by the response listener before the
		// view changes, so the field shows the last number used in this flow.
		strPNumber = bundle.getString("number");
		etPNumber.setText(strPNumber);
		// The button state is decided from the field's contents; when there is text, the cursor
		// moves to the end so typing appends.
		String strPNumbers = etPNumber.getText().toString();
		etPNumber.setFocuse();
		if (TextUtils.isEmpty(strPNumbers)) {
			btnNextStep.setEnabled(false);
		} else {
			btnNextStep.setEnabled(true);
			etPNumber.setSelection(strPNumbers.length());
		}
		etPNumber.showDelayedKeyBoard(context);
	}

	@Override
	public void onPause() {
		super.onPause();
		container.setAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_left_out));
	}

	@Override
	public void registerListener() {

	}

	@Override
	public void unregisterListener() {

	}

	@Override
	protected void setListener() {
		btnNextStep.setOnClickListener(this);

		// Keeps the next button enabled exactly when the field holds at least one character, the
		// same rule onResume applies at start.
		etPNumber
				.addTextChangedListener(new AutoEditText.AddTextChangedListener() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						String strKey = s.toString();
						if (strKey.length() > 0) {
							btnNextStep.setEnabled(true);
							btnNextStep.setClickable(true);

						} else {
							btnNextStep.setEnabled(false);
							btnNextStep.setClickable(false);
						}
					}

				});
	}

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {

		// 点击下一步
		case R.id.btn_register_next_step:
			// Hides the keyboard and clears focus before any check, so this happens even when
			// validation then stops.
			etPNumber.hideKeyBoard(context);
			etPNumber.clearFocus();
			final String phoneNum = etPNumber.getText().toString();
			// The empty check is repeated here although the text listener already disables the
			// button on empty input.
			if (TextUtils.isEmpty(phoneNum)) {
				CustomToast.showCenterToast(context,
						context.getString(R.string.you_phone_empty),
						Toast.LENGTH_LONG);
				return;
			}
			// 判断是否阅读用户协议
			if (cbReadAgree.isChecked()) {
				// When checkNetwork returns false, this branch shows no message of its own and
				// sends no request.
				if (NetworkUtil.checkNetwork(context)) {
					// The progress dialog opened here is closed by both onRequestFinished and
					// onFailure.
					showProcessDialog(context
							.getString(R.string.getting_verify_code));

					// The trailing 4 is the request id that the listener's switch matches; the
					// leading 2 is passed through as given.
					HTTPInterface.getInstance().getCodeInterface(
							2, phoneNum, httpResponseListener,
							4);
				}
			} else {
				CustomToast.showCenterToast(context,
						context.getString(R.string.agree_tip),
						Toast.LENGTH_LONG);
			}
			break;
		}
	}


	@Override
	public void handleUIEvent(Object sender, int event, Object data) {

	}

	/**
	 * 重置密码获取验证码类型回调
	 */
	private HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>() {

		// Refreshed from the input field on every reply, so the number forwarded is what the field
		// holds when the reply arrives.
		private String strPNumber;

		@Override
		public void onRequestFinished(final BaseResult result,
				final int stateCode, final int requestId) {
			// Closes the dialog before the switch, so it also closes for request ids the switch
			// does not handle.
			closeProcessDialog();
			strPNumber = etPNumber.getText().toString();
			switch (requestId) {
			case 4:
				// Assumes replies to request 4 are CodeResult; a null reply skips the type branch
				// and is handled by the result-code checks below.
				final CodeResult verifyCodeResult = (CodeResult) result;
				if (verifyCodeResult != null && verifyCodeResult.isValid()) {

					int reusltType = verifyCodeResult.getType();
					// 两种情况：1.下发验证码 2.需本机发送短信
					if (1 == reusltType) {
						CustomToast.showToast(context, context
								.getString(R.string.get_verify_code_success),
								Toast.LENGTH_LONG);

						// 跳转到接收短信验证码界面
						bundle.putString("number", strPNumber);// 保存号码
						bundle.putBoolean("type", false);// 验证码界面类型是用于注册还是重置
						bundle.putBoolean("iscancel", false);
						// changeView receives the same bundle, so the number and flags reach the
						// next step; SucessView later reads the same "type" key, where false
						// selects the reset layout.
						mUIManager.changeView(GainVerifyCodeView.class, bundle,
								titleBar, true);
					} else if (2 == reusltType) {
						// 弹框提示通过系统短信发送验证请求
						String forgetPwdNeedLocalSms = context
								.getString(R.string.forget_pwd_need_local_sms);
						// Fills the {phone} placeholder in the string resource with the number
						// currently in the field.
						forgetPwdNeedLocalSms = forgetPwdNeedLocalSms
								.replace("{phone}", etPNumber.getText()
										.toString());
						CustomDialog.createBottomDilaogMenu(
								context,
								context.getString(R.string.dialog_title_warning),
								forgetPwdNeedLocalSms, false, true,
								context.getString(R.string.Ensure),
								new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										// Sends an SMS through the system using the target number
										// and content from the server reply; the app flag is set
										// only when the user confirms.
										UUtil.sendSystemMsg(context,
												verifyCodeResult.getNumber(),
												verifyCodeResult.getUporder());
										uApp.setSmsResetPwd(true);// 是否处于短信重置密码过程
									}

								}, true, null, null, true);
					}
				}
				// 短信验证码超过每日最大接收
				int resultCode = verifyCodeResult != null ? verifyCodeResult.getResult() : -1;
				// The result code is checked even after a type branch has run; a null reply
				// becomes -1 and falls through to the last branch.
				if (109 == resultCode) {
					CustomToast.showCenterToast(context, context
							.getString(R.string.get_virify_code_overflow),
							Toast.LENGTH_LONG);
				}
				// 该用户未注册
				else if (304 == resultCode) {
					String strCotent = context
							.getString(R.string.your_phonenumber)
							+ etPNumber.getText().toString()
							+ context
									.getString(R.string.registered_not_registered);
					// The confirm button stores the number in the bundle, opens RegisterView, then
					// removes this view's entry, keyed by its simple class name.
					CustomDialog.createBottomDilaogMenu(context, null,
							strCotent, true,
							context.getString(R.string.Ensure),
							new View.OnClickListener() {
								public void onClick(View view) {
									// 用该号码进行注册
									bundle.putString("number", strPNumber);
									mUIManager.changeView(RegisterView.class,
											bundle, titleBar, true);
									mUIManager.removeAtIndexView(ResetPwdView.class
											.getSimpleName());
								}
							}, true, context.getString(R.string.Cancel), null,
							true);
				}
				// 其他情况
				else if (1 != resultCode) {
					// Any code other than 109, 304 or 1 shows the message mapped in errMap; 1 is
					// the only code that adds no message here.
					CustomToast.showCenterToast(context,
							HTTPUtil.errMap.get(resultCode),
							Toast.LENGTH_LONG);
				}
				break;
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, int requestId) {
			closeProcessDialog();
			// The same generic toast appears for every request id; statusCode and error are not
			// shown to the user.
			CustomToast.showCenterToast(context,
					context.getString(R.string.request_error),
					Toast.LENGTH_LONG);
		}
	};
}
