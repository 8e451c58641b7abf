/*
 * Runs the first registration step: it takes a phone number, prefilled from the bundle key
 * "number", and requests a verification code once the agreement box is checked. A progress dialog
 * covers the request, and both listener callbacks close it. On a valid response, type 1 moves to
 * GainVerifyCodeView, and type 2 asks the user to send a text message themselves. Result codes
 * then choose an overflow toast, a reset-password offer for a number that is already registered,
 * or a mapped error message.
 */
package com.meldator.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.meldator.ui.activitys.SettingPageActivity;
import com.meldator.ui.view.AutoEditText;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.TitleBar;

/**
 * 注册界面
 */
public class RegisterView extends BaseView{
	
	private AutoEditText etPhoneNumber;
	private TextView tvVerifyViewTips;
	private TextView tvVerifyViewOneTips;
	private TextView tvVerifyViewTwoTips;
	private CheckBox cbReadAgree;
	private TextView tvReadAgree;
	private Button btnRegNext;
	private UIManager mUIManager;
	private UApplication uApp;
	/**
	 * Phone number passed in under "number", read again on every resume.
	 */
	private String strPNumber;
	
	public RegisterView(Context context, Bundle bundle, TitleBar titlebar) {
		super(context, bundle, titlebar);
	}

	@Override
	protected void init() {
		container = (ViewGroup) inflater.inflate(R.layout.activity_register, null);
		tvReadAgree = (TextView) container.findViewById(R.id.tv_read_agree1);
		etPhoneNumber = (AutoEditText) container.findViewById(R.id.et_register_phone);
		btnRegNext = (Button) container.findViewById(R.id.btn_register_next_step);
		cbReadAgree = (CheckBox) container.findViewById(R.id.cb_read_agree);
		tvVerifyViewTips = (TextView) container.findViewById(R.id.tv_register_tip);
		tvVerifyViewOneTips = (TextView) container.findViewById(R.id.tv_register_tip_one);
		tvVerifyViewTwoTips = (TextView) container.findViewById(R.id.tv_register_tip_two);
		initData();
	}
	
	private void initData() {
		mUIManager = UIManager.getInstance();
		uApp = UApplication.getApplication();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 加载动画
		container.setAnimation(AnimationUtils.loadAnimation(context, R.anim.pull_right_in));
		// Read on every resume, so a number from the login screen or an earlier step replaces
		// whatever the field held.
		strPNumber = bundle.getString("number");
		titleBar.showBtnLeft();
		titleBar.showBtnRight();
		titleBar.setTitleName(context.getString(R.string.user_register_one));
		// 设置部分
		etPhoneNumber.setHint(context.getString(R.string.hint_register_num));
		etPhoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Limits input to 11 digits.
		etPhoneNumber.setInputFilter(11);
		tvVerifyViewTips.setVisibility(View.VISIBLE);
		tvVerifyViewTips.setText(R.string.register_tips);
		tvVerifyViewOneTips.setVisibility(View.GONE);
		tvVerifyViewTwoTips.setVisibility(View.GONE);
		etPhoneNumber.setText(strPNumber);
		// This local copy shadows the field and is read back from the widget, so the button state
		// and cursor follow what the field actually shows.
		String strPNumber = etPhoneNumber.getText().toString();
		etPhoneNumber.setFocuse();
		if (TextUtils.isEmpty(strPNumber)) {
			btnRegNext.setEnabled(false);
		} else {
			btnRegNext.setEnabled(true);
			etPhoneNumber.setSelection(strPNumber.length());
		}
		etPhoneNumber.showDelayedKeyBoard(context);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// 加载动画
		container.setAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
	}

