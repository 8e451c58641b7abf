/*
 * Holds one shared configuration object that keeps an Android Context, along with static
 * preference keys, their defaults and static readers for ear and microphone gain. getInstance
 * creates the single instance on its first call, and getVoiceConfig returns that instance, or null
 * if getInstance has not run yet. The gain readers choose which stored key to read from
 * SIPConfig's headset and bluetooth state.
 */
package com.garlero.voice;

import android.content.Context;

import com.garlero.sip.SIPConfig;
import com.meldator.common.PreferencesUtil;

public class VoiceConfig {
	public static boolean LOG_ENABLE = false;
	private Context	context;
	private static VoiceConfig voiceConfig = null;
	public static final String CONFIG_IMPROVE = "improve";
	public static final String CONFIG_EARGAIN = "eargain";
	public static final String CONFIG_MICGAIN = "micgain";
	public static final String CONFIG_BLUETOOTH = "bluetooth";
	public static final String CONFIG_HEARGAIN = "heargain";
	public static final String CONFIG_HMICGAIN = "hmicgain";
	public static final String CONFIG_NODATA = "nodata";
	public static final String CONFIG_RINGTONE = "ringtone";
	public static final String CONFIG_SELECTWIFI = "selectwifi";

	public static final boolean DEFAULT_IMPROVE = false;
	public static final float DEFAULT_EARGAIN = 1.0f;
	public static final float DEFAULT_MICGAIN = 1.0f;
	public static final boolean DEFAULT_BLUETOOTH = false;
	public static final float DEFAULT_HEARGAIN = 1.0f;
	public static final float DEFAULT_HMICGAIN = 1.0f;
	public static final boolean DEFAULT_NODATA = false;
	public static final String  DEFAULT_SIPRINGTONE = "";
	public static final boolean  DEFAULT_SELECTWIFI = false;

	/**
	 * These three static fields start at -1; the gain readers below read the like-named fields of
	 * SIPConfig, not these.
	 */
	public static int docked = -1;
	public static int headset = -1;
	public static int bluetooth = -1;

	/**
	 * Not synchronized; the context from the first call is kept and later arguments are ignored,
	 * so setContext is the way to replace it.
	 */
	public static VoiceConfig getInstance(Context ctx)
	{
		if( voiceConfig == null ) {
			voiceConfig = new VoiceConfig(ctx);
		}
		return voiceConfig;
	}
	public static VoiceConfig getVoiceConfig()
	{
		return voiceConfig;
	}

	private VoiceConfig(Context ctx) {
		this.context = ctx;
	}
	
	public void setContext(Context ctx) {
		this.context = ctx;
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Reads the headset key when SIPConfig.headset is positive, otherwise the earpiece key; a
	 * stored value such as "abc" that Float.valueOf rejects yields 1.0.
	 */
	public static float getEarGain() {
		float eargain;
		try {
			eargain = Float.valueOf(PreferencesUtil.getString(SIPConfig.headset > 0 ? CONFIG_HEARGAIN :  CONFIG_EARGAIN,"1.0"));
		}catch (NumberFormatException ex) {
			eargain = 1.0f;
		}
		return eargain;
	}
	
	public static float getMicGain() {
		// Either a positive headset or a positive bluetooth value selects the headset microphone
		// key, e.g. bluetooth 1 with headset -1 still reads hmicgain.
		if( SIPConfig.headset > 0 || SIPConfig.bluetooth > 0 ) {
			String hmicGain = PreferencesUtil.getString(CONFIG_HMICGAIN,"1.0");
			return Float.valueOf(hmicGain);
		} else {
			String config_micgain = PreferencesUtil.getString(CONFIG_MICGAIN,"1.0");

			return Float.valueOf(config_micgain);
		}
	}
}
