/*
 * Follows the launch path screen by screen: next takes each expected screen from the previous
 * activity's started intents and checks its class, and the screen is then built from that same
 * intent. The first test also swipes the guide's ViewPager with synthetic touches in flingLeft and
 * polls with waitFor for the use count the report leaves. The second needs only a logged-in user.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.registerAndLogin;
import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.garlero.vphone.R;
import com.meldator.MsgTestSupport;
import com.meldator.common.PreferencesUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher screen sends the use report and routes to the log in screen, which shows
 * the user guide on first use, or to the tab screen for a saved user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void freshStartOpensLogInAndTheGuideOnce() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(start.isFinishing());
		Intent login = next(start, LoginActivity.class);
		Activity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// The guide is started by the log-in screen, not by the launcher.
		Intent guide = next(loginScreen, UserGuideActivity.class);

		// three pages; a left fling turns them, and on the last one closes the guide
		ActivityController<UserGuideActivity> guideController = Robolectric.buildActivity(UserGuideActivity.class, guide).setup();
		Activity guideScreen = guideController.get();
		ViewPager pager = guideScreen.findViewById(R.id.viewpager_user_guide);
		assertEquals(3, pager.getAdapter().getCount());
		for (int page = 1; page <= 2; page++) {
			flingLeft(pager);
			// The first two flings reach pages 1 and 2; the third, on the last page, index 2,
			// closes the guide.
			assertEquals(page, pager.getCurrentItem());
			assertFalse(guideScreen.isFinishing());
		}
		flingLeft(pager);
		assertTrue(guideScreen.isFinishing());
		guideController.pause().stop().destroy();
		// The hint toast is read only after the guide has been paused, stopped and destroyed.
		assertEquals(guideScreen.getString(R.string.flow_hint), MsgTestSupport.toast());
		assertFalse(PreferencesUtil.isFirstUse());

		// the guide shows once
		loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// Same intent, new log-in screen: nothing starts, as the first-use flag is now false.
		assertNull(shadowOf(loginScreen).getNextStartedActivity());
		// the start sent the use report, and the backend took it
		assertTrue("use not counted", waitFor(20000, () -> PreferencesUtil.getUseCount() == 1));
	}

	@Test
	public void savedUserStartsAtTheTabs() throws Exception {
		registerAndLogin("secret1");
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		next(start, TabActivity.class);
		assertTrue(start.isFinishing());
	}

	private static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Each call consumes one intent; with none started, getComponent on null throws instead of
		// an assertion failing.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** A quick swipe from right to left across the pager. */
	private static void flingLeft(ViewPager pager) {
		float y = pager.getHeight() / 2f;
		float w = pager.getWidth();
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
		for (int i = 1; i <= 3; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, w * (0.8f - 0.2f * i), y, 0));
		}
		// The touch goes from 80% of the width through 60, 40 and 20% to 10% within 40 ms, e.g.
		// 384, 288, 192, 96 and 48 pixels on a 480-pixel pager, fast and far enough to turn one
		// page.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
