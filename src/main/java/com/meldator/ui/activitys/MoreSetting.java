/*
 * Holds the settings menu. Five rows open SettingPageActivity, and a SETTING_PAGE extra picks each
 * page. The exit button asks for confirmation before logging out. The screen registers with UCore
 * through uCore, which initData sets, so initData must run before registerListener. handleUIEvent
 * has an empty body, so events received have no effect here.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.view.View;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.core.UCore;
import com.meldator.ui.view.CustomDialog;

public class MoreSetting extends BaseActivity implements View.OnClickListener{
	
	private UCore uCore;

	@Override
	public void initData() {
		uCore = UCore.getInstance();
	}
	
	@Override
	protected int getContentView() {
		return R.layout.activity_more_setting;
	}

	@Override
	public void initView() {
		titleBar.setTitleName(getString(R.string.setting));
	}

	@Override
	public void setListener() {
		// Each id must exist in activity_more_setting; a missing id makes findViewById return null
		// and the call on it throw.
		findViewById(R.id.rl_setting_dial).setOnClickListener(this);
		findViewById(R.id.rl_setting_msgsound).setOnClickListener(this);
		findViewById(R.id.rl_setting_friend_verify).setOnClickListener(this);
		findViewById(R.id.rl_setting_friend_recommend).setOnClickListener(this);
		findViewById(R.id.rl_setting_update_password).setOnClickListener(this);
		findViewById(R.id.more_setting_btn_exit).setOnClickListener(this);
	}

	@Override
	public void handleUIEvent(Object sender, int dataId, Object obj) {
	}

	@Override
	public void registerListener() {
		uCore.addUIListener(this);
	}

	@Override
	public void unregisterListener() {
		uCore.removeUIListener(this);
	}

	@Override
	public void onClick(View view) {
		// The shared intent is started only by the five page cases; the exit case shows a dialog
		// instead.
		Intent intent = new Intent();
		intent.setClass(this, SettingPageActivity.class);
		switch (view.getId()) {
		case R.id.rl_setting_dial:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_DIAL_SETTING);
			startActivity(intent);
			break;
		case R.id.rl_setting_msgsound:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SOUND_SETTING);
			startActivity(intent);
			break;
		case R.id.rl_setting_friend_verify:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_FRIEND_VERIFY);
			startActivity(intent);
			break;
		case R.id.rl_setting_friend_recommend:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_FRIEND_RECOMMEND);
			startActivity(intent);
			break;
		case R.id.rl_setting_update_password:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_RESET_PASSWORD);
			startActivity(intent);
			break;
		case R.id.more_setting_btn_exit:
			showLogoutDialog();
			break;
		}
	}
	
	private void showLogoutDialog() {
		// Unlike the other dialogs here, this one passes a label for the right button, so that
		// button is shown. Its last argument is true.
		CustomDialog.createBottomDilaogMenu(this,
				// 第一个参数为当前显示activity上下文
				// 第二个参数为dialog标题
				getString(R.string.dialog_title_warning),
				// 第三个参数为dialog信息
				getString(R.string.more_setting_logout_prompt),
				// 第四个参数为dialog是否可撤销
				true,
				// 第五个参数为dialog右侧button文字，若该值为null,则右侧button不显示
				getString(R.string.more_setting_ensure_exit),
				// 第六个参数button监听事件，若不需要监听，则直接传空
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On confirm, the saved login flag is cleared first, then the application
						// is marked not ready, then tryLogout is called.
						PreferencesUtil.setLogined(false);
						UApplication.getApplication().setReady(false);
						UApplication.getApplication().tryLogout();
					}
				},
				// 第七个参数为dialog是否可点击button外部消失
				true,
				// 第八个参数为dialog左侧自定义button view，若不需要自定义button，则直接传null
				null,
				// 第九个参数为dialog右侧自定义button view，若不需要自定义button，则直接传null
				null,
				// 第十个参数为dialog显示在最底部
				true);
	}
}
