/*
 * Each method forwards to the same-level android.util.Log call only while
 * PreferencesUtil.LOG_ENABLE is true. The flag is read on every call, so changing it takes effect
 * at once.
 */
package com.meldator.common;

import android.util.Log;

/**
 * 日志输出，受 PreferencesUtil.LOG_ENABLE 开关控制
 */
public class ULogger {

	public static void v(String tag, String msg) {
		if (PreferencesUtil.LOG_ENABLE) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (PreferencesUtil.LOG_ENABLE) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (PreferencesUtil.LOG_ENABLE) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (PreferencesUtil.LOG_ENABLE) {
			Log.e(tag, msg);
		}
	}
}
