/*
 * Holds the "More" menu. Each row opens another screen: settings, recharge, invite and share have
 * their own activities. The other rows open SettingPageActivity, and a SETTING_PAGE extra picks
 * which page it shows. The title's left button toggles the side menu through tActivity. UI events
 * and the listener hooks have empty bodies, so this screen reacts to nothing from the core.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.view.View;

import com.garlero.vphone.R;
import com.meldator.ui.slidingmunu.MenuDrawer;

public class MoreActivity extends BaseActivity implements View.OnClickListener{
	
	@Override
	protected int getContentView() {
		return R.layout.activity_more_layout;
	}
	
	@Override
	public void initData() {
	}

	@Override
	public void initView() {
		titleBar.setTitleName(getString(R.string.text_setting_title));
		titleBar.setBtnLeft(R.drawable.selector_title_slide_menu);
		
	}

	@Override
	public void setListener() {
		// Each of these ids must exist in activity_more_layout, because findViewById returns null
		// for a missing id and the call on it would throw.
		findViewById(R.id.more_layout_setting).setOnClickListener(this);
		findViewById(R.id.more_layout_recharge).setOnClickListener(this);
		findViewById(R.id.more_layout_invite).setOnClickListener(this);
		findViewById(R.id.more_layout_call_fwd).setOnClickListener(this);
		findViewById(R.id.more_layout_feedback).setOnClickListener(this);
		findViewById(R.id.more_layout_help).setOnClickListener(this);
		findViewById(R.id.more_layout_call_server).setOnClickListener(this);
		findViewById(R.id.more_layout_about_us).setOnClickListener(this);
		findViewById(R.id.more_layout_share).setOnClickListener(this);
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tActivity.toggleMenu();
			}
		});
	}

	@Override
	public void handleUIEvent(Object sender, int dataId, Object obj) {
	}

	@Override
	public void registerListener() {
	}

	@Override
	public void unregisterListener() {
	}

	public void setSlidMenuMode() {
    	// Lets the side menu open with a swipe from anywhere on the screen.
    	tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
    }

	@Override
	public void onClick(View view) {
		// This intent already targets SettingPageActivity, but only the cases that add a
		// SETTING_PAGE extra start it. The other cases build their own intents, and an id not
		// listed here starts nothing.
		Intent intent = new Intent();
		intent.setClass(this, SettingPageActivity.class);
		switch (view.getId()) {
		case R.id.more_layout_setting:
			startActivity(new Intent().setClass(this, MoreSetting.class));
			break;
		case R.id.more_layout_recharge:
			startActivity(new Intent().setClass(this, PayActivity.class));
			break;
		case R.id.more_layout_invite:
			startActivity(new Intent().setClass(this, InviteFriendsActivity.class));
			break;
		case R.id.more_layout_call_fwd:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_CALL_FWD);
			startActivity(intent);
			break;
		case R.id.more_layout_share:
			startActivity(new Intent().setClass(this, ShareActivity.class));
			break;
		case R.id.more_layout_feedback:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_FEED_BACK);
			startActivity(intent);
			break;
		case R.id.more_layout_help:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_SETTING_HELP);
			startActivity(intent);
			break;
		case R.id.more_layout_call_server:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_CUSTOMER_SERVICE_CENTER);
			startActivity(intent);
			break;
		case R.id.more_layout_about_us:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_ABOUT_US);
			startActivity(intent);
			break;
		}
	}
}
