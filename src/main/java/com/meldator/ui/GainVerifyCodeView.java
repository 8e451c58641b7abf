/*
 * Screen where the user enters a code sent to a phone number. On resume it reads the number and
 * flags from the bundle, fills the tip text, and starts or cancels a 60-second resend countdown.
 * The resend button asks the server for a new code. The next button checks the input locally, then
 * asks the server to verify it. Both requests share one response listener, which tells replies
 * apart by request id 4 or 6. A successful check hands the bundle to SucessView through UIManager,
 * and onPause clears the input and stops the countdown.
 */
package com.meldator.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.NetworkUtil;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.HTTPUtil;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.CodeResult;
import com.meldator.ui.activitys.SettingPageActivity;
import com.meldator.ui.view.AutoEditText;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.TitleBar;

/**
 * code验证
 * 
 *
 */
public class GainVerifyCodeView extends BaseView {

	private AutoEditText etVerifycode;
	private TextView tvVerifyTips;
	private Button btnResend;
	private Button btnNextStep;
	/**
	 * Null when no countdown is running; startTimer creates it and cancelTimer drops it.
	 */
	private SMSCountTime countTimer;
	private String strPNumber;
	/**
	 * Read from the bundle key "type" on each resume. True sends kind 1 to the server and shows
	 * the title bar's right button; false sends kind 2 and hides it.
	 */
	private boolean type;
	private UIManager mUIManager;
	private UApplication uApp;
	/**
	 * When true on resume, the countdown is cancelled instead of started, so resend is available
	 * at once.
	 */
	private boolean iscancel;

	public GainVerifyCodeView(Context context, Bundle bundle, TitleBar titlebar) {
		super(context, bundle, titlebar);
	}

	@Override
	protected void init() {
		uApp = UApplication.getApplication();
		// init runs inside the base constructor, so the fields it sets have no initializers that
		// could overwrite them afterwards.
		container = (ViewGroup) inflater.inflate(R.layout.activity_verification_code, null);
		etVerifycode = (AutoEditText) container.findViewById(R.id.et_verifycode);
		tvVerifyTips = (TextView) container.findViewById(R.id.tv_verify_code_tips1);
		btnResend = (Button) container.findViewById(R.id.btn_resend);
		btnNextStep = (Button) container.findViewById(R.id.btn_verify_next_step);
		mUIManager = UIManager.getInstance();
	}

	public void onResume() {
		super.onResume();
		container.setAnimation(AnimationUtils.loadAnimation(context, R.anim.pull_right_in));
		etVerifycode.setInputType(InputType.TYPE_CLASS_NUMBER);
		etVerifycode.setFocuse();
		
		titleBar.showBtnLeft();
		// The bundle must be non-null here and carry "number". If the number is missing,
		// strPNumber is null and the replace call below throws.
		type = bundle.getBoolean("type");
		strPNumber = bundle.getString("number");
        iscancel = bundle.getBoolean("iscancel");
		String strTips = context.getString(R.string.register_sendcode_tips);
		String strNewTips = strTips.replace("{phone}", strPNumber);
		tvVerifyTips.setText(strNewTips);
		if (type) {
			titleBar.showBtnRight();
			titleBar.setTitleName(context.getString(R.string.user_register_two));
		} else {
			titleBar.hideBtnRight();
			titleBar.setTitleName(context.getString(R.string.reset_passwd2));
		}
		// Since onPause clears the field, the text is normally empty here. The keyboard is then
		// shown and next stays disabled.
		String strVerifyCode = etVerifycode.getText().toString();
		if (TextUtils.isEmpty(strVerifyCode)) {
			etVerifycode.showDelayedKeyBoard(context);
			btnNextStep.setEnabled(false);
		} else {
			btnNextStep.setEnabled(true);
		}
		if(iscancel){
			cancelTimer();
		}else{
			startTimer();
		}
		// Set to true while this screen is shown and back to false in onPause.
		uApp.setBackPView(true);
	}

	public void onPause() {
		super.onPause();
		container.setAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
		etVerifycode.setText("");
		cancelTimer();
		iscancel = false;
		uApp.setBackPView(false);
	}

