/*
 * One test covers contact cards. A peer saves its vCard over its own connection, and
 * ContactInfoActivity must show it. A remark saved through SettingPageActivity page 5 must update
 * both the open card and the database. The user's own nickname, mood and photo are set through the
 * side menu, and the peer then fetches the user's vCard to confirm them. Saving goes over the
 * network, so results are polled with waitFor. The vCard helper returns null on any failure so
 * that polling continues.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.waitFor;
import static com.meldator.MsgTestSupport.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;
import com.meldator.MsgTestSupport.Peer;
import com.meldator.common.PreferencesUtil;
import com.meldator.data.ContactManager;
import com.meldator.data.DBManager;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Cards: a friend's card (ContactInfoActivity, read from the vCard) and its remark (page 5); one's
 * own nickname, mood (pages 1, 2) and photo from the side menu, saved to the vCard.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFlowTest {

	@Test
	public void cards() throws Exception {
		// External storage is reported as mounted for the whole test, photo steps included.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Peer peer = MsgTestSupport.loginWithFriend();
		String me = PreferencesUtil.getUserNumber();
		String u = peer.number;

		// the friend's card, as the friend saved it since
		VCard card = new VCard();
		// The peer writes its vCard, nickname and MOOD field, over its own connection. The card
		// opened next must show these values.
		card.setNickName("Kitty");
		card.setField("MOOD", "on holiday");
		card.save(peer.conn);
		ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, new Intent()
				.putExtra("contact", ContactManager.getInstance().getXMPPContact(u))).setup().get();
		TextView name = info.findViewById(R.id.txt_title_name);
		// The title name is filled in asynchronously, so it is polled for up to 10 s.
		assertTrue(waitFor(10000, () -> "Kitty".contentEquals(name.getText())));
		assertEquals("on holiday", text(info, R.id.tv_mood));
		assertEquals(u, text(info, R.id.tv_nnumber));

		// the remark names the friend
		info.findViewById(R.id.layout_modify_remark).performClick();
		// The remark page is built from the intent that the row click recorded.
		SettingPageActivity remark = Robolectric.buildActivity(SettingPageActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		((EditText) remark.findViewById(R.id.edit_newreamrk)).setText("Best");
		remark.findViewById(R.id.btn_title_right).performClick();
		// The card that is still open updates its title without being rebuilt.
		assertTrue(waitFor(5000, () -> "Best".contentEquals(name.getText())));
		assertEquals("Best", text(info, R.id.tv_remark));
		// Reading get(0) relies on the friend being the only stored contact.
		assertEquals("Best", DBManager.getInstance().loadXMPPContacts().get(0).getRemark());

		// own nickname and mood from the side menu
		TabActivity tab = AppTestSupport.startTabs();
		// The side menu lives in the tabs window, so its rows are found through the decor view.
		View menu = tab.getWindow().getDecorView();
		menu.findViewById(R.id.rl_nick_name).performClick();
		SettingPageActivity page = Robolectric.buildActivity(SettingPageActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		((EditText) page.findViewById(R.id.edit_newnickname)).setText("Me");
		page.findViewById(R.id.btn_title_right).performClick();
		menu.findViewById(R.id.rl_mood).performClick();
		// Each menu row starts its own SettingPageActivity, taken from the next intent recorded on
		// the tabs.
		page = Robolectric.buildActivity(SettingPageActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		((EditText) page.findViewById(R.id.edit_new_sigature)).setText("glad");
		page.findViewById(R.id.btn_title_right).performClick();
		// The check is made from the peer's side, which fetches the user's vCard until both fields
		// have arrived.
		assertTrue(waitFor(10000, () -> {
			VCard mine = vCard(peer, me);
			return mine != null && "Me".equals(mine.getNickName()) && "glad".equals(mine.getField("MOOD"));
		}));

		// own photo: picked from the gallery, cropped, saved
		menu.findViewById(R.id.rl_photo).performClick();
		// clickMenu picks the local-photo entry in the menu that the photo row opened.
		clickMenu(R.string.more_setting_local_photo);
		IntentForResult pick = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Answering the pick request with RESULT_OK and a content URI makes the tabs start the
		// crop request next.
		shadowOf(tab).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		IntentForResult crop = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop result delivers the bitmap in the "data" extra. It is filled with a single
		// opaque color, so it is not empty.
		Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		shadowOf(tab).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The photo is stored locally at once, while the vCard avatar reaches the server later and
		// is polled for.
		assertNotNull(PreferencesUtil.getUserPhoto());
		assertTrue(waitFor(10000, () -> {
			VCard mine = vCard(peer, me);
			return mine != null && mine.getAvatar() != null && mine.getAvatar().length > 0;
		}));
		peer.close();
	}

	/**
	 * Any exception while fetching becomes null, which the polling lambdas treat as "not yet".
	 */
	private static VCard vCard(Peer peer, String uNumber) {
		try {
			return peer.vCard(uNumber);
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
