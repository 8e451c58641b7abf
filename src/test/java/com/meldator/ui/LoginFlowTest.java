/*
 * Drives the login screens through their real views: typing into edit fields, clicking, and
 * waiting for a toast, a dialog, a view change in UIManager or a started TabActivity. Each test
 * gets a fresh LoginActivity after moving the clock forward and clearing UIManager's cached views,
 * because both outlive a single test. Accounts come from register and codes from verifyCode
 * against the backend, so the flows see real replies. nullResult instead calls the current view's
 * response listener directly, to test the path for a reply that could not be read.
 */
package com.meldator.ui;

import static com.meldator.AppTestSupport.md5;
import static com.meldator.AppTestSupport.newPhone;
import static com.meldator.AppTestSupport.register;
import static com.meldator.AppTestSupport.verifyCode;
import static com.meldator.AppTestSupport.BACKEND_LOG;
import static com.meldator.AppTestSupport.logged;
import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.common.PreferencesUtil;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.HTTPUtil;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.RegisterResult;
import com.meldator.ui.activitys.LoginActivity;
import com.meldator.ui.activitys.LoginActivity2;
import com.meldator.ui.activitys.TabActivity;
import com.meldator.ui.view.AutoEditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Log in, register and reset password on LoginActivity's views, against the stand-in backend:
 * each ends in the automatic log in that opens TabActivity; going back on LoginActivity2.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
	private static final long WAIT = 20000;

	/**
	 * Static so the advance grows from test to test and the clock only ever moves forward.
	 */
	private static int run;
	private Activity activity;

	@Before
	public void setUp() {
		// UUtil.isFastDoubleClick keeps the time of the last click of an earlier test
		ShadowSystemClock.advanceBy(Duration.ofDays(++run));
		// the views of an earlier test's LoginActivity stay cached in the shared UIManager
		UIManager.getInstance().clearAllCache();
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private void type(int id, String text) {
		((AutoEditText) activity.findViewById(id)).setText(text);
	}

	private void click(int id) {
		// A second's advance before each click keeps the double-click guard from dropping it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		View v = activity.findViewById(id);
		// A hidden view would still take performClick, so this makes the test fail when the flow
		// is on another screen.
		assertTrue(v + " not clickable", v.isShown());
		v.performClick();
	}

	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// The text is read from the toast's custom layout.
		return t == null ? null
				: ((TextView) t.getView().findViewById(R.id.tv_toast_content)).getText().toString();
	}

	private void awaitToast(int id) {
		String text = activity.getString(id);
		assertTrue("no toast " + text + ", last " + toast(),
				waitFor(WAIT, () -> text.equals(toast())));
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown or it lacks that text view; waitFor keeps polling on
		// null.
		TextView tv = d == null ? null : (TextView) d.findViewById(R.id.tv_menu_content);
		return tv == null ? null : tv.getText().toString();
	}

	private void awaitDialog(String text) {
		assertTrue("no dialog " + text + ", last " + dialogText(),
				waitFor(WAIT, () -> dialogText() != null && dialogText().contains(text)));
	}

	private void awaitTabActivity() {
		assertTrue("TabActivity not opened", waitFor(WAIT, () -> {
			Intent i;
			// Drains the started-activity queue on each poll, so activities started before
			// TabActivity are skipped.
			while ((i = shadowOf(activity).getNextStartedActivity()) != null)
				if (TabActivity.class.getName().equals(i.getComponent().getClassName()))
					return true;
			return false;
		}));
	}



	/** A wrong code of the same length as the one the backend sent. */
	private static String wrong(String code) {
		// Flips only the first digit between 1 and 2: 4821 gives 1821 and 1821 gives 2821, so the
		// length and the rest stay the same.
		return (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
	}

	@Test
	public void logInByHandAfterTheCheckedMistakes() throws Exception {
		String phone = newPhone();
		RegisterResult user = register(phone, "secret1");

		// With the account empty, the check fails before any request is sent.
		click(R.id.img_btn_login);
		awaitToast(R.string.you_account_empty);

		// A new phone that was never registered.
		type(R.id.login_edit_account, newPhone());
		type(R.id.login_edit_pwd, "secret1");
		click(R.id.img_btn_login);
		awaitDialog(activity.getString(R.string.unregisted_phonenum_warning)); // 304

		// Mark the log before the wrong password so that only this attempt's report counts.
		long mark = BACKEND_LOG.length();
		type(R.id.login_edit_account, phone);
		type(R.id.login_edit_pwd, "secret2");
		click(R.id.img_btn_login);
		awaitDialog(activity.getString(R.string.forget_pwd_warning)); // 402
		assertTrue("no log in failure report", waitFor(WAIT, () -> logged(mark,
				"login report for " + phone + ": Get user info failed,return:402 (402PES)")));

		type(R.id.login_edit_pwd, "secret1");
		click(R.id.img_btn_login);
		awaitTabActivity();
		// The saved login name is the phone as typed, the number comes from the reply, and only
		// the MD5 of the password is stored.
		assertEquals(phone, PreferencesUtil.getUserLoginName());
		assertEquals(user.getNumber(), PreferencesUtil.getUserNumber());
		assertEquals(md5("secret1"), PreferencesUtil.getUserPasswordMD5());
	}

	@Test
	public void savedLoginNameAsksForThePasswordThatIsNotKept() throws Exception {
		RegisterResult user = register(newPhone(), "secret1");
		// Cleared again so the new activity reads the login name set below instead of reusing the
		// views built in setUp.
		UIManager.getInstance().clearAllCache();
		PreferencesUtil.setUserLoginName(user.getNumber());
		// A plain password is saved, yet the screen must leave the field empty and the preferences
		// must not hold it after log in.
		PreferencesUtil.setUserPassword("secret1");
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(user.getNumber(), ((AutoEditText) activity.findViewById(R.id.login_edit_account)).getText());
		assertEquals("", ((AutoEditText) activity.findViewById(R.id.login_edit_pwd)).getText());

		type(R.id.login_edit_pwd, "secret1");
		click(R.id.img_btn_login);
		awaitTabActivity();
		assertEquals(user.getUid(), PreferencesUtil.getUserID());
		assertEquals(user.getName(), PreferencesUtil.getUserPhone());
		// Scans every value in the preferences file for the plain password.
		assertFalse(activity.getSharedPreferences("vphone_share_preferences", 0).getAll().containsValue("secret1"));
	}

	@Test
	public void registerWithCodeThenLogIn() throws Exception {
		String phone = newPhone();
		click(R.id.tv_register);
		type(R.id.et_register_phone, phone);
		click(R.id.btn_register_next_step);
		assertTrue("no code view", waitFor(WAIT,
				() -> UIManager.getInstance().getCurrentView() instanceof GainVerifyCodeView));

		// A wrong code of the right length must give the verify-failure toast while the code view
		// stays.
		type(R.id.et_verifycode, wrong(verifyCode(phone, 1)));
		click(R.id.btn_verify_next_step);
		awaitToast(R.string.verify_fail); // 502
		type(R.id.et_verifycode, verifyCode(phone, 1));
		click(R.id.btn_verify_next_step);
		assertTrue("no password view", waitFor(WAIT,
				() -> UIManager.getInstance().getCurrentView() instanceof SucessView));

		type(R.id.autoed_setpwd, "secret1");
		type(R.id.ed_setpwd_ensure, "secret1");
		type(R.id.auto_nick_name, "Tester");
		// asking again for the view shown leaves it as it is: what was typed stays
		assertFalse(UIManager.getInstance().changeView(SucessView.class, null, true));
		// The overload that also takes a title bar behaves the same.
		assertFalse(UIManager.getInstance().changeView(SucessView.class, null, null, true));
		click(R.id.btn_setpwd);
		awaitDialog(phone);
		// Keeps the digit run starting with 95013, the number the registration assigned; (?s) lets
		// .* cross line breaks in the dialog text.
		String number = dialogText().replaceAll("(?s).*(95013\\d+).*", "$1");
		// The dialog's right button goes on to the automatic log in.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_right).performClick();
		awaitTabActivity();
		assertEquals(number, PreferencesUtil.getUserNumber());
		assertEquals(phone, PreferencesUtil.getUserPhone());
	}

	@Test
	public void resetPasswordWithCodeThenLogIn() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		click(R.id.tv_get_pwd_back);
		type(R.id.et_register_phone, phone);
		click(R.id.btn_register_next_step);
		assertTrue("no code view", waitFor(WAIT,
				() -> UIManager.getInstance().getCurrentView() instanceof GainVerifyCodeView));
		type(R.id.et_verifycode, verifyCode(phone, 2));
		click(R.id.btn_verify_next_step);
		assertTrue("no password view", waitFor(WAIT,
				() -> UIManager.getInstance().getCurrentView() instanceof SucessView));

		type(R.id.autoed_setpwd, "secret2");
		type(R.id.ed_setpwd_ensure, "secret2");
		click(R.id.btn_setpwd);
		awaitToast(R.string.reset_pwd_success);
		// the log in with the new password passes only if the backend took it
		awaitTabActivity();
		// The stored MD5 is now that of the new password.
		assertEquals(md5("secret2"), PreferencesUtil.getUserPasswordMD5());
	}

	/** Hands the shown view's listener a null result, as for a reply that could not be read. */
	private static void nullResult(int requestId) {
		// Reset so toast() and dialogText() see only what this call shows.
		ShadowToast.reset();
		ShadowDialog.reset();
		// Reads the view's private listener by reflection; the request id chooses which branch of
		// the listener runs.
		HTTPResponseListener<BaseResult> l = ReflectionHelpers.getField(
				UIManager.getInstance().getCurrentView(), "httpResponseListener");
		// A null result with status 200 is what the listener gets for a reply it could not read.
		l.onRequestFinished(null, 200, requestId);
	}

	@Test
	public void nullResultsShowTheError() {
		// The shared error text for code -1, which every branch must show.
		String error = HTTPUtil.errMap.get(-1);
		nullResult(2); // log in
		assertEquals(error, dialogText());
		click(R.id.tv_register);
		nullResult(4); // verify code for register
		assertEquals(error, toast());
		((LoginActivity) activity).onBack();
		click(R.id.tv_get_pwd_back);
		nullResult(4); // verify code for reset
		assertEquals(error, toast());
		// SucessView is opened directly, with a bundle carrying a phone number and the current
		// title bar, instead of going through the code steps.
		Bundle b = new Bundle();
		b.putString("number", newPhone());
		UIManager.getInstance().changeView(SucessView.class, b,
				UIManager.getInstance().getCurrentView().titleBar, true);
		nullResult(3); // register
		assertEquals(error, toast());
		nullResult(5); // reset
		assertEquals(error, toast());
		nullResult(2); // log in after either
		assertEquals(error, dialogText());
	}

	@Test
	public void backAfterAnotherLogInScreenClosedAsksToExit() {
		// A second LoginActivity is created and destroyed; back on the first must still ask before
		// exiting.
		Robolectric.buildActivity(LoginActivity.class).setup().destroy();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.isexit_xmpp), dialogText());
	}

	@Test
	public void loginActivity2BackFromResetCodeAsksThenGoesBack() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		activity = Robolectric.buildActivity(LoginActivity2.class).setup().get();
		click(R.id.tv_get_pwd_back);
		type(R.id.et_register_phone, phone);
		click(R.id.btn_register_next_step);
		// On LoginActivity2 the code view is found by whether it is shown rather than by
		// UIManager's current view.
		assertTrue("no code view", waitFor(WAIT, () -> activity.findViewById(R.id.verify_code_view).isShown()));
		// The title bar's back button on the code view asks for confirmation first.
		click(R.id.btn_title_left);
		awaitDialog(activity.getString(R.string.verify_prompt));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_right).performClick();
		// Confirming returns to the register layout.
		assertTrue(activity.findViewById(R.id.ll_register).isShown());
	}
}
