/*
 * Drives single pages of SettingPageActivity, each built by MoreSettingsTest.page from its page
 * constant, and checks what a tap leaves behind: a toast, a started intent or a dialog. Started
 * intents are taken one at a time with getNextStartedActivity, so each tap that starts a screen is
 * read before the next one, or later checks meet the wrong intent. Dialogs are reached as
 * ShadowDialog's latest one, so each check reads whichever dialog was shown last.
 */
package com.meldator.ui.activitys;

import static com.meldator.ui.activitys.MoreSettingsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.MsgTestSupport;
import com.meldator.MsgTestSupport.Contacts;
import com.meldator.UApplication;
import com.tencent.weibo.sdk.android.component.Authorize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Setting pages of the More tab: invite by SMS (13), an empty feedback (14), customer service
 * (15), about (16), help, web page and terms (18-20).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {

	@Test
	public void inviteBySms() {
		// Two contacts are set up as two triples of strings; both the list count and the search
		// hint below expect 2, so adding a contact changes both.
		Contacts.setUp("1", "张三", "13900000003", "2", "李四", "13900000004");
		Activity invite = page(SettingPageActivity.PAGE_FRIEND_INVITE).get();
		ListView list = invite.findViewById(R.id.list_invitefriends);
		assertEquals(2, list.getAdapter().getCount());
		EditText search = invite.findViewById(R.id.et_search_input_keywords);
		assertEquals(invite.getString(R.string.total) + 2 + invite.getString(R.string.total_contacts),
				search.getHint().toString());

		// nobody chosen: refused
		invite.findViewById(R.id.btn_invitefriends_finish).performClick();
		assertEquals(invite.getString(R.string.please_choose_contact), MsgTestSupport.toast());
		assertNull(shadowOf(invite).getNextStartedActivity());

		// one row chosen, then all: the SMS screen with their numbers and the invitation
		// 李四 first, by name
		list.getAdapter().getView(0, null, list).findViewById(R.id.rl_invite_item_layout).performClick();
		// Only the row at position 0 is chosen, through its item layout, so finishing sends to
		// that single number.
		invite.findViewById(R.id.btn_invitefriends_finish).performClick();
		assertEquals("smsto:13900000004", sms(invite).getData().toString());
		Button all = invite.findViewById(R.id.btn_invitefriends_all);
		// While everything is chosen the select-all button reads Cancel; finishing joins the
		// numbers with ';' in list order and sets the button back to all_checked.
		all.performClick();
		assertEquals(invite.getString(R.string.Cancel), all.getText().toString());
		invite.findViewById(R.id.btn_invitefriends_finish).performClick();
		assertEquals("smsto:13900000004;13900000003", sms(invite).getData().toString());
		assertEquals(invite.getString(R.string.all_checked), all.getText().toString());

		// a number typed in the invite dialog of the search bar
		invite.findViewById(R.id.btn_invite_friend).performClick();
		// The invite button opens a dialog, and its number field is taken from the latest dialog,
		// so no other dialog may open before this lookup.
		EditText number = ShadowDialog.getLatestDialog().findViewById(R.id.et_number);
		number.setText("13900000005");
		MsgTestSupport.confirm();
		assertEquals("smsto:13900000005", sms(invite).getData().toString());
	}

	@Test
	public void feedbackWithoutTextIsRefused() {
		ActivityController<SettingPageActivity> feedback = page(SettingPageActivity.PAGE_FEED_BACK);
		Activity a = feedback.get();
		((EditText) a.findViewById(R.id.et_feedback_email)).setText("tester@example.com");
		// Only the email is filled; the feedback text stays empty, which submit refuses.
		a.findViewById(R.id.btn_feedback_submits).performClick();
		assertEquals(a.getString(R.string.setting_feedback_fail_empty), MsgTestSupport.toast());
		assertFalse(a.isFinishing());
		// The page stays open and no dialog is left showing: either none was made or it was closed
		// again.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void customerServiceCallsAndFollows() {
		ActivityController<SettingPageActivity> service = page(SettingPageActivity.PAGE_CUSTOMER_SERVICE_CENTER);
		Activity a = service.get();
		assertTrue(MsgTestSupport.showsText(a.findViewById(R.id.activity_base_title), a.getString(R.string.more_call_server)));
		// the hotline: the call screen
		a.findViewById(R.id.btn_call_number).performClick();
		Intent call = shadowOf(UApplication.getApplication()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("12345678900", call.getStringExtra("number"));
		// A default of -1 makes a missing type extra fail instead of matching 1.
		assertEquals(1, call.getIntExtra("type", -1));

		// Sina Weibo asks to sign in, which the phone without it cancels
		a.findViewById(R.id.btn_foucs_sina).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.auth_fail), MsgTestSupport.toast());

		// Tencent Weibo opens its sign-in screen; back without a token, following failed
		a.findViewById(R.id.btn_foucs_tencent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Authorize.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming returns to the page from the sign-in screen; with no token the
		// resume toasts the follow failure.
		service.pause().resume();
		assertEquals(a.getString(R.string.Focused_tencent_fail), MsgTestSupport.toast());
	}

	@Test
	public void aboutHelpWebPageAndTerms() {
		Activity about = page(SettingPageActivity.PAGE_ABOUT_US).get();
		// The version line is the app name and V4.2.2 with no space between them, so a new version
		// name changes this expected string.
		assertEquals(about.getString(R.string.app_name) + "V4.2.2",
				((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		// the title bar's left button goes back
		about.findViewById(R.id.btn_title_left).performClick();
		assertTrue(about.isFinishing());

		// each help row opens its page in the web page screen, titled by the row
		Activity help = page(SettingPageActivity.PAGE_SETTING_HELP).get();
		// The three arrays run in parallel: row i must give title i and address i, so a new row
		// needs an entry in each.
		int[] rows = { R.id.help_instructions, R.id.help_FAQ, R.id.help_warmprompt, R.id.help_tariff_query };
		int[] titles = { R.string.help_instructions, R.string.help_FAQ, R.string.help_warmprompt, R.string.help_tariff_query };
		String[] urls = { "http://pes.voiceapp.example/commons/androidUseInstructions.jsp",
				"http://pes.voiceapp.example/commons/androidFAQ.jsp",
				"http://pes.voiceapp.example/commons/androidChargeIntroduce.jsp",
				"http://www.voiceapp.example/account.do?method=clientIndexRateList" };
		Intent web = null;
		for (int i = 0; i < rows.length; i++) {
			help.findViewById(rows[i]).performClick();
			// Each tap's intent is taken at once; after the loop web holds the last one, the
			// tariff row's, used for the web page below.
			web = shadowOf(help).getNextStartedActivity();
			assertEquals(SettingPageActivity.PAGE_SETTING_LOAD_WEB_VIEW, web.getIntExtra(SettingPageActivity.PAGE_KEY, 0));
			assertEquals(urls[i], web.getStringExtra(SettingPageActivity.PAGE_URL_KEY));
			assertEquals(help.getString(titles[i]), web.getStringExtra(SettingPageActivity.PAGE_TITLE_KEY));
		}

		// the web page: loads the address under its title; links stay inside; loading ends
		Activity page = Robolectric.buildActivity(SettingPageActivity.class, web).setup().get();
		assertTrue(MsgTestSupport.showsText(page.findViewById(R.id.activity_base_title), page.getString(R.string.help_tariff_query)));
		WebView view = page.findViewById(R.id.webview);
		// Built from that last intent, the page's title is the tariff string and it loads urls[3].
		assertEquals(urls[3], shadowOf(view).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A true answer means the client keeps the link, loading it into the same view, as the
		// last loaded address shows.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.voiceapp.example/a"));
		assertEquals("http://www.voiceapp.example/a", shadowOf(view).getLastLoadedUrl());
		// onPageFinished is called by hand, since Robolectric's WebView loads nothing; it must
		// dismiss the loading dialog shown above.
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://www.voiceapp.example/a");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Activity terms = page(SettingPageActivity.PAGE_SERVICE).get();
		assertTrue(MsgTestSupport.showsText(terms.findViewById(R.id.activity_base_title), terms.getString(R.string.use_agreement_title)));
	}

	private static Intent sms(Activity from) {
		// Takes the next started intent, so each call consumes one; with none pending, the null
		// fails at getAction.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertTrue(intent.getStringExtra("sms_body").length() > 0);
		return intent;
	}
}
