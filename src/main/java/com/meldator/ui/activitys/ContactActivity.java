/*
 * Shows two pageable contact lists, address-book contacts and XMPP buddies, each starting as a
 * loading view in a ViewPager until UCore delivers data through handleUIEvent. mCurrentTab is the
 * state several handlers share: it picks which adapter a row's tag position indexes, what the
 * add-friend header does, whether the side index strip and full-screen drawer swipe are on, and
 * which count the search hint shows. Tab switches from the title tabs or from page swipes all go
 * through changeTab. Search text filters both adapters at once through ContactManager, and
 * incoming updates re-run the current search rather than showing the full list. Long-pressing a
 * row stores it in currentContact and opens a bottom menu handled by mMenuItemClickListener.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.common.NetworkUtil;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.data.ContactManager;
import com.meldator.data.cell.UContact;
import com.meldator.ui.adapter.BottomMenuAdapter;
import com.meldator.ui.adapter.ContactsAdapter;
import com.meldator.ui.adapter.ViewPagerAdapter;
import com.meldator.ui.slidingmunu.MenuDrawer;
import com.meldator.ui.view.AutoSearchView;
import com.meldator.ui.view.BottomMenuItem;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.RapidView;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends BaseActivity implements View.OnClickListener {
	private View localContactLoadView, xmppContactLoadView, allContactView;
	private AutoSearchView searchView;
	private ViewPager mViewPager;
	private TextView tvLetterToast, tvAddName;
	private ContactsAdapter mAddressAdapter, mXmppAdapter;
	private ViewPagerAdapter mPagerAdapter;
	private ListView mAddressListView, mXmppListView;
	/**
	 * Pager pages, indexed by the TAB_ constants; they start as loading views and are replaced by
	 * the real lists once contact data arrives.
	 */
	private List<View> mViewList = new ArrayList<View>(2);

	private UCore uCore;
	private ContactManager contactManager;
	private static final int TAB_ADDRESS_LIST = 0;
	private static final int TAB_XMPP_LIST = 1;
	private int mCurrentTab = TAB_ADDRESS_LIST;
	private RapidView rapidView;
	/**
	 * True while the search key is non-empty; it controls whether updates call setData or re-run
	 * the search, and whether Back clears the search.
	 */
	private boolean bInSearch;

	/**
	 * Ids given to BottomMenuAdapter.addItem and matched again in mMenuItemClickListener, so both
	 * places must use the same constants.
	 */
	private static final byte CONTEXT_MENU_ITEM_CALL_UNUMBER = 2;
	private static final byte CONTEXT_MENU_ITEM_CALL_PNUMBER = 3;
	private static final byte CONTEXT_MENU_ITEM_SEND_MESSAGE = 4;
	private static final byte CONTEXT_MENU_ITEM_DELETE_XMPP_CONTACT = 5;

	private RelativeLayout rlAddFirend;

	private View layoutAddFriends;
	private ImageView imgAddIcon;

	/**
	 * Set by the long-click listener and read later by the menu and delete-confirmation handlers.
	 */
	private UContact currentContact;

	@Override
	public void initData() {
		uCore = UCore.getInstance();
		contactManager = ContactManager.getInstance();
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_contact_layout;
	}

	@Override
	public void initView() {
		imgtitleBottomLine.setVisibility(View.GONE);
		titleBar.setBtnLeft(R.drawable.selector_title_slide_menu);
		titleBar.setMidTitle(getString(R.string.text_contact_list_title_address), getString(R.string.text_contact_list_title_buddy));
		titleBar.setSelectedMidLeft();
		searchView = (AutoSearchView) findViewById(R.id.contact_search_view);

		// All address list header view
		layoutAddFriends = View.inflate(this, R.layout.layout_add_friends, null);
		// rlAddFirend, tvAddName and imgAddIcon belong to the address list's header only;
		// changeTab rewrites its icon and text.
		rlAddFirend = (RelativeLayout) layoutAddFriends.findViewById(R.id.ll_add_firend);
		tvAddName = (TextView) layoutAddFriends.findViewById(R.id.tv_add_name);
		imgAddIcon = (ImageView) layoutAddFriends.findViewById(R.id.img_add_icon);

		localContactLoadView = getLayoutInflater().inflate(R.layout.layout_contact_loading, null);

		xmppContactLoadView = getLayoutInflater().inflate(R.layout.layout_xmpp_loading, null);
		allContactView = getLayoutInflater().inflate(R.layout.layout_allcontact_listview, null);

		mAddressListView = (ListView) allContactView.findViewById(R.id.lv_layout_listview);
		mAddressListView.setOnScrollListener(mScrollListener);

		mAddressAdapter = new ContactsAdapter(this);
		// The header is added before setAdapter, and it sits outside the adapter, so adapter
		// positions and getCount exclude it.
		mAddressListView.addHeaderView(layoutAddFriends);
		mAddressListView.setAdapter(mAddressAdapter);
		mAddressAdapter.setOnClickListener(this);
		mAddressAdapter.setOnLongClickListener(onLongClickListener);

		mXmppListView = (ListView) getLayoutInflater().inflate(R.layout.layout_listview, null);

		mXmppAdapter = new ContactsAdapter(this);
		mXmppAdapter.setShowHeader(false);
		// The XMPP list has its own header: a view can have only one parent.
		View layoutAddXmpp = View.inflate(this, R.layout.layout_add_friends, null);
		((ImageView) layoutAddXmpp.findViewById(R.id.img_add_icon)).setImageResource(R.drawable.addxmppperson);
		((TextView) layoutAddXmpp.findViewById(R.id.tv_add_name)).setText(R.string.add_xmpp_number);
		// This header shares onClick with the address header; onClick tells them apart only by
		// mCurrentTab.
		layoutAddXmpp.findViewById(R.id.ll_add_firend).setOnClickListener(this);
		mXmppListView.addHeaderView(layoutAddXmpp);
		mXmppListView.setAdapter(mXmppAdapter);

		mXmppAdapter.setOnClickListener(this);
		mXmppAdapter.setOnLongClickListener(onLongClickListener);
		mXmppListView.setOnScrollListener(mScrollListener);

		// Adding by tab index keeps page 0 as the address list and page 1 as XMPP, matching the
		// positions onPageSelected passes to changeTab.
		mViewList.add(TAB_ADDRESS_LIST, localContactLoadView);
		mViewList.add(TAB_XMPP_LIST, xmppContactLoadView);

		mViewPager = (ViewPager) findViewById(R.id.viewpager_contact_lists);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mPagerAdapter = new ViewPagerAdapter(this, mViewList);
		mViewPager.setAdapter(mPagerAdapter);
		mPagerAdapter.setContainer(mViewPager);

		// The index strip and its letter popup live inside the address list page, so they only
		// ever drive mAddressListView.
		rapidView = (RapidView) allContactView.findViewById(R.id.rapidview_img);
		tvLetterToast = (TextView) allContactView.findViewById(R.id.tv_toast);
		tvLetterToast.setVisibility(View.GONE);

		rapidView.setOnTouchListener(rapidOnTouchListener);

		// mCurrentTab already starts at TAB_ADDRESS_LIST, so this call hits the equality guard and
		// returns without changing the header or the hint; onStart sets the hint afterwards.
		changeTab(TAB_ADDRESS_LIST);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		titleBar.getIndicator().setViewPager(mViewPager);
		titleBar.getIndicator().setFades(false);
		titleBar.getIndicator().setSelectedDrable(R.drawable.vphone_icon_line);
		titleBar.getIndicator().setOnPageChangeListener(mOnPageChangeListener);
		titleBar.setSelectedMidLeft();
	}

	@Override
	public void setListener() {
		searchView.setOnSearchListener(onSearchListener);
		rlAddFirend.setOnClickListener(this);

		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tActivity.toggleMenu();
			}
		});

		titleBar.setMidTitleLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTab(TAB_ADDRESS_LIST);
			}
		});

		titleBar.setMidTitleRightOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeTab(TAB_XMPP_LIST);
			}
		});

	}

	/**
	 * Change tab list
	 * 
	 * @param newTab
	 */
	private void changeTab(int newTab) {
		// The guard also ends re-entry: mCurrentTab is updated before setCurrentItem, so an
		// onPageSelected fired for the same page comes back here and returns at once.
		if (newTab == mCurrentTab) {
			return;
		}

		mCurrentTab = newTab;

		if (mCurrentTab == TAB_ADDRESS_LIST) {
			imgAddIcon.setImageResource(R.drawable.addperson);
			tvAddName.setText(R.string.add_contact_number);
			rapidView.setVisibility(View.VISIBLE);
			mViewPager.setCurrentItem(TAB_ADDRESS_LIST, true);
			mViewPager.setCurrentItem(TAB_ADDRESS_LIST, true);
			titleBar.setSelectedMidLeft();
			// Full-screen drawer touch applies only on the address tab; the XMPP branch sets
			// TOUCH_MODE_NONE, so the drawer cannot be opened by a swipe there.
			tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
		} else if (mCurrentTab == TAB_XMPP_LIST) {
			// The index strip is hidden on the XMPP tab because its touch handler only looks up
			// positions in mAddressAdapter.
			rapidView.setVisibility(View.GONE);
			mViewPager.setCurrentItem(TAB_XMPP_LIST, true);

			mViewPager.setCurrentItem(TAB_XMPP_LIST, true);
			titleBar.setSelectedMidRight();
			tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
		}

		refreshSearchHint();
	}

	/**
	 * Refresh search hint
	 */
	private void refreshSearchHint() {
		// Both branches overwrite this value. The hint is the total string, the adapter's count
		// and a suffix; with 12 address rows it reads total + "12" + total_contacts. During a
		// search the count is that of the filtered adapter.
		String totalNumberDesc = getString(R.string.search);
		int cnt;
		if (mCurrentTab == TAB_ADDRESS_LIST) {
			cnt = mAddressAdapter.getCount();
			totalNumberDesc = getString(R.string.total) + cnt + getString(R.string.total_contacts);
		} else {
			cnt = mXmppAdapter.getCount();
			totalNumberDesc = getString(R.string.total) + cnt + getString(R.string.total_friends);
		}
		searchView.setHint(totalNumberDesc);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back while a search is active clears the key and focus and consumes the event; otherwise
		// the base class handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && bInSearch) {
			searchView.clearSearchKey();
			searchView.clearFocus();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The adapter stores the row's position in the view tag; it indexes whichever adapter
			// belongs to the current tab.
			int position = (Integer) v.getTag();

			// get click contact
			UContact contact = null;
			if (mCurrentTab == TAB_ADDRESS_LIST) {
				contact = mAddressAdapter.getItem(position);
			} else {
				contact = mXmppAdapter.getItem(position);
			}
			currentContact = contact;

			// build bottom list menu
			BottomMenuAdapter adapter = new BottomMenuAdapter(ContactActivity.this);
			// checkUPNumber is tested first. A contact passing it gets U call, P call and message;
			// one with only a P number gets the P call; one with only a U number gets U call and
			// message; one passing none gets no call items.
			if (currentContact.checkUPNumber()) {
				adapter.addItem(CONTEXT_MENU_ITEM_CALL_UNUMBER, new BottomMenuItem(R.drawable.icon_call_unmber, getString(R.string.call_unumber)));
				adapter.addItem(CONTEXT_MENU_ITEM_CALL_PNUMBER, new BottomMenuItem(R.drawable.tel_call, getString(R.string.call_pnumber)));
				adapter.addItem(CONTEXT_MENU_ITEM_SEND_MESSAGE, new BottomMenuItem(R.drawable.icon_send, getString(R.string.btn_call_send_message)));
			} else if (currentContact.checkPNumber()) {
				adapter.addItem(CONTEXT_MENU_ITEM_CALL_PNUMBER, new BottomMenuItem(R.drawable.tel_call, getString(R.string.call_pnumber)));
			} else if (currentContact.checkUNumber()) {
				adapter.addItem(CONTEXT_MENU_ITEM_CALL_UNUMBER, new BottomMenuItem(R.drawable.icon_call_unmber, getString(R.string.call_unumber)));
				adapter.addItem(CONTEXT_MENU_ITEM_SEND_MESSAGE, new BottomMenuItem(R.drawable.icon_send, getString(R.string.btn_call_send_message)));
			}

			// If the friend is xmpp friend, add delete operation in menu
			if ((!currentContact.getNumber().equals("95000000000") && currentContact.checkUNumber()) || currentContact.checkUPNumber()) {
				adapter.addItem(CONTEXT_MENU_ITEM_DELETE_XMPP_CONTACT, new BottomMenuItem(R.drawable.icon_delete, getString(R.string.btn_call_delete_xmpp_budy)));
			}
			// The menu reports clicks to mMenuItemClickListener, which reads currentContact set
			// just above.
			CustomDialog.createBottomListMenu(ContactActivity.this, adapter, mMenuItemClickListener, true);
			return true;
		}
	};

	private AdapterView.OnItemClickListener mMenuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int menuId, long id) {
			switch (menuId) {

			case CONTEXT_MENU_ITEM_CALL_UNUMBER:
				CallActivity.callOut(ContactActivity.this, currentContact, currentContact.getUNumber());
				break;

			case CONTEXT_MENU_ITEM_CALL_PNUMBER:
				CallActivity.callOut(ContactActivity.this, currentContact, currentContact.getPNumber());
				break;

			case CONTEXT_MENU_ITEM_SEND_MESSAGE:
				// Messaging and deleting both return silently when the network check fails; calls
				// skip that check.
				if (!NetworkUtil.checkNetwork(ContactActivity.this)) {
					return;
				}

				Intent intent = new Intent(ContactActivity.this, ChatActivity.class);
				intent.putExtra("contact", currentContact);
				startActivity(intent);
				break;

			case CONTEXT_MENU_ITEM_DELETE_XMPP_CONTACT:
				if (!NetworkUtil.checkNetwork(ContactActivity.this)) {
					return;
				}

				// Deleting also needs an online UCore session; otherwise a toast explains why
				// nothing happens.
				if (!uCore.isOnline()) {
					CustomToast.showCenterToast(ContactActivity.this, getString(R.string.you_are_offline_undelete_friend), Toast.LENGTH_SHORT);
					return;
				}
				// Deletion waits for confirmation; the confirm listener posts U_DEL_XMPP_CONTACT
				// with the contact's U number, and the list changes only when UCore later sends an
				// update event.
				CustomDialog.createBottomDilaogMenu(ContactActivity.this, getString(R.string.dialog_title_warning),
						getString(R.string.dialog_message_delete_contact), true, null, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// start to delete xmpp contact
								uCore.postCoreEvent(UCore.U_DEL_XMPP_CONTACT, currentContact.getUNumber());
							}
						}, true, null, null, true);
				break;
			}
		}
	};

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Any pager scroll cancels an index-strip drag and hides the letter popup, so it
			// cannot stay on screen over the other page.
			rapidView.setTouch(false);
			tvLetterToast.setVisibility(View.GONE);
		}

		@Override
		public void onPageSelected(int pos) {
			changeTab(pos);
		}
	};

	private AutoSearchView.OnSearchListener onSearchListener = new AutoSearchView.OnSearchListener() {
		@Override
		public void onSearch(String key) {
			// An empty key ends search mode. Both adapters are searched on every key change,
			// whichever tab is showing.
			bInSearch = !key.equals("");

			mAddressAdapter.startSearch(contactManager.searchContacts(key, UContact.TYPE_LOCAL));
			mXmppAdapter.startSearch(contactManager.searchContacts(key, UContact.TYPE_XMPP));

			// The hint is recomputed only when the search is cleared, so it shows the full count
			// again.
			if (!bInSearch) {
				refreshSearchHint();
			}
		}

		@Override
		public void onLongClickClear() {
			searchView.longclear();
		}

		@Override
		public void onClickClear() {
			searchView.clickClear();
		}
	};

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any change in scroll state, including a fling or a scroll ending, hides the soft
			// keyboard.
			EditText etSearch = searchView.getSearchEditText();
			UUtil.hideKeyBoard(ContactActivity.this, etSearch);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {

		}
	};

	@Override
	protected void onStart() {
		// Refreshes the counts each time the screen becomes visible, before the base onStart runs.
		refreshSearchHint();
		super.onStart();
	}

	private final View.OnTouchListener rapidOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			String toastStr;
			// The touch y is relative to the strip, so the slot is found by dividing by one slot's
			// height.
			float y = event.getY();
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				((RapidView) v).setTouch(true);
				tvLetterToast.setVisibility(View.VISIBLE);
				break;
			case MotionEvent.ACTION_UP:
				((RapidView) v).setTouch(false);
				tvLetterToast.setVisibility(View.GONE);
				break;
			case MotionEvent.ACTION_MOVE:
				tvLetterToast.setVisibility(View.VISIBLE);
				break;
			}

			// Integer division splits the height into 28 slots: a 560 px strip gives 20 px slots,
			// so y = 95 maps to slot 4. y below 0 clamps to slot 0, and anything past the bottom
			// clamps to 27.
			float dis = rapidView.getHeight() / 28;
			int pos = (int) (y / dis);
			int minPos = 0;
			int maxPos = 27;
			if (pos <= minPos) {
				pos = minPos;
			} else if (pos >= maxPos) {
				pos = maxPos;
			}

			// getHeaderSelection returns -1 when the slot has no matching section; the list is
			// then left where it is.
			int index = mAddressAdapter.getHeaderSelection(pos);
			if (index != -1) {
				mAddressListView.setSelection(index);
			}
			// The letter text is updated only while the popup is visible, so after ACTION_UP hides
			// it the text is not changed.
			if (tvLetterToast.getVisibility() == View.VISIBLE) {
				toastStr = String.valueOf(mAddressAdapter.getChar(pos));
				tvLetterToast.setText(toastStr);
			}
			// Returning true consumes every touch, so the strip keeps receiving MOVE and UP events
			// for the whole drag.
			return true;
		}
	};

	/**
	 * Reapplies the same drawer touch rule as changeTab for the tab that is current now.
	 */
	public void isSlidMenuMode() {
		if (mCurrentTab == TAB_ADDRESS_LIST) {
			tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
		} else {
			tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			tActivity.toggleMenu();
			break;
		case R.id.rl_contact_list_item:
			// Rows without a tag are ignored; otherwise the position indexes the current tab's
			// adapter, as in the long-click listener.
			if (v.getTag() != null) {
				int pos = (Integer) v.getTag();
				Intent intent = new Intent(this, ContactInfoActivity.class);
				UContact contact = null;
				if (mCurrentTab == TAB_ADDRESS_LIST) {
					contact = mAddressAdapter.getItem(pos);
				} else {
					contact = mXmppAdapter.getItem(pos);
				}
				intent.putExtra("contact", contact);
				startActivity(intent);
			}
			break;
		case R.id.ll_add_firend:
			if (mCurrentTab == TAB_ADDRESS_LIST) {
				// On the address tab the header starts contact creation through ContactManager; on
				// the XMPP tab it opens the settings page for adding an XMPP number.
				ContactManager.getInstance().createNewContact(getParent(), null, null);
			} else {
				Intent intent = new Intent(this, SettingPageActivity.class);
				intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_ADD_XMPP_NUMBER);
				startActivity(intent);
			}

			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleUIEvent(Object sender, int action, Object data) {
		switch (action) {
		case UCore.U_UPDATE_CONTACTS:
			// Null data only redraws the existing rows. Non-null data first swaps the loading
			// placeholder for the real list, then either replaces the rows or, during a search,
			// re-runs the current key against the manager's data so the filter stays applied.
			if (data != null) {
				ArrayList<UContact> localContacts = (ArrayList<UContact>) data;

				// The check reads mViewList, the list handed to the pager adapter, and calls
				// setView only while allContactView is not in it.
				if (!mViewList.contains(allContactView)) {
					mPagerAdapter.setView(TAB_ADDRESS_LIST, allContactView);
				}

				if (!bInSearch) {
					mAddressAdapter.setData(localContacts);
				} else {
					String key = searchView.getSearchKey();

					mAddressAdapter.startSearch(contactManager.searchContacts(key, UContact.TYPE_LOCAL));
				}
			} else {
				mAddressAdapter.notifyDataSetChanged();
			}
			break;

		case UCore.U_UPDATE_XMPP_CONTACTS:
			if (data != null) {
				ArrayList<UContact> xmppContacts = (ArrayList<UContact>) data;

				// Same flow as the address case, for the XMPP page and adapter.
				if (!mViewList.contains(mXmppListView)) {
					mPagerAdapter.setView(TAB_XMPP_LIST, mXmppListView);
				}

				if (!bInSearch) {
					mXmppAdapter.setData(xmppContacts);
				} else {
					String key = searchView.getSearchKey();

					mXmppAdapter.startSearch(contactManager.searchContacts(key, UContact.TYPE_XMPP));
				}
			} else {
				mXmppAdapter.notifyDataSetChanged();
			}
		default:
			break;
		}

		// Runs after every UI event, including actions neither case handles, so the hint's count
		// follows the adapters.
		refreshSearchHint();
	}

	@Override
	public void registerListener() {
		// handleUIEvent receives UCore events only between this call and unregisterListener.
		UCore.getInstance().addUIListener(this);
	}

	@Override
	public void unregisterListener() {
		UCore.getInstance().removeUIListener(this);
	}

}
