/*
 * Drives call audio through one of two media backends chosen once, during construction: GIPSVoice
 * when the SDK level is above 6 and its library initializes, otherwise SimpleVoice. start and stop
 * bracket a media session under the instance lock and hold CPU and Wi-Fi locks while it runs. In
 * GIPS mode the call volume is saved at start and restored at stop unless the user adjusted it
 * meanwhile. Other methods route speaker, mute and audio mode to the active backend and handle
 * incoming ring, vibration, dialpad tones and the ringback tone.
 */
package com.garlero.voice;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.garlero.sip.SIPConfig;
import com.garlero.sip.SIPEngine;
import com.garlero.voice.codec.Codecs;
import com.garlero.voice.gips.GIPSVoice;
import com.garlero.voice.simple.RTPStreamReceiver;
import com.garlero.voice.simple.SimpleVoice;
import com.garlero.voice.tools.VoiceUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.ULogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class VoiceEngine {

	private static final String LOG_TAG = "VoiceEngine";

	public static final int VOICE_SIMPLE = 0;
	public static final int VOICE_GIPS = 1;
	public static final int VOICE_SPEEX = 2;

	/**
	 * Static and set only in the constructor; every routing decision below branches on it.
	 */
	public static int voiceMode = VOICE_SIMPLE;

	/**
	 * Read as delay, on, off in milliseconds: startRing repeats from index 1 for an endless
	 * one-second on/off cycle, while vibrator passes -1 for a single one-second buzz.
	 */
	private static final long[] vibratePattern = new long[] { 0, 1000, 1000, };

	/**
	 * Filled by the constructor; maps dialpad characters to DTMF tones, with '#' and '*' as the
	 * pound and star tones.
	 */
	private static final HashMap<Character, Integer> toneMap = new HashMap<Character, Integer>();

	private GIPSVoice gipsVoice = null;
	private SimpleVoice simpleVoice = null;

	private VoiceConfig voiceConfig;
	/**
	 * Records whether playout was requested, so a later start with playout=true on a running
	 * session can turn it on.
	 */
	private boolean bPlayout = true;
	private int nSDKVer;

	private boolean adjustVolume = false;

	private AudioManager audioManager;
	private ToneGenerator toneGenerator;
	private ToneGenerator ringbackPlayer;

	private MediaPlayer ringPlayer;
	private Vibrator vVibrator;
	private PowerManager.WakeLock pwLock;
	private WifiManager.WifiLock wwLock;
	private boolean bStart = false;
	/**
	 * Call volume saved by maximizeVolume; restoreVolume treats -1 as nothing to restore.
	 */
	private int nCurVolume;

	private static VoiceEngine voiceEngine = null;
	/**
	 * The first caller's context is passed to VoiceConfig; later calls return the same engine
	 * regardless of ctx.
	 */
	public static synchronized VoiceEngine getInstance(Context ctx) {
		if (voiceEngine == null) {
			voiceEngine = new VoiceEngine(ctx);
		}

		return voiceEngine;
	}
	
	public static VoiceEngine getVoiceEngine() {
		return voiceEngine;
	}

	private VoiceEngine(Context ctx) {
		voiceConfig = VoiceConfig.getInstance(ctx);
		this.nSDKVer = Integer.parseInt(Build.VERSION.SDK);

			// Only SDK levels above 6 try the GIPS library; if initLib returns false the engine
			// falls back to the simple backend for its whole lifetime.
			if (nSDKVer > 6) {

				if(null == gipsVoice)
					gipsVoice = new GIPSVoice(ctx);

				boolean bRet = gipsVoice.initLib();
				if (bRet) {
					voiceMode = VoiceEngine.VOICE_GIPS;
				} else {
					voiceMode = VoiceEngine.VOICE_SIMPLE;
				}
			} else {
				voiceMode = VoiceEngine.VOICE_SIMPLE;
			}

		this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// ToneGenerator volume is on a 0 to 100 scale, so a ring stream maximum of 7 gives 56.
		this.toneGenerator = new ToneGenerator(AudioManager.STREAM_RING,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * 8);

		toneMap.put('1', ToneGenerator.TONE_DTMF_1);
		toneMap.put('2', ToneGenerator.TONE_DTMF_2);
		toneMap.put('3', ToneGenerator.TONE_DTMF_3);
		toneMap.put('4', ToneGenerator.TONE_DTMF_4);
		toneMap.put('5', ToneGenerator.TONE_DTMF_5);
		toneMap.put('6', ToneGenerator.TONE_DTMF_6);
		toneMap.put('7', ToneGenerator.TONE_DTMF_7);
		toneMap.put('8', ToneGenerator.TONE_DTMF_8);
		toneMap.put('9', ToneGenerator.TONE_DTMF_9);
		toneMap.put('0', ToneGenerator.TONE_DTMF_0);

		toneMap.put('#', ToneGenerator.TONE_DTMF_P);
		toneMap.put('*', ToneGenerator.TONE_DTMF_S);
	}

	public void setContext(Context ctx) {
		voiceConfig.setContext(ctx);
	}

	public boolean init() {
		return true;
	}

	public boolean start(int localPort, String remoteAddr, int remotePort, Codecs.Map cm) {
		return start(localPort, remoteAddr, remotePort, cm, true);
	}

	/**
	 * Always returns true. A second call while started does not restart media; it can only switch
	 * playout from off to on, never the reverse.
	 */
	public boolean start(int localPort, String remoteAddr, int remotePort, Codecs.Map cm, boolean playout) {
		synchronized (this) {

			wakeLock(true);

			if (playout){
				Log.v(LOG_TAG, "start(playout=true)");
			}else{
				Log.v(LOG_TAG, "start(playout=false)");
			}

			if (bStart) {
				Log.v(LOG_TAG, "if (bStart) {...");

				if (!bPlayout && playout) {
					if (voiceMode == VoiceEngine.VOICE_GIPS) {
						Log.v(LOG_TAG, "start:startPlayout");
						if(null != gipsVoice)
						gipsVoice.startPlayout();
					}
					bPlayout = true;
				}
				return true;
			} else {
				bPlayout = playout;

				if (voiceMode == VoiceEngine.VOICE_GIPS) {

					// Saves the current voice-call volume before raising it to the maximum, so
					// stop can put it back.
					maximizeVolume();

					Log.v(LOG_TAG, "before gipsVoice.start");

					gipsVoice.start(localPort, remoteAddr, remotePort, cm.codec.number(), playout);

					Log.v(LOG_TAG, "after gipsVoice.start");

				} else {
					Log.v(LOG_TAG, "before simpleVoice.startMedia();");

					// An existing SimpleVoice is reused; stop sets it to null so the next start
					// builds one with the new ports and codec.
					if(null == simpleVoice)
					simpleVoice = new SimpleVoice(localPort, remoteAddr, remotePort, cm);

					simpleVoice.startMedia();

					Log.v(LOG_TAG, "after simpleVoice.startMedia();");
				}

				if (VoiceConfig.LOG_ENABLE) {
					Log.d(LOG_TAG, "start end");
				}
				bStart = true;
				return true;
			}
		}
	}

	public void stop() {
		synchronized (this) {

			// The locks are released even if no session was started.
			wakeLock(false);

			ULogger.i("VoiceEngine", "stop media\t");

			if (VoiceConfig.LOG_ENABLE) {
				Log.d(LOG_TAG, "stop...");
			}
			if (bStart) {
				if (VoiceConfig.LOG_ENABLE) {
					Log.d(LOG_TAG, "bStart,so stop! ");
				}
				if (voiceMode == VoiceEngine.VOICE_GIPS) {

                    ULogger.i("VoiceEngine", "stop media,voiceMode is VOICE_GIPS\t");
					// gipsVoice.stop runs on its own thread so stop returns without waiting for
					// it; restoreVolume therefore runs while the backend may still be stopping.
					new Thread() {
						public void run() {
							gipsVoice.stop();
						}
					}.start();

					restoreVolume();
				} else {
					if (simpleVoice != null) {
                        ULogger.i("VoiceEngine", "stop media,voiceMode is simpleVoice\t");
						simpleVoice.stopMedia();
						simpleVoice = null;
					}
				}
			}
			// Cleared in every case, so the next start begins a fresh session and restoreVolume is
			// allowed again.
			bStart = false;
			adjustVolume = false;
		}
	}

	/**
	 * Leaves bStart unchanged and only terminates the GIPS backend; the simple backend is left as
	 * it is.
	 */
	public void destroy() {
		wakeLock(false);
		if (voiceMode == VoiceEngine.VOICE_GIPS) {
			gipsVoice.terminate();
		}
	}

	/**
	 * Clears the user volume flag, then turns speaker and mute off on whichever backend is active.
	 */
	public void reset() {
		adjustVolume = false;
		setSpeaker(false);
		setMute(false);
	}

	public void setSpeaker(boolean on) {
		if (voiceMode == VoiceEngine.VOICE_SIMPLE) {
			if (simpleVoice != null) {
				simpleVoice.setSpeaker(on);
			}
			// On devices whose SIPConfig.devMode starts with "ZTE", the in-call audio mode is set
			// to the opposite of the speaker state: speaker on selects MODE_NORMAL.
			if (SIPConfig.devMode.startsWith("ZTE")) {
				setAudioMode(!on);
			}
		} else {
			SetPlayoutSpeaker(on);
		}
	}

	/**
	 * Raises GIPS playout gain eightfold for the loudspeaker, then routes audio by device: API 3
	 * and 4 switch audio mode instead of the speakerphone, Samsung on API 5 to 7 pairs the
	 * speakerphone with a mode change in a fixed order, and everything else only toggles the
	 * speakerphone. Always returns 0.
	 */
	private int SetPlayoutSpeaker(boolean loudspeakerOn) {

		if (loudspeakerOn) {
			gipsVoice.setVolumeRaise(8.0);
		} else {
			gipsVoice.setVolumeRaise(1.0);
		}

		final int apiLevel = Integer.parseInt(Build.VERSION.SDK);

		if ((3 == apiLevel) || (4 == apiLevel)) {
			if (loudspeakerOn) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		} else if (android.os.Build.BRAND.equals("Samsung") || android.os.Build.BRAND.equals("samsung")) {
			if ((5 == apiLevel) || (6 == apiLevel) || (7 == apiLevel)) {
				if (loudspeakerOn) {
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(loudspeakerOn);
				} else {
					audioManager.setSpeakerphoneOn(loudspeakerOn);
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}
			} else {
				audioManager.setSpeakerphoneOn(loudspeakerOn);
			}
		} else {
			audioManager.setSpeakerphoneOn(loudspeakerOn);
		}

		return 0;
	}

	/*
	 * Returns the cached ring back tone file, copied from the assets on first use.
	 */
	public String getToneFileName() {
		Context context = voiceConfig.getContext();
		File f = context.getCacheDir();
		String szToneFile = f.getAbsolutePath() + "/" + "ringback.wav";
		File file = new File(szToneFile);

		// The asset is copied only when the cache file is missing, so later calls reuse the copy;
		// an IOException leaves the returned path blank.
		if (!file.exists()) {
			AssetManager assetManager = context.getAssets();
			// Copy the file
			try {
				InputStream in = assetManager.open("ringback.wav");
				file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				byte[] data = VoiceUtil.InputStreamToByte(in);

				out.write(data);
				out.close();
			} catch (IOException e) {
				szToneFile = "";
				// It's OK, if we do not send RingTone
			}
		}

		return szToneFile;
	}

	/**
	 * Only GIPS mode sends a tone file; in simple mode this does nothing.
	 */
	public void sendRingTone() {
		if (voiceMode == VoiceEngine.VOICE_GIPS) {
			String szToneFileName = getToneFileName();
			if(null != gipsVoice)
			gipsVoice.playTone(szToneFileName);
		}
	}

	public void stopSendRingTone() {
		if (voiceMode == VoiceEngine.VOICE_GIPS) {
			if( gipsVoice != null ) {
				gipsVoice.stopPlayTone();
			}
		}
	}

	/**
	 * The connect case plays the pattern once, a one-second buzz, and the other case a 200 ms
	 * buzz; each is gated by its own stored setting.
	 */
	public void vibrator( boolean connect ) {
		if(vVibrator == null) {
			vVibrator = (Vibrator)voiceConfig.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		}

		if( connect ) {
			if( PreferencesUtil.getBoolean("setting_connect_vibrate", false) ) {
				vVibrator.vibrate(vibratePattern, -1);
			}
		} else {
			if( PreferencesUtil.getBoolean("setting_dial_vibrate", false) ) {
				vVibrator.vibrate(200);
			}
		}
	}

	/**
	 * Vibrates only if both this dial preference and the setting checked inside vibrator are on.
	 */
	public void dialVibrator(boolean connect) {
		if( PreferencesUtil.getDialVibrate() ) {
			vibrator( connect);
		}
	}

	/**
	 * Same double gate as dialVibrator, but with the call-connected preference as the outer check.
	 */
	public void callOKVibrator(boolean connect) {
		if( PreferencesUtil.getCallOKVibrate() ) {
			vibrator( connect);
		}
	}

	/**
	 * stopTone first, so a fast second key press cuts off the previous 250 ms tone instead of
	 * overlapping it.
	 */
	public void playKeyTone(char dtmfCode) {
		if ( PreferencesUtil.getDialSound() ) {
			if (toneGenerator != null) {
				toneGenerator.stopTone();
				toneGenerator.startTone(toneMap.get(dtmfCode), 250);
			}
		}
	}

	public void setMute(boolean on) {
		if (voiceMode == VoiceEngine.VOICE_GIPS) {
			if( gipsVoice != null ) {
				gipsVoice.muteMic(on);
			}
		} else {
			if (simpleVoice != null) {
				simpleVoice.muteMedia(on);
			}
		}
	}

	/**
	 * Only the simple backend uses this; RTPStreamReceiver.audioMode holds the current mode, and
	 * setMode is called only when the mode changes.
	 */
	public void setAudioMode(boolean on) {
		if (voiceMode == VoiceEngine.VOICE_SIMPLE) {
			int mode;
			if (on) {
				mode = AudioManager.MODE_IN_CALL;
			} else {
				mode = AudioManager.MODE_NORMAL;
			}
			if (RTPStreamReceiver.audioMode != mode) {
				RTPStreamReceiver.audioMode = mode;
				if (simpleVoice != null) {
					simpleVoice.setMode(on);
				}
			}
		}
	}

	/**
	 * Idempotent: on starts a tone only when none is playing, off stops only an existing one. The
	 * tone volume is 200 times the ear gain, e.g. a gain of 0.5 gives 100.
	 */
	public void ringback(boolean on) {
		synchronized (this) {
			if (on && ringbackPlayer == null) {
				// Bluetooth routing follows the stored preference before the tone starts.
				RTPStreamReceiver.enableBluetooth(PreferencesUtil.getBoolean(VoiceConfig.CONFIG_BLUETOOTH, VoiceConfig.DEFAULT_BLUETOOTH));
				ringbackPlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
						(int) (200 * VoiceConfig.getEarGain()));
				ringbackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
			} else if (!on && ringbackPlayer != null) {
				ringbackPlayer.stopTone();
				ringbackPlayer.release();
				ringbackPlayer = null;

				// call state 0: no call in progress
				if( SIPEngine.getSIPEngine().getCallState() == SIPEngine.CALLSTATE_IDLE ) {
					RTPStreamReceiver.enableBluetooth(false);
				}
			}
		}
	}

	public void startRing() {
		Context context = voiceConfig.getContext();
		int ringerMode = audioManager.getRingerMode();
		int vibrateMode = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

		if (vVibrator == null)
			vVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		/*
		 *  RINGER_MODE_SILENT == 0
    	 *  RINGER_MODE_VIBRATE == 1
    	 *  RINGER_MODE_NORMAL == 2
    	 */

		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE
				|| (ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateMode == AudioManager.VIBRATE_SETTING_ON)) {
			vVibrator.vibrate(vibratePattern, 1);
		}

		int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		// The ring plays only when the ring stream volume is above zero and the ringtone
		// preference is not empty; the player itself always uses the system default ringtone URI,
		// not the stored value.
		if (volume > 0) {
			String ringtoneUri;
			ringtoneUri = PreferencesUtil.getString(VoiceConfig.CONFIG_RINGTONE,
					Settings.System.DEFAULT_RINGTONE_URI.toString());
			if (!TextUtils.isEmpty(ringtoneUri)) {
				ringPlayer = new MediaPlayer();
				Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				try {
					ringPlayer.setDataSource(context, alert);
				} catch (Exception e) {
					e.printStackTrace();
				}

				ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				ringPlayer.setLooping(true);
				// If prepare or start throws, the error is printed and ringPlayer stays assigned,
				// so stopRing still releases it.
				try {
					ringPlayer.prepare();
					ringPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void stopRing() {
		if (vVibrator != null) {
			vVibrator.cancel();
			// Cleared so vibrator and startRing fetch the service again on next use.
			vVibrator = null;
		}

		if (ringPlayer != null) {
			ringPlayer.stop();
			ringPlayer.release();
			ringPlayer = null;
		}
	}

	/**
	 * Only GIPS mode adjusts volume here; it returns false otherwise so the caller can handle the
	 * key. The flag stops restoreVolume from overwriting the level the user chose.
	 */
	public boolean adjustVolume(boolean up) {
		if (voiceMode == VoiceEngine.VOICE_GIPS) {
			adjustVolume = true;
			if (up)
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			else
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

			return true;
		}

		return false;
	}

	private void maximizeVolume() {
		nCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
	}

	private void restoreVolume() {
		if (!adjustVolume) {
			// Puts back the volume saved by maximizeVolume unless the user adjusted it during the
			// call, then marks the saved value as used.
			if (nCurVolume != -1) {
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurVolume, 0);
			}
			nCurVolume = -1;
		}
	}

	/**
	 * pwLock doubles as the guard for both locks: acquiring happens only when it is null, and
	 * releasing only when it is set. The Wi-Fi lock is not reference counted, so one release frees
	 * it however many times it was acquired.
	 */
	synchronized public void wakeLock(boolean on) {

		if (on) {
			if (pwLock == null) {
				Context context = voiceConfig.getContext();
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

				// A partial wake lock keeps the CPU running with the screen off, and the
				// high-performance Wi-Fi lock keeps the radio active for media packets.
				pwLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "uCaller.VoiceCore");
				pwLock.acquire();

				wwLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "uCaller.VoiceCore");
				wwLock.setReferenceCounted(false);
				wwLock.acquire();
			}
		} else {
			if (pwLock != null) {
				if (pwLock.isHeld()) {
					pwLock.release();
				}
				pwLock = null;

				if (wwLock != null && wwLock.isHeld()) {
					wwLock.release();
				}
				wwLock = null;
			}
		}
	}
}
