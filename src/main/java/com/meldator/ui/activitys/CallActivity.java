/*
 * An Android screen that runs one voice call, incoming or outgoing, from first ring to hang-up.
 * callOut and callIn launch it through showCallView with type, number and contact extras. initData
 * reads those extras, and initView uses them to set up the UI; for an outgoing call it asks the
 * core to dial and arms a 60-second timeout. After that, core events arrive through handleUIEvent
 * and user taps through onClick, and both update the shared nCallStatus, recordType and callTime.
 * Every exit path ends in end(), which the callEnd flag lets run only once; it writes the call-log
 * record and finishes the activity.
 */
package com.meldator.ui.activitys;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlero.sip.SIPConfig;
import com.garlero.voice.VoiceEngine;
import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.NetworkUtil;
import com.meldator.common.NumberAreaUtil;
import com.meldator.common.PositionSensorManager;
import com.meldator.common.PowerWakeLockManager;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;
import com.meldator.ui.view.CustomDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 通话界面（包括呼入和呼出）
 * 
 */
public class CallActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "CallActivity";
	// 呼入
	public static final int CALL_IN = 0;
	// 呼出
	public static final int CALL_OUT = 1;
	//呼入界面
	private static final int CVMODE_CALLIN = 1;
	private static final int CVMODE_SPEAKERON = 3;
	//默认界面
	private static final int CVMODE_NORMAL = 0;
	private static final int CVMODE_SHOWPAD = 2;
	

	/**
	 * Status codes kept in nCallStatus and passed to uApp.updateCallInfo next to CALL_IN and
	 * CALL_OUT, so their values stay distinct from 0 and 1.
	 */
	public static final int CALL_OK = 2;
	public static final int CALL_MISSED = 3; // 未接电话
	public static final int CALL_RING = 4;
	public static final int CALL_END = 5;

	/**
	 * Seconds of connected talk time. refreshCallTime adds one per timer tick, and end() stores
	 * the total as the log duration.
	 */
	private int callTime;
	private ImageView callAnimLeft;
	private ImageView callAnimRight;
	private AnimationDrawable callOutLeftAmitaion;
	private AnimationDrawable callOutRightAmitaion;
	private AnimationDrawable callInLeftAmitaion;
	private AnimationDrawable callInRightAmitaion;
	private RelativeLayout rlRoundPhoto; // 头像layout
	private LinearLayout callViewConnected;  //通话中显示界面（静音和键盘选项）
	private LinearLayout dialHangup;    //挂机
	private LinearLayout dialpad;  //显示键盘
	private LinearLayout dailIncomingReject; //拒绝
	private LinearLayout dailIncomingAnswer; //接听
	private TextView tvCallName;
	private TextView tvCallStatus;
	private TextView tvCallNumber;
	private TextView tvCallAddress;
	private TextView tvCallNum;
	private TextView tvheadPhoto; // 大头像
	private View callView; // 接听还是挂断
	private boolean muteOn; // 是否开启静音状态
	private boolean speakerOn; // 是否开启扬声器状态
	private String callName; // 显示名字
	private String callNumber; // 电话号码
	/**
	 * Set once in initData; end() uses it both as the log record's time and, as a string, as its
	 * ID.
	 */
	private long callStartTime;
	private int callType; // 呼入还是呼出
	/**
	 * Becomes true inside end(). After that, end() skips its body, and handleUIEvent and onCallEnd
	 * ignore further events.
	 */
	private boolean callEnd = false;
	/**
	 * mTimer runs mTimerTask once per second after the call connects; a TimerTask can be scheduled
	 * only once, so callStart must not schedule the same task twice.
	 */
	private Timer mTimer;
	private TimerTask mTimerTask;
	private PowerManager powerManager;
	private VoiceEngine voiceEngine;
	private UApplication uApp;
	private UCore uCore;
	private View blackScreenView; // 黑屏view
	private View viewBlack;   //黑色蒙板
	private PowerWakeLockManager wakeLockManager;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * True while the keyguard lock is in its enabled state; disableKeyguard and reenableKeyguard
	 * flip it so their calls stay paired.
	 */
	private boolean kgEnabled;
	/**
	 * Starts at 0, which matches none of CALL_OK..CALL_END. Set to CALL_RING, CALL_OK or
	 * CALL_MISSED, it gates the outgoing timeout and the mute button.
	 */
	private int nCallStatus;
	/**
	 * Assigned only for outgoing calls by startCallTimer; removed from the same getHandler()
	 * handler on ring, answer, end and destroy.
	 */
	private Runnable callTimerRunnable;
	private PositionSensorManager positionSensorManager; // 距离传感器
	/**
	 * UCallLog type written by end(); starts as CALL_IN or CALL_OUT and onCallEnd switches it to
	 * CALL_MISSED for an unanswered incoming call.
	 */
	private int recordType;
	private UContact currentContact;
	private ImageButton mHideKeybordImg;
	private ImageButton dailConnectedMute; //静音
	private ImageButton dailConnectedSound; //喇叭
	private View viewTouch;   //触摸View
	private int cvMode;  //界面状态

	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		// Window features must be requested before any content is set, so these two lines run
		// ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceBundle);
	}

	@Override
	public void initData() {
		callTime = 0;
		callStartTime = System.currentTimeMillis();
		// The keys read here are the ones showCallView writes. A missing "type" reads as 0, which
		// is CALL_IN.
		Bundle bundle = getIntent().getExtras();
		// May be null; initView then shows the number in place of a name.
		currentContact = (UContact) bundle.getSerializable("contact");
		callType = bundle.getInt("type");
		callNumber = bundle.getString("number");
		uApp = UApplication.getApplication();
		uCore = UCore.getInstance();
		voiceEngine = VoiceEngine.getInstance(this);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_call_layout;
	}

	@Override
	public void initView() {
		showBaseTitleLayout(false);
		rlRoundPhoto = (RelativeLayout) findViewById(R.id.rl_round_photo);
		callViewConnected = (LinearLayout) findViewById(R.id.call_img_layout);
		dialpad = (LinearLayout) findViewById(R.id.call_dialpan_layout);
		dialHangup = (LinearLayout) findViewById(R.id.dail_connected_end_up);
		dailIncomingReject = (LinearLayout) findViewById(R.id.dail_incoming_reject);
		dailIncomingAnswer = (LinearLayout) findViewById(R.id.dail_incoming_answer);
		tvCallName = (TextView) findViewById(R.id.callinfo_name);
		tvCallStatus = (TextView) findViewById(R.id.tv_call_status);
		tvCallNumber = (TextView) findViewById(R.id.callinfo_num);
		tvCallAddress = (TextView) findViewById(R.id.call_address);
		tvCallNum = (TextView) findViewById(R.id.tv_call_number);
		tvheadPhoto = (TextView) findViewById(R.id.img_call_over);
		viewBlack = findViewById(R.id.rl_call_blackview);
		viewTouch=findViewById(R.id.view_call_touch);
		callView = findViewById(R.id.call_view);
		callAnimLeft = (ImageView) findViewById(R.id.call_anim_left);
		callAnimRight = (ImageView) findViewById(R.id.call_anim_right);
		dailConnectedMute = (ImageButton) findViewById(R.id.dail_connected_mute);
		dailConnectedSound = (ImageButton) findViewById(R.id.dail_connected_sound);
		mHideKeybordImg = (ImageButton) findViewById(R.id.call_keyoard_up_img);
		// 初始隐藏键盘
		dialpad.setVisibility(View.GONE);
		// 名字以95013开头时隐藏名字栏
		if (currentContact != null) {
			callName = currentContact.getName();
			// A contact whose name starts with this prefix shows only the number, in larger text;
			// any other named contact shows the name above the number in smaller text.
			if (callName.startsWith("95013")) {
				tvCallName.setVisibility(View.GONE);
				tvCallNumber.setTextSize(21);
			} else {
				tvCallNumber.setTextSize(18);
				tvCallName.setVisibility(View.VISIBLE);
			}
		} else {
			// With no contact, the number doubles as callName, so it is what updateCallInfo
			// receives.
			tvCallNumber.setTextSize(21);
			tvCallName.setVisibility(View.GONE);
			callName = callNumber;
		}
		// 查询归属地信息
		String callad = NumberAreaUtil.getInstance().getAreaNameByNumber(callNumber);
		// A lookup result containing the unknown-area string hides the address row; any other
		// result is shown as is.
		if (callad.contains(getString(R.string.unnkonow_address))) {
			tvCallAddress.setVisibility(View.GONE);
		} else {
			tvCallAddress.setVisibility(View.VISIBLE);
			tvCallAddress.setText(callad);
		}
		// Keeps names of up to 11 characters whole; for example, a 14-character name becomes its
		// first 8 characters plus "...", 11 in all. This shortened value is also what
		// updateCallInfo later receives.
		if (callName.length() > 11) {
			callName = callName.substring(0, 8).concat("...");
		}
		tvCallName.setText(callName);
		tvCallNumber.setText(callNumber);
		tvCallNum.setText(callNumber);
		UUtil.showContactPhoto(currentContact, tvheadPhoto, rlRoundPhoto, R.drawable.default_big_img);
		mTimer = new Timer();
		// The task runs on the Timer's background thread, so it only posts MSG_UPDATE and lets
		// mHandler change the views on the UI thread.
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_UPDATE);
			}
		};
		// Locks orientation and ignores the sensor on every device brand except the one named
		// here.
		if (!Build.BRAND.equalsIgnoreCase("archos")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		wakeLockManager = new PowerWakeLockManager();
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Touching this view hides the black mask that the proximity listener shows.
		viewTouch.setOnTouchListener(blackTouchListener);
		// 注册距离传感器
		positionSensorManager = new PositionSensorManager(this, positionSensorListener);
		positionSensorManager.registerPositionSensor();
		// Outgoing path: shows only the hang-up control, arms the 60-second timeout, then asks the
		// core to dial. A later U_CALL_RING or U_CALL_OK cancels the timeout.
		if (callType == CALL_OUT) {
			// 呼出
			uApp.updateCallInfo(callName, CALL_OUT);
			tvCallStatus.setText(getString(R.string.iscalling));
			recordType = UCallLog.CALL_OUT;
			//切换状态为 默认
			cvMode = CVMODE_NORMAL;
			//隐藏拒接/接听按钮
			dailIncomingReject.setVisibility(View.GONE);
			dailIncomingAnswer.setVisibility(View.GONE);
			//显示挂机按钮
			dialHangup.setVisibility(View.VISIBLE);
			//呼出界面将会显示通话选项
			callView.setVisibility(View.VISIBLE);
			//显示通话图片layout
			callViewConnected.setVisibility(View.VISIBLE);
			//设置显示模式
			switchMode(false);
			//呼出时开启定时器
			startCallTimer();
			uCore.postCoreEvent(UCore.U_CALL_OUT, callNumber);
			//设置静音音频焦点
			UUtil.muteAudioFocus(this, true);
			UUtil.isMuteModel(this, true);
		} else {
			// 呼入
			uApp.updateCallInfo(callName, CALL_IN);
			tvCallStatus.setText(getString(R.string.incoming));
			recordType = UCallLog.CALL_IN;
			cvMode=CVMODE_CALLIN;
			callView.setVisibility(View.VISIBLE);
			//显示拒绝/接听按钮
			dailIncomingReject.setVisibility(View.VISIBLE);
			dailIncomingAnswer.setVisibility(View.VISIBLE);
			//隐藏挂机按钮
			dialHangup.setVisibility(View.GONE);
			//显示通话图片layout
			callViewConnected.setVisibility(View.VISIBLE);
			//设置显示模式
			switchMode(true);
			UUtil.muteAudioFocus(this, true);
			UUtil.isMuteModel(this, true);
		}
	}

	@Override
	public void setListener() {
		findViewById(R.id.dail_connected_address_up).setOnClickListener(this);
		mHideKeybordImg.setOnClickListener(this);
		dailConnectedSound.setOnClickListener(this);
		dailIncomingReject.setOnClickListener(this);
		dailConnectedMute.setOnClickListener(this);
		dialHangup.setOnClickListener(this);
		// A View holds one click listener, so the anonymous listener set on the answer button
		// below replaces this one.
		findViewById(R.id.dail_incoming_answer).setOnClickListener(this);
		findViewById(R.id.call_d_one).setOnClickListener(this);
		findViewById(R.id.call_d_two).setOnClickListener(this);
		findViewById(R.id.call_d_three).setOnClickListener(this);
		findViewById(R.id.call_d_four).setOnClickListener(this);
		findViewById(R.id.call_d_five).setOnClickListener(this);
		findViewById(R.id.call_d_six).setOnClickListener(this);
		findViewById(R.id.call_d_seven).setOnClickListener(this);
		findViewById(R.id.call_d_eight).setOnClickListener(this);
		findViewById(R.id.call_d_nine).setOnClickListener(this);
		findViewById(R.id.call_d_zero).setOnClickListener(this);
		findViewById(R.id.call_d_star).setOnClickListener(this);
		findViewById(R.id.call_d_pound).setOnClickListener(this);
		// Answers only while cvMode is CVMODE_CALLIN. answerCall sets cvMode to CVMODE_NORMAL
		// through switchMode(false), so repeated taps do not answer again.
		dailIncomingAnswer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (cvMode) {
				case CVMODE_CALLIN:
					answerCall();
					break;
				}
			}
		});
	}

	/**
	 * 切换显示模式
	 * 
	 * @param isCallin 是否为呼入
	 */
	private void switchMode(boolean isCallin) {
		// Incoming: switches the audio mode, holds the screen wake lock and starts ringing;
		// answerCall and endCall undo these. Otherwise it only resets cvMode.
		if (isCallin) {
			//呼入时响铃并保持屏幕常亮
			voiceEngine.setAudioMode(false);
			wakeLockManager.screenWakeLock(true);
			voiceEngine.startRing();
		}else{
			cvMode=CVMODE_NORMAL;
		}
	}

	/**
	 * 呼出电话定时器 如果在60秒后还没有响铃或接听，默认失败
	 */
	private void startCallTimer() {
		// After 60 seconds, checks whether the call has rung or connected. If neither, it tells
		// the core to end the call, resets audio and shows a failure panel whose button calls
		// end(). For example, if the call rings at 5 s, onCallRing removes this runnable and the
		// check never runs.
		callTimerRunnable = new Runnable() {
			public void run() {
				if (nCallStatus != CALL_RING && nCallStatus != CALL_OK) {
					// 呼叫超时
					uCore.postCoreEvent(UCore.U_END_CALL, null);
					voiceEngine.setAudioMode(false);
					// 显示呼叫失败的面板
					CustomDialog.createBottomDilaogMenu(CallActivity.this, null, getString(R.string.alert_call_fail),
							true, null, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									end();
								}
							}, false, null, null, false);
				}
			}
		};
		getHandler().postDelayed(callTimerRunnable, 60000);
	}

	/**
	 * 接电话
	 */
	private void answerCall() {
		// Only an incoming call has a ringtone, a screen wake lock and incoming animation to stop.
		// Setting nCallStatus to CALL_OK enables mute, and callStart starts the per-second clock.
		if (callType == CALL_IN) {
			voiceEngine.stopRing();
			voiceEngine.setAudioMode(false);
			wakeLockManager.screenWakeLock(false);
			stopCallInAnim();
		}
		uApp.updateCallInfo(callName, CALL_OK);
		uCore.postCoreEvent(UCore.U_CALL_OK, null);
		voiceEngine.vibrator(true);
		dailIncomingReject.setVisibility(View.GONE);
		dailIncomingAnswer.setVisibility(View.GONE);
		dialHangup.setVisibility(View.VISIBLE);
		switchMode(false);
		nCallStatus = CALL_OK;
		callStart();
	}

	/**
	 * 结束电话
	 */
	private void endCall() {
		// Used for a user hang-up or reject, a U_KICK event, and onDestroy while the call is still
		// live. It stops the ringtone and animation for the call type, tells the core to end the
		// call, and logs it through end().
		if (callType == CALL_IN) {
			voiceEngine.stopRing();
			wakeLockManager.screenWakeLock(false);
			stopCallInAnim();
		} else {
			stopCallOutAnim();
		}
		uCore.postCoreEvent(UCore.U_END_CALL, null);
		voiceEngine.setAudioMode(false);
		end();
	}

	/**
	 * 刷新键盘输入
	 */
	private void refreshInfo(String keyStr) {
		// The first key adds a separator: "12345" plus "1" becomes "12345-1", then "2" gives
		// "12345-12". If the shown number already contains '-', no separator is added. Each key
		// also plays a tone and is sent to the core as DTMF.
		String curInfo = tvCallNumber.getText().toString();
		if (curInfo.contains("-")) {
			tvCallNum.setText(curInfo + keyStr);
			tvCallNumber.setText(curInfo + keyStr);
		} else {
			tvCallNum.setText(curInfo + "-" + keyStr);
			tvCallNumber.setText(curInfo + "-" + keyStr);
		}
		// 播放按键对应的声音
		voiceEngine.playKeyTone(keyStr.charAt(0));
		uCore.postCoreEvent(UCore.U_SEND_DTMF, keyStr);
	}

	private static final int MSG_UPDATE = 0;

	/**
	 * Created on the activity's main thread with the no-argument constructor, so it handles the
	 * timer's ticks on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				refreshCallTime();
				break;
			}
		}
	};

	/**
	 * 获取通过了的时间
	 * 
	 * @return
	 */
	private String getCallTime() {
		// Splits whole seconds into hours, minutes and seconds; for example, 3725 gives 1, 2, 5
		// and "01:02:05". %02d sets a minimum width only, so 100 hours prints as "100".
		int hour, mini, sec;
		hour = callTime / 3600;
		mini = (callTime % 3600) / 60;
		sec = callTime % 60;
		return String.format("%02d:%02d:%02d", hour, mini, sec);
	}

	/**
	 * 刷新通话时间
	 */
	private void refreshCallTime() {
		// Incremented before display, so the first tick, one second after callStart, shows
		// 00:00:01.
		callTime++;
		tvCallStatus.setText(getString(R.string.calling) + getCallTime());
	}

	/**
	 * 电话通话
	 */
	private void callStart() {
		// Shows the zero time at once, then ticks every 1000 ms after a 1000 ms delay. The null
		// check covers a task already cleared by end() or onDestroy.
		tvCallStatus.setText(getString(R.string.calling) + "00:00:00");
		if (mTimer != null && mTimerTask != null) {
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}

	/**
	 * 结束通话
	 */
	private synchronized void end() {
		// Synchronized because it can be reached from dialog buttons, core events and onDestroy.
		// The audio reset runs on every call, but only the first call stops the clock, posts one
		// UCallLog to the core and finishes.
		UUtil.muteAudioFocus(this, false);
		UUtil.isMuteModel(this, false);
		if (!callEnd) {
			uApp.updateCallInfo(callName, CALL_END);
			callEnd = true;
			if (mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
			tvCallStatus.setText(getString(R.string.call_end));
			dialpad.setVisibility(View.INVISIBLE);
			UCallLog callrecord = new UCallLog();
			callrecord.setID(String.valueOf(callStartTime));
			callrecord.setNumber(callNumber, true);
			callrecord.setType(recordType);
			callrecord.setTime(callStartTime);
			callrecord.setDuration(callTime);
			callrecord.setContact(currentContact);
			uCore.postCoreEvent(UCore.U_ADD_CALL_LOG, callrecord);
			finish();
		}
	}

	/**
	 * 呼叫消息
	 */
	private void onCallRing() {
		// A ringing outgoing call no longer counts as failing, so the timeout is cancelled.
		getHandler().removeCallbacks(callTimerRunnable);
		nCallStatus = CALL_RING;
	}

	/**
	 * 接听消息
	 */
	private void onCallAnswer() {
		// The remote side answered an outgoing call: cancel the timeout, mark the call connected,
		// start the clock and stop the calling animation.
		getHandler().removeCallbacks(callTimerRunnable);
		uApp.updateCallInfo(callName, CALL_OK);
		nCallStatus = CALL_OK;
		voiceEngine.vibrator(true);
		callStart();
		stopCallOutAnim();
	}

	/**
	 * 挂断消息
	 * @param result 结束原因码
	 */
	private void onCallEnd(int result) {
		// An incoming call that ends before CALL_OK is logged as missed and adds to the
		// missed-call count. An outgoing call ending with RR_OK closes at once. Any other result
		// shows a reason panel, and end() runs only when its button is pressed.
		getHandler().removeCallbacks(callTimerRunnable);
		if (!callEnd) {
			voiceEngine.setAudioMode(false);
			if (callType == CALL_IN) {
				if (nCallStatus != CALL_OK) {
					nCallStatus = CALL_MISSED;
					recordType = UCallLog.CALL_MISSED;
					PreferencesUtil.addNewMissedCallCount();
				}
				wakeLockManager.screenWakeLock(false);
				voiceEngine.stopRing();
				end();
			} else if (result == SIPConfig.RR_OK) {
				end();
			} else {
				// Looks up the reason text for the result code; a missing or empty entry falls
				// back to the generic failure message.
				String toast = SIPConfig.callRR.get(result);
				if (TextUtils.isEmpty(toast)) {
					toast = getString(R.string.alert_call_fail);
				}
				callView.setVisibility(View.GONE);
				// 显示呼叫后断线的面板
				CustomDialog.createBottomDilaogMenu(this, null, toast, true, null,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								end();
							}
						}, false, null, null, false);
			}
		}
	}

	/**
	 * A null context falls back to the application context. FLAG_ACTIVITY_NEW_TASK is needed when
	 * starting an activity from a non-activity context. FLAG_ACTIVITY_NO_USER_ACTION suppresses
	 * the user-leave hint on the activity being paused.
	 */
	public static void showCallView(final Context context, int type, UContact contact, String number) {
		Context ctx = context;
		if (context == null) {
			ctx = UApplication.getApplication().getApplicationContext();
		}
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("number", number);
		bundle.putSerializable("contact", contact);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(ctx, CallActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		// 启动activity
		ctx.startActivity(intent);
	}

	/**
	 * 呼出
	 */
	public static boolean callOut(final Context context, UContact contact, String number) {
		// Returns false without launching anything when the network check fails or the number is
		// empty.
		boolean flag = false;
		if (NetworkUtil.checkNetwork(context) && !TextUtils.isEmpty(number)) {
			showCallView(context, CALL_OUT, contact, number);
			flag = true;
		}
		return flag;
	}

	/**
	 * 呼入
	 */
	public static void callIn(UContact contact, String number) {
		// Passes a null context, so showCallView launches from the application context; an empty
		// number is ignored.
		if (!TextUtils.isEmpty(number)) {
			showCallView(null, CALL_IN, contact, number);
		}
	}

	@Override
	protected void onResume() {
		// The keyguard is disabled while this screen is in front and re-enabled in onPause, so the
		// two calls stay paired.
		disableKeyguard();
		super.onResume();
	}

	@Override
	protected void onPause() {
		reenableKeyguard();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Hangs up and logs a call that is still live, then stops the clock so no more ticks are
		// posted, and releases the wake lock and the sensor.
		getHandler().removeCallbacks(callTimerRunnable);
		if (!callEnd) {
			endCall();
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		wakeLockManager.screenWakeLock(false);
		positionSensorManager.unRegisterPositionSensor();
		super.onDestroy();
		if (PreferencesUtil.LOG_ENABLE)
			Log.i(TAG, "=============>onDestroy");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed with no action, so it cannot leave the call screen. Both volume keys
		// return true so the system does not also handle them. If adjustVolume(true) returns
		// false, control falls into the volume-down case and calls adjustVolume(false).
		boolean result=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			// Home, menu and search are swallowed while blackScreenView is set; otherwise they get
			// the default handling.
			if(blackScreenView!=null){
				return result;
			}
			result = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_BACK:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (voiceEngine.adjustVolume(true)) {
				break;
			}
			// fall through
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			voiceEngine.adjustVolume(false);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void handleUIEvent(Object sender, int action, Object param) {
		// Core events are ignored once end() has run. For U_CALL_END, the param is unboxed as an
		// Integer result code.
		if (!callEnd) {
			switch (action) {
			case UCore.U_CALL_RING:
				onCallRing();
				break;
			case UCore.U_CALL_OK:
				onCallAnswer();
				break;
			case UCore.U_CALL_END:
				onCallEnd((Integer) param);
				break;
			case UCore.U_KICK:
				endCall();
				break;
			}
		}
	}

	// 添加监听
	@Override
	public void registerListener() {
		// Adds this activity as a listener on the shared UCore, the source of handleUIEvent's
		// ring, answer, end and kick events.
		UCore.getInstance().addUIListener(this);
	}

	// 去掉监听
	@Override
	public void unregisterListener() {
		UCore.getInstance().removeUIListener(this);
	}

	@Override
	public void onClick(View v) {
		// Digit, star and pound keys go through refreshInfo; reject and hang-up both go through
		// endCall.
		switch (v.getId()) {
		case R.id.dail_incoming_answer:
			answerCall();
			break;
		case R.id.dail_incoming_reject:
		case R.id.dail_connected_end_up:
			endCall();
			break;
		case R.id.call_d_one:
			refreshInfo("1");
			break;
		case R.id.call_d_two:
			refreshInfo("2");
			break;
		case R.id.call_d_three:
			refreshInfo("3");
			break;
		case R.id.call_d_four:
			refreshInfo("4");
			break;
		case R.id.call_d_five:
			refreshInfo("5");
			break;
		case R.id.call_d_six:
			refreshInfo("6");
			break;
		case R.id.call_d_seven:
			refreshInfo("7");
			break;
		case R.id.call_d_eight:
			refreshInfo("8");
			break;
		case R.id.call_d_nine:
			refreshInfo("9");
			break;
		case R.id.call_d_star:
			// 表示字符"*"
			refreshInfo("*");
			break;
		case R.id.call_d_zero:
			refreshInfo("0");
			break;
		case R.id.call_d_pound:
			// 表示字符"#"
			refreshInfo("#");
			break;
		case R.id.dail_connected_mute:
			setMute();
			break;
		case R.id.dail_connected_sound:
			setSpeaker();
			break;
		case R.id.call_keyoard_up_img:
			showKeyborad();
			break;
		case R.id.dail_connected_address_up:
			// 跳转到显示详细布局
			Intent intent = new Intent(this, ShowContactActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 显示键盘
	 */
	private void showKeyborad() {
		// Toggles between the dial pad with its digit line and the mute and speaker controls,
		// swapping the toggle icon each time.
		if (dialpad.getVisibility() == View.GONE) {
			mHideKeybordImg.setBackgroundResource(R.drawable.selector_call_icon_keyboard_hide);
			dialpad.setVisibility(View.VISIBLE);
			tvCallNum.setVisibility(View.VISIBLE);
			callViewConnected.setVisibility(View.INVISIBLE);
		} else {
			mHideKeybordImg.setBackgroundResource(R.drawable.selector_call_icon_keyboard_open);
			dialpad.setVisibility(View.GONE);
			tvCallNum.setVisibility(View.GONE);
			callViewConnected.setVisibility(View.VISIBLE);
		}
	}

	private void setSpeaker() {
		// Can be toggled at any call stage, unlike mute; the button's selected state mirrors
		// speakerOn.
		speakerOn = !speakerOn;
		if (speakerOn) {
			dailConnectedSound.setSelected(true);
		} else {
			dailConnectedSound.setSelected(false);
		}
		voiceEngine.setSpeaker(speakerOn);
	}

	/**
	 * 设置mute
	 */
	private void setMute() {
		// Ignored until the call is connected (CALL_OK); before that, taps leave muteOn and the
		// button unchanged.
		if (nCallStatus == CALL_OK) {
			muteOn = !muteOn;
			if (muteOn) {
				dailConnectedMute.setSelected(true);
			} else {
				dailConnectedMute.setSelected(false);
			}
			voiceEngine.setMute(muteOn);
		}
	}

	/**
	 * disable 锁屏
	 */
	private void disableKeyguard() {
		// The manager and lock are created on first use. The kgEnabled check prevents disabling a
		// keyguard that is already disabled.
		if (mKeyguardManager == null) {
			mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager.newKeyguardLock("Sipdroid");
			kgEnabled = true;
		}
		if (kgEnabled) {
			mKeyguardLock.disableKeyguard();
			kgEnabled = false;
		}
	}

	/**
	 * 重新开启lock
	 */
	private void reenableKeyguard() {
		// Re-enables only after a matching disable, so an early onPause does nothing.
		if (kgEnabled == false) {
			mKeyguardLock.reenableKeyguard();
			kgEnabled = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change and restarts the animation for the call type. The stop
		// methods hide the images once the call connects or ends.
		super.onWindowFocusChanged(hasFocus);
		if(callType==CALL_OUT){
			startCallOutAnim();
		}else{
			startCallInAnim();
		}
	}
	/**
	 * Takes each AnimationDrawable from its ImageView after setting the resource and starts both
	 * halves together. Starting from a window-focus callback lets the frames actually run.
	 */
	public void startCallInAnim() {
		callAnimLeft.setVisibility(View.VISIBLE);
		callAnimRight.setVisibility(View.VISIBLE);
		callAnimLeft.setImageResource(R.anim.call_in_left);
		callAnimRight.setImageResource(R.anim.call_in_right);
		callInLeftAmitaion = (AnimationDrawable) callAnimLeft.getDrawable();
		callInRightAmitaion = (AnimationDrawable) callAnimRight.getDrawable();
		callInLeftAmitaion.start();
		callInRightAmitaion.start();
	}

	public void startCallOutAnim() {
		callAnimLeft.setVisibility(View.VISIBLE);
		callAnimRight.setVisibility(View.VISIBLE);
		callAnimLeft.setImageResource(R.anim.call_out_left);
		callAnimRight.setImageResource(R.anim.call_out_right);
		callOutLeftAmitaion = (AnimationDrawable) callAnimLeft.getDrawable();
		callOutRightAmitaion = (AnimationDrawable) callAnimRight.getDrawable();
		callOutLeftAmitaion.start();
		callOutRightAmitaion.start();
	}

	/**
	 * The null checks cover a stop that happens before any start, such as a call answered before
	 * the window gained focus.
	 */
	public void stopCallInAnim() {
		callAnimLeft.setVisibility(View.GONE);
		callAnimRight.setVisibility(View.GONE);
		if (callInLeftAmitaion != null) {
			callInLeftAmitaion.stop();
		}
		if (callInRightAmitaion != null) {
			callInRightAmitaion.stop();
		}
	}

	public void stopCallOutAnim() {
		callAnimLeft.setVisibility(View.GONE);
		callAnimRight.setVisibility(View.GONE);
		if (callOutRightAmitaion != null) {
			callOutRightAmitaion.stop();
		}
		if (callOutLeftAmitaion != null) {
			callOutLeftAmitaion.stop();
		}
	}

	/**
	 * 距离传感器
	 */
	private PositionSensorManager.PositionSensorListener positionSensorListener = new PositionSensorManager.PositionSensorListener() {
		// Near: releases the screen wake lock and, if the screen is still on, covers it with the
		// black mask.
		@Override
		public void onMoveNear() {
			wakeLockManager.screenWakeLock(false);
			if (powerManager.isScreenOn()) {
				viewBlack.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onMoveFar() {
			// Far: holds the screen wake lock again and removes the mask if it is showing.
			wakeLockManager.screenWakeLock(true);
			if(viewBlack.getVisibility()==View.VISIBLE){
				viewBlack.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * 黑屏灭屏touch监听
	 */
	private View.OnTouchListener blackTouchListener = new View.OnTouchListener() {
		// ACTION_DOWN hides the mask, and returning false lets the touch continue to other
		// handlers.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				viewBlack.setVisibility(View.GONE);
				break;
			}
			return false;
		}
	};
}
