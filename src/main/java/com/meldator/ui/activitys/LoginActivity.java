/*
 * Hosts the login, register and reset-password screens in one activity: UIManager swaps those
 * views into the activity's own container instead of a layout file. initView depends on mUIManager
 * being set in initData, so initData has to run first. onResume reads one-shot flags on the
 * application for the SMS register and SMS reset flows, and shows a notice that returns to
 * LoginView. The title-bar back button and the back key both go through onBack. onBack either
 * confirms leaving a previous view, restores a cached view, or asks whether to exit.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.ui.LoginView;
import com.meldator.ui.RegisterView;
import com.meldator.ui.ResetPwdView;
import com.meldator.ui.UIManager;
import com.meldator.ui.view.CustomDialog;

public class LoginActivity extends BaseActivity {
	private static final String LOG_TAG = "LoginActivity";
	private UIManager mUIManager;
	private UApplication uApp;
	private Bundle bundle;

	@Override
	protected int getContentView() {
		// No layout is inflated here; every screen is placed into layoutActivity by UIManager in
		// initView.
		return VIEW_NULL;
	}

	@Override
	public void initData() {
		uApp = UApplication.getApplication();
		mUIManager = UIManager.getInstance();

		// The guide can only appear on first use, and even then only when the stored app version
		// differs (see check2ShowWelcomePages).
		if (PreferencesUtil.isFirstUse()) {
			check2ShowWelcomePages();
		}
	}

	@Override
	public void initView() {
		ULogger.i(LOG_TAG, "initView");
		//隐藏标题栏底部线
		showBaseTitleLine(false);
		// This single Bundle is reused for every switch back to LoginView, including the ones made
		// from the dialogs in onResume.
		bundle = new Bundle();
		// The container has to be set before changeView, since that is where UIManager puts the
		// view.
		mUIManager.setContiner(layoutActivity);
		mUIManager.changeView(LoginView.class, bundle, titleBar, true);
	}

	@Override
	public void setListener() {
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
	}

	@Override
	protected void onResume() {
		// The register and reset flags are checked in that order, so at most one notice appears
		// per resume. Each flag is cleared right after its dialog is built, so the next resume
		// does not show it again.
		if (uApp.isSmsReg()) {
			CustomDialog.createBottomDilaogMenu(this,
					getString(R.string.dialog_title_warning),
					getString(R.string.register_local_sms_alert), true, true,
					null, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// RegisterView's entry is removed by its simple class name before
							// switching back, so it is not kept alongside the new LoginView.
							mUIManager
									.removeAtIndexView(RegisterView.class
											.getSimpleName());
							mUIManager.changeView(LoginView.class, bundle,
									titleBar, true);
						}
					}, false, null, null, false);
			uApp.setSmsReg(false);
		} else if (uApp.isSmsResetPwd()) {
			CustomDialog.createBottomDilaogMenu(this,
					// 第一个参数为当前显示activity上下文
					// 第二个参数为dialog标题
					getString(R.string.dialog_title_warning),
					// 第三个参数为dialog信息
					getString(R.string.forget_pwd_local_sms_alert),
					// 第四个参数为dialog是否可撤销
					true,
					// 第五个参数为dialog右侧button文字，若该值为null,则右侧button不显示
					null,
					// 第六个参数button监听事件，若不需要监听，则直接传空
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mUIManager
									.removeAtIndexView(ResetPwdView.class
											.getSimpleName());
							mUIManager.changeView(LoginView.class, bundle,
									titleBar, true);
						}
					},
					// 第七个参数为dialog是否可点击button外部消失
					false,
					// 第八个参数为dialog左侧自定义button view，若不需要自定义button，则直接传null
					null,
					// 第九个参数为dialog右侧自定义button view，若不需要自定义button，则直接传null
					null,
					// 第十个参数为dialog显示在最底部
					false);
			uApp.setSmsResetPwd(false);
		}
		// The dialogs are created before super.onResume runs.
		super.onResume();
	}

	@Override
	public void handleUIEvent(Object sender, int event, Object data) {
	}

	@Override
	public void registerListener() {
	}

	@Override
	public void unregisterListener() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This returns true for every key, not only back, so no key event reaches the default
		// Activity handling. When isLogined reports true, back posts U_CANCEL_LOGIN to the core
		// instead of navigating.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (uApp.isLogined()) {
				UCore.getInstance().postCoreEvent(UCore.U_CANCEL_LOGIN,
						null);
			} else {
				onBack();
			}
		}
		return true;
	}

	/**
	 * Priority: a pending isBackPView flag wins. Otherwise changeCacheView is tried, and the exit
	 * prompt appears only when it returns false.
	 */
	public void onBack() {
		if (uApp.isBackPView()) {
			backPView();
		} else if (!mUIManager.changeCacheView()) {
			loginExit();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 按下时隐藏输入法
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Only ACTION_DOWN hides the keyboard, and only for touches that reach the activity;
			// other actions pass straight to super.
			UUtil.hideKeyboard(this, getCurrentFocus());
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/*************************************************************************
	 * private method
	 *************************************************************************/

	private void backPView() {
		CustomDialog.createBottomDilaogMenu(this,
				// 第一个参数为当前显示activity上下文
				// 第二个参数为dialog标题
				getString(R.string.dialog_title_warning),
				// 第三个参数为dialog信息
				getString(R.string.back_pview),
				// 第四个参数为dialog是否可撤销
				true,
				// 第五个参数为dialog右侧button文字，若该值为null,则右侧button不显示
				null,
				// 第六个参数button监听事件，若不需要监听，则直接传空
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the flag before going back means the next back press takes the
						// changeCacheView path in onBack.
						uApp.setBackPView(false);
						mUIManager.changeCacheView();
					}
				},
				// 第七个参数为dialog是否可点击button外部消失
				true,
				// 第八个参数为dialog左侧自定义button view，若不需要自定义button，则直接传null
				null,
				// 第九个参数为dialog右侧自定义button view，若不需要自定义button，则直接传null
				null,
				// 第十个参数为dialog显示在最底部
				false);
	}

	private void loginExit() {
		CustomDialog.createBottomDilaogMenu(this,
				// 第一个参数为当前显示activity上下文
				// 第二个参数为dialog标题
				getString(R.string.dialog_title_warning),
				// 第三个参数为dialog信息
				getString(R.string.isexit_xmpp),
				// 第四个参数为dialog是否可撤销
				true,
				// 第五个参数为dialog右侧button文字，若该值为null,则右侧button不显示
				null,
				// 第六个参数button监听事件，若不需要监听，则直接传空
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Exit marks the application not ready and calls onExit(false) before
						// finishing this activity.
						UApplication.getApplication().setReady(false);
						UApplication.getApplication().onExit(false);
						finish();
					}
				},
				// 第七个参数为dialog是否可点击button外部消失
				true,
				// 第八个参数为dialog左侧自定义button view，若不需要自定义button，则直接传null
				null,
				// 第九个参数为dialog右侧自定义button view，若不需要自定义button，则直接传null
				null,
				// 第十个参数为dialog显示在最底部
				false);
	}

	private void check2ShowWelcomePages() {
		// The version is saved right after the guide starts, so the guide will not open again
		// until the version changes.
		if (PreferencesUtil.isVersionChanged()) {
			startActivity(new Intent().setClass(this,
					UserGuideActivity.class));
			PreferencesUtil.saveAppVersion();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ULogger.i("LoginActivity", "onDestroy");
		// UIManager is a shared instance, so its cached views are cleared here rather than left
		// holding this activity's views.
		mUIManager.clearAllCache();
	}
}
