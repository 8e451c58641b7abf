/*
 * A dial-pad screen with two swipeable call-log lists, one for all calls and one for missed calls;
 * each list's page index equals its TAB_* constant. Digit keys append to the number field, and
 * every text change runs a T9 search over the current tab's logs, refilters that tab's adapter,
 * and picks which tip to show: add-contact or network. Tapping or long-pressing a row either calls
 * at once, opens call details, or builds a bottom menu. That menu's choice is handled through the
 * shared fields currentObject, mCurCallLog and mCurrentContact. Core events reach handleUIEvent
 * once registerListener has run and replace list data or network state. Outgoing calls go through
 * callOut, which empties the field before handing off to CallActivity.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.voice.VoiceEngine;
import com.garlero.vphone.R;
import com.meldator.common.NetworkUtil;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.data.CallLogManager;
import com.meldator.data.ContactManager;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;
import com.meldator.ui.adapter.BottomMenuAdapter;
import com.meldator.ui.adapter.CallLogsAdapter;
import com.meldator.ui.adapter.ViewPagerAdapter;
import com.meldator.ui.slidingmunu.MenuDrawer;
import com.meldator.ui.view.BottomMenuItem;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;

import java.util.ArrayList;
import java.util.List;

public class PhoneActivity extends BaseActivity implements OnClickListener
{

	private UCore core;
	private ViewPagerAdapter mPagerAdapter;
	// 选择两个list
	private static final int TAB_ALLCALL_LIST = 0x00;
	private static final int TAB_MISSED_LIST = 0x01;
	// 默认显示全部通话列表
	private int mCurrentTab = TAB_ALLCALL_LIST;
	/**
	 * Pages are added at the TAB_* indexes, so TAB_ALLCALL_LIST and TAB_MISSED_LIST must stay 0
	 * and 1 for page positions and tabs to match.
	 */
	private List<View> mViewList = new ArrayList<View>(2);

	private UCallLog mCurCallLog;
	private UContact mCurrentContact;

	// 通话menu上下文菜单
	private static final int CONTEXT_MENU_ITEM_DELETE = 0;
	/**
	 * These values are passed to BottomMenuAdapter.addItem in callLogGlideMenu and matched again
	 * in mMenuItemClickListener, so each must stay distinct.
	 */
	private static final int CONTEXT_MENU_ITEM_CALL = 1;
	private static final int CONTEXT_MENU_ITEM_CALL_UNUMBER = 2;
	private static final int CONTEXT_MENU_ITEM_CALL_PNUMBER = 3;
	private static final int CONTEXT_MENU_ITEM_SEND_MESSAGE = 4;
	private static final int CONTEXT_MENU_ITEM_ADD = 5;

	/**
	 * True means the network is unavailable; initView and the U_NETWORK_MONITORING event both set
	 * it that way, and a true value shows networkTips.
	 */
	private boolean netWorlState;

	/**
	 * Position of the row whose bottom menu was last opened.
	 */
	private int mSelectItem;

	private CallLogManager callLogManager;
	private ContactManager contactManager;

	private ViewPager mViewPager;
	private ListView allCallLogsView, missedCallLogsView;
	private CallLogsAdapter allCallLogsAdapter, missedCallLogsAdapter;
	// 所有通话记录的集合
	private List<UCallLog> allCallLogs = new ArrayList<UCallLog>(8);
	// 未接通电录通话的集合
	private List<UCallLog> missedCallLogs = new ArrayList<UCallLog>(8);

	// 键盘控件
	private ImageView callBarView;

	private EditText etNumber;
	private TextView tvPrompt;
	// 数字控件
	private ImageView imgClear;
	private LinearLayout llkeyboardNumber;

	private RelativeLayout rlNetworkTips;
	private View networkTips, addContactTips;

	// 长按删除键位
	private OnLongClickListener mOnLongClickListener = new OnLongClickListener()
	{

		@Override
		public boolean onLongClick(View v)
		{
			// Long-pressing the clear key empties the whole field. Returning true consumes the
			// press, so the ordinary click, which deletes one character, does not also fire.
			boolean handled = false;
			switch (v.getId())
			{
				case R.id.btn_del_id:
					etNumber.setText("");
					tvPrompt.setVisibility(View.VISIBLE);
					handled = true;
					break;
				default:
					break;
			}
			return handled;
		}
	};

	private OnLongClickListener onItemLongClickListener = new OnLongClickListener()
	{

		@Override
		public boolean onLongClick(View v)
		{
			// The cast requires the adapter to tag each row view with its Integer position.
			int pos = (Integer) v.getTag();
			callLogGlideMenu(pos);
			return true;
		}
	};

	private OnClickListener onListItemClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int pos = (Integer) v.getTag();
			CallLogsAdapter adapter = mCurrentTab == TAB_ALLCALL_LIST ? allCallLogsAdapter : missedCallLogsAdapter;
			// Ignores stale positions; with 5 rows, pos 5 or -1 returns at once.
			if (pos < 0 || pos > adapter.getCount() - 1)
				return;

			Object object;
			if (mCurrentTab == TAB_ALLCALL_LIST)
			{
				object = allCallLogsAdapter.getItem(pos);
			} else
			{
				object = missedCallLogsAdapter.getItem(pos);
			}

			// Adapter items are either UContact or UCallLog, and each kind takes a different path.
			if (object instanceof UContact)
			{
				UContact contact;
				if (mCurrentTab == TAB_ALLCALL_LIST)
				{
					contact = (UContact) object;
				} else
				{
					contact = (UContact) object;
				}

				// A contact with both number kinds needs a choice, so the menu opens; a contact
				// with only one kind is called on that number directly.
				if (contact.checkUPNumber())
					callLogGlideMenu(pos);
				else if (contact.checkPNumber())
					callOut(contact, contact.getPNumber());
				else if (contact.checkUNumber())
					callOut(contact, contact.getUNumber());
			} else
			{
				// 陌生人，非联系人
				Intent intent = new Intent(PhoneActivity.this, CallLogInfoActivity.class);
				// The extra "type" is 0 for the all-calls tab and 1 for the missed tab, so the
				// detail screen knows which list the entry came from.
				if (mCurrentTab == TAB_ALLCALL_LIST)
				{
					UCallLog callLog = (UCallLog) object;
					intent.putExtra("type", 0);
					intent.putExtra("number", callLog.getNumber());
					intent.putExtra("contact", callLog.getContact());
				} else
				{
					UCallLog missedCallLog = (UCallLog) object;
					intent.putExtra("type", 1);
					intent.putExtra("number", missedCallLog.getNumber());
					intent.putExtra("contact", missedCallLog.getContact());
				}
				startActivity(intent);
			}
		}
	};

	// viewpager的滑动事件
	private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener()
	{

		@Override
		public void onPageSelected(int position)
		{
			// Swiping keeps mCurrentTab, the title bar and the drawer mode in step through
			// changeTab.
			changeTab(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// Any page movement hides the keypad and returns the navigation-bar icon to its
			// keypad-closed image.
			llkeyboardNumber.setVisibility(View.GONE);
			callBarView.setImageResource(R.drawable.selector_main_tab_calllog);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{

		}
	};

	OnScrollListener scrollListener = new OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Scrolling a list also hides the keypad and resets the navigation-bar icon.
			llkeyboardNumber.setVisibility(View.GONE);
			callBarView.setImageResource(R.drawable.selector_main_tab_calllog);

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{

		}

	};

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The text is trimmed, so whitespace alone counts as empty and keeps the prompt
			// showing.
			String key = s.toString().trim();

			if (TextUtils.isEmpty(key))
			{
				imgClear.setVisibility(View.GONE);
				tvPrompt.setVisibility(View.VISIBLE);
			} else
			{
				imgClear.setVisibility(View.VISIBLE);
				tvPrompt.setVisibility(View.GONE);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			String key = s.toString().trim();

			// The search always runs over the manager's full list, not the last filtered one, so
			// going from "12" to "1" widens the results again.
			if (mCurrentTab == TAB_ALLCALL_LIST)
			{
				ArrayList<UCallLog> allCallogs = contactManager.t9SearchContacts(key, callLogManager.getAllCallLogs());
				allCallLogsAdapter.setData(allCallogs, key);

				isSearchEmpty(allCallogs, key);
			} else if (mCurrentTab == TAB_MISSED_LIST)
			{
				ArrayList<UCallLog> missedCallogs = contactManager.t9SearchContacts(key, callLogManager.getMissedCallLogs());
				missedCallLogsAdapter.setData(missedCallogs, key);

				isSearchEmpty(missedCallogs, key);
			}

			// The add-contact tip takes priority; the network tip shows only while that tip is
			// hidden and netWorlState is true.
			if (addContactTips.getVisibility() == View.VISIBLE)
			{
				networkTips.setVisibility(View.GONE);
			} else
			{
				if (netWorlState)
				{
					showBaseTitleLine(false);
					networkTips.setVisibility(View.VISIBLE);
				} else
				{
					showBaseTitleLine(true);
					networkTips.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Number saved by isSearchEmpty for the add-contact tip's click.
	 */
	private String strNumber;

	@Override
	protected int getContentView()
	{
		return R.layout.keyboard_dialpad;
	}

	@Override
	public void initData()
	{
		core = UCore.getInstance();
		callLogManager = CallLogManager.getInstance();
		contactManager = ContactManager.getInstance();
	}

	@Override
	public void initView()
	{
		showBaseTitleLayout(true);
		titleBar.setBtnLeft(R.drawable.selector_title_slide_menu);
		titleBar.setMidTitle(getString(R.string.text_record_list_title), getString(R.string.text_missed_list_title));
		titleBar.setSelectedMidLeft();

		rlNetworkTips = (RelativeLayout) findViewById(R.id.rl_network_tips);
		networkTips = findViewById(R.id.network_tips);
		llkeyboardNumber = (LinearLayout) findViewById(R.id.keyboard_number);
		etNumber = (EditText) findViewById(R.id.et_text_number);
		imgClear = (ImageView) findViewById(R.id.btn_del_id);
		tvPrompt = (TextView) findViewById(R.id.text_prompt);

		// The icon lives in the tab host's navigation bar, so TabActivity.mNavigationBar must
		// already hold its view when this runs.
		callBarView = (ImageView) TabActivity.mNavigationBar.getView().findViewById(R.id.iv_navigationbar_calllog);
		addContactTips = findViewById(R.id.add_contact_tips);

		// Each list is inflated without a parent because the pager adapter attaches it as a page.
		allCallLogsView = (ListView) getLayoutInflater().inflate(R.layout.layout_listview, null);
		allCallLogsAdapter = new CallLogsAdapter(this);
		allCallLogsAdapter.setCallLogIndex(UCallLog.INDEX_ALL);
		allCallLogsAdapter.setOnClickListener(this);
		allCallLogsView.setAdapter(allCallLogsAdapter);
		allCallLogsAdapter.setOnClickListener(onListItemClickListener);
		allCallLogsAdapter.setOnLongClickListener(onItemLongClickListener);
		allCallLogsView.setOnScrollListener(scrollListener);

		missedCallLogsView = (ListView) getLayoutInflater().inflate(R.layout.layout_listview, null);
		missedCallLogsAdapter = new CallLogsAdapter(this);
		missedCallLogsAdapter.setCallLogIndex(UCallLog.INDEX_MISSED);
		missedCallLogsView.setAdapter(missedCallLogsAdapter);
		missedCallLogsView.setOnScrollListener(scrollListener);
		missedCallLogsAdapter.setOnClickListener(onListItemClickListener);
		missedCallLogsAdapter.setOnLongClickListener(onItemLongClickListener);

		// The index form of add puts each page at its tab constant.
		mViewList.add(TAB_ALLCALL_LIST, allCallLogsView);
		mViewList.add(TAB_MISSED_LIST, missedCallLogsView);

		mViewPager = (ViewPager) findViewById(R.id.viewpager_calllogs_lists);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mPagerAdapter = new ViewPagerAdapter(this, mViewList);
		mViewPager.setAdapter(mPagerAdapter);
		mPagerAdapter.setContainer(mViewPager);

		changeTab(TAB_ALLCALL_LIST);

		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		titleBar.getIndicator().setViewPager(mViewPager);
		titleBar.getIndicator().setFades(false);
		titleBar.getIndicator().setSelectedDrable(R.drawable.vphone_icon_line);
		titleBar.getIndicator().setOnPageChangeListener(mOnPageChangeListener);
		titleBar.setSelectedMidLeft();

		// netWorlState is stored inverted: available network gives false and hides the tip.
		if (NetworkUtil.isNetworkAvailable(this))
		{
			showBaseTitleLine(true);
			netWorlState = false;
			networkTips.setVisibility(View.GONE);
		} else
		{
			showBaseTitleLine(false);
			netWorlState = true;
			networkTips.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setListener()
	{
		rlNetworkTips.setOnClickListener(this);
		llkeyboardNumber.setOnClickListener(this);
		imgClear.setOnClickListener(this);
		etNumber.addTextChangedListener(textWatcher);
		imgClear.setOnLongClickListener(mOnLongClickListener);

		findViewById(R.id.rl_add_contact_tips).setOnClickListener(this);
		findViewById(R.id.call_ll_id).setOnClickListener(this);
		findViewById(R.id.d_one).setOnClickListener(this);
		findViewById(R.id.d_two).setOnClickListener(this);
		findViewById(R.id.d_three).setOnClickListener(this);
		findViewById(R.id.d_four).setOnClickListener(this);
		findViewById(R.id.d_five).setOnClickListener(this);
		findViewById(R.id.d_six).setOnClickListener(this);
		findViewById(R.id.d_seven).setOnClickListener(this);
		findViewById(R.id.d_eight).setOnClickListener(this);
		findViewById(R.id.d_nine).setOnClickListener(this);
		findViewById(R.id.d_zero).setOnClickListener(this);
		findViewById(R.id.d_star).setOnClickListener(this);
		findViewById(R.id.d_pound).setOnClickListener(this);
		rlNetworkTips.setOnClickListener(this);

		// The title's left button and the mid-title halves mirror the slide menu and tab
		// switching, so the tabs can also be changed without swiping.
		titleBar.setBtnLeftOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				tActivity.toggleMenu();
			}
		});

		titleBar.setMidTitleLeftOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				changeTab(TAB_ALLCALL_LIST);
			}
		});
		titleBar.setMidTitleRightOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				changeTab(TAB_MISSED_LIST);
			}
		});

	}

	/**
	 * Shows the add-contact tip only when text is non-empty, no contact matches that exact number,
	 * and the search found nothing. For example, typing "555" with no hits stores "555" in
	 * strNumber for rl_add_contact_tips.
	 */
	public void isSearchEmpty(List<UCallLog> callogs, String text)
	{
		UContact contact = ContactManager.getInstance().getContact(text);

		if (!TextUtils.isEmpty(text) && contact == null && callogs.isEmpty())
		{
			showBaseTitleLine(false);
			addContactTips.setVisibility(View.VISIBLE);

			strNumber = text;
		} else
		{
			showBaseTitleLine(true);
			addContactTips.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Only the all-calls list is redrawn on resume; the missed list refreshes through core
		// events.
		allCallLogsAdapter.notifyDataSetChanged();
	}

	@Override
	public void handleUIEvent(Object sender, int dataId, Object obj)
	{
		// The default label sits in the middle, but Java still matches the cases after it, so
		// U_UPDATE_MISSED_CALL_LOGS and U_NETWORK_MONITORING are reached.
		switch (dataId)
		{
			case UCore.U_UPDATE_CONTACT_INFO:
				allCallLogsAdapter.notifyDataSetChanged();
				missedCallLogsAdapter.notifyDataSetChanged();
				break;
			case UCore.U_UPDATE_ALL_CALL_LOGS:
				if (obj != null)
				{
					// A non-null payload replaces the list wholesale; null only redraws the
					// current data.
					allCallLogs = (ArrayList<UCallLog>) obj;
					allCallLogsAdapter.setData(allCallLogs);
				} else
					allCallLogsAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			case UCore.U_UPDATE_MISSED_CALL_LOGS:
				if (obj != null)
				{
					missedCallLogs = (ArrayList<UCallLog>) obj;
					missedCallLogsAdapter.setData(missedCallLogs);
				} else
					missedCallLogsAdapter.notifyDataSetChanged();
				break;
			case UCore.U_NETWORK_MONITORING:
				// The payload must be a non-null Boolean, because unboxing null would throw. True
				// means no network, as in initView.
				netWorlState = (Boolean) obj;

				showBaseTitleLine(false);
				if (netWorlState)
				{
					netWorlState = true;
					networkTips.setVisibility(View.VISIBLE);
				} else
				{
					showBaseTitleLine(true);
					netWorlState = false;
					networkTips.setVisibility(View.GONE);
				}
				break;
		}

	}

	@Override
	public void registerListener()
	{
		UCore.getInstance().addUIListener(this);
	}

	@Override
	public void unregisterListener()
	{
		UCore.getInstance().removeUIListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.btn_title_left:
				tActivity.toggleMenu();
				break;
			case R.id.all_calllogs_friend_photo:
				if (v.getTag() != null) {
					ContactManager.getInstance().createNewContact(getParent(), null, v.getTag().toString());
				}
				break;
			case R.id.btn_del_id:
				// Backspace removes one trailing character: "123" becomes "12". On an empty field
				// it does nothing.
				String text = etNumber.getText().toString();
				if (text.length() != 0) {
					text = text.substring(0, text.length() - 1);
					etNumber.setText(text);
				}
				break;
			case R.id.d_one:
				refreshNumbers("1");
				break;
			case R.id.d_two:
				refreshNumbers("2");
				break;
			case R.id.d_three:
				refreshNumbers("3");
				break;
			case R.id.d_four:
				refreshNumbers("4");
				break;
			case R.id.d_five:
				refreshNumbers("5");
				break;
			case R.id.d_six:
				refreshNumbers("6");
				break;
			case R.id.d_seven:
				refreshNumbers("7");
				break;
			case R.id.d_eight:
				refreshNumbers("8");
				break;
			case R.id.d_nine:
				refreshNumbers("9");
				break;
			case R.id.d_star:
				refreshNumbers("*");
				break;
			case R.id.d_zero:
				refreshNumbers("0");
				break;
			case R.id.d_pound:
				refreshNumbers("#");
				break;
			case R.id.call_ll_id:
				String number = etNumber.getText().toString();
				// An empty field with no earlier call shows an error toast.
				if (TextUtils.isEmpty(number) && TextUtils.isEmpty(mLastCallNumber))
				{
					CustomToast.showToast(this, "您拨打的号码,不能为空!", Toast.LENGTH_LONG);
				} else if (TextUtils.isEmpty(number) && !TextUtils.isEmpty(mLastCallNumber))
				{
					// An empty field refills the last dialled number instead of calling, so the
					// user presses call again to dial it.
					refreshNumbers(mLastCallNumber);
				} else {
					// This code opens a text dialog instead of placing a call.
					if (number.equals("*#06#")) {
						CustomDialog.showTextDialog(this, getString(R.string.weihua_internal_version),
								"VPhone For Android V4.2.2_a3.328");
					} else {
						// Numbers for which UUtil.isWrongNumber is true are refused with an error
						// toast; all others are matched to a contact, which may be null, and
						// called.
						if (UUtil.isWrongNumber(number)) {
							CustomToast.showToast(this, "您拨打的号码有误,请查询后再拨!", Toast.LENGTH_LONG);
						} else {
							UContact contact = ContactManager.getInstance().getContact(number);
							callOut(contact, number);

							// Stored only after a call is placed, so redial offers the last number
							// that passed the number check.
							mLastCallNumber = number;
							tvPrompt.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			case R.id.rl_add_contact_tips:
				// Uses the number isSearchEmpty saved when the search came up empty.
				ContactManager.getInstance().createNewContact(getParent(), null, strNumber);
				break;
			case R.id.rl_network_tips:
				NetworkUtil.jump2NetworkSetting(this);
				break;
		}
	}

	/**
	 * Acts only on a real change. The ViewPager listener calls this again after setCurrentItem,
	 * and that second call stops at the equality check.
	 */
	private void changeTab(int viewId)
	{
		if (viewId != mCurrentTab)
		{
			mCurrentTab = viewId;

			if (viewId == TAB_ALLCALL_LIST)
			{
				mViewPager.setCurrentItem(TAB_ALLCALL_LIST, true);
				titleBar.setSelectedMidLeft();
				// Full-screen swiping opens the drawer only on the first tab; on the missed tab
				// swipes go to the pager.
				tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
			} else if (viewId == TAB_MISSED_LIST)
			{
				mViewPager.setCurrentItem(TAB_MISSED_LIST, true);
				titleBar.setSelectedMidRight();
				tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
			}
			// mCurrentTab is set before the field is cleared, so the text watcher's
			// afterTextChanged refilters the newly chosen tab with an empty key.
			etNumber.setText("");
		}
	}

	/**
	 * Reapplies the drawer touch mode that changeTab sets for the current tab.
	 */
	public void isSlidMenuMode()
	{
		if (mCurrentTab == TAB_ALLCALL_LIST)
		{
			tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
		} else
		{
			tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
		}
	}

	/**
	 * Static, so the redial number is shared by every instance of this activity.
	 */
	private static String mLastCallNumber;

	private void refreshNumbers(String addNumber)
	{
		tvPrompt.setVisibility(View.GONE);
		String text = etNumber.getText().toString();
		text += addNumber;
		etNumber.setText(text);

		// Only the first character sounds a tone; refilling "123" plays the tone for '1'.
		VoiceEngine.getInstance(this).playKeyTone(addNumber.charAt(0));
		VoiceEngine.getInstance(this).vibrator(false);

	}

	/**
	 * Toggles the keypad. Showing it sets the prompt from whether the field is empty and flips the
	 * navigation icon to its down image; hiding it also hides the prompt.
	 */
	public void hideKeyBoard()
	{
		if (llkeyboardNumber != null)
		{
			if (llkeyboardNumber.getVisibility() == View.GONE)
			{
				llkeyboardNumber.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(etNumber.getText().toString()))
					tvPrompt.setVisibility(View.VISIBLE);
				else
					tvPrompt.setVisibility(View.GONE);
				callBarView.setImageResource(R.drawable.selector_main_tab_calllog_down);
			} else
			{
				llkeyboardNumber.setVisibility(View.GONE);
				tvPrompt.setVisibility(View.GONE);
				callBarView.setImageResource(R.drawable.selector_main_tab_calllog);
			}
		}
	}

	private Object currentObject;

	/**
	 * Records the row and its item in fields because the menu listener runs later and reads them
	 * instead of the position.
	 */
	private void callLogGlideMenu(int pos)
	{
		this.mSelectItem = pos;
		if (mCurrentTab == TAB_MISSED_LIST)
			currentObject = missedCallLogsAdapter.getItem(mSelectItem);
		else
			currentObject = allCallLogsAdapter.getItem(mSelectItem);

		BottomMenuAdapter adapter = new BottomMenuAdapter(this);

		if (currentObject instanceof UCallLog)
		{
			mCurCallLog = (UCallLog) currentObject;
			mCurrentContact = mCurCallLog.getContact();
		} else
		{
			mCurrentContact = (UContact) currentObject;
		}

		// Menu items depend on the contact. No contact gives call and add; both numbers give both
		// call kinds plus message; only a UNumber gives that call plus message; otherwise only the
		// PNumber call.
		if (mCurrentContact == null)
		{
			adapter.addItem(CONTEXT_MENU_ITEM_CALL, new BottomMenuItem(R.drawable.call_contact, getString(R.string.call_number)));
			adapter.addItem(CONTEXT_MENU_ITEM_ADD, new BottomMenuItem(R.drawable.add_contact, getString(R.string.add_contact)));
		} else if (mCurrentContact.checkUPNumber())
		{
			adapter.addItem(CONTEXT_MENU_ITEM_CALL_UNUMBER, new BottomMenuItem(R.drawable.icon_call_unmber, getString(R.string.call_unumber)));
			adapter.addItem(CONTEXT_MENU_ITEM_CALL_PNUMBER, new BottomMenuItem(R.drawable.tel_call, getString(R.string.call_pnumber)));
			adapter.addItem(CONTEXT_MENU_ITEM_SEND_MESSAGE, new BottomMenuItem(R.drawable.icon_send, getString(R.string.btn_call_send_message)));

		} else if (mCurrentContact.checkUNumber())
		{
			adapter.addItem(CONTEXT_MENU_ITEM_CALL_UNUMBER, new BottomMenuItem(R.drawable.icon_call_unmber, getString(R.string.call_unumber)));
			adapter.addItem(CONTEXT_MENU_ITEM_SEND_MESSAGE, new BottomMenuItem(R.drawable.icon_send, getString(R.string.btn_call_send_message)));
		} else
		{
			adapter.addItem(CONTEXT_MENU_ITEM_CALL_PNUMBER, new BottomMenuItem(R.drawable.tel_call, getString(R.string.call_pnumber)));
		}

		// Delete is offered only for call-log entries, never for bare contacts.
		if (this.currentObject instanceof UCallLog)
		{
			adapter.addItem(CONTEXT_MENU_ITEM_DELETE, new BottomMenuItem(R.drawable.icon_delete, getString(R.string.delete)));
		}
		CustomDialog.createBottomListMenu(this, adapter, mMenuItemClickListener, true);
	}

	private OnItemClickListener mMenuItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int menuId, long id)
		{
			// A bare UContact item leaves callNumber null, so only its stored numbers are used
			// below.
			if (currentObject != null)
			{
				String callNumber = null;
				UContact contact = null;
				if (currentObject instanceof UCallLog)
				{
					mCurCallLog = (UCallLog) currentObject;
					callNumber = mCurCallLog.getNumber();
					contact = mCurCallLog.getContact();
				} else
				{
					mCurrentContact = (UContact) currentObject;
					contact = mCurrentContact;
				}
				// Nothing can be called or shown when neither a number nor a contact is known.
				if (callNumber == null && contact == null)
					return;

				// The value arriving as the third onItemClick argument is treated as one of the
				// CONTEXT_MENU_ITEM_* constants.
				switch (menuId)
				{
					case CONTEXT_MENU_ITEM_DELETE:
						CustomDialog.createBottomDilaogMenu(PhoneActivity.this, getString(R.string.dialog_title_warning),
								getString(R.string.dialog_message_delete), true,
								null, new OnClickListener() {
									@Override
									public void onClick(View v)
									{
										if (mCurrentTab == TAB_ALLCALL_LIST)
										{
											// The core is told to delete first, then the row is
											// dropped from the adapter locally so the list updates
											// without waiting for a reload.
											core.postCoreEvent(UCore.U_DEL_CALL_LOGS, mCurCallLog);

											allCallLogsAdapter.removeItem(mCurCallLog);
											allCallLogsAdapter.notifyDataSetChanged();
										} else if (mCurrentTab == TAB_MISSED_LIST)
										{
											core.postCoreEvent(UCore.U_DEL_CALL_LOGS, mCurCallLog);

											missedCallLogsAdapter.removeItem(mCurCallLog);
											missedCallLogsAdapter.notifyDataSetChanged();
										}
										// Cleared once the delete is confirmed and carried out.
										mCurCallLog = null;
									}
								}, true, null,
								null, true);
						break;
					case CONTEXT_MENU_ITEM_CALL:
						callOut(contact, callNumber);
						break;
					case CONTEXT_MENU_ITEM_CALL_UNUMBER:
						// These two items are added only when mCurrentContact is non-null, so
						// contact is set when they are chosen.
						callOut(contact, contact.getUNumber());
						break;
					case CONTEXT_MENU_ITEM_CALL_PNUMBER:
						callOut(contact, contact.getPNumber());
						break;
					case CONTEXT_MENU_ITEM_SEND_MESSAGE:
						// Messaging needs the network; without it a toast is shown and no chat
						// opens.
						if (!NetworkUtil.isNetworkAvailable(PhoneActivity.this))
						{
							CustomToast.showCenterToast(PhoneActivity.this, getString(R.string.network_error_try_later), Toast.LENGTH_LONG);
							break;
						}
						Intent intent = new Intent(PhoneActivity.this, ChatActivity.class);
						if (callNumber != null)
						{
							intent.putExtra("number", callNumber);
						}
						if (contact != null)
						{
							intent.putExtra("contact", contact);
						}
						startActivity(intent);
						break;
					case CONTEXT_MENU_ITEM_ADD:
						// Add is offered only for a log entry without a contact, so callNumber
						// comes from that log.
						ContactManager.getInstance().createNewContact(getParent(), null, callNumber);
						break;
				}
			}

		}
	};

	/**
	 * Clearing the field first also resets the search filter and prompt through the text watcher
	 * before the call screen starts.
	 */
	public void callOut(UContact contact, String strNumber)
	{
		etNumber.setText("");
		CallActivity.callOut(PhoneActivity.this, contact, strNumber);
	}

}
