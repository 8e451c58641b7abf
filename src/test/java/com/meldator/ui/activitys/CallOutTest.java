/*
 * Places an outgoing call from the dial pad through the app and a test SIP server, and checks both
 * the UI and the audio path. A fake microphone feeds a 400 Hz sine wave. A listener on the speaker
 * counts loud and silent frames in the shared `loud` and `silent` fields. The media checks read
 * those counts together with the server's RTP counters. The proximity sensor has to be registered
 * before the call starts, and `tearDown` removes the audio hooks so they do not carry over into
 * other tests.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.waitFor;
import static com.meldator.SipTestSupport.callTo;
import static com.meldator.SipTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.sip.SIPConfig;
import com.garlero.vphone.R;
import com.meldator.MsgTestSupport;
import com.meldator.SipTestSupport;
import com.meldator.UApplication;
import com.meldator.core.UCore;
import com.meldator.data.CallLogManager;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

/**
 * A call out from the dial pad of the main screen, through CallActivity, SIPCore and the SIP
 * server: refused input first, then a call that rings, is answered, carries RTP both ways, sends a
 * DTMF key, mutes, switches the speaker, opens the in-call contact list and ends with a call log
 * of its duration; then a busy number ends with its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CallOutTest {

	/** Frames the speaker played: loud ones (the echoed tone) and silent ones. */
	private volatile int loud, silent;

	/**
	 * Takes each written buffer as 16-bit little-endian samples and keeps the largest absolute
	 * sample. Each buffer counts as loud if that peak is above 2000, and as silent otherwise.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
		int peak = 0;
		for (int i = 0; i + 1 < data.length; i += 2) {
			// The low byte is masked so it adds no sign bits; the high byte shifted left 8 carries
			// the sign. For example, bytes 0x40, 0x1F make 0x1F40 = 8000.
			peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
		}
		if (peak > 2000) {
			loud++;
		} else {
			silent++;
		}
	};

	@After
	public void tearDown() {
		// The audio listener and the record source are static shadow state, so they are removed
		// here or later tests would still see them.
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
	}

	private static void click(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content)).getText().toString();
	}

	private static Intent started() {
		return shadowOf(UApplication.getApplication()).getNextStartedActivity();
	}

	private static boolean logged(String number, int type, int minDuration) {
		for (UCallLog l : CallLogManager.getInstance().getCallLogs(number)) {
			if (l.getType() == type && l.getDuration() >= minDuration) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void dialPadCall() throws Exception {
		// the microphone hears a 400 Hz tone; the speaker's frames are counted
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Sample counter kept across reads, so the sine wave continues with no break between
			// buffers.
			int t;

			@Override
			public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++) {
					// At 8000 samples per second, 400 Hz gives 20 samples per cycle, with a peak
					// of 8000, well above the speaker's loud threshold of 2000.
					buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * t++ / 8000));
				}
				// Every call fills all n requested samples.
				return n;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
		// the phone's address book: one contact
		MsgTestSupport.Contacts.setUp("7", "张三", "13800138000");

		TabActivity tab = SipTestSupport.loginOnTabs("pw0001");
		Activity phone = tab.getLocalActivityManager().getActivity("PhoneActivity");
		// Drains activity starts left over from login, so `started()` next returns only what this
		// test causes.
		while (started() != null) {
			// earlier screens
		}

		// refused on the dial pad: an empty number, a malformed one
		click(phone, R.id.call_ll_id);
		assertEquals("您拨打的号码,不能为空!", toast());
		// A two-digit number is refused with the malformed-number toast, and no activity starts.
		click(phone, R.id.d_one, R.id.d_two, R.id.call_ll_id);
		assertEquals("您拨打的号码有误,请查询后再拨!", toast());
		assertNull(started());
		// Two deletes remove "1" and "2", so the real number below is typed into an empty pad.
		click(phone, R.id.btn_del_id, R.id.btn_del_id);

		// the phone has a proximity sensor (far reads 5)
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// A maximum range of 5 makes 5 the "far" reading and 0 the "near" one.
		shadowOf(proximity).setMaximumRange(5);
		ShadowSensorManager sensors = shadowOf((SensorManager) phone.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(proximity);

		// the call: rings (ringback), is answered, counts its time
		String number = "02087654321";
		click(phone, R.id.d_zero, R.id.d_two, R.id.d_zero, R.id.d_eight, R.id.d_seven, R.id.d_six, R.id.d_five,
				R.id.d_four, R.id.d_three, R.id.d_two, R.id.d_one, R.id.call_ll_id);
		Intent intent = started();
		assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
		CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		TextView status = call.findViewById(R.id.tv_call_status);
		// The status shows the calling text only once the call is answered, so this waits up to 10
		// s for the server to ring and answer.
		assertTrue("not answered", waitFor(10000, () -> status.getText().toString().startsWith(call.getString(R.string.calling))));
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		assertTrue("no ringback", tones.stream().anyMatch(t -> t.type() == ToneGenerator.TONE_SUP_RINGTONE));

		// RTP both ways: the server echoes the tone, the speaker plays it
		assertTrue("no RTP", waitFor(5000, () -> loud > 10 && field(callTo(number), "rtp-out") > 10));

		// near the ear (0, the first reading and a repeated one) the screen is blacked out, far (5) shown
		View black = call.findViewById(R.id.rl_call_blackview);
		// The repeated 0 checks that a second "near" reading keeps the black view shown instead of
		// toggling it.
		for (float x : new float[] { 0, 5, 0, 0, 5 }) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { x }).build());
			assertEquals(x == 0 ? View.VISIBLE : View.GONE, black.getVisibility());
		}

		// a key of the in-call pad goes as DTMF
		click(call, R.id.call_keyoard_up_img, R.id.call_d_five);
		assertTrue("no DTMF", waitFor(5000, () -> callTo(number).contains(" dtmf=5")));

		// a second dial (as a call screen posts it) leaves this call up: a later key still goes
		UCore.getInstance().postCoreEvent(UCore.U_CALL_OUT, "02011112222");
		click(call, R.id.call_d_seven);
		// "dtmf=57" shows the later key reached the same call, in order after the first, so the
		// posted second dial did not replace it.
		assertTrue("call dropped", waitFor(5000, () -> callTo(number).contains(" dtmf=57")));
		assertFalse(call.isFinishing());

		// mute: the echo falls silent; speaker on
		silent = 0;
		click(call, R.id.dail_connected_mute, R.id.dail_connected_sound);
		assertTrue("not muted", waitFor(3000, () -> silent > 5));
		AudioManager am = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(am.isSpeakerphoneOn());

		// the in-call contact list shows the address book
		click(call, R.id.dail_connected_address_up);
		Intent list = started();
		assertEquals(ShowContactActivity.class.getName(), list.getComponent().getClassName());
		ShowContactActivity contacts = Robolectric.buildActivity(ShowContactActivity.class, list).setup().get();
		ListView lv = contacts.findViewById(R.id.contact_listview);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("张三", ((UContact) lv.getAdapter().getItem(0)).getName());

		// hang up after 2 s: BYE, the screen closes, the log has the duration
		assertTrue(waitFor(5000, () -> status.getText().toString().compareTo(call.getString(R.string.calling) + "00:00:02") >= 0));
		click(call, R.id.dail_connected_end_up);
		assertTrue(call.isFinishing());
		assertTrue(waitFor(5000, () -> callTo(number).contains(" state=ended-by-app ")));
		// The log must record a duration of at least the 2 s waited for above.
		assertTrue("no call log", waitFor(5000, () -> logged(number, UCallLog.CALL_OUT, 2)));

		// a busy number: the call fails with its dialog, which closes the screen
		String busy = "000486";
		click(phone, R.id.d_zero, R.id.d_zero, R.id.d_zero, R.id.d_four, R.id.d_eight, R.id.d_six, R.id.call_ll_id);
		CallActivity failed = Robolectric.buildActivity(CallActivity.class, started()).setup().get();
		assertTrue("no dialog", waitFor(10000, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()));
		// The server answers this number with SIP 486, and the dialog shows the text SIPConfig
		// maps to RR_BUSY.
		assertEquals(486, field(callTo(busy), "code"));
		TextView desc = ShadowDialog.getLatestDialog().findViewById(R.id.tv_menu_content);
		assertEquals(SIPConfig.callRR.get(SIPConfig.RR_BUSY), desc.getText().toString());
		// The failed screen stays open while its dialog shows and finishes only when the dialog's
		// right button is pressed.
		assertFalse(failed.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_right).performClick();
		assertTrue(failed.isFinishing());
		// A failed call still stores an outgoing log, with any duration.
		assertTrue(waitFor(5000, () -> logged(busy, UCallLog.CALL_OUT, 0)));
	}
}
