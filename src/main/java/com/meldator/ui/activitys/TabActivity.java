/*
 * The main screen: a sliding side menu showing the user's profile, plus a container that embeds
 * four tab activities through the ActivityGroup's LocalActivityManager. A NavigationBar click
 * calls switchActivity, which starts each tab's activity once, caches its decor view by class
 * simple name and afterwards only shows or hides the cached views. Core events from UCore are
 * moved to the UI thread in onUIEvent and handled in handleUIEvent, which updates login state,
 * badge counts and the profile panel. onActivityResult chains a camera capture or gallery pick
 * into a crop step by request code. The options menu is rebuilt for whichever tab is current.
 */
package com.meldator.ui.activitys;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.ImageUtil;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.core.UIEventListener;
import com.meldator.data.CheckUdpaterManager;
import com.meldator.data.ContactManager;
import com.meldator.data.MsgLogManager;
import com.meldator.data.cell.UContact;
import com.meldator.ui.adapter.BottomMenuAdapter;
import com.meldator.ui.slidingmunu.MenuDrawer;
import com.meldator.ui.view.BottomMenuItem;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.NavigationBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 底部标签页面
 * 
 * 
 */
public class TabActivity extends ActivityGroup implements
		NavigationBar.NavigationBarClickListener, UIEventListener, View.OnClickListener {
	private static final String LOG_TAG = "TabActivity";

	/**
	 * Options-menu item ids: onPrepareOptionsMenu adds them and onOptionsItemSelected matches
	 * them.
	 */
	private static final int MENU_ITEM_QUIT = 101;

	private static final int MENU_ITEM_CLEAR_SESSION_LIST = 102;

	private static final int MENU_ITEM_CLEAR_CALLLOG_LIST = 103;

	/**
	 * Ids given to adapter.addItem for the photo menu; onItemClick compares its menuId against
	 * them.
	 */
	public static final int CONTEXT_MENU_ITEM_PHOTOGRAPH = 0;// 拍照

	public static final int CONTEXT_MENU_ITEM_LOCAL_PHOTO = 1;// 本地照片

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult;
	 * RESULT_LOAD_PHOTO_IMAGE is the camera capture request.
	 */
	public static final int RESULT_CREATE_NEW_CONTACT = 2;// 创建通讯录

	public static final int RESULT_LOAD_IMAGE = 120;// 打开相册

	public static final int RESULT_CROP_IMAGE = 121;// 裁剪照片

	public static final int RESULT_LOAD_PHOTO_IMAGE = 122;

	public static final class ConValue {
		/**
		 * Array position is the tab index the navigation bar passes in, and each class's simple
		 * name is both the LocalActivityManager id and the mActivityViews key. setSlidingMenuSate
		 * casts by these same positions, so a reorder must change both.
		 */
		public static Class[] mTabClassArray = { PhoneActivity.class,
				ContactActivity.class, MessageActivity.class,
				MoreActivity.class };
	}

	/**
	 * Index into mTabClassArray, or -1 before any tab has been chosen.
	 */
	private int mCurTab;
	private int screenWidth = 0;
	public static NavigationBar mNavigationBar;
	protected MenuDrawer mMenuDrawer;

	private UCore uCore;
	private UApplication uApp;
	/**
	 * One cached decor view per tab; the capacity of 4 matches the four tab classes.
	 */
	private Hashtable<String, View> mActivityViews = new Hashtable<String, View>(4);

	private TextView mNewMessageTip;
	private TextView mMissedCallCount;
	private ViewGroup mContainer;
	/**
	 * MATCH_PARENT in both directions; reused for the navigation bar and for every tab view added
	 * to the container.
	 */
	private ViewGroup.LayoutParams mActivityLayoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * 侧滑菜单的视图
	 */
	private View slidingMenuView;
	private TextView tvNumber;// 联动编号
	private TextView tvPNumber;// 手机号码
	private TextView imgPhoto;// 头像
	private TextView tvNickName;// 昵称
	private TextView tvMood;// 心情
	private TextView tvStatus;// 状态
	private TextView tvName;// 姓名

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ULogger.i(TabActivity.LOG_TAG, "on onCreate");
		super.onCreate(savedInstanceState);

		uCore = UCore.getInstance();
		// Registered here and removed in onDestroy, so UCore events reach this screen only while
		// it exists.
		uCore.addUIListener(this);

		uApp = UApplication.getApplication();
		initSlidingMenu();
		getScreenSize();
		initView();
		PreferencesUtil.setLogined(true);

		if (PreferencesUtil.hasUserInfo()) {
			ULogger.i(TabActivity.LOG_TAG, "POST U_SIP_LOGIN");
			// Login is posted only when user info is stored; its outcome comes back as
			// U_LOGIN_SUCCESS or U_LOGIN_FAIL in handleUIEvent.
			uCore.postCoreEvent(UCore.U_SIP_LOGIN, null);
		}
	}

	@Override
	protected void onResume() {
		ULogger.i(TabActivity.LOG_TAG, "on onResume");
		UUtil.writeLog("TabActivity on onResume");
		// Runs on every resume, so profile changes made on other screens show once the user
		// returns.
		initUserInfo();
		UUtil.clearMessageNotification();
		UUtil.clearCallNotification();
		checkUpdate();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ULogger.i(TabActivity.LOG_TAG, "on onPause");
		super.onPause();
	}

	@Override
	protected void onStart() {
		ULogger.i(TabActivity.LOG_TAG, "on onStart");
		UUtil.writeLog("TabActivity on onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		ULogger.i(TabActivity.LOG_TAG, "on onRestart");
		ULogger.v(TabActivity.LOG_TAG,
				"isForegroundTask=" + uApp.isForegroundTask());
		UUtil.writeLog("TabActivity on onRestart");
		// onEnterForeground here pairs with onEnterBackground in onStop.
		uApp.onEnterForeground(this);
		super.onRestart();
	}

	@Override
	protected void onStop() {
		ULogger.i(TabActivity.LOG_TAG, "on onStop");
		UUtil.writeLog("TabActivity on onStop");
		uApp.onEnterBackground(this);
		super.onStop();
	}

	private void initSlidingMenu() {
		// 获取屏幕宽度
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		// The menu is the screen width less 70dp: if DipToPixels gives 210 pixels on a
		// 1080-pixel-wide screen, the menu is 870 pixels wide.
		int distance = UUtil.DipToPixels(this, 70);

		mMenuDrawer = MenuDrawer.attach(TabActivity.this, MenuDrawer.MENU_DRAG_WINDOW);
		// The main layout is placed inside the drawer instead of through setContentView; later
		// lookups such as R.id.container come from this layout.
		mMenuDrawer.setContentView(R.layout.activity_main);
		slidingMenuView = View.inflate(TabActivity.this, R.layout.layout_behind_slidingmenu, null);
		mMenuDrawer.setMenuView(slidingMenuView);

		mMenuDrawer.setMenuSize(screenWidth - distance);
		mMenuDrawer.setTouchBezelSize(screenWidth);
		mMenuDrawer.setDropShadowEnabled(true);
		mMenuDrawer.setDropShadowColor(getResources().getColor(R.color.vphone_drop_shadow_Color));

		mMenuDrawer.showContextMenu();
	}

	private void initUserInfo() {
		// Views are looked up and click listeners set again on each call, since this runs from
		// every onResume.
		tvNumber = (TextView) slidingMenuView.findViewById(R.id.tv_vphone_nnumber);// 号码
		tvPNumber = (TextView) slidingMenuView.findViewById(R.id.tv_vphone_pnumber);// 手机号码
		imgPhoto = (TextView) slidingMenuView.findViewById(R.id.img_photo);// 头像
		tvNickName = (TextView) slidingMenuView.findViewById(R.id.tv_nick_name);// 昵称
		tvMood = (TextView) slidingMenuView.findViewById(R.id.tv_mood);// 心情
		tvStatus = (TextView) slidingMenuView.findViewById(R.id.tv_status);// 状态
		tvName = (TextView) slidingMenuView.findViewById(R.id.tv_name);// 姓名

		slidingMenuView.findViewById(R.id.rl_nick_name).setOnClickListener(this);
		slidingMenuView.findViewById(R.id.rl_mood).setOnClickListener(this);
		slidingMenuView.findViewById(R.id.rl_account_balance).setOnClickListener(this);
		slidingMenuView.findViewById(R.id.rl_photo).setOnClickListener(this);
		slidingMenuView.findViewById(R.id.rl_mood).setOnClickListener(this);

		// 更新头像
		updateUserPortrait();
		// 更新状态信息
		refreshStatusData();
	}

	/**
	 * 刷新数据状态
	 */
	private void refreshStatusData() {
		String nickName = PreferencesUtil.getUserNickname();
		// An empty nickname falls back to two different strings: tvName shows the unknown label
		// and tvNickName the nickname placeholder.
		tvName.setText(TextUtils.isEmpty(nickName) ? getString(R.string.unkonow) : nickName);
		tvNickName.setText(TextUtils.isEmpty(nickName) ? getString(R.string.my_nickname) : nickName);

		// An empty stored mood shows the personal-signature placeholder instead.
		String mood = PreferencesUtil.getString("user_mood", "");
		if (TextUtils.isEmpty(mood)) {
			tvMood.setText(getString(R.string.personal_signature));
		} else
			tvMood.setText(mood);

		tvNumber.setText(PreferencesUtil.getUserNumber());
		tvPNumber.setText(PreferencesUtil.getUserPhone());
		// Online state is read at call time; a U_UPDATE_STATUS event calls this method again to
		// refresh it.
		boolean isOnLine = UCore.getInstance().isOnline();
		ULogger.i(LOG_TAG, "isOnLine" + isOnLine);
		if (isOnLine) {
			tvStatus.setText(R.string.user_status_online);
		} else {
			tvStatus.setText(R.string.user_status_offline);
		}

	}

	private void updateUserPortrait() {
		Bitmap bitmap = PreferencesUtil.getUserPhoto();
		// With a stored photo the photo container is shown and the default one hidden; without
		// one, the reverse, and the default image is used.
		if (bitmap != null) {
			findViewById(R.id.rl_img_photo).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_img_photo_default).setVisibility(View.GONE);
			try {
				imgPhoto.setBackgroundDrawable(new BitmapDrawable(UApplication
						.getApplication().getResources(), bitmap));
				// Cleared so only the bitmap background shows.
				imgPhoto.setText("");
			} catch (Exception e) {
			}
		} else {
			findViewById(R.id.rl_img_photo).setVisibility(View.GONE);
			findViewById(R.id.tv_img_photo_default).setVisibility(View.VISIBLE);
			imgPhoto.setBackgroundResource(R.drawable.default_big_img);
		}
	}

	/**
	 * 获取的屏幕宽高
	 */
	protected void getScreenSize() {
		DisplayMetrics dm = new android.util.DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored in UUtil so other code can read the screen size.
		UUtil.setScreenWidth(dm.widthPixels);
		UUtil.setScreenHeight(dm.heightPixels);
		if (PreferencesUtil.LOG_ENABLE) {
			Log.i("UActivity", "ScreenWidth = " + dm.widthPixels
					+ "& ScreenHeight = " + dm.heightPixels);
		}
	}

	private void initView() {
		// -1 means no tab yet, so the first switchActivity to any index counts as a change, and
		// until then the options menu holds only the quit item.
		mCurTab = -1;

		mContainer = (ViewGroup) findViewById(R.id.container);
		mNavigationBar = new NavigationBar(this);
		((ViewGroup) findViewById(R.id.ll_navigation_bar_layout)).addView(
				mNavigationBar.getView(), mActivityLayoutParams);
		mNavigationBar.setOnNavigationBarClickLinstener(this);
		mNewMessageTip = (TextView) mNavigationBar.getView().findViewById(
				R.id.iv_unread_msg);
		mMissedCallCount = (TextView) mNavigationBar.getView().findViewById(
				R.id.tv_missed_call);

		mNavigationBar.initAnimationView();

		// Badges are set once here; afterwards U_UPDATE_NEW_MISSED_CALL_COUNT and
		// U_UPDATE_NEW_MSG_COUNT events refresh them.
		refreshMissedCallCount();
		refreshNewMessageCount();

	}

	public void toggleMenu() {
		mMenuDrawer.toggleMenu(true);
	}

	private void clearNewMissedCallCountTips() {
		PreferencesUtil.setNewMissedCallCount(0);
		mMissedCallCount.setVisibility(View.GONE);
	}

	private void refreshMissedCallCount() {

		// While the app is in the background, a notification is posted as well as the badge
		// update.
		if (UApplication.getApplication().isBackground()) {
			UApplication.getApplication().setBackground(true);
			UUtil.showMsgNotification(this, 1);
		}

		// On the call tab (index 0) the stored count is reset to 0 rather than shown. Otherwise 0
		// hides the badge, 7 shows "7" and 150 shows "99+".
		if (mCurTab == 0) {
			clearNewMissedCallCountTips();
		} else {
			int count = PreferencesUtil.getNewMissedCallCount();
			if (count == 0) {
				mMissedCallCount.setVisibility(View.GONE);
			} else {
				mMissedCallCount.setVisibility(View.VISIBLE);
				if (count > 99) {
					mMissedCallCount.setText("99+");
				} else
					mMissedCallCount.setText(count + "");
			}
		}
	}

	// 刷新新短信数量
	private void refreshNewMessageCount() {
		int count = MsgLogManager.getInstance().getNewMsgCount();
		// Zero or a negative count hides the badge; 1 to 99 shows the number and 100 or more shows
		// "99+".
		if (count <= 0) {
			mNewMessageTip.setVisibility(View.GONE);
		} else {
			mNewMessageTip.setVisibility(View.VISIBLE);
			if (count > 0 && count < 100) {
				mNewMessageTip.setText("" + count);
			} else {
				mNewMessageTip.setText("99+");
			}
		}
	}

	@Override
	protected void onDestroy() {
		ULogger.i(TabActivity.LOG_TAG, "on onDestroy");
		// Removes the listener added in onCreate so UCore no longer calls into this destroyed
		// screen.
		uCore.removeUIListener(this);
		UUtil.clearAllNotification();
		PreferencesUtil.setLogined(false);
		super.onDestroy();
	}

	@Override
	public void onNavigationBarClickListener(int itemId) {
		switchActivity(itemId);
	}

	private void switchActivity(int tabIndex) {
		// Indexes outside the four tabs are ignored.
		if (tabIndex < 0 || tabIndex >= ConValue.mTabClassArray.length) {
			return;
		}

		// Selecting the call tab clears its missed-call count even when it is already current.
		if (tabIndex == 0) {
			clearNewMissedCallCountTips();
		}
		if (mCurTab != tabIndex) {
			View currentView = null;
			mCurTab = tabIndex;

			// Runs after mCurTab changes; on a tab's first visit its activity is not started yet,
			// getActivity returns null and nothing is called.
			setSlidingMenuSate();
			String id = ConValue.mTabClassArray[mCurTab].getSimpleName();

			currentView = mActivityViews.get(id);
			// First visit: start the tab's activity under its simple-name id, add its decor view
			// to the container and cache it. Later visits reuse the cached view, so the tab
			// activity and its state are kept.
			if (currentView == null) {
				Intent intent = new Intent(this, ConValue.mTabClassArray[mCurTab]);
				Window subActivity = getLocalActivityManager().startActivity(id, intent);
				currentView = subActivity.getDecorView();
				mContainer.addView(currentView, mActivityLayoutParams);
				mActivityViews.put(id, currentView);
			}
			// Hides every other cached view so only the chosen tab's view remains visible.
			Iterator<String> iter = mActivityViews.keySet().iterator();
			while (iter.hasNext()) {
				View view = mActivityViews.get(iter.next());
				if (!view.equals(currentView)) {
					view.setVisibility(View.GONE);
				}
			}

			currentView.setVisibility(View.VISIBLE);

		} else if (mCurTab == tabIndex) {
			// Tapping the phone tab again while it is current hides its keyboard instead of
			// switching.
			if (mCurTab == 0) {
				LocalActivityManager manager = getLocalActivityManager();
				Activity act = manager.getActivity(ConValue.mTabClassArray[mCurTab]
						.getSimpleName());
				if (act != null) {
					((PhoneActivity) act).hideKeyBoard();
				}
			}
		}
	}

	/**
	 * 设置侧滑菜單的状态
	 */
	private void setSlidingMenuSate() {
		Activity act = getLocalActivityManager().getActivity(
				ConValue.mTabClassArray[mCurTab].getSimpleName());
		// Each case casts to the class at the same position in mTabClassArray.
		switch (mCurTab) {
		case 0:
			if (act != null) {
				((PhoneActivity) act).isSlidMenuMode();
			}
			break;
		case 1:
			if (act != null) {
				((ContactActivity) act).isSlidMenuMode();
			}
			break;
		case 2:
			if (act != null) {
				((MessageActivity) act).setSlidMenuMode();
			}
			break;
		case 3:
			if (act != null) {
				((MoreActivity) act).setSlidMenuMode();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_CREATE_NEW_CONTACT:
			// With no returned data the add-contact flag is cleared and the method returns before
			// super.onActivityResult is called.
			if (data == null) {
				ContactManager.bAddLocalContact = false;
				return;
			}
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {
					// Each contact read from the returned URI is posted to the core as
					// U_LOCAL_CONTACT_ADDED.
					ArrayList<UContact> uContacts = ContactManager
							.getInstance().getLocalContact(this, uri);
					for (UContact uContact : uContacts) {
						UCore.getInstance().postCoreEvent(UCore.U_LOCAL_CONTACT_ADDED, uContact);
					}
				}
			}
			break;
		case RESULT_LOAD_IMAGE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = data.getData();
				// A gallery pick goes straight on to the crop step, which returns as
				// RESULT_CROP_IMAGE.
				ImageUtil.startActivityCropImage(this, RESULT_CROP_IMAGE, uri);
			}
			break;
		case RESULT_CROP_IMAGE:
			// If the field is null the camera file's path is rebuilt, then the file is deleted
			// either way, so the temporary capture is removed after every crop result.
			if (tempFile == null) {
				tempFile = new File(UUtil.getPhotoDirFile(), "temp.por");
			}
			if(tempFile!=null){
				tempFile.delete();
				tempFile = null;
			}
			if (data != null && resultCode == Activity.RESULT_OK) {
				// Without a network the crop is dropped after a toast, and the return skips
				// super.onActivityResult.
				if (!NetworkUtil.isNetworkAvailable(this)) {
					CustomToast.showCenterToast(this,
							getString(R.string.network_tips), Toast.LENGTH_LONG);
					return;
				}
				// 修改更多设置数据
				UUtil.getImageToView(data, imgPhoto);
				UCore.getInstance().postCoreEvent(UCore.U_ENTER_FOREGROUND, null);
			}
			break;
		case RESULT_LOAD_PHOTO_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote its photo to porUri, set in onClick when the camera item was
				// picked, so that file is what gets cropped.
				ImageUtil.startActivityCropImage(this, RESULT_CROP_IMAGE,
						porUri);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 保存拍照后的照片的临时文件名
	 */
	private File tempFile;
	private Uri porUri;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens: quit always, plus a clear item only on the
		// message or phone tab.
		menu.clear();
		menu.add(0, MENU_ITEM_QUIT, 0, R.string.exit).setIcon(
				R.drawable.menu_exit);
		if (mCurTab != -1) {
			String currentActivity = ConValue.mTabClassArray[mCurTab]
					.getSimpleName();
			if (currentActivity.equals(MessageActivity.class.getSimpleName())) {
				menu.add(0, MENU_ITEM_CLEAR_SESSION_LIST, 0,
						R.string.menu_clear_session_list).setIcon(
						R.drawable.menu_trash);
			} else if (currentActivity.equals(PhoneActivity.class
					.getSimpleName())) {
				menu.add(0, MENU_ITEM_CLEAR_CALLLOG_LIST, 0,
						R.string.menu_clear_calllog_list).setIcon(
						R.drawable.menu_trash);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_QUIT:
			CustomDialog.createBottomDilaogMenu(this,
					getString(R.string.dialog_title_warning), "确定退出微话？", true,
					null, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// After confirmation the app is marked not ready, told to exit, and
							// this screen finishes.
							UApplication.getApplication().setReady(false);
							UApplication.getApplication().onExit(false);
							finish();
						}
					}, true, null, null, true);
			break;
		case MENU_ITEM_CLEAR_SESSION_LIST:
			CustomToast.showCenterToast(this,
					getString(R.string.menu_clear_session_list), Toast.LENGTH_SHORT);
			UCore.getInstance().postCoreEvent(UCore.U_CLEAR_MSG_LOGS, null);
			// After clearing message logs the new-message count update is also posted, so the
			// badge refreshes through handleUIEvent.
			UCore.getInstance().postCoreEvent(UCore.U_UPDATE_NEW_MSG_COUNT, null);
			break;
		case MENU_ITEM_CLEAR_CALLLOG_LIST:
			CustomToast.showCenterToast(this,
					getString(R.string.menu_clear_calllog_list), Toast.LENGTH_SHORT);
			UCore.getInstance().postCoreEvent(UCore.U_CLEAR_CALL_LOGS, null);
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the side menu if it is open; otherwise the app moves to the background
			// instead of finishing this screen. The key is consumed in both cases.
			if(mMenuDrawer.isMenuVisible()){
				mMenuDrawer.closeMenu();
			}else{
				UApplication.getApplication().moveToBackground(this);
			}
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	public void handleUIEvent(Object sender, int event, Object data) {
		switch (event) {
		case UCore.U_LOGIN_SUCCESS:
			UApplication.getApplication().setPWDUpdated(false);
			break;
		case UCore.U_LOGIN_FAIL:
			// The event data is cast to Integer, so U_LOGIN_FAIL must carry its error code as an
			// Integer.
			Integer errCode = (Integer) data;
			UApplication.getApplication().onLoginError(errCode);
			UApplication.getApplication().setPWDUpdated(false);
			break;
		case UCore.U_KICK:
			UApplication.getApplication().onUserKick();
			break;
		case UCore.U_UPDATE_NEW_MISSED_CALL_COUNT:
			refreshMissedCallCount();
			break;
		case UCore.U_UPDATE_NEW_MSG_COUNT:
			refreshNewMessageCount();
			break;
		case UCore.U_UPDATE_STATUS:
			updateUserPortrait();
			refreshStatusData();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// One intent serves every row; the SETTING_PAGE extra chooses which settings page opens.
		Intent intent = new Intent(this, SettingPageActivity.class);
		switch (v.getId()) {
		case R.id.rl_nick_name:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_MODIFY_NICK_NAME);
			startActivity(intent);
			break;
		case R.id.rl_mood:
			intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_MODIFY_MOOD);
			startActivity(intent);
			break;
		case R.id.rl_photo:
			BottomMenuAdapter adapter = new BottomMenuAdapter(this);
			
			BottomMenuItem photographItem = new BottomMenuItem(
					R.drawable.icon_picture_photo,
					getString(R.string.more_setting_photograph));
			adapter.addItem(CONTEXT_MENU_ITEM_PHOTOGRAPH, photographItem);
			BottomMenuItem localPhotoItem = new BottomMenuItem(
					R.drawable.icon_local_photo,
					getString(R.string.more_setting_local_photo));
			adapter.addItem(CONTEXT_MENU_ITEM_LOCAL_PHOTO, localPhotoItem);
			CustomDialog.createBottomListMenu(this, adapter,
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int menuId, long id) {
							
							switch (menuId) {
							case CONTEXT_MENU_ITEM_PHOTOGRAPH:
								try {
									// The camera is told to write its full image to this file
									// through EXTRA_OUTPUT; the result returns as
									// RESULT_LOAD_PHOTO_IMAGE, which then reads porUri.
									tempFile = new File(UUtil.getPhotoDirFile(),
											"temp.por");
									porUri = Uri.fromFile(tempFile);
									ULogger.i(LOG_TAG,"tempFile"+String.valueOf(tempFile));
									ULogger.i(LOG_TAG,"porUri"+String.valueOf(porUri));
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, porUri);
									startActivityForResult(intent,RESULT_LOAD_PHOTO_IMAGE);
								} catch (ActivityNotFoundException e) {
								}
								break;
							case CONTEXT_MENU_ITEM_LOCAL_PHOTO:
								ImageUtil.startActivityGallery(TabActivity.this,
										RESULT_LOAD_IMAGE);
								break;
							}
						}
					}, true, this.getString(R.string.Cancel), null, true);
			break;
		case R.id.rl_account_balance:
			// The balance page opens only when checkNetwork returns true.
			if (NetworkUtil.checkNetwork(this)) {
				intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_ACCOUNT_BALANCE);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onUIEvent(final Object sender, final int event, final Object data) {
		// Posting to the UI thread lets handleUIEvent touch views whatever thread UCore calls
		// from.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				handleUIEvent(sender, event, data);
			}
		});
	}

	/**
	 * 检查更新
	 */
	private void checkUpdate() {
		CheckUdpaterManager manager = CheckUdpaterManager.getInstatnce();
		// The context is reset to this activity before each check, since this runs on every
		// resume.
		manager.setContext(this);
		manager.checkUpdater(false);
	}
}
