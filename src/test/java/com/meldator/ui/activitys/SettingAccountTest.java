/*
 * Tests the account pages of SettingPageActivity for a user who was just registered and logged in.
 * page builds the activity on a page number, and awaitToast polls the latest custom toast for an
 * exact text. The tests cover the password change, checked by a direct login request through
 * Reply, plus balance, call forwarding written and read back, feedback, and the update check. The
 * update test writes an offer file for the backend, deletes it in finally, and counts checkupdate
 * requests in the HTTP log. It uses that count to show that TabActivity's silent check ran but
 * showed nothing for an optional update.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.md5;
import static com.meldator.AppTestSupport.registerAndLogin;
import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.AppTestSupport.Reply;
import com.meldator.common.PreferencesUtil;
import com.meldator.http.HTTPInterface;
import com.meldator.http.result.RegisterResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account pages of SettingPageActivity for a user who just logged in, against the stand-in
 * backend: change password (12), balance and usable packages (17), call forwarding (6), feedback
 * (14), the update check by hand (16) and TabActivity's silent one, with and without an update.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAccountTest {
	/**
	 * Polling limit in milliseconds for every backend answer in this class.
	 */
	private static final long WAIT = 20000;

	/**
	 * Builds the activity through create, start and resume from an explicit intent that carries
	 * the page number under PAGE_KEY.
	 */
	private static Activity page(int page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingPageActivity.class);
		intent.putExtra(SettingPageActivity.PAGE_KEY, page);
		return Robolectric.buildActivity(SettingPageActivity.class, intent).setup().get();
	}

	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null
				: ((TextView) t.getView().findViewById(R.id.tv_toast_content)).getText().toString();
	}

	private static void awaitToast(String text) {
		// The failure message includes the last toast seen, or null, to show what arrived instead.
		assertTrue("no toast " + text + ", last " + toast(),
				waitFor(WAIT, () -> text.equals(toast())));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void changePasswordThenLogInWithIt() throws Exception {
		RegisterResult user = registerAndLogin("secret1");
		Activity a = page(SettingPageActivity.PAGE_RESET_PASSWORD);
		((EditText) a.findViewById(R.id.oldpwd)).setText("secret2");
		((EditText) a.findViewById(R.id.newpwd)).setText("secret2");
		a.findViewById(R.id.btn_title_right).performClick();
		awaitToast(a.getString(R.string.modify_pwd_success));
		assertTrue(a.isFinishing());
		// The new password's MD5 replaces the stored one.
		assertEquals(md5("secret2"), PreferencesUtil.getUserPasswordMD5());

		Reply login = new Reply();
		// A direct login with the new password's MD5 goes through Reply. Its await returning a
		// valid result means the backend accepted the new password.
		HTTPInterface.getInstance().getUserInfoInterface("", "", user.getNumber(), md5("secret2"),
				login, 2);
		assertTrue("the backend kept the old password", login.await().isValid());
	}

	@Test
	public void balanceAndUsablePackages() throws Exception {
		registerAndLogin("secret1");
		Activity a = page(SettingPageActivity.PAGE_ACCOUNT_BALANCE);
		ListView list = (ListView) a.findViewById(R.id.lv_usablebiz_listview);
		// The balance text and the list visibility are both set after the answer, so the test
		// waits for both.
		assertTrue("no balance", waitFor(WAIT, () -> text(a, R.id.tv_account_balance).endsWith("元")
				&& list.getVisibility() == ListView.VISIBLE));
		assertEquals("0.00元", text(a, R.id.tv_account_balance));
		// the minutes given at register
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void callForwardingReadAndSet() throws Exception {
		registerAndLogin("secret1");
		Activity a = page(SettingPageActivity.PAGE_CALL_FWD);
		CheckBox enable = (CheckBox) a.findViewById(R.id.offLineCall_isCheck);
		// A loading dialog that was shown and is now dismissed marks the end of the initial read.
		assertTrue(waitFor(WAIT, () -> ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("", text(a, R.id.et_fwd_number));
		((EditText) a.findViewById(R.id.et_fwd_number)).setText("13912345678");
		enable.performClick();
		// The title bar's right button saves the forwarding.
		a.findViewById(R.id.tv_title_bar_right).performClick();
		awaitToast(a.getString(R.string.call_fwd_sucess));

		// A new page reads the forwarding back from the backend, not from the first instance.
		Activity again = page(SettingPageActivity.PAGE_CALL_FWD);
		assertTrue("forwarding not read back", waitFor(WAIT,
				() -> text(again, R.id.et_fwd_number).equals("13912345678")));
		assertTrue(((CheckBox) again.findViewById(R.id.offLineCall_isCheck)).isChecked());
	}

	@Test
	public void feedback() throws Exception {
		registerAndLogin("secret1");
		Activity a = page(SettingPageActivity.PAGE_FEED_BACK);
		((EditText) a.findViewById(R.id.et_feedback_email)).setText("tester@example.com");
		// the backend checks the sign over the text as the form carries it
		((EditText) a.findViewById(R.id.et_feedback_text)).setText("通话质量很好");
		a.findViewById(R.id.btn_feedback_submits).performClick();
		awaitToast(a.getString(R.string.submit_feedback_success));
		assertTrue(a.isFinishing());
	}

	/**
	 * Counts log lines under the "HTTP Request" tag whose message contains method=checkupdate.
	 */
	private static long updateRequests() {
		return ShadowLog.getLogsForTag("HTTP Request").stream()
				.filter(l -> l.msg.contains("method=checkupdate")).count();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void updateCheckByHandAndSilently() throws Exception {
		registerAndLogin("secret1");
		Activity a = page(SettingPageActivity.PAGE_ABOUT_US);
		a.findViewById(R.id.btn_check_version).performClick();
		awaitToast("当前版本为最新版本，不需要更新。");

		// the backend offers an optional update: the check by hand shows it
		File setting = new File("target/stubs/update.properties");
		// The '#' in desc comes out as a line break in tv_info, as the assertion on info's text
		// shows.
		Files.write(setting.toPath(), "version=9.9\nforced=2\ndesc=faster calls and clearer voice on every network, fewer dropped messages#fixes\nurl=http://service.example/v.apk\n"
				.getBytes(StandardCharsets.UTF_8));
		try {
			// The previous dialog is kept so the wait looks only for a new one that has tv_info.
			Dialog before = ShadowDialog.getLatestDialog();
			a.findViewById(R.id.btn_check_version).performClick();
			assertTrue(waitFor(WAIT, () -> ShadowDialog.getLatestDialog() != before
					&& ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_info) != null));
			Dialog offer = ShadowDialog.getLatestDialog();
			assertEquals("版本号:9.9", ((TextView) offer.findViewById(R.id.tv_title)).getText().toString());
			TextView info = offer.findViewById(R.id.tv_info);
			assertEquals("faster calls and clearer voice on every network, fewer dropped messages\nfixes", info.getText().toString());
			// the long line wraps inside the padding: nothing is drawn on the right padding
			Bitmap drawn = Bitmap.createBitmap(info.getWidth(), info.getHeight(), Bitmap.Config.ARGB_8888);
			info.draw(new Canvas(drawn));
			// Every pixel in the columns from width minus the right compound padding up to width
			// must stay 0, meaning transparent.
			for (int x = info.getWidth() - info.getCompoundPaddingRight(); x < info.getWidth(); x++)
				for (int y = 0; y < info.getHeight(); y++)
					assertEquals("ink at " + x + "," + y, 0, drawn.getPixel(x, y));
			offer.dismiss();

			// TabActivity's silent check shows forced updates only
			ShadowToast.reset();
			long requests = updateRequests();
			AppTestSupport.startTabs();
			// requests run one after the other: when this one is answered, so is TabActivity's
			Reply after = new Reply();
			HTTPInterface.getInstance().getCashInterface(after, 13);
			after.await();
			// Exactly one new checkupdate request was made, and it came from TabActivity.
			assertEquals(requests + 1, updateRequests());
			assertEquals(null, toast());
			// The latest dialog is still the dismissed offer, so the silent check showed no dialog
			// for this optional update.
			assertTrue(ShadowDialog.getLatestDialog() == offer);
		} finally {
			// Deleting the file in finally keeps the offer out of other tests even when an
			// assertion fails.
			setting.delete();
		}
	}
}
