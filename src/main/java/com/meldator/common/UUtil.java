/*
 * Static helpers shared across the app. Number helpers all normalise through getValidNumber, and
 * the matching and validity checks build on it. Names are split by getPinyinParts into pinyin
 * parts; full pinyin, initials and, via letterConverNum, T9 digit strings are derived from those
 * parts for contact search, and formatHtml highlights what a T9 input matched. Date helpers
 * classify times with daysBefore, measured against local midnight, and file helpers keep
 * everything under a vPhone directory on external storage. The only shared mutable state is the
 * screen size, the last click time and one audio-focus listener.
 */
package com.meldator.common;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.data.MsgLogManager;
import com.meldator.data.cell.UContact;
import com.meldator.data.sns.ShareMsgManager;
import com.meldator.http.result.ShareMessage;
import com.meldator.ui.activitys.StartActivity;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Shared static helpers: numbers, pinyin and T9 search, dates, files on external storage,
 * keyboard and photos, notifications, audio and SMS.
 */
public class UUtil {

	private static final String LOG_TAG = "UUtil";

	/** 外部存储上的应用目录 */
	private static final String APP_DIR = "vPhone";
	/** 语音文件后缀 */
	private static final String AUDIO_SUFFIX = ".wav";
	/** 录音所需的最小剩余空间 */
	private static final long MIN_FREE_SPACE = 1024 * 1024;

	/** 通知id: 新消息/未接来电(即 showMsgNotification 的 type 1) */
	private static final int NOTIFY_TYPE_MSG = 1;
	/** 通知id: 通话 */
	private static final int NOTIFY_ID_CALL = 100;
	/**
	 * Channel id passed to createNotificationChannel and the builder on Android O and later, so
	 * all notifications share one channel.
	 */
	private static final String NOTIFY_CHANNEL = "vphone";

	/** T9键盘: a-z 对应的数字 */
	private static final String T9_KEYS = "22233344455566677778889999";

	/**
	 * Basic CJK ideograph range. checkCN accepts a string containing any one such character, while
	 * isChinese requires every character to be one.
	 */
	private static final Pattern CN_PATTERN = Pattern.compile("[\u4e00-\u9fa5]");
	/**
	 * 5 to 11 digits in total: one non-zero digit followed by 4 to 10 more. For example, "10000"
	 * matches and "01234" does not.
	 */
	private static final Pattern QQ_PATTERN = Pattern.compile("[1-9][0-9]{4,10}");
	private static final Pattern EMAIL_PATTERN = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

	private static int screenWidth; // 屏幕宽度
	private static int screenHeight; // 屏幕高度
	/**
	 * Shared by every caller of isFastDoubleClick, so a tap on one view counts against a tap on
	 * another; 0 means no click has been accepted yet.
	 */
	private static long lastClickTime; // 上次有效点击的时间