	@Override
	protected void setListener() {
		tvReadAgree.setOnClickListener(this);
		btnRegNext.setOnClickListener(this);
		// The right title button opens the help page in SettingPageActivity.
		titleBar.setBtnRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity mActivity = (Activity) context;
				Intent intent = new Intent(context, SettingPageActivity.class);
				intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SETTING_HELP);
				mActivity.startActivity(intent);
			}
		});
		// Enables the next-step button whenever the field has any text; length is not checked here
		// or on click.
		etPhoneNumber.addTextChangedListener(new AutoEditText.AddTextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strKey = s.toString();
				if (strKey.length() > 0) {
					btnRegNext.setEnabled(true);					
					btnRegNext.setClickable(true);
				} else {
					btnRegNext.setEnabled(false);
					btnRegNext.setClickable(false);
				}
			}
		});
	}
	
	private HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>() {
		// Set from the field on each response, so the dialog callbacks use the number shown when
		// the response arrived.
		private String strRegPNumber;
		@Override
		public void onRequestFinished(BaseResult result, int stateCode, int requestId) {
			// Closes the progress dialog opened in onClickEvent before any result is handled.
			closeProcessDialog();
			strRegPNumber = etPhoneNumber.getText().toString();
			switch (requestId) {		
			case 4:
				final CodeResult verifyCodeResult = (CodeResult) result;// 获取验证码返回
				if (verifyCodeResult != null && verifyCodeResult.isValid()) {
					// Type 1 means a code was sent: moves to GainVerifyCodeView with the number,
					// type true and iscancel false in the shared bundle.
					if (1 == verifyCodeResult.getType()) {
						CustomToast.showToast(context, context.getString(R.string.get_verify_code_success), Toast.LENGTH_LONG);
						bundle.putString("number", strRegPNumber);
						bundle.putBoolean("type", true);
						bundle.putBoolean("iscancel", false);
						mUIManager.changeView(GainVerifyCodeView.class, bundle, titleBar, true);
					} else if (2 == verifyCodeResult.getType()) {
						String registerNeedLocalSms = context.getString(R.string.register_need_local_sms);
						CustomDialog.createBottomDilaogMenu(context,
								context.getString(R.string.dialog_title_warning),
								registerNeedLocalSms, true, true, context.getString(R.string.Ensure),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										UUtil.sendSystemMsg(context, verifyCodeResult.getNumber(),
												verifyCodeResult.getUporder());
										uApp.setSmsReg(true);
									}
								}, true, null, null, true);
					}
				}
				// Checked even after a valid result; a missing result becomes -1 and shows the
				// errMap text for -1.
				int resultCode = verifyCodeResult != null ? verifyCodeResult.getResult() : -1;
				// 109 means too many code requests.
				if (109 == resultCode) {
					CustomToast.showCenterToast(context,
							context.getString(R.string.get_virify_code_overflow),
							Toast.LENGTH_LONG);
				} else if (301 == resultCode) {
					String strContent = context.getString(R.string.your_phonenumber)
							+ etPhoneNumber.getText().toString()
							+ context.getString(R.string.registered_reset_psw);
					CustomDialog.createBottomDilaogMenu(
							context, null, strContent, true, context.getString(R.string.Ensure),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									bundle.putString("number", strRegPNumber);
									mUIManager.changeView(ResetPwdView.class, bundle, titleBar, true);
									mUIManager.removeAtIndexView(RegisterView.class.getSimpleName());
								}
							}, true, context.getString(R.string.Cancel), null, true);
				} else if (resultCode != 1 ){
					CustomToast.showCenterToast(context, HTTPUtil.errMap.get(resultCode), Toast.LENGTH_LONG);
				}
				break;
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, int requestId) {
			// Closes the progress dialog so the screen is usable again after a transport failure.
			closeProcessDialog();
			CustomToast.showCenterToast(context,
					context.getString(R.string.request_error), Toast.LENGTH_LONG);
		}
	};
	
	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		// The agreement text opens the service-terms page.
		case R.id.tv_read_agree1:
			Intent intent = new Intent();
			intent.setClass(context, SettingPageActivity.class);
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SERVICE);
			context.startActivity(intent);
			break;
		case R.id.btn_register_next_step:
			etPhoneNumber.hideKeyBoard(context);
			etPhoneNumber.clearFocus();
			String phoneNum = etPhoneNumber.getText().toString();
			if (TextUtils.isEmpty(phoneNum)) {
				CustomToast.showCenterToast(context, context.getString(R.string.you_phone_empty),
						Toast.LENGTH_LONG);
				break;
			}
			// Checks run in order: a non-empty number, then the network, then the agreement box.
			// Only then is the progress dialog shown and request id 4 sent.
			if (NetworkUtil.checkNetwork(context)) {
				if (cbReadAgree.isChecked()) {
					showProcessDialog(context.getString(R.string.getting_verify_code));
					HTTPInterface.getInstance().getCodeInterface(1, phoneNum, httpResponseListener, 4);
				} else {
					CustomToast.showCenterToast(context, context.getString(R.string.agree_tip),
							Toast.LENGTH_LONG);
				}
			}
			break;
		}
	}

	/**
	 * No core events are handled, and the listener hooks below are empty.
	 */
	@Override
	public void handleUIEvent(Object sender, int event, Object data) {
		
	}

	@Override
	public void registerListener() {
		
	}

	@Override
	public void unregisterListener() {
		
	}
	
}
