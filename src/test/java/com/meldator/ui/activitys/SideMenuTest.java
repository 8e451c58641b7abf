/*
 * Logs a new user in, opens the tab screen, and drives the side menu from the phone tab's title
 * button, checking the window position, the user fields, the balance row and Back. The menu moves
 * with an animation, so every open or close idles the main looper for a second before positions
 * are read. One int array receives the content's window position for both checks.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.registerAndLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;
import com.meldator.common.PreferencesUtil;
import com.meldator.http.result.RegisterResult;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's side menu: it slides in from the left with the window, shows the user, opens
 * the balance page, and closes on Back.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	@Test
	public void sideMenuShowsTheUser() throws Exception {
		RegisterResult user = registerAndLogin("secret1");
		TabActivity tabs = AppTestSupport.startTabs();
		Activity phone = MsgTestSupport.tab(tabs, PhoneActivity.class);
		View content = tabs.findViewById(R.id.container);

		// the title bar's left button slides the menu in from the left, moving the window
		phone.findViewById(R.id.btn_title_left).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(tabs.mMenuDrawer.isMenuVisible());
		int[] at = new int[2];
		content.getLocationInWindow(at);
		// Open means the content's left edge lies past half the window, e.g. beyond 240 on a
		// 480-pixel-wide decor view.
		assertTrue("content not moved: " + at[0], at[0] > tabs.getWindow().getDecorView().getWidth() / 2);

		// the user: name, nickname and mood unset, U number, phone, the default photo (online
		// state: SessionFlowTest)
		assertEquals(tabs.getString(R.string.unkonow), text(tabs, R.id.tv_name));
		assertEquals(tabs.getString(R.string.my_nickname), text(tabs, R.id.tv_nick_name));
		assertEquals(tabs.getString(R.string.personal_signature), text(tabs, R.id.tv_mood));
		// The U number comes from the registration result, the phone number from the saved login
		// name.
		assertEquals(user.getNumber(), text(tabs, R.id.tv_vphone_nnumber));
		assertEquals(PreferencesUtil.getUserLoginName(), text(tabs, R.id.tv_vphone_pnumber));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.tv_img_photo_default).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.rl_img_photo).getVisibility());

		// the balance row (nickname, mood and photo rows: ProfileFlowTest)
		tabs.findViewById(R.id.rl_account_balance).performClick();
		Intent page = shadowOf(tabs).getNextStartedActivity();
		assertEquals(SettingPageActivity.class.getName(), page.getComponent().getClassName());
		// The page extra is read here by its literal key, SETTING_PAGE.
		assertEquals(SettingPageActivity.PAGE_ACCOUNT_BALANCE, page.getIntExtra("SETTING_PAGE", 0));

		// back closes the menu, then moves the app to the background without closing it
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(tabs.mMenuDrawer.isMenuVisible());
		content.getLocationInWindow(at);
		// The first Back only closes the menu: after the animation the content is back at x 0.
		assertEquals(0, at[0]);
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(tabs.isFinishing());
	}

	private static String text(Activity a, int id) {
		// The cast throws ClassCastException if the id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
