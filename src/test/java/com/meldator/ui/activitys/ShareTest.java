/*
 * Taps each target on ShareActivity and InviteFriendsActivity and checks the outcome on a device
 * without those apps or accounts: a failure toast, a closed sign-in dialog or the sign-in screen
 * started. The click helper idles the main looper after every tap, since the answers arrive as
 * posted messages. WXEntryActivity is driven directly through onResp, one fresh activity per code.
 */
package com.meldator.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garlero.vphone.R;
import com.garlero.vphone.wxapi.WXEntryActivity;
import com.meldator.MsgTestSupport;
import com.meldator.data.sns.ShareMsgManager;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.weibo.sdk.android.component.Authorize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sharing and inviting through each target, answered as on a phone without those apps or
 * accounts; the WeChat answer screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void shareToEachTarget() {
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
		Activity share = controller.get();
		assertTrue(MsgTestSupport.showsText(share.findViewById(R.id.activity_base_title), share.getString(R.string.share_title)));
		String fail = share.getString(R.string.share_fail);

		// WeChat friends and moments: WeChat is not there
		click(share, R.id.ll_webchatfriends);
		assertEquals(fail, MsgTestSupport.toast());
		click(share, R.id.ll_webchatmoments);
		assertEquals(fail, MsgTestSupport.toast());

		// QQ friends and Qzone: signing in, which is cancelled
		click(share, R.id.ll_qqfriends);
		// The latest dialog must already be closed again once the looper is idle.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(share, R.id.ll_qzone);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(share.getString(R.string.auth_cancel), MsgTestSupport.toast());

		// Sina Weibo: the text to post, then signing in, which is cancelled
		click(share, R.id.ll_sinaweibo);
		// The text dialog is prefilled with the Sina message ShareMsgManager holds.
		Dialog text = ShadowDialog.getLatestDialog();
		assertEquals(ShareMsgManager.getInstance().getSinaMessage().getContent(),
				((EditText) text.findViewById(R.id.et_content)).getText().toString());
		// Confirming starts sign-in, whose answer comes through the main looper, hence the idle
		// before the toast.
		MsgTestSupport.confirm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(share.getString(R.string.auth_fail), MsgTestSupport.toast());

		// Tencent Weibo: the text, then its sign-in screen; back without a token, not shared
		click(share, R.id.ll_tencentweibo);
		MsgTestSupport.confirm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Authorize.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming returns from Authorize; the failure text is compared as a literal,
		// not a resource string.
		controller.pause().resume();
		assertEquals("分享失败", MsgTestSupport.toast());
	}

	@Test
	public void inviteThroughEachTarget() {
		Activity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
		click(invite, R.id.ll_invite_contact_phone);
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(SettingPageActivity.class.getName(), sms.getComponent().getClassName());
		// The phone-contacts row opens SettingPageActivity on its SMS invite page, chosen by the
		// PAGE_KEY extra.
		assertEquals(SettingPageActivity.PAGE_FRIEND_INVITE, sms.getIntExtra(SettingPageActivity.PAGE_KEY, 0));

		click(invite, R.id.ll_invite_qqfriends);
		// The QQ invite leaves its dialog closed, as in sharing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(invite, R.id.ll_invite_webchat);
		assertEquals(invite.getString(R.string.share_fail), MsgTestSupport.toast());
	}

	@Test
	public void weChatAnswerIsShownThenTheScreenCloses() {
		// Parallel arrays: each code must toast the text at the same index; -1 is neither cancel
		// nor denied, so it falls to the unknown text.
		int[] codes = { BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, -1 };
		int[] texts = { R.string.errcode_cancel, R.string.errcode_deny, R.string.errcode_unknown };
		for (int i = 0; i < codes.length; i++) {
			// A fresh activity per code, because each answer finishes the screen.
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
			// An anonymous subclass with no members of its own carries just the errCode.
			BaseResp resp = new BaseResp() {
			};
			resp.errCode = codes[i];
			entry.onResp(resp);
			assertEquals(entry.getString(texts[i]), MsgTestSupport.toast());
			assertTrue(entry.isFinishing());
		}
	}

	/** A tap on a row, and the main looper run for the answer. */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