	@Override
	protected void setListener() {
		btnResend.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
		titleBar.setBtnRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity mActivity = (Activity) context;
				Intent intent = new Intent(context, SettingPageActivity.class);
				intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SETTING_HELP);
				mActivity.startActivity(intent);
			}
		});

		// Keeps next enabled exactly when at least one character is entered; the stricter checks
		// wait for the click.
		etVerifycode.addTextChangedListener(new AutoEditText.AddTextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strKey = s.toString();
				if (strKey.length() > 0) {
					btnNextStep.setClickable(true);
					btnNextStep.setEnabled(true);
				} else {
					btnNextStep.setClickable(false);
					btnNextStep.setEnabled(false);
				}

			};
		});
	}

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		// 获取验证码
		case R.id.btn_resend:
			// Without a network or a number nothing happens. Otherwise the countdown starts before
			// the request is sent, so resend stays disabled for 60 seconds even if the request
			// fails.
			if (NetworkUtil.checkNetwork(context) && !TextUtils.isEmpty(strPNumber)) {
				// 获取验证码,开始发送
				startTimer();
				showProcessDialog(context.getString(R.string.getting_verify_code));
				if (type) {
					HTTPInterface.getInstance().getCodeInterface(1, strPNumber, httpResponseListener,
							4);
				} else {
					HTTPInterface.getInstance().getCodeInterface(2, strPNumber, httpResponseListener,
							4);
				}
			}
			break;
		// 下一步
		case R.id.btn_verify_next_step:
			etVerifycode.hideKeyBoard(context);
			String code = etVerifycode.getText().toString();
			if (TextUtils.isEmpty(code)) {
				CustomToast.showCenterToast(context, context.getString(R.string.you_verify_code_empty), Toast.LENGTH_LONG);
			} else if (code.length() < 4 || !TextUtils.isDigitsOnly(code)) {
				CustomToast.showCenterToast(context, context.getString(R.string.error_code_warning), Toast.LENGTH_LONG);
			} else {
				showProcessDialog("正在验证,请稍后...");
				if (type) {
					HTTPInterface.getInstance().checkCodeInterface(1, strPNumber, code, httpResponseListener,
							6);
				} else {
					HTTPInterface.getInstance().checkCodeInterface(2, strPNumber, code, httpResponseListener,
							6);
				}
			}
			break;
		}
	}

	/**
	 * Shared by both requests; every path closes the loading dialog before showing its toast.
	 */
	private HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>() {

		@Override
		public void onRequestFinished(BaseResult result, int stateCode, int requestId) {
			closeProcessDialog();
			switch (requestId) {
			case 4:// 获取验证码
				CodeResult verifyCodeResult = (CodeResult) result;
				// A null result maps to -1 so the lookup below still runs. Code 109 has its own
				// message; any other code is looked up in HTTPUtil.errMap.
				int resultCode = verifyCodeResult != null ? verifyCodeResult.getResult() : -1;
				if (verifyCodeResult != null && verifyCodeResult.isValid()) {
					CustomToast.showToast(context, context.getString(R.string.get_verify_code_success), Toast.LENGTH_LONG);
				} else if (109 == resultCode) {
					CustomToast.showCenterToast(context, context.getString(R.string.get_virify_code_overflow),
							Toast.LENGTH_LONG);
				} else {
					CustomToast.showCenterToast(context, HTTPUtil.errMap.get(resultCode), Toast.LENGTH_LONG);
				}
				break;

			case 6:// 验证验证码
				// On success the flag is written back into the bundle, so SucessView receives it
				// along with the number, and the countdown is stopped.
				if (result != null && result.isValid()) {
					CustomToast.showCenterToast(context, context.getString(R.string.verify_code_success), Toast.LENGTH_LONG);
					if (type) {
						bundle.putBoolean("type", type);
						mUIManager.changeView(SucessView.class, bundle, titleBar, true);
					} else {
						bundle.putBoolean("type", type);
						mUIManager.changeView(SucessView.class, bundle, titleBar, true);
					}
					cancelTimer();
				} else if (result != null && result.getResult() == 301) {
					CustomToast.showCenterToast(context, context.getString(R.string.verify_again_get_code), Toast.LENGTH_LONG);
				} else {
					CustomToast.showCenterToast(context, context.getString(R.string.verify_fail), Toast.LENGTH_LONG);
				}
				break;
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, int requestId) {
			closeProcessDialog();
			CustomToast.showCenterToast(context, context.getString(R.string.request_error), Toast.LENGTH_LONG);
		}
	};

	@Override
	public void handleUIEvent(Object sender, int event, Object data) {

	}

	@Override
	public void registerListener() {

	}

	@Override
	public void unregisterListener() {

	}

	/**
	 * Calling start on an existing timer restarts it from the full 60 seconds, ticking once per
	 * second.
	 */
	public void startTimer() {
		btnResend.setClickable(false);
		btnResend.setEnabled(false);
		if (countTimer != null) {
			countTimer.start();
		} else {
			countTimer = new SMSCountTime(60 * 1000, 1000);
			countTimer.start();
		}
	}

	/**
	 * The buttons are re-enabled even when no timer exists, but the label is reset only when one
	 * was running.
	 */
	public void cancelTimer() {
		btnResend.setClickable(true);
		btnResend.setEnabled(true);
		if (countTimer != null) {
			countTimer.cancel();
			countTimer = null;
			btnResend.setText("重新发送");
		}
	}

	// 发送验证码计时器
	private class SMSCountTime extends CountDownTimer {

		public SMSCountTime(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds by integer division; for example, 59,400 ms left shows 59.
			btnResend.setText("重新发送" + "(" + millisUntilFinished / 1000 + "秒" + ")");
		}

		@Override
		public void onFinish() {
			// Restores the plain label and re-enables resend. countTimer stays set, so the next
			// startTimer reuses it.
			btnResend.setText("重新发送");
			btnResend.setClickable(true);
			btnResend.setEnabled(true);
		}
	}
}
