/*
 * Runs a one-to-one chat screen. It loads one contact's stored message log from DBManager, shows
 * it 25 entries at a time, and sends text, emoji and recorded voice messages by posting UCore core
 * events. initContactData fills mNumber, mUNumber and mPNumber before loadMessages queries the
 * log. Incoming UCore UI events are added to the list only after bMsgLogLoaded is set. In new-chat
 * mode a searchable contact picker comes first, and picking a contact or sending the first message
 * switches to the chat view. Voice is recorded while a button is held or inside a double-tap
 * popup, capped by a 60 second countdown, and playback uses a single MediaPlayer tied to
 * playingMsg.
 */
package com.meldator.ui.activitys;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.AddContactUtil;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UUtil;
import com.meldator.common.VoiceRecorder;
import com.meldator.core.UCore;
import com.meldator.data.ContactManager;
import com.meldator.data.DBManager;
import com.meldator.data.MsgLogManager;
import com.meldator.data.cell.UContact;
import com.meldator.data.cell.UMsgLog;
import com.meldator.data.face.FaceItem;
import com.meldator.data.face.FaceUtil;
import com.meldator.ui.adapter.BottomMenuAdapter;
import com.meldator.ui.adapter.ChatMessageAdapter;
import com.meldator.ui.adapter.ContactsAdapter;
import com.meldator.ui.adapter.FaceViewPagerAdapter;
import com.meldator.ui.view.AutoSearchView;
import com.meldator.ui.view.BottomMenuItem;
import com.meldator.ui.view.ChatInfoListView;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomIndicator;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 聊天
 * 
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, FaceViewPagerAdapter.FaceObserver {
	/**
	 * Each refreshShowData call moves at most this many entries out of mInitMessages. For example,
	 * 60 stored messages are shown as 25, then 25, then 10 over three calls.
	 */
	private static final int mPageCount = 25;// 每次显示的条数

	/**
	 * The ids for the bottom menu built in onCreateContextMenu, which are matched again in the
	 * switch of mMenuItemClickListener.
	 */
	private static final int CONTEXT_MENU_ITEM_DELETE = 0;
	private static final int CONTEXT_MENU_ITEM_RESEND = 1;
	private static final int CONTEXT_MENU_ITEM_COPY_CONTENT = 2;

	/**
	 * Values of mCurrentTab, which changeTab flips between.
	 */
	private static final int TAB_MESSAGE = 0;
	private static final int TAB_AUDIO = 1;
	/**
	 * The recording limit in milliseconds, passed to the CountDownTimer in countTimer. 60000 ms is
	 * 60 seconds.
	 */
	private static final int RECORDTIME = 60000;

	private String mNumber;// 当前聊天的号码 可能为对方的u号码 或 p号码
	private String mPNumber;// 当前聊天的好友的p号码 可能为空
	private String mUNumber;// 当前聊天的好友的u号码 可能为空
	private UContact mContact;// 聊天的对象
	/**
	 * Rows read from the database that are not shown yet. refreshShowData takes them from index 0,
	 * so the list shrinks with every page.
	 */
	private List<UMsgLog> mInitMessages = new ArrayList<UMsgLog>(64);
	/**
	 * The list handed to the adapter. Each moved row is inserted at index 0, so it ends up in the
	 * reverse order of its removal from mInitMessages.
	 */
	private List<UMsgLog> mShowMessages = new ArrayList<UMsgLog>(32);
	// 经常处理的聊天记录
	private List<UMsgLog> mAllMessages = new ArrayList<UMsgLog>();

	private ChatInfoListView infoView;
	private ChatMessageAdapter mAdapter;

	private EditText mEditText; // 信息编辑框
	private ImageView btnFace;// 表情按钮
	private ImageView mTabSel;// 切换按钮
	private ImageView mVoice;// 语音播放图标
	private RelativeLayout mRecordBtn;// 录音按钮
	private TextView tvChatRecordAudio;// 按住说话文字提示
	private AutoSearchView searchLayout;
	private ListView newchatListview;
	/**
	 * The message last picked by a tap, a long press or the delete dialog. The resend and copy
	 * menu entries act on it.
	 */
	private UMsgLog curMsg;// 当前的聊天信息
	/**
	 * The message whose audio the MediaPlayer holds. stopPlayVoice clears it, but
	 * completionListener only resets its playing flag.
	 */
	private UMsgLog playingMsg;// 正在播放的聊天记录
	/**
	 * The adapter position read from the tag of the tapped or long-pressed view. Every use checks
	 * it against mAdapter.getCount() first.
	 */
	private int mClickItemIndex;// 点击到的item位置
	private ContactsAdapter contactNewChatlistadapter; // 新建好友数据适配器
	private ArrayList<UContact> allList;// 新建好友数据
	private ArrayList<UContact> emptylist = new ArrayList<UContact>();// 新建好友数据，选择一个聊天后，清空该数据
	private CustomIndicator customIndicator;// 表情底部的指示图
	private View layoutEmoji; // bottom layout
	private RelativeLayout rlChatLayout;// 聊天框布局，用于软键盘隐藏时，表情自适应大小
	private FaceViewPagerAdapter faceApdater;// 表情数据适配器
	private UCore uCore;
	private MsgLogManager msgLogManager;// 消息的管理
	private ContactManager contactManager;

	private MediaPlayer mMediaPlayer;// 播放录音的player
	private AnimationDrawable recordAnim;// tips动画
	private int mCurrentTab = TAB_MESSAGE; // 当前选中的录制语言或文本
	private int recordTimerCount = 0;
	private Chronometer chronometerRecord;// 计时器控件
	private CountDownTimer countDownTimer;
	/**
	 * The vertical drag in pixels beyond which releasing the record button discards the recording.
	 * showRecordPopupWindow recomputes it from the screen height.
	 */
	private int nSlideDistance = 100; // / 触发上移事件阀值 默认

	private PopupWindow mPopupWindow;
	private PopupWindow recordPopupWindow = null;
	private Timer mTimer;
	private View viewTimer;// 录音计时器的布局
	private View viewCancel;// 录音取消的布局
	private TextView tvRecordTimer;// 录音时间显示
	/**
	 * Starts from the "isNewChat" extra and turns false once a contact is picked or the first
	 * message is sent.
	 */
	private boolean isNewChat;// 标记是否是新聊天界面

	/**
	 * Handles the bottom menu from onCreateContextMenu and treats the clicked row argument as one
	 * of the CONTEXT_MENU_ITEM ids.
	 */
	private AdapterView.OnItemClickListener mMenuItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int menuId, long id) {
			switch (menuId) {
			case CONTEXT_MENU_ITEM_DELETE: // 删除
				CustomDialog.createBottomDilaogMenu(ChatActivity.this, getString(R.string.dialog_title_warning), getString(R.string.dialog_message_delete), true, null, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The index is checked again because the list can change while the confirm
						// dialog is open.
						int count = mAdapter.getCount();
						if (mClickItemIndex >= 0 && mClickItemIndex < count) {
							curMsg = mAdapter.getItem(mClickItemIndex);
							// A voice message owns an audio file at the path in its content.
							// Playback is stopped before that file is deleted.
							if (curMsg.isVoice()) {
								if (curMsg.isPlaying()) {
									stopPlayVoice();
								}
								UUtil.deleteAudioFile(curMsg.getContent());
							}
							mAdapter.removeMessage(curMsg);// 删除列表数据
							// The message leaves both the adapter and mAllMessages before
							// getReplaceMessage runs, so the search below cannot return the
							// deleted entry itself.
							mAllMessages.remove(curMsg);

							// 删除当前消息并取代为下一条消息，列表中需要替换
							HashMap<String, UMsgLog> logMap = new HashMap<String, UMsgLog>(2);
							logMap.put("del_log", curMsg);
							logMap.put("replace_log", getReplaceMessage(curMsg));
							uCore.postCoreEvent(UCore.U_DEL_MSG_LOG, logMap);
						}
					}
				}, true, null, null, true);
				break;
			case CONTEXT_MENU_ITEM_RESEND: // 重发
				resendMessage();
				break;
			case CONTEXT_MENU_ITEM_COPY_CONTENT: // 复制到剪切板
				UUtil.copy2Clipboard(ChatActivity.this, curMsg.getContent().toString());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Posted 1500 ms after the record button is released, and removed again by startRectord. It
	 * unlocks the button and restores its text and background.
	 */
	private Runnable mRecordLimit = new Runnable() {

		@Override
		public void run() {
			mRecordBtn.setClickable(true);
			tvChatRecordAudio.setText(R.string.chatting_ptt_normal);
			mRecordBtn.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
		}
	};

	/**
	 * The touch Y where recording started and the latest Y during the drag. Their distance decides
	 * between sending and cancelling.
	 */
	private float fStartY, fEndY;
	/**
	 * Runs hold-to-talk recording. Press starts it, move switches the popup between the timer and
	 * the cancel hint, and release or cancel ends it.
	 */
	private View.OnTouchListener onTouchRecodeListener = new View.OnTouchListener() {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
			if (v == mRecordBtn) {
				bRet = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A press counts only when the button is unlocked and no recorder exists. This
					// blocks a second recording until mRecordLimit unlocks the button.
					if (mRecordBtn.isClickable() && voiceRecorder == null) {
						tvChatRecordAudio.setText(R.string.chatting_ptt_pressed);
						mRecordBtn.setBackgroundResource(R.drawable.voice_rcd_btn_press);
						mRecordBtn.setClickable(false);
						// Voice needs a valid U number. Without one, the popup and timers are shut
						// and only a toast is shown.
						if (mContact != null && mContact.checkUNumber()) {
							startRectord(true);
							fStartY = event.getY();
							fEndY = fStartY;
						} else {
							closeRecordPopwindow();
							stopCountTime();
							CustomToast.showToast(ChatActivity.this, getString(R.string.send_voice_message_fail), Toast.LENGTH_LONG);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					tvChatRecordAudio.setText(R.string.chatting_ptt_normal);
					mRecordBtn.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
					getHandler().postDelayed(mRecordLimit, 1500);
					// The recording is sent only when the finger stayed within nSlideDistance. For
					// example, a 300 px drag against a 250 px threshold gives isSend false and
					// discards it.
					stopRecord(((Math.abs(fEndY - fStartY) > nSlideDistance) ? false : true), true);
					break;
				case MotionEvent.ACTION_MOVE:
					fEndY = event.getY();
					float f = Math.abs(fEndY - fStartY);
					// This uses the same threshold as the release check, so the visible hint
					// matches what releasing will do.
					if (f > nSlideDistance) {
						if (viewTimer != null)
							viewTimer.setVisibility(View.INVISIBLE);
						if (viewCancel != null)
							viewCancel.setVisibility(View.VISIBLE);
					} else {
						if (viewTimer != null)
							viewTimer.setVisibility(View.VISIBLE);
						if (viewCancel != null)
							viewCancel.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
			return bRet;
		}
	};

	/**
	 * Click handler shared by the message rows (given through the adapter), the tab switch and the
	 * send button.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_message_body_layout: // 语音
				// The adapter stores each row's position in the clicked view's tag.
				mClickItemIndex = (Integer) v.getTag();
				if (mClickItemIndex >= 0 && mClickItemIndex < mAdapter.getCount()) {
					curMsg = mAdapter.getItem(mClickItemIndex);
					if (curMsg.isVoice() && !TextUtils.isEmpty(curMsg.getContent())) {
						// Tapping a different voice message stops the current one first.
						// stopPlayVoice nulls mMediaPlayer, so startPlayVoice then plays the new
						// message.
						if (playingMsg != null && !curMsg.getID().equals(playingMsg.getID())) {
							stopPlayVoice();
						}
						playingMsg = curMsg;
						// The first play marks an unread voice message as read, both on screen and
						// through U_UPDATE_MSG_LOG.
						if (playingMsg.getStatus() == UMsgLog.STATUS_UNREAD) {// 未读
							playingMsg.setStatus(UMsgLog.STATUS_READ);// 已读
							mAdapter.notifyDataSetChanged();

							uCore.postCoreEvent(UCore.U_UPDATE_MSG_LOG, curMsg);
						}
						// startPlayVoice toggles. Tapping the message that is already playing
						// finds mMediaPlayer set and stops it instead.
						startPlayVoice();
					}
				}
				break;
			case R.id.tv_system_msg_btn: // 添加好友
				mClickItemIndex = (Integer) v.getTag();
				if (mClickItemIndex >= 0 && mClickItemIndex < mAdapter.getCount()) {
					addXmppBuddy(mAdapter.getItem(mClickItemIndex));
				}
				break;
			case R.id.btn_chat_msg_poc: // 改变tab
				changeTab();
				break;
			case R.id.btn_chat_send_msg:

				// 发送消息的方法
				sendChatMessage();
				break;

			default:
				break;
			}
		}
	};
	private VoiceRecorder voiceRecorder;
	/**
	 * Set when mRunnable starts the recorder. stopRecord compares it with the current time to drop
	 * recordings shorter than one second.
	 */
	private long startRecodingTime;
	/**
	 * Tells mRunnable whether to show the hold-to-talk popup. It is false for the double-tap
	 * popup, which has its own view.
	 */
	private boolean isOpenRectordDialog;
	/**
	 * Stays false until a load method has filled the lists. handleUIEvent ignores new messages
	 * until then.
	 */
	private boolean bMsgLogLoaded;

	/**
	 * Releases the player after natural completion and clears the playing flag, so the row redraws
	 * as stopped.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;

			playingMsg.setPlaying(false);
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Picking a contact in new-chat mode makes it the chat partner.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			mContact = contactNewChatlistadapter.getItem(position);
			mNumber = mContact.getNumber();
			msgLogManager.setChatNumber(mNumber);
			uCore.postCoreEvent(UCore.U_UPDATE_NEW_MSG_COUNT, mNumber);
			// initContactData must run before loadMessages, because the query reads mUNumber and
			// mPNumber.
			initContactData();
			showChatView(true);
			loadMessages();
			// The chat is no longer new, so the first send does not load the history again.
			isNewChat = false;
		}
	};

	/**
	 * Searches only XMPP-type contacts and feeds the result to the picker list.
	 */
	private AutoSearchView.OnSearchListener onSearchListener = new AutoSearchView.OnSearchListener() {

		@Override
		public void onSearch(String key) {
			contactNewChatlistadapter.startSearch(contactManager.searchContacts(key, UContact.TYPE_XMPP));
		}

		@Override
		public void onLongClickClear() {
			searchLayout.longclear();
		}

		@Override
		public void onClickClear() {
			searchLayout.clickClear();
		}
	};

	@Override
	protected int getContentView() {
		return R.layout.activity_chat;
	}

	@Override
	public void initData() {
		// Reads the "isNewChat", "number" and "contact" extras. initView may overwrite number and
		// contact.
		isNewChat = getIntent().getBooleanExtra("isNewChat", false);
		uCore = UCore.getInstance();
		msgLogManager = MsgLogManager.getInstance();
		contactManager = ContactManager.getInstance();
		mNumber = getIntent().getStringExtra("number");
		mContact = (UContact) getIntent().getSerializableExtra("contact");
	}

	@Override
	public void initView() {
		imgtitleBottomLine.setVisibility(View.GONE);
		// Reset here and set again by loadMessages or loadMessagesSync.
		bMsgLogLoaded = false;
		infoView = (ChatInfoListView) findViewById(R.id.lv_chat_message_list);
		mAdapter = new ChatMessageAdapter(this);
		mAdapter.setClickListener(mOnClickListener);
		infoView.setonRefreshListener(onRefreshListener);
		infoView.setonDoubleClickListener(onDoubkeClikcListener);
		infoView.setAdapter(mAdapter);
		newchatListview = (ListView) findViewById(R.id.newchatListview);
		searchLayout = (AutoSearchView) findViewById(R.id.char_search_view_layout);
		contactNewChatlistadapter = new ContactsAdapter(this, ContactsAdapter.TYPE_SELECT_NUMBER);
		mEditText = (EditText) findViewById(R.id.et_chat_edit_content);
		tvChatRecordAudio = (TextView) findViewById(R.id.tv_chat_record_audio);
		btnFace = (ImageView) findViewById(R.id.btn_face);
		mTabSel = (ImageView) findViewById(R.id.btn_chat_msg_poc);
		mVoice = (ImageView) findViewById(R.id.btn_voice);
		rlChatLayout = (RelativeLayout) findViewById(R.id.ChatLayout);
		mRecordBtn = (RelativeLayout) findViewById(R.id.btn_chat_record_audio);
		layoutEmoji = findViewById(R.id.ll_emojiLayout);
		mTabSel.setOnClickListener(mOnClickListener);
		mRecordBtn.setOnTouchListener(onTouchRecodeListener);
		findViewById(R.id.btn_chat_send_msg).setOnClickListener(mOnClickListener);
		// An existing chat shows the edit bar at once. A new chat hides it and the message list,
		// and lists all XMPP contacts to pick from.
		if (!isNewChat) {
			searchLayout.setVisibility(View.GONE);
			findViewById(R.id.layout_messsage_edit).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_messsage_edit).setVisibility(View.GONE);
			allList = contactManager.getXMPPContacts();
			infoView.setVisibility(View.GONE);
			newchatListview.setOnItemClickListener(mItemClickListener);
			contactNewChatlistadapter.setShowHeader(false);
			newchatListview.setAdapter(contactNewChatlistadapter);
			contactNewChatlistadapter.setData(allList);
			searchLayout.setHint(totalFriends());// 显示有多少个联系人
		}

		// A new chat starts with no partner. The fields are filled when a contact is picked in
		// mItemClickListener.
		if (isNewChat) {
			mNumber = "";
			mContact = null;
			mUNumber = null;
			mPNumber = null;
		} else {
			// The numbers are resolved first, then the log is loaded, and the chat number is
			// registered with MsgLogManager.
			initContactData();
			loadMessages();
			msgLogManager.setChatNumber(mNumber);
			uCore.postCoreEvent(UCore.U_UPDATE_NEW_MSG_COUNT, mNumber);
		}
		refreshView();
		initFaceView();
	}

	@Override
	public void setListener() {
		btnFace.setOnClickListener(this);
		searchLayout.setOnSearchListener(onSearchListener);
		mEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideFace(false);
				mEditText.setFocusable(true);
				UUtil.showKeyBoard(ChatActivity.this, mEditText);
				btnFace.setImageResource(R.drawable.selector_btn_faces);
			}
		});
	}

	/**
	 * If only a number is known, the contact is looked up first. With a contact, the U number is
	 * preferred, and the P number is also kept only when both are valid; without a valid U number
	 * only the P number is used.
	 */
	private void initContactData() {
		// Does nothing when there is neither a number nor a contact, as in a new chat before a
		// contact is picked.
		if (!TextUtils.isEmpty(mNumber) || mContact != null) {
			// 找到聊天对象的好友信息
			if (mContact == null) {
				mContact = contactManager.getXMPPContact(mNumber);
			}
			if (mContact != null) {
				// 设置聊天的对象
				if (TextUtils.isEmpty(mNumber)) {
					// When the chat was opened with only a contact, its U number becomes mNumber.
					mNumber = mContact.getUNumber();
				}
				// 设置好友的号码
				if (mContact.checkUNumber()) {
					mUNumber = mContact.getUNumber();
					if (mContact.checkPNumber()) {
						mPNumber = mContact.getPNumber();
					}
				} else {
					mPNumber = mContact.getPNumber();
				}
				// The adapter gets the contact too, so it can draw the partner's rows.
				mAdapter.setFriendContact(mContact);
			}
		}
	}

	/**
	 * Sets the title and the edit bar for the current partner. It runs again whenever the partner
	 * or its info changes.
	 */
	private void refreshView() {
		if (isNewChat) {
			titleBar.setTitleName(getString(R.string.new_message));
		}

		if (!TextUtils.isEmpty(mNumber) || mContact != null) {
			StringBuffer userInfo = new StringBuffer();
			if (null != mContact) {
				// The title uses the contact's name when a contact is known, and otherwise the raw
				// number.
				userInfo.append(mContact.getName());
			} else {

				userInfo.append(mNumber);
			}
			titleBar.setTitleName(userInfo.toString());

			// 系统消息号码
			if (!TextUtils.isEmpty(mNumber) && mNumber.equals("9501377X")) {
				// For this number the edit bar is hidden and setIsOpenRectord(false) is passed to
				// the list. For any other number both are turned on.
				findViewById(R.id.layout_messsage_edit).setVisibility(View.GONE);
				titleBar.setTitleName(getString(R.string.chatting_system_msg));
				infoView.setIsOpenRectord(false);

			} else {
				findViewById(R.id.layout_messsage_edit).setVisibility(View.VISIBLE);
				infoView.setIsOpenRectord(true);
				// The tip dialog appears on each visit until its layout is tapped once, which
				// stores the preference.
				if (!PreferencesUtil.getBoolean("show_free_message_tip", false) && !isNewChat) {
					showTipsDialog();
				}
			}
		}
	}

	/**
	 * Builds the emoji pager from the application's face list. Page changes move the indicator
	 * dot, and face taps arrive through onFaceStateChanged.
	 */
	private void initFaceView() {
		customIndicator = (CustomIndicator) findViewById(R.id.layout_scr_bottom);
		ViewPager faveViewPager = (ViewPager) findViewById(R.id.face_viewPager);
		faceApdater = new FaceViewPagerAdapter(this);
		faveViewPager.setAdapter(faceApdater);
		ArrayList<FaceItem> faceLists = UApplication.getApplication().getFaceLists();
		faceApdater.setData(faceLists);
		customIndicator.setRoundCount(faceApdater.getCount());
		faveViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int postion) {
				customIndicator.setCurrentPosition(postion);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// This observer registration is undone in onDestroy.
		faceApdater.registerObserver(this);
	}

	/**
	 * Switches between the picker and the chat list. Showing the chat empties the picker by giving
	 * it emptylist and refreshes the title.
	 */
	private void showChatView(boolean isShow) {
		if (isShow) {
			contactNewChatlistadapter.setData(emptylist);
			searchLayout.setVisibility(View.GONE);
			infoView.setVisibility(View.VISIBLE);
			refreshView();

		} else {

			titleBar.setTitleName(getString(R.string.new_message));
			contactNewChatlistadapter.setData(allList);
			searchLayout.setVisibility(View.VISIBLE);
			infoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Defers the log query by 5 ms through getHandler(). An U_ADD_MSG_LOG event that arrives
	 * before it runs goes to the else branch in handleUIEvent.
	 */
	private void loadMessages() {
		// 更新目前所有聊天记录 处理详细信息时使用
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// With both a U and a P number the log is queried by both numbers, and otherwise
				// by mNumber alone.
				if (mContact != null && mContact.checkUPNumber()) {
					mInitMessages = DBManager.getInstance().getMsgLogs(mUNumber, mPNumber);
				} else {
					mInitMessages = DBManager.getInstance().getMsgLogs(mNumber);
				}
				// The loaded rows are appended to mAllMessages, after any message already added at
				// runtime.
				mAllMessages.addAll(mInitMessages);
				refreshShowData();
				infoView.setSelection(mAdapter.getCount());
				bMsgLogLoaded = true;
			}
		}, 5);

	}

	/**
	 * The same load as loadMessages, without the delay. sendChatMessage uses it so the history is
	 * in place before the new message is appended.
	 */
	private void loadMessagesSync() {
		if (mContact != null && mContact.checkUPNumber()) {
			mInitMessages = DBManager.getInstance().getMsgLogs(mUNumber, mPNumber);
		} else {
			mInitMessages = DBManager.getInstance().getMsgLogs(mNumber);
		}
		mAllMessages.addAll(mInitMessages);
		refreshShowData();
		infoView.setSelection(mAdapter.getCount());
		bMsgLogLoaded = true;
	}

	/**
	 * Finds the entry for the deleted message's number that comes right before it in mAllMessages.
	 * Entries with an equal time are skipped. For example, with [300, 200] left after deleting
	 * 300, the first match is 200, which is older, so it is returned. With [300] left after
	 * deleting 200, the first match is newer, so null is returned.
	 */
	private UMsgLog getReplaceMessage(UMsgLog delMsg) {
		if (delMsg != null) {
			UMsgLog log = null;
			for (UMsgLog msg : mAllMessages) {
				if (msg.matchNumber(delMsg.getNumber())) {
					if (msg.getTime() > delMsg.getTime()) {
						break;
					} else if (msg.getTime() < delMsg.getTime()) {
						log = msg;
						break;
					}
				}
			}
			return log;
		} else {
			return null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Playback does not continue after the screen is no longer visible.
		stopPlayVoice();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming or pausing always hides the keyboard and drops focus from the edit box.
		UUtil.hideKeyBoard(this, mEditText);
		mEditText.clearFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UUtil.hideKeyBoard(this, mEditText);
		mEditText.clearFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 清空当前正在聊天的号码
		msgLogManager.setChatNumber("");
		// Pairs with the registration in initFaceView.
		faceApdater.unRegisterObserver(this);
	}

	/**
	 * Long press builds a bottom menu for one message. Delete is always offered, resend only for
	 * sent text or voice, and copy for every type except voice and contact-request messages.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mClickItemIndex = (Integer) v.getTag();
		int count = mAdapter.getCount();
		if (mClickItemIndex >= 0 && mClickItemIndex < count) {
			curMsg = mAdapter.getItem(mClickItemIndex);
			int type = curMsg.getType();
			BottomMenuAdapter adapter = new BottomMenuAdapter(this);
			adapter.addItem(CONTEXT_MENU_ITEM_DELETE, new BottomMenuItem(R.drawable.icon_delete, getString(R.string.delete)));
			if (UUtil.inSet(type, new int[] { UMsgLog.MSG_TEXT_SEND, UMsgLog.MSG_VOICE_SEND })) {
				adapter.addItem(CONTEXT_MENU_ITEM_RESEND, new BottomMenuItem(R.drawable.icon_reset_send, getString(R.string.context_menu_item_resend)));
			}
			if (!UUtil.inSet(type, new int[] { UMsgLog.MSG_VOICE_RECV, UMsgLog.MSG_VOICE_SEND, UMsgLog.MSG_ADD_XMPP_CONTACT_SEND, UMsgLog.MSG_ADD_XMPP_CONTACT_RECV })) {
				adapter.addItem(CONTEXT_MENU_ITEM_COPY_CONTENT, new BottomMenuItem(R.drawable.icon_copy, getString(R.string.context_menu_item_copy)));
			}

			CustomDialog.createBottomListMenu(ChatActivity.this, adapter, mMenuItemClickListener, true);
			// Long-pressing the playing message stops its playback.
			if (curMsg.isPlaying()) {
				stopPlayVoice();
			}
		}
	}

	/**
	 * Pull-to-refresh moves the next page of up to 25 older rows into view.
	 */
	private ChatInfoListView.OnRefreshListener onRefreshListener = new ChatInfoListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			refreshShowData();
			infoView.onRefreshComplete();
		}
	};

	/**
	 * Double-tapping the list opens a full-screen recording popup with a running chronometer.
	 * Ensure sends and cancel discards.
	 */
	private ChatInfoListView.OnDoubleClickListener onDoubkeClikcListener = new ChatInfoListView.OnDoubleClickListener() {

		@Override
		public void onDoubleClick() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Creating the PopupWindow
			View view = inflater.inflate(R.layout.layout_recording_view, null);
			ImageView imgRecordingAnim = (ImageView) view.findViewById(R.id.img_recording_anim);
			chronometerRecord = (Chronometer) view.findViewById(R.id.chronometer_record);
			final AnimationDrawable animationDrawable = (AnimationDrawable) imgRecordingAnim.getDrawable();
			Button btnEnsure = (Button) view.findViewById(R.id.btn_ensure);
			Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
			// hide face layout
			hideFace(false);
			// hide key board
			UUtil.hideKeyBoard(ChatActivity.this, mEditText);
			// When mPopupWindow already exists, no new popup is shown and no new recording is
			// started.
			if (mPopupWindow == null) {
				mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mPopupWindow.setBackgroundDrawable(new ColorDrawable());
				mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.update();
				mPopupWindow.setTouchable(true);
				mPopupWindow.setFocusable(true);
				mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
				animationDrawable.start();
				// Passing false means mRunnable does not also open the hold-to-talk popup.
				startRectord(false);
				chronometerRecord.setBase(SystemClock.elapsedRealtime());
				chronometerRecord.start();
				// countTimer ends the recording after 60 seconds if neither button is pressed.
				countTimer();
			}
			// 确定发送的按钮
			btnEnsure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					closePopupWindow();
					animationDrawable.stop();
					stopChronometer();
					// Without a U number the recording is ended and not sent.
					if (mContact != null && mContact.checkUNumber()) {
						stopRecord(true, true);
					} else {
						CustomToast.showToast(ChatActivity.this, getString(R.string.send_voice_message_fail), Toast.LENGTH_LONG);
						stopRecord(false, false);
					}
				}
			});
			// 取消的按钮
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					closePopupWindow();
					animationDrawable.stop();
					stopChronometer();
					stopRecord(false, false);
				}
			});
		}
	};

	/**
	 * Moves one page from mInitMessages into mShowMessages. For example, with 60 pending rows the
	 * first call leaves 35 pending and 25 shown. Empty input changes nothing.
	 */
	private void refreshShowData() {
		int size = mInitMessages.size();
		if (size > 0) {
			if (size > mPageCount) {
				size = mPageCount;
			}

			for (int i = 0; i < size; i++) {
				mShowMessages.add(0, mInitMessages.remove(0));
			}
			mAdapter.setList(mShowMessages);

			// Scrolls to the bottom after each page.
			infoView.setSelection(mAdapter.getCount());
		}
	}

	/**
	 * Copies the status of an updated log onto the in-memory entry with the same ID, stopping at
	 * the first match. Nothing happens when no entry matches.
	 */
	private void updateMsgLog(UMsgLog msgLog) {
		if (msgLog != null) {
			UMsgLog msg;
			for (Iterator<UMsgLog> iterator = mAllMessages.iterator(); iterator.hasNext();) {
				msg = iterator.next();
				if (msg.matchID(msgLog.getID())) {
					msg.setStatus(msgLog.getStatus());
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Flips between text mode (edit box, emoji button, send button) and voice mode (record
	 * button). The keyboard is hidden or shown to match.
	 */
	private void changeTab() {
		if (mCurrentTab == TAB_MESSAGE) {
			mCurrentTab = TAB_AUDIO;

			mTabSel.setImageResource(R.drawable.selector_chatting_send_mode_msg);
			findViewById(R.id.btn_chat_record_audio).setVisibility(View.VISIBLE);
			mVoice.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_face).setVisibility(View.GONE);
			findViewById(R.id.btn_chat_send_msg).setVisibility(View.GONE);
			findViewById(R.id.et_chat_edit_content).setVisibility(View.GONE);
			UUtil.hideKeyBoard(this, mEditText);

			// An open emoji panel is closed when switching to voice mode.
			if (layoutEmoji.isShown()) {
				hideFace(false);
			}

		} else {
			mCurrentTab = TAB_MESSAGE;

			mTabSel.setImageResource(R.drawable.selector_chatting_send_mode_ptt);
			findViewById(R.id.btn_chat_record_audio).setVisibility(View.GONE);
			mVoice.setVisibility(View.GONE);
			findViewById(R.id.btn_face).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_chat_send_msg).setVisibility(View.VISIBLE);
			findViewById(R.id.et_chat_edit_content).setVisibility(View.VISIBLE);
			mEditText.setFocusable(true);
			mEditText.setFocusableInTouchMode(true);
			mEditText.requestFocus();
			UUtil.showKeyBoard(this, mEditText);
		}
	}

	/**
	 * Checks storage and then posts mRunnable to start the recorder. Playback is stopped first,
	 * and a pending mRecordLimit is removed so the button is not unlocked in the middle of a
	 * recording.
	 */
	private void startRectord(boolean isOpen) {
		stopPlayVoice();

		getHandler().removeCallbacks(mRecordLimit);
		int status = UUtil.getSDCardStatus();
		switch (status) {
		case 0: // SD卡不可用
			CustomToast.showToast(this, getString(R.string.record_error_sdcard_not_available), Toast.LENGTH_SHORT);
			stopChronometer();
			closeRecordPopwindow();
			break;
		case 1: // SD卡可用
			// The flag is stored for mRunnable, which reads it when it runs.
			isOpenRectordDialog = isOpen;
			getHandler().post(mRunnable);
			break;
		case 2: // 空间不足
			CustomToast.showToast(this, getString(R.string.record_error_space_not_enough), Toast.LENGTH_SHORT);
			stopChronometer();
			closeRecordPopwindow();
			break;
		default:
			break;
		}
	}

	/**
	 * Ends any recording. Recordings under 1000 ms are always discarded. For example, releasing
	 * after 600 ms discards the audio and, when isPrompt is true, shows a too-short toast.
	 */
	private void stopRecord(boolean isSend, boolean isPrompt) {
		// If mRunnable has not run yet, removing it means no recorder is ever created.
		getHandler().removeCallbacks(mRunnable);
		if (voiceRecorder != null) {
			closeRecordPopwindow();
			if (System.currentTimeMillis() - startRecodingTime < 1000) {
				voiceRecorder.endRecording(false);
				if (isPrompt) {
					// 提示时间过短
					CustomToast.showToast(this, getString(R.string.record_error_time_to_short), Toast.LENGTH_SHORT);
				}
			} else {
				voiceRecorder.endRecording(isSend);
			}
		}
		// The recorder, the start time, the seconds counter and both timers are reset even when no
		// recording was running.
		voiceRecorder = null;
		startRecodingTime = 0;
		recordTimerCount = 0;
		stopCountTime();
	}

	/**
	 * Cancels the per-second Timer and the 60 second countdown. Either may already be null.
	 */
	public void stopCountTime() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	/**
	 * Creates a recorder for the partner's U number, starts it, and records the start time that
	 * stopRecord measures against.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			voiceRecorder = new VoiceRecorder(mUNumber);
			voiceRecorder.startRecording();
			voiceRecorder.start();
			startRecodingTime = System.currentTimeMillis();

			if (isOpenRectordDialog) {
				showRecordPopupWindow();
			}
		}
	};

	/**
	 * Shows the hold-to-talk popup. Its views are inflated on the first call and reused
	 * afterwards, and the counter text is reset to zero.
	 */
	private void showRecordPopupWindow() {
		if (recordPopupWindow == null) {
			View view = getLayoutInflater().inflate(R.layout.layout_audio_record, null);
			ImageView imgRecord = (ImageView) view.findViewById(R.id.img_record_anim);
			recordAnim = (AnimationDrawable) imgRecord.getDrawable();
			viewTimer = view.findViewById(R.id.layout_record_timer);
			viewCancel = view.findViewById(R.id.layout_record_cancel);
			tvRecordTimer = (TextView) view.findViewById(R.id.tv_record_timer);
			recordPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}
		tvRecordTimer.setText("0秒");
		viewTimer.setVisibility(View.VISIBLE);
		viewCancel.setVisibility(View.INVISIBLE);
		recordPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

		/** 上移事件阀值为 (屏幕高/2-状态栏)/2+50 */
		int currentY = (getWindowManager().getDefaultDisplay().getHeight() / 2 - UUtil.getStatusHeight(this)) / 2;
		// For example, a 1920 px screen with a 60 px status bar gives (960 - 60) / 2 = 450, so the
		// threshold is 500 px.
		nSlideDistance = currentY + 50;

		getHandler().post(new Runnable() {
			@Override
			public void run() {
				recordAnim.start();
			}
		});
		recordPopupWindow.update();

		// Ticks once per second after a one second delay. The Timer thread posts each update
		// through the handler, and the counter is reset in stopRecord.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				getHandler().post(new Runnable() {

					@Override
					public void run() {
						recordTimerCount++;
						tvRecordTimer.setText(new StringBuilder(String.valueOf(recordTimerCount)).append("秒").toString());
					}
				});
			}
		}, 1000, 1000);
		// Starts the 60 second limit for this recording.
		countTimer();
	}

	/**
	 * Reacts to UCore UI events for this chat: contact remark or info changes, new messages,
	 * status updates and recording errors.
	 */
	@Override
	public void handleUIEvent(Object sender, int event, Object data) {
		switch (event) {
		case UCore.U_UPDATE_XMPP_CONTACT_REMARK: // 修改好友
			if (data != null) {
				UContact contact = (UContact) data;
				// Only the contact of this chat is updated. For a remark change, just the remark
				// and the title change.
				if (contact.matchContact(mContact)) {
					// 修改好友备注
					mContact.setRemark(contact.getRemark());
					titleBar.setTitleName(mContact.getName());
				}
			}
			break;
		case UCore.U_UPDATE_CONTACT_INFO:
			if (data != null) {
				UContact attentionContact = (UContact) data;
				if (attentionContact.matchContact(mContact)) {
					// The whole contact object is replaced, and refreshView rebuilds the title and
					// the edit bar.
					mContact = attentionContact;
					refreshView();
				}
			}
			break;
		case UCore.U_UPDATE_NEW_XMPP_CONTACT: // 通知消息变化
			mAdapter.notifyDataSetChanged();
			break;
		case UCore.U_ADD_MSG_LOG:
			if (data != null && bMsgLogLoaded) {
				UMsgLog chatMsg = (UMsgLog) data;
				// A message counts as part of this chat when it matches any of the three stored
				// numbers. It goes to index 0 of mAllMessages and is appended to the adapter.
				if (chatMsg.matchNumber(mNumber) || chatMsg.matchNumber(mUNumber) || chatMsg.matchNumber(mPNumber)) {
					mAllMessages.add(0, chatMsg);
					mAdapter.addMsgLog(chatMsg);
					infoView.setSelection(mAdapter.getCount());
				}
			} else {
				CustomToast.showToast(this, getString(R.string.send_record_fail), Toast.LENGTH_LONG);
			}
			break;
		case UCore.U_UPDATE_MSG_LOG:
			if (data != null) {
				UMsgLog msgLog = (UMsgLog) data;
				updateMsgLog(msgLog);
			}
			break;
		case UCore.U_RECORD_AUDIO_ERROR:
			if (data != null) {
				CustomToast.showToast(this, (String) data, Toast.LENGTH_LONG);
			} else {
				getString(R.string.send_record_fail);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * While the double-tap recording popup is showing, the back key is consumed and does nothing.
	 * An open emoji panel is closed instead of leaving the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				return bRet;
			}
			if (layoutEmoji.isShown()) {
				hideFace(false);
				return bRet;
			}

		}
		bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}

	/**
	 * Handles the button on a contact-request message. The content holds the uid and the remark
	 * separated by "__". For example, "abc__Tom" gives uid "abc" and remark "Tom".
	 */
	private void addXmppBuddy(UMsgLog message) {
		if (NetworkUtil.checkNetwork(ChatActivity.this)) {
			// 添加为联系人
			String content = message.getContent();
			if (!TextUtils.isEmpty(content)) {
				int index = content.indexOf("__");
				String uid = content.substring(0, index);
				String remark = content.substring(index + 2);
				// A request sent by this side is sent again through AddContactUtil. A received
				// request is accepted.
				if (message.getType() == UMsgLog.MSG_ADD_XMPP_CONTACT_SEND) {
					// 调用添加接口
					AddContactUtil.addXMPPContact(uid, remark);
					CustomToast.showToast(ChatActivity.this, getString(R.string.add_request_send), Toast.LENGTH_LONG);
				} else if (message.getType() == UMsgLog.MSG_ADD_XMPP_CONTACT_RECV) {
					acceptXMPPContact(uid);
				}
			}
		}
	}

	/**
	 * Accepting is posted as a core event with the uid, and a toast confirms it.
	 */
	private void acceptXMPPContact(String strUid) {
		UCore.getInstance().postCoreEvent(UCore.U_ACCEPT_XMPP_CONTACT, strUid);
		CustomToast.showToast(ChatActivity.this, getString(R.string.receive_add_request), Toast.LENGTH_LONG);
	}

	/**
	 * UCore calls handleUIEvent only between registerListener and unregisterListener.
	 */
	@Override
	public void registerListener() {
		UCore.getInstance().addUIListener(this);
	}

	@Override
	public void unregisterListener() {
		UCore.getInstance().removeUIListener(this);
	}

	/**
	 * Sends the trimmed text from the edit box. Empty text only shows a toast. The contact is read
	 * again from ContactManager and must have a valid U number. If mNumber is empty or the network
	 * check fails, nothing further happens here.
	 */
	private void sendChatMessage() {
		String content = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			CustomToast.showToast(ChatActivity.this, getString(R.string.send_message_fail_empty), Toast.LENGTH_SHORT);
		} else {
			mContact = contactManager.getContact(mContact);
			if (mContact != null && mContact.checkUNumber()) {
				if (!TextUtils.isEmpty(mNumber) && NetworkUtil.checkNetwork(ChatActivity.this)) {
					// On the first send from a new chat, the partner is resolved and the history
					// is loaded synchronously. The new message is then added after the history.
					if (isNewChat) {
						if (mContact == null) {
							mContact = contactManager.getXMPPContact(mNumber);
						}
						initContactData();
						showChatView(true);
						loadMessagesSync();
						isNewChat = false;
					}
					long curTime = System.currentTimeMillis();
					final UMsgLog msg = new UMsgLog();
					// The message ID is the current time in milliseconds, written as text.
					msg.setID(String.valueOf(curTime));
					msg.setNumber(mNumber);
					msg.setType(UMsgLog.MSG_TEXT_SEND);
					msg.setTime(curTime);
					msg.setContent(content);
					try {
						msg.setStatus(1);// 发送中
						uCore.postCoreEvent(UCore.U_SEND_MSG, msg);
						mEditText.setTextKeepState("");
					} catch (Exception e) {
						msg.setStatus(3);// 发送失败
					}

					// The message is recorded as a log entry and shown, whether posting it
					// succeeded or not.
					uCore.postCoreEvent(UCore.U_ADD_MSG_LOG, msg);
					addMessage(msg);
				}
			} else {
				CustomToast.showToast(ChatActivity.this, getString(R.string.send_message_fail_xmppurl), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Resends curMsg as a new message with a fresh ID and time. Only sent text or voice messages
	 * qualify, and the partner needs a U number and the network must be up.
	 */
	private void resendMessage() {
		if (mContact != null && mContact.checkUNumber()) { // 检查是否有U号码
			if (NetworkUtil.checkNetwork(ChatActivity.this)) {
				int type = curMsg.getType();
				if (UUtil.inSet(type, new int[] { UMsgLog.MSG_TEXT_SEND, UMsgLog.MSG_VOICE_SEND })) {
					long curTime = System.currentTimeMillis();
					final UMsgLog msg = new UMsgLog(curMsg);
					msg.setID(String.valueOf(curTime));
					msg.setTime(curTime);
					try {
						if (msg.isVoice()) {
							// A voice resend copies its audio into a new file. Each message then
							// owns its own file, so deleting one, which deletes its file, leaves
							// the other playable.
							File file = UUtil.getAudioDirFile(mNumber);
							UUtil.copyFile(msg.getContent(), file.getPath());
							msg.setContent(file.getPath());
							msg.setDuration(curMsg.getDuration());
						}
						msg.setStatus(1);// 发送中
						uCore.postCoreEvent(UCore.U_SEND_MSG, msg);
					} catch (Exception e) {
						msg.setStatus(3);// 发送失败
					}
					uCore.postCoreEvent(UCore.U_ADD_MSG_LOG, msg);
					addMessage(msg);
				}
			}
		} else {
			CustomToast.showToast(ChatActivity.this, getString(R.string.send_message_fail_xmppurl), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Appends the message to the adapter and puts it at index 0 of mAllMessages, the same order
	 * handleUIEvent uses. A null message is ignored.
	 */
	private void addMessage(UMsgLog message) {
		if (message != null) {
			mAdapter.addMsgLog(message);
			mAllMessages.add(0, message);
			infoView.setSelection(mAdapter.getCount());
		}
	}

	/**
	 * Toggles playback of playingMsg. If a player exists it is stopped, and otherwise a new one
	 * plays the file path from the content. Any failure shows a can't-play toast.
	 */
	private void startPlayVoice() {
		try {
			if (mMediaPlayer != null) {
				stopPlayVoice();
			} else {
				Uri path = Uri.parse("file://" + playingMsg.getContent());
				// initialize a media player
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(this, path);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				// 监听播放完成
				mMediaPlayer.setOnCompletionListener(completionListener);
				playingMsg.setPlaying(true);
				mAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			CustomToast.showToast(this, getString(R.string.record_no_play), Toast.LENGTH_SHORT);
			e.printStackTrace();
		}
	}

	/**
	 * Works when nothing is playing: it clears the player and playingMsg and redraws the list.
	 * Exceptions are swallowed.
	 */
	private void stopPlayVoice() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
			mMediaPlayer = null;

			if (playingMsg != null) {
				playingMsg.setPlaying(false);
			}
			playingMsg = null;
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Handles the title back button and the emoji button, which were registered in setListener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left: // 后退
			finish();
			break;
		case R.id.btn_face:
			isOpenfaceMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the emoji panel or, if it is shown, closes it and brings back the keyboard.
	 */
	public void isOpenfaceMenu() {
		if (layoutEmoji.isShown()) {
			hideFace(true);
		} else {
			showFace();
		}
	}

	/**
	 * With showKeyBoard set, the panel is hidden and the keyboard shown only after 200 ms. Without
	 * it, the panel is hidden at once. Both paths give the container its weight back.
	 */
	private void hideFace(boolean showKeyBoard) {
		if (showKeyBoard) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			mEditText.postDelayed(new Runnable() {

				@Override
				public void run() {
					layoutEmoji.setVisibility(View.GONE);
					btnFace.setImageResource(R.drawable.selector_btn_faces);
					mEditText.setFocusable(true);
					mEditText.setFocusableInTouchMode(true);
					mEditText.requestFocus();
					unlockContainerHeightDelayed();
					UUtil.showKeyBoard(ChatActivity.this, mEditText);
				}
			}, 200L);
		} else {
			layoutEmoji.setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			unlockContainerHeightDelayed();
		}

	}

	/**
	 * Hides the keyboard and shows the panel. The chat container is fixed to the current app
	 * content height with weight 0 until unlockContainerHeightDelayed restores weight 1.
	 */
	public void showFace() {
		UUtil.hideKeyBoard(this, mEditText);
		btnFace.setImageResource(R.drawable.selector_emoji_keyborad);// Display soft keyboard icon
		layoutEmoji.setVisibility(View.VISIBLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		lockContainerHeight(ViewUtil.getAppContentHeight(this));
	}

	/**
	 * Inserts a face at the cursor as its name text, with an ImageSpan covering the whole name.
	 * The delete face sends a DEL key-down to the edit box instead.
	 */
	private void onFaceClicked(FaceItem face) {
		if (face != null) {
			int indext = mEditText.getSelectionStart();
			Editable editable = mEditText.getEditableText();
			if (face.isDeleFace()) {
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
				mEditText.dispatchKeyEvent(event);
			} else {
				ImageSpan imageSpan = FaceUtil.getImageSpan(face.faceSRid, 0);
				SpannableString spannableString = new SpannableString(face.facename);
				spannableString.setSpan(imageSpan, 0, face.facename.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				editable.insert(indext, spannableString);
			}
		}
	}

	@Override
	public void onFaceStateChanged(FaceItem faceItem) {
		onFaceClicked(faceItem);
	}

	/**
	 * The popup is nulled so the next double tap builds a new one.
	 */
	private void closePopupWindow() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	/**
	 * The tips dialog cannot be cancelled. Only a tap on its layout closes it and stores the flag
	 * that refreshView checks.
	 */
	private void showTipsDialog() {
		final CustomDialog customDilaog = new CustomDialog(this, R.layout.layout_chat_tips);
		View tipsLayout = customDilaog.getCustomView().findViewById(R.id.rl_tips);
		tipsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customDilaog != null) {
					customDilaog.dismiss();
				}
				PreferencesUtil.putBoolean("show_free_message_tip", true);
			}
		});
		customDilaog.setCanceledOnTouchOutside(false);
		customDilaog.setCancelable(false);
		customDilaog.show();
	}

	/**
	 * The chronometer exists only after a double-tap popup has been opened.
	 */
	public void stopChronometer() {
		if (chronometerRecord != null) {
			chronometerRecord.stop();
		}
	}

	/**
	 * The popup is dismissed but kept, so showRecordPopupWindow can reuse its views.
	 */
	public void closeRecordPopwindow() {
		if (recordPopupWindow != null) {
			recordPopupWindow.dismiss();
			recordAnim.stop();
		}
	}

	/**
	 * Starts a new 60 second countdown and stores it, replacing any earlier one in the field.
	 * Ticks are ignored. When it finishes with a valid U number, the popups are closed and the
	 * recording is sent. Without one, only a toast is shown.
	 */
	public void countTimer() {
		countDownTimer = new CountDownTimer(RECORDTIME, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (mContact != null && mContact.checkUNumber()) {
					closeRecordPopwindow();
					closePopupWindow();
					stopChronometer();
					CustomToast.showToast(ChatActivity.this, getString(R.string.record_time_is_up), Toast.LENGTH_LONG);
					stopRecord(true, false);
				} else {
					CustomToast.showToast(ChatActivity.this, getString(R.string.send_voice_message_fail), Toast.LENGTH_LONG);

				}
			}
		}.start();
	}

	/**
	 * Builds the search hint from the picker's current count between two string resources.
	 */
	public String totalFriends() {
		StringBuilder searchancyFriends = new StringBuilder(getString(R.string.total));
		searchancyFriends.append(contactNewChatlistadapter.getCount()).append(getString(R.string.total_friends));
		return searchancyFriends.toString();
	}

	/**
	 * Changes the layout params object in place. The new height takes effect on the next layout
	 * pass.
	 */
	private void lockContainerHeight(int height) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.rlChatLayout.getLayoutParams();
		layoutParams.height = height;
		layoutParams.weight = 0.0F;
	}

	/**
	 * Weight 1 makes the container share space with the rest of the layout again.
	 */
	public void unlockContainerHeightDelayed() {
		((LinearLayout.LayoutParams) this.rlChatLayout.getLayoutParams()).weight = 1.0F;
	}

}
