/*
 * Tests the recharge and package screens that open from PayActivity, for a user who was just
 * registered and logged in. openFromPay clicks an entry, checks the launched class, and builds
 * that activity from the recorded intent. toast and dialogText read the text of the latest custom
 * toast and dialog. payWithAlipay starts an order and polls dialogText until the pay_fail text
 * appears. Backend answers arrive asynchronously, so every check that follows a request goes
 * through waitFor with the WAIT limit.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.registerAndLogin;
import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.http.HTTPUtil;
import com.meldator.http.result.WareInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Recharge and packages from PayActivity for a new user, against the stand-in backend: the lists
 * load, an Alipay order is made and the payment answers unpaid, and buying from the empty balance
 * is refused (701).
 */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
	/**
	 * Polling limit in milliseconds for every backend answer in this class.
	 */
	private static final long WAIT = 20000;

	/** Clicks the PayActivity entry and starts the activity it opens. */
	private static Activity openFromPay(int entry, Class<? extends Activity> expected) {
		Activity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
		pay.findViewById(entry).performClick();
		Intent intent = shadowOf(pay).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The activity is built from the recorded intent, so it receives the same extras that the
		// real start would give it.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Reads the text from the app's own toast layout. With no toast yet it returns null, so
		// waitFor keeps polling instead of throwing.
		return t == null ? null
				: ((TextView) t.getView().findViewById(R.id.tv_toast_content)).getText().toString();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// No dialog, or a dialog without tv_menu_content, both yield null.
		TextView tv = d == null ? null : (TextView) d.findViewById(R.id.tv_menu_content);
		return tv == null ? null : tv.getText().toString();
	}

	/** Pays with Alipay: the order is made, and the payment ends unpaid. */
	private static void payWithAlipay(Activity a) {
		String fail = a.getString(R.string.pay_fail);
		a.findViewById(R.id.rl_alipay).performClick();
		assertTrue("no unpaid answer, last dialog " + dialogText(),
				waitFor(WAIT, () -> fail.equals(dialogText())));
		// An unpaid answer must leave the paying activity open.
		assertTrue(!a.isFinishing());
	}

	@Test
	public void rechargeAmountsAndUnpaidOrder() throws Exception {
		registerAndLogin("secret1");
		Activity a = openFromPay(R.id.ll_recharge, RechargeActivity.class);
		ListView list = (ListView) a.findViewById(R.id.RechargeListView);
		assertTrue("no amounts", waitFor(WAIT, () -> list.getVisibility() == View.VISIBLE));
		// The list items are strings: position 0 holds "10" and position 3 holds "50".
		assertEquals("10", list.getItemAtPosition(0));
		// a tap on 50元 moves the check mark there
		assertEquals("50", list.getItemAtPosition(3));
		// Scrolling to the top and idling lays out the rows, so row 3 has a child view that row
		// can return.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// With the first visible position at 0, position 3 maps to child 3. The click passes that
		// view, the position and the id.
		list.performItemClick(row(list, 3), 3, 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Check marks are compared by the resource id their background drawable was created from.
		assertEquals(R.drawable.icon_recharge_uncheck, checkMark(list, 0));
		assertEquals(R.drawable.icon_recharge_checked, checkMark(list, 3));
		payWithAlipay(a);
	}

	/** The row of position i on screen. */
	private static View row(ListView list, int i) {
		// Positions are turned into child indexes by subtracting the first visible position. A row
		// that is off screen gives null.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** The drawable the check mark of row i shows. */
	private static int checkMark(ListView list, int i) {
		return shadowOf(row(list, i).findViewById(R.id.img_check).getBackground()).getCreatedFromResId();
	}

	@Test
	public void packagesListBalanceRefusedAndUnpaidOrder() throws Exception {
		registerAndLogin("secret1");
		Activity list = openFromPay(R.id.ll_package, PackageActivity.class);
		ListView wares = (ListView) list.findViewById(R.id.PackageListView);
		assertTrue("no packages", waitFor(WAIT, () -> wares.getCount() > 0));
		WareInfo ware = (WareInfo) wares.getItemAtPosition(0);
		// The click is made by position with no row view. The started intent must carry the ID of
		// the WareInfo at position 0.
		wares.performItemClick(null, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ware.getID(),
				((WareInfo) intent.getSerializableExtra(WareInfo.KEY_WARE_ENTITY)).getID());
		Activity a = Robolectric.buildActivity(PackagePayActivity.class, intent).setup().get();
		assertEquals(ware.getName(), ((TextView) a.findViewById(R.id.tv_package_name)).getText());

		a.findViewById(R.id.rl_account_pay).performClick();
		// The expected refusal text is looked up under 701 in HTTPUtil.errMap. A new user's empty
		// balance must produce exactly that toast.
		String refused = HTTPUtil.errMap.get(701);
		assertTrue("no 701, last toast " + toast(), waitFor(WAIT, () -> refused.equals(toast())));
		// After the refusal, an Alipay order can still be made from the same activity.
		payWithAlipay(a);
	}
}
