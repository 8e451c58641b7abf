/*
 * Robolectric tests for the More tab and the MoreSetting screen. The first test clicks each row
 * and uses opens to check the activity class and the PAGE_KEY number of the intent that the click
 * records. The second builds SettingPageActivity on pages 8 to 11 through page, flips their
 * switches, and reads PreferencesUtil back, sometimes through a freshly built page. The third logs
 * in for real, presses exit, and confirms the dialog before the stored user info goes away.
 * Preferences written by one page are read by the next one, so the order of steps inside a test
 * matters.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.registerAndLogin;
import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CheckedTextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.core.UCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The More tab and its settings screen: the screens their rows open, the switches of pages 8 to
 * 11, and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {

	@Test
	public void rowsOpenTheirScreens() {
		TabActivity tabs = AppTestSupport.startTabs();
		// MoreActivity is brought forward by the navigation bar's setting icon, and
		// MsgTestSupport.tab then fetches the instance the tabs hold.
		TabActivity.mNavigationBar.getView().findViewById(R.id.iv_navigationbar_setting).performClick();
		MoreActivity more = MsgTestSupport.tab(tabs, MoreActivity.class);
		assertTrue(MsgTestSupport.showsText(more.findViewById(R.id.activity_base_title),
				more.getString(R.string.text_setting_title)));
		// Rows that start their own activity put no PAGE_KEY extra, so opens expects getIntExtra's
		// default of 0 for them.
		opens(more, R.id.more_layout_setting, MoreSetting.class, 0);
		opens(more, R.id.more_layout_recharge, PayActivity.class, 0);
		opens(more, R.id.more_layout_invite, InviteFriendsActivity.class, 0);
		opens(more, R.id.more_layout_share, ShareActivity.class, 0);
		opens(more, R.id.more_layout_call_fwd, SettingPageActivity.class, 6);
		opens(more, R.id.more_layout_feedback, SettingPageActivity.class, 14);
		opens(more, R.id.more_layout_help, SettingPageActivity.class, 18);
		opens(more, R.id.more_layout_call_server, SettingPageActivity.class, 15);
		opens(more, R.id.more_layout_about_us, SettingPageActivity.class, 16);

		// Robolectric only records the intent of the MoreSetting row, so the screen is built on
		// its own to click its rows.
		Activity setting = Robolectric.buildActivity(MoreSetting.class).setup().get();
		assertTrue(MsgTestSupport.showsText(setting.findViewById(R.id.activity_base_title),
				setting.getString(R.string.setting)));
		opens(setting, R.id.rl_setting_dial, SettingPageActivity.class, 8);
		opens(setting, R.id.rl_setting_msgsound, SettingPageActivity.class, 9);
		opens(setting, R.id.rl_setting_friend_verify, SettingPageActivity.class, 10);
		opens(setting, R.id.rl_setting_friend_recommend, SettingPageActivity.class, 11);
		opens(setting, R.id.rl_setting_update_password, SettingPageActivity.class, 12);
	}

	@Test
	public void switchPagesKeepTheirSettings() {
		// dial: three switches, kept when the page is left
		ActivityController<SettingPageActivity> dial = page(8);
		CheckBox sound = dial.get().findViewById(R.id.dial_sound_isCheck);
		CheckBox vibrate = dial.get().findViewById(R.id.dial_vibrate_isCheck);
		CheckBox connect = dial.get().findViewById(R.id.dial_connect_vibrate_isCheck);
		// In a fresh test environment all three dial switches start off.
		assertFalse(sound.isChecked() || vibrate.isChecked() || connect.isChecked());
		sound.performClick();
		connect.performClick();
		// The stored values are read only after pause and stop, the point by which the page must
		// have written them.
		dial.pause().stop();
		assertTrue(PreferencesUtil.getDialSound());
		assertFalse(PreferencesUtil.getDialVibrate());
		assertTrue(PreferencesUtil.getCallOKVibrate());
		// A newly built page 8 reads the stored value back, so the setting outlives the instance
		// that changed it.
		assertTrue(((CheckBox) page(8).get().findViewById(R.id.dial_sound_isCheck)).isChecked());

		// message sound: on until switched off
		ActivityController<SettingPageActivity> msg = page(9);
		CheckBox msgSound = msg.get().findViewById(R.id.sound_checkbox_isCheck);
		// Unlike the dial switches, message sound starts on.
		assertTrue(msgSound.isChecked());
		msgSound.performClick();
		msg.pause().stop();
		assertFalse(PreferencesUtil.getMsgSound());

		// friend verification and recommendation: two choices, one checked
		Activity verify = page(10).get();
		CheckedTextView need = verify.findViewById(R.id.setting_cb_need_varify);
		CheckedTextView none = verify.findViewById(R.id.setting_cb_no_varify);
		assertTrue(need.isChecked() && !none.isChecked());
		// The two CheckedTextViews act as a pair: a click on one unchecks the other, and the
		// choice is written at once, with no pause or stop.
		none.performClick();
		assertTrue(none.isChecked() && !need.isChecked());
		assertFalse(PreferencesUtil.getCheckContact());

		Activity recommend = page(11).get();
		CheckedTextView on = recommend.findViewById(R.id.setting_cb_friend_recommend_on);
		CheckedTextView off = recommend.findViewById(R.id.setting_cb_friend_recommend_off);
		assertTrue(on.isChecked() && !off.isChecked());
		off.performClick();
		assertTrue(off.isChecked() && !on.isChecked());
		assertFalse(PreferencesUtil.getRecommendContact());
		// A rebuilt page 11 shows "on" unchecked, which proves the off choice was read from
		// preferences.
		assertFalse(((CheckedTextView) page(11).get().findViewById(R.id.setting_cb_friend_recommend_on)).isChecked());
	}

	@Test
	public void logOutAsksThenReturnsToLogIn() throws Exception {
		registerAndLogin("secret1");
		// Log out needs a live session, so waitFor polls for up to 20 s until UCore reports
		// online.
		assertTrue(waitFor(20000, () -> UCore.getInstance().isOnline()));
		Activity setting = Robolectric.buildActivity(MoreSetting.class).setup().get();
		setting.findViewById(R.id.more_setting_btn_exit).performClick();
		// The exit button on its own only asks, so the user info is still stored until the
		// confirmation.
		assertTrue(PreferencesUtil.hasUserInfo());
		MsgTestSupport.confirm();
		assertFalse(PreferencesUtil.hasUserInfo());
		assertTrue(setting.isFinishing());
		Intent login = shadowOf(UApplication.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Going offline happens after the activity finishes and is not immediate, so it is polled
		// for up to 10 s.
		assertTrue("still online", waitFor(10000, () -> !UCore.getInstance().isOnline()));
	}

	/**
	 * Runs the activity through create, start and resume with the given PAGE_KEY, and returns the
	 * controller so that callers can pause and stop it later.
	 */
	static ActivityController<SettingPageActivity> page(int page) {
		return Robolectric.buildActivity(SettingPageActivity.class,
				new Intent().putExtra(SettingPageActivity.PAGE_KEY, page)).setup();
	}

	/**
	 * getNextStartedActivity consumes the recorded intent, so each call sees only what its own
	 * click started. If nothing was started, intent is null and getComponent throws.
	 */
	private static void opens(Activity from, int row, Class<?> screen, int page) {
		from.findViewById(row).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(page, intent.getIntExtra(SettingPageActivity.PAGE_KEY, 0));
	}
}