	/**
	 * Static format used by getCharPinyin: lowercase, no tone marks, and ü written as v.
	 */
	private static HanyuPinyinOutputFormat pyFormat = new HanyuPinyinOutputFormat();
	static {
		pyFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		pyFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		pyFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Does nothing on focus changes. It exists so that requestAudioFocus and abandonAudioFocus in
	 * muteAudioFocus receive the same listener instance, which is how the system pairs a request
	 * with its release.
	 */
	private static AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	// ------------------------------------------------------------------ 号码

	/**
	 * 规范号码: 去掉空格、'-'、括号及 +86/0086 前缀，字母与 '*' '#' 保留
	 * @param number
	 * @return 规范后的号码，null 返回 ""
	 */
	public static String getValidNumber(String number) {
		if (number == null) {
			return "";
		}
		// Only these four characters are removed; dots stay, as do the characters the doc
		// mentions.
		String num = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
		// The prefix check runs after stripping, so "+86 138-0000-0000" becomes "13800000000".
		// Only one prefix is removed, and a bare leading "86" is kept.
		if (num.startsWith("+86")) {
			num = num.substring(3);
		} else if (num.startsWith("0086")) {
			num = num.substring(4);
		}
		return num;
	}

	/**
	 * 取 JID 中 '@' (或资源 '/') 之前的号码，普通号码原样返回
	 */
	public static String getUNumber(String jid) {
		if (TextUtils.isEmpty(jid)) {
			return jid;
		}
		// '@' is looked for first: "123@host/res" gives "123", "123/res" gives "123", and "123"
		// stays whole.
		int index = jid.indexOf('@');
		if (index < 0) {
			index = jid.indexOf('/');
		}
		return index < 0 ? jid : jid.substring(0, index);
	}

	/**
	 * 呼叫前整理号码: 规范后只保留数字、'+'、'*'、'#'，重复调用结果不变
	 */
	public static String adjustNumber(String number) {
		// getValidNumber runs first, so a leading +86 is gone before the filter. For example, "+86
		// 138 0000 0000" gives "13800000000", "+1 (555)" gives "+1555", and letters are dropped.
		String num = getValidNumber(number);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < num.length(); i++) {
			char c = num.charAt(i);
			if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 两个电话号码规范后相同，或只差 86 前缀
	 */
	public static boolean matchPhoneNumber(String number1, String number2) {
		String num1 = getValidNumber(number1);
		String num2 = getValidNumber(number2);
		// Both sides are normalised first, so "+86 13800000000" equals "13800000000". The "86"
		// checks cover one side written as "8613800000000" without a plus. A pair that is empty
		// after normalising never matches, not even two empty ones.
		if (TextUtils.isEmpty(num1) || TextUtils.isEmpty(num2)) {
			return false;
		}
		return num1.equals(num2) || num1.equals("86" + num2) || ("86" + num1).equals(num2);
	}

	/**
	 * 是否为11位手机号码
	 */
	public static boolean isPhoneNumber(String number) {
		// Exactly 11 digits starting with 1. There is no normalising here, so spaces or a +86
		// prefix make it fail.
		return number != null && number.matches("1[0-9]{10}");
	}

	/**
	 * 号码是否有误(有误则不能拨打): 规范后须为3到20位数字，可带前导 '+'
	 * @return true: 号码有误
	 */
	public static boolean isWrongNumber(String number) {
		// Normalising comes first, so "138-0000-0000" is accepted. Null becomes "" and counts as
		// wrong, as do letters, '*' and '#'.
		return !getValidNumber(number).matches("\\+?[0-9]{3,20}");
	}

	/**
	 * 是否为非空的纯数字串
	 */
	public static boolean isNumeric(String str) {
		return !TextUtils.isEmpty(str) && str.matches("[0-9]+");
	}

	/**
	 * 拼音是否全是数字(名字本身是号码)
	 */
	public static boolean isNumerics(String py) {
		return isNumeric(py);
	}

	/**
	 * QQ号: 5到11位数字，不以0开头
	 */
	public static boolean isQQ(String str) {
		return str != null && QQ_PATTERN.matcher(str).matches();
	}

	public static boolean matchEmail(String str) {
		return str != null && EMAIL_PATTERN.matcher(str).matches();
	}

	/**
	 * 是否含有汉字
	 */
	public static boolean checkCN(String str) {
		return str != null && CN_PATTERN.matcher(str).find();
	}

	/**
	 * 是否为汉字
	 */
	public static boolean isChinese(String str) {
		return !TextUtils.isEmpty(str) && str.matches("[\u4e00-\u9fa5]+");
	}

	/**
	 * 名字中没有汉字(如英文名)，此时全拼也作为首字母串
	 */
	public static boolean isCharacter(String name) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		// getCharPinyin returns null for every ASCII character, so an all-ASCII name gives true,
		// and any character with a pinyin reading gives false.
		for (int i = 0; i < name.length(); i++) {
			if (getCharPinyin(name.charAt(i)) != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 首字符是否为英文字母
	 */
	public static boolean isLetter(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		// Only ASCII letters count, so a pinyin string that starts with a digit or symbol falls
		// into the trailing group of sortXMPPContacts.
		char c = str.charAt(0);
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	public static boolean inSet(int value, int[] set) {
		for (int v : set) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	public static boolean inSet(String value, String[] set) {
		for (String v : set) {
			// TextUtils.equals treats two nulls as equal, so a null value matches a null entry.
			if (TextUtils.equals(v, value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 字符串转整数，无法转换时返回0
	 */
	public static int strToInt(String str) {
		if (str == null) {
			return 0;
		}
		try {
			// trim allows surrounding whitespace. Values outside the int range also throw
			// NumberFormatException and give 0.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 取 suffix 之前的部分，没有 suffix 时返回原串，null 返回 ""
	 */
	public static String getStartString(String str, String suffix) {
		if (str == null) {
			return "";
		}
		// An empty or null suffix counts as absent, and the first occurrence is used. For example,
		// ("a.wav", ".wav") gives "a".
		int index = TextUtils.isEmpty(suffix) ? -1 : str.indexOf(suffix);
		return index < 0 ? str : str.substring(0, index);
	}

	// ------------------------------------------------------------------ 拼音与T9

	/**
	 * 单个汉字的拼音(多音字取第一个读音)，非汉字返回 null
	 */
	private static String getCharPinyin(char c) {
		// Characters below 0x80 skip the library call. For non-ASCII characters without a reading,
		// such as symbols, the library returns null and this method gives null.
		if (c < 0x80) {
			return null;
		}
		try {
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c, pyFormat);
			if (py != null && py.length > 0) {
				return py[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
		}
		return null;
	}

	/**
	 * 把名字拆成拼音段: 每个汉字一段拼音，其它连续字符(小写)为一段，空白只作分隔
	 */
	private static ArrayList<String> getPinyinParts(String name) {
		ArrayList<String> parts = new ArrayList<String>();
		if (TextUtils.isEmpty(name)) {
			return parts;
		}
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String py = getCharPinyin(c);
			// A hanzi or a whitespace character ends the current run of other characters, and
			// whitespace adds no part of its own. For example, "Tom 张" gives ["tom", "zhang"], and
			// "A张B" gives ["a", "zhang", "b"].
			if (py != null || Character.isWhitespace(c)) {
				if (word.length() > 0) {
					parts.add(word.toString());
					word.setLength(0);
				}
				if (py != null) {
					parts.add(py);
				}
			} else {
				// Non-hanzi, non-space characters, digits and punctuation included, are lowercased
				// and grouped into one run, so "138" stays a single part "138".
				word.append(Character.toLowerCase(c));
			}
		}
		// Adds a trailing run that no hanzi or space has closed.
		if (word.length() > 0) {
			parts.add(word.toString());
		}
		return parts;
	}

	/**
	 * 拼音，各段以 '_' 连接，如 "张三" 得 "zhang_san"
	 * @return null 返回 ""
	 */
	public static String getPinYin(String name) {
		// An empty part list joins to "", which is how null and empty names become "".
		return TextUtils.join("_", getPinyinParts(name));
	}

	/**
	 * 全拼，不带分隔，如 "张三" 得 "zhangsan"
	 */
	public static String getNamePy(String name) {
		return TextUtils.join("", getPinyinParts(name));
	}

	/**
	 * 各段首字母，如 "张三" 得 "zs"
	 */
	public static String getFirstNamePy(String name) {
		StringBuilder sb = new StringBuilder();
		for (String part : getPinyinParts(name)) {
			// Run parts are added only when non-empty. For example, "Tom 张" gives "tz".
			sb.append(part.charAt(0));
		}
		return sb.toString();
	}

	/**
	 * 字母转T9数字(abc→2 … wxyz→9)，其它字符不变，长度不变
	 */
	public static String letterConverNum(String letters) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < letters.length(); i++) {
			char c = Character.toLowerCase(letters.charAt(i));
			if (c >= 'a' && c <= 'z') {
				// Indexes T9_KEYS with c - 'a': 'a' gives '2', 's' (18) gives '7', and 'z' (25)
				// gives '9', so "zs" becomes "97". Other characters copy through, so each output
				// position lines up with the same position in the input.
				sb.append(T9_KEYS.charAt(c - 'a'));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * T9搜索结果的高亮显示
	 * @param text 显示的文字: 类型0、1为首字母拼音，2为全拼，3为名字或号码
	 * @param fullPy 全拼(高亮位置只由 text 与 digits 决定)
	 * @param input 输入的T9数字
	 * @param digits text 对应的T9数字串，可为 null
	 * @param indexType 匹配类型(UContact.TYPE_LASTN_TO_NUMBER …)
	 * @return 匹配部分高亮的文字
	 */
	public static CharSequence formatHtml(String text, String fullPy, String input, String digits, int indexType) {
		// An empty input shows the text without highlighting, and a null text becomes "".
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(input)) {
			return text == null ? "" : text;
		}
		String key = input.trim().toLowerCase();
		int start = -1;
		// For these three match types the input is looked up in the digit form of text. Other
		// types, or a miss here, fall back to a case-insensitive search of text itself.
		if (indexType == UContact.TYPE_LASTN_TO_NUMBER || indexType == UContact.TYPE_LASTN_TO_NUMBER_ONE
				|| indexType == UContact.TYPE_NAME_TO_NUMBER) {
			// letterConverNum keeps the length, so a position found in its output is also a
			// position in text. For example, text "zs" with input "7" gives digits "97", start 1,
			// and the "s" is highlighted.
			String num = digits != null ? digits : letterConverNum(text);
			start = num.indexOf(key);
		}
		if (start < 0) {
			start = text.toLowerCase().indexOf(key);
		}
		// The length check covers a supplied digits string that is longer than text, where a match
		// could lie past text's end.
		if (start < 0 || start + key.length() > text.length()) {
			return text;
		}
		int color = UApplication.getApplication().getResources().getColor(R.color.red);
		return highlight(text, start, start + key.length(), color);
	}

	/**
	 * text 中的 key 以高亮色显示
	 */
	public static CharSequence getHighText(Context ctx, String text, String key) {
		// Case-sensitive, first occurrence only, and an empty or null key leaves the text plain.
		// text must be non-null whenever key is non-empty.
		int start = TextUtils.isEmpty(key) ? -1 : text.indexOf(key);
		if (start < 0) {
			return text;
		}
		return highlight(text, start, start + key.length(), ctx.getResources().getColor(R.color.red));
	}

	private static CharSequence highlight(String text, int start, int end, int color) {
		SpannableString span = new SpannableString(text);
		// The span covers [start, end); with EXCLUSIVE_EXCLUSIVE, text inserted at either edge
		// would not take the colour.
		span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * 按拼音排序: 字母开头的在前并按拼音排列，其它('#')在后
	 */
	public static void sortXMPPContacts(ArrayList<UContact> contacts) {
		// Contacts whose pinyin starts with an ASCII letter sort before all others, and each group
		// is ordered case-insensitively by pinyin. Collections.sort is stable, so equal pinyin
		// keeps the input order. isLetter accepts null but compareToIgnoreCase does not, so
		// getNamePinyin must not return null here.
		Collections.sort(contacts, new Comparator<UContact>() {
			@Override
			public int compare(UContact c1, UContact c2) {
				String py1 = c1.getNamePinyin();
				String py2 = c2.getNamePinyin();
				boolean letter1 = isLetter(py1);
				boolean letter2 = isLetter(py2);
				if (letter1 != letter2) {
					return letter1 ? -1 : 1;
				}
				return py1.compareToIgnoreCase(py2);
			}
		});
	}

	// ------------------------------------------------------------------ 时间

	private static String formatTime(String pattern, long time) {
		// Each call builds a new SimpleDateFormat in the default locale and time zone, so no
		// instance is shared between threads.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/**
	 * time 距今天的天数: 0 今天，1 昨天
	 */
	private static int daysBefore(long time) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long start = today.getTimeInMillis();
		if (time >= start) {
			return 0;
		}
		// start is today's local midnight, and future times count as 0. One ms before midnight
		// gives (1-1)/day + 1 = 1. Exactly 24 h before gives (86400000-1)/86400000 + 1 = 1, still
		// yesterday. One ms earlier than that gives 2.
		return (int) ((start - time - 1) / (24 * 3600 * 1000L)) + 1;
	}

	public static String getShowDate(long time) {
		return formatTime("yyyy-MM-dd HH:mm", time);
	}

	public static String showShortDate(long time) {
		return formatTime("MM-dd HH:mm", time);
	}

	/**
	 * 列表时间: 今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd HH:mm"，更早 "yyyy-MM-dd"
	 */
	public static String getDateShowTime(long time) {
		int days = daysBefore(time);
		if (days == 0) {
			return formatTime("HH:mm", time);
		} else if (days == 1) {
			return "昨天 " + formatTime("HH:mm", time);
		} else if (formatTime("yyyy", time).equals(formatTime("yyyy", System.currentTimeMillis()))) {
			return formatTime("MM-dd HH:mm", time);
		}
		return formatTime("yyyy-MM-dd", time);
	}

	/**
	 * 通话记录的日期分组: "今天"、"昨天" 或 "yyyy-MM-dd"
	 */
	public static String getCallogShowDate(long time) {
		int days = daysBefore(time);
		if (days == 0) {
			return "今天";
		} else if (days == 1) {
			return "昨天";
		}
		return formatTime("yyyy-MM-dd", time);
	}

	public static String getCallogShowTime(long time) {
		return formatTime("HH:mm", time);
	}

	/**
	 * 聊天时间: 今天 "HH:mm"，昨天 "昨天 HH:mm"，更早 "yyyy-MM-dd HH:mm"
	 */
	public static String getChatMessageShowTime(long time) {
		int days = daysBefore(time);
		if (days == 0) {
			return formatTime("HH:mm", time);
		} else if (days == 1) {
			return "昨天 " + formatTime("HH:mm", time);
		}
		return formatTime("yyyy-MM-dd HH:mm", time);
	}

	/**
	 * 通话时长 "HH:mm:ss"
	 * @param seconds 秒
	 */
	public static String getCallTime(int seconds) {
		// For example, 3725 s gives "01:02:05". Hours are not capped at 24, so 90000 s gives
		// "25:00:00".
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * 可用于文件名的时间串
	 */
	public static String getTimeSuffix(long time) {
		// Millisecond precision, so two calls within the same millisecond give the same suffix,
		// and getAudioDirFile would then repeat a path for the same number.
		return formatTime("yyyyMMddHHmmssSSS", time);
	}

	// ------------------------------------------------------------------ 文件

	/**
	 * 外部存储上的应用子目录，不存在则创建
	 */
	private static File getAppDir(String name) {
		// The path is resolved from the external storage directory on every call. The result of
		// mkdirs is ignored, so when storage is unavailable the directory may not exist and later
		// writes fail.
		File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR + "/" + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 头像目录 vPhone/photo
	 */
	public static File getPhotoDirFile() {
		return getAppDir("photo");
	}

	/**
	 * 为 number 的语音消息生成一个新的文件路径(vPhone/audio 下)
	 */
	public static File getAudioDirFile(String number) {
		// Builds the name number_yyyyMMddHHmmssSSS.wav. Only the path is created, not the file.
		return new File(getAppDir("audio"), number + "_" + getTimeSuffix(System.currentTimeMillis()) + AUDIO_SUFFIX);
	}

	private static boolean writeFile(byte[] data, File file) {
		OutputStream out = null;
		try {
			// Replaces any existing file. An IOException is logged through ULogger and turned into
			// false, so callers only see the boolean.
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			ULogger.e(LOG_TAG, "write " + file + " failed: " + e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 头像写入 vPhone/photo/号码.por
	 * @return 文件，data 为 null 或写入失败时返回 null
	 */
	public static File writeImageToFile(byte[] data, String number) {
		if (data == null) {
			return null;
		}
		// The same number always maps to the same file, so a new photo replaces the old one; a
		// null number becomes "null.por".
		File file = new File(getPhotoDirFile(), number + ".por");
		return writeFile(data, file) ? file : null;
	}

	/**
	 * 语音写入 vPhone/audio/name.wav
	 * @return 目标文件，写入失败时返回 null
	 */
	public static File writeAudioToFile(byte[] data, String name) {
		// A file that already has this name is replaced.
		File file = new File(getAppDir("audio"), name + AUDIO_SUFFIX);
		return writeFile(data, file) ? file : null;
	}

	public static void copyFile(String src, String dst) throws IOException {
		// The nested try blocks close out before in, and in is still closed if opening dst fails.
		// Any IOException, including one from close, reaches the caller, and dst is overwritten.
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void deleteAudioFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			// The result of delete is ignored, so a missing file is not an error.
			new File(path).delete();
		}
	}

	public static boolean fileExists(String path) {
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	/**
	 * SD卡状态
	 * @return 0: 不可用，1: 可用，2: 空间不足
	 */
	public static int getSDCardStatus() {
		// Gives 0 for every state other than MEDIA_MOUNTED, including read-only mounts, and 2 when
		// less than MIN_FREE_SPACE (1 MiB) is usable.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		if (Environment.getExternalStorageDirectory().getUsableSpace() < MIN_FREE_SPACE) {
			return 2;
		}
		return 1;
	}

	/**
	 * 追加一行调试日志到 vPhone/log/vphone.log
	 */
	public static synchronized void writeLog(String log) {
		// The flag is checked before touching storage, so with logging off no log directory is
		// created. The method is synchronized on UUtil.class, so lines from different threads do
		// not interleave.
		if (!PreferencesUtil.LOG_ENABLE) {
			return;
		}
		FileWriter writer = null;
		try {
			// Append mode: each call adds one timestamped line.
			writer = new FileWriter(new File(getAppDir("log"), "vphone.log"), true);
			writer.write(formatTime("yyyy-MM-dd HH:mm:ss.SSS", System.currentTimeMillis()) + " " + log + "\n");
		} catch (IOException e) {
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// ------------------------------------------------------------------ 界面

	public static int DipToPixels(Context context, int dip) {
		// Adding 0.5 before the cast rounds to the nearest pixel. At density 1.5, 10 dip gives 15
		// and 3 dip gives 4.5 + 0.5 = 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 状态栏高度
	 */
	public static int getStatusHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// frame.top is the status bar height when the visible frame starts below the bar. It can
		// be 0 before layout or in full screen, so the system dimen is the fallback, and 0 is
		// returned if that is missing too.
		int height = frame.top;
		if (height == 0) {
			int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (id > 0) {
				height = activity.getResources().getDimensionPixelSize(id);
			}
		}
		return height;
	}

	public static void setScreenWidth(int width) {
		screenWidth = width;
	}

	public static void setScreenHeight(int height) {
		screenHeight = height;
	}

	public static void hideKeyBoard(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 隐藏键盘，view 为 null(没有焦点)时不处理
	 */
	public static void hideKeyboard(Context ctx, View view) {
		if (view != null) {
			hideKeyBoard(ctx, view);
		}
	}

	public static void showKeyBoard(Context ctx, View view) {
		// Focus is requested first because showSoftInput acts on the focused view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void setFocus(View view) {
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	/**
	 * 删除光标前的一个字符(有选中时删除选中部分)
	 */
	public static void delEtText(EditText editText) {
		Editable text = editText.getText();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		// A negative selection means no cursor, so deletion then happens at the end of the text.
		if (start < 0 || end < 0) {
			start = end = text.length();
		}
		if (start != end) {
			// min and max are used because start can be after end for a backward selection. With a
			// bare cursor at 3, delete(2, 3) removes the character at index 2.
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			text.delete(start - 1, start);
		}
	}

	public static void copy2Clipboard(Context ctx, String text) {
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * 显示联系人头像: 有头像图片则显示图片；否则名字末字为汉字时以该字显示，都没有时显示 defaultRes
	 * @param contact 可为 null
	 * @param photo
	 * @param roundLayout 头像所在的圆形框，可为 null，显示时置为可见
	 * @param defaultRes 默认头像
	 */
	public static void showContactPhoto(UContact contact, TextView photo, View roundLayout, int defaultRes) {
		if (roundLayout != null) {
			roundLayout.setVisibility(View.VISIBLE);
		}
		// A photo takes priority over showChar. setText("") clears any character left over from an
		// earlier contact when the view is reused.
		Bitmap bitmap = contact == null ? null : contact.getPhoto();
		if (bitmap != null) {
			photo.setBackgroundDrawable(new BitmapDrawable(photo.getResources(), bitmap));
			photo.setText("");
			return;
		}
		String showChar = contact == null ? "" : contact.getShowChar();
		if (!TextUtils.isEmpty(showChar)) {
			photo.setBackgroundResource(R.drawable.bg_contact_photo);
			photo.setText(showChar);
		} else {
			photo.setBackgroundResource(defaultRes);
			photo.setText("");
		}
	}

	/**
	 * 取裁剪结果("data")显示为头像，并保存、上传
	 */
	public static void getImageToView(Intent data, TextView img) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// "data" holds the Bitmap the crop activity returns with return-data, as set by
			// ImageUtil.startActivityCropImage. The round version is only shown; the unmodified
			// square bitmap goes to PreferencesUtil.setUserPhoto.
			Bitmap photo = extras.getParcelable("data");
			if (photo != null) {
				img.setBackgroundDrawable(new BitmapDrawable(img.getResources(), ImageUtil.getScaleRoundBitmap(photo)));
				img.setText("");
				PreferencesUtil.setUserPhoto(photo, true);
			}
		}
	}

	/**
	 * 是否为快速重复点击
	 * @param ms 间隔(毫秒)
	 * @return true: 距上次有效点击不到 ms
	 */
	public static boolean isFastDoubleClick(long ms) {
		long time = SystemClock.elapsedRealtime();
		// lastClickTime moves only on accepted clicks, and elapsedRealtime ignores wall-clock
		// changes. With ms 500, taps at 1000, 1300 and 1600 are accepted, rejected and accepted.
		if (lastClickTime != 0 && time - lastClickTime < ms) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	// ------------------------------------------------------------------ 通知

	private static NotificationManager getNotificationManager(Context ctx) {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 通知的公共部分: 图标、标题，点击回到应用
	 */
	private static Notification.Builder newNotification(Context ctx) {
		Notification.Builder builder;
		// Channels exist only from Android O. Creating one whose id already exists keeps the
		// existing channel, so this can run on every notification. IMPORTANCE_LOW makes the
		// notifications silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFY_CHANNEL, ctx.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW);
			getNotificationManager(ctx).createNotificationChannel(channel);
			builder = new Notification.Builder(ctx, NOTIFY_CHANNEL);
		} else {
			builder = new Notification.Builder(ctx);
		}
		Intent intent = new Intent(ctx, StartActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN/LAUNCHER intent with NEW_TASK and RESET_TASK_IF_NEEDED brings the app's
		// existing task forward the way the launcher does.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE exists from M on, and Android 12 and later require the mutability to
			// be stated.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(ctx.getString(R.string.app_name));
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, since the intent is identical each time.
		builder.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, flags));
		return builder;
	}

	/**
	 * 后台通话时的常驻通知
	 * @param name 对方名字
	 * @param state 通话状态
	 */
	public static void showCallNotification(String name, String state) {
		Context ctx = UApplication.getApplication();
		Notification.Builder builder = newNotification(ctx);
		if (!TextUtils.isEmpty(name)) {
			builder.setContentTitle(name);
		}
		builder.setContentText(state);
		// Ongoing stops the user from swiping the notification away; it stays until
		// clearCallNotification or clearAllNotification. Reusing NOTIFY_ID_CALL updates the same
		// notification on every state change.
		builder.setOngoing(true);
		getNotificationManager(ctx).notify(NOTIFY_ID_CALL, builder.build());
	}

	/**
	 * 新消息与未接来电的通知，两者都为0时不显示
	 * @param ctx 为 null 时使用应用
	 * @param type 通知类型，也作通知id(1: 新消息/未接来电)
	 */
	public static void showMsgNotification(Context ctx, int type) {
		// The application context is used even when an Activity is passed in.
		Context context = ctx == null ? UApplication.getApplication() : ctx.getApplicationContext();
		int msgCount = MsgLogManager.getInstance().getNewMsgCount();
		int missedCount = PreferencesUtil.getNewMissedCallCount();
		StringBuilder text = new StringBuilder();
		if (msgCount > 0) {
			// For example, 3 messages and 1 missed call give "3条新消息，1个未接来电".
			text.append(msgCount).append("条新消息");
		}
		if (missedCount > 0) {
			if (text.length() > 0) {
				text.append("，");
			}
			text.append(missedCount).append("个未接来电");
		}
		if (text.length() == 0) {
			return;
		}
		Notification.Builder builder = newNotification(context);
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setAutoCancel(true);
		// type is the notification id, so repeated calls with one type replace the earlier
		// notification. clearMessageNotification cancels only id 1, so other types need
		// clearAllNotification.
		getNotificationManager(context).notify(type, builder.build());
	}

	public static void clearAllNotification() {
		getNotificationManager(UApplication.getApplication()).cancelAll();
	}

	public static void clearCallNotification() {
		getNotificationManager(UApplication.getApplication()).cancel(NOTIFY_ID_CALL);
	}

	public static void clearMessageNotification() {
		getNotificationManager(UApplication.getApplication()).cancel(NOTIFY_TYPE_MSG);
	}

	// ------------------------------------------------------------------ 声音与设备

	/**
	 * 播放 raw 资源中的提示音
	 */
	public static void playAudio(int rawId) {
		// create returns null when the resource cannot be played. Each call makes its own player,
		// released in onCompletion, so overlapping sounds play together.
		MediaPlayer player = MediaPlayer.create(UApplication.getApplication(), rawId);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	/**
	 * 通话时申请音频焦点，结束时释放
	 */
	public static void muteAudioFocus(Context ctx, boolean mute) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		if (mute) {
			// AUDIOFOCUS_GAIN_TRANSIENT asks other apps to pause or duck only until the focus is
			// abandoned.
			am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		} else {
			am.abandonAudioFocus(focusListener);
		}
	}

	/**
	 * 通话时静音媒体声音(音乐、消息提示音)，结束时恢复
	 */
	public static void isMuteModel(Context ctx, boolean mute) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// The system counts setStreamMute requests per app, so every true must be matched by a
		// false or music stays muted.
		am.setStreamMute(AudioManager.STREAM_MUSIC, mute);
	}

	/**
	 * SIM卡是否可用
	 */
	public static boolean isSIMEnable() {
		TelephonyManager tm = (TelephonyManager) UApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts; absent, locked and unknown states all give false.
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * 邀请短信的内容: 服务器下发的短信分享内容，没有时用默认内容
	 */
	private static String getInviteText(Context ctx) {
		ShareMessage msg = ShareMsgManager.getInstance().getSmsMessage();
		if (msg != null && !TextUtils.isEmpty(msg.getContent())) {
			// The server content comes first, with its hidden URL appended after a space when
			// present. The built-in text is used when there is no message or its content is empty.
			return TextUtils.isEmpty(msg.getHideUrl()) ? msg.getContent() : msg.getContent() + " " + msg.getHideUrl();
		}
		return "我在用" + ctx.getString(R.string.app_name) + "打电话、发消息，快来下载: "
				+ ctx.getString(R.string.share_hide_download_url);
	}

	/**
	 * 打开短信编辑界面，邀请 number
	 */
	public static void sendInviteMsg(Activity activity, String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", getInviteText(activity));
		activity.startActivity(intent);
	}

	/**
	 * 打开短信编辑界面，邀请多个号码
	 */
	public static void sendInviteMsg(Activity activity, ArrayList<String> numbers) {
		// All numbers are joined with ';' into a single smsto address list.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
		intent.putExtra("sms_body", getInviteText(activity));
		activity.startActivity(intent);
	}

	/**
	 * 打开短信编辑界面，由用户把服务器给出的指令短信发到服务号码(本地短信注册/找回密码)
	 */
	public static void sendSystemMsg(Context ctx, String number, String content) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", content);
		ctx.startActivity(intent);
	}

	/**
	 * 设备标识: IMEI，取不到时用 ANDROID_ID，再取不到用 MAC 地址
	 */
	public static String getDevInfo(Context ctx) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (SecurityException e) {
			// 新系统上普通应用不能读取 IMEI
		}
		// A null or empty value from one source moves on to the next, and the result is still null
		// if all three fail.
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(id)) {
			id = NetworkUtil.getMac();
		}
		return id;
	}

	/**
	 * 是否为小米(MIUI)手机
	 */
	public static boolean isMIUI() {
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * 是否为三星 GT-I9228
	 */
	public static boolean isGT19228() {
		return "GT-I9228".equalsIgnoreCase(Build.MODEL);
	}
}
