/*
 * Shows the call history of one contact or of a bare number, taken from the intent extras
 * "contact" and "number". initView fills the header from the contact and, 50 ms later on the
 * handler, loads the call logs into the list adapter, finishing the activity when none are found.
 * UCore events reload the contact and append new call logs that match it. The buttons call out,
 * open a chat, or add the number as a local contact or an XMPP friend, depending on the tag that
 * updateContactInfo sets on the add button.
 */
package com.meldator.ui.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.common.AddContactUtil;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.data.CallLogManager;
import com.meldator.data.ContactManager;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;
import com.meldator.ui.adapter.BottomMenuAdapter;
import com.meldator.ui.adapter.CallLogsDetailAdapter;
import com.meldator.ui.view.BottomMenuItem;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;

import java.util.ArrayList;
import java.util.List;

public class CallLogInfoActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "CallLogActivity";

	/**
	 * Values stored as the add button's tag by updateContactInfo and read back in onClick to
	 * choose how the number is added.
	 */
	private static final int ADD_CONTACT_NUMBER_TAG = 1;
	private static final int ADD_XMPP_NUMBER_TAG = 2;

	/**
	 * The bottom menu adds its items in this order, so the list position passed to
	 * mMenuItemClickListener equals these values.
	 */
	private static final int CONTEXT_MENU_ITEM_CALL_UNUMBER = 0;
	private static final int CONTEXT_MENU_ITEM_CALL_PNUMBER = 1;

	private ListView callLogsView;

	private ImageView btnAddContact;

	private Button btnCallNumber;
	private Button btnSendMsg;

	private TextView tvName;
	private TextView tvPNumber;
	private TextView tvRemark;
	private RelativeLayout rlRoundPhoto;
	private TextView tvHeadPortrait;
	private ImageView imgOnLineState;

	private CallLogsDetailAdapter callLogsAdapter;

	private String strPNumber;
	private String strUNumber;
	private String strNumber;

	private UContact mContact;
	/**
	 * Static, so it is shared by every instance of this activity and keeps its last value;
	 * loadCallLogs assigns it only when a contact or a non-empty number is known.
	 */
	private static List<UCallLog> callLogsList;

	private int nGroup;
	private int mIndexType;// 0 shows every new call log, otherwise only type 3

	private UCore uCore;
	private ContactManager contactManager;

	@Override
	public void initData() {
		uCore = UCore.getInstance();
		contactManager = ContactManager.getInstance();
		// Both mIndexType and nGroup read the same "type" extra (default 0): nGroup selects the
		// query in CallLogManager, mIndexType filters call logs that arrive later.
		mIndexType = getIntent().getIntExtra("type", 0);
		strNumber = getIntent().getStringExtra("number");
		mContact = (UContact) getIntent().getSerializableExtra("contact");
		nGroup = getIntent().getIntExtra("type", 0);
	}

	@Override
	public void initView() {
		// The shared title bar is hidden; this layout has its own back button, wired just below.
		showBaseTitleLayout(false);

		tvPNumber = (TextView) findViewById(R.id.txt_xmpp_number);
		tvName = (TextView) findViewById(R.id.txt_title_name);
		tvRemark = (TextView) findViewById(R.id.tv_title_nickname);

		findViewById(R.id.btn_back).setOnClickListener(this);

		imgOnLineState = (ImageView) findViewById(R.id.img_state);

		btnAddContact = (ImageView) findViewById(R.id.btn_add_person);
		btnCallNumber = (Button) findViewById(R.id.btn_call_phone);
		btnSendMsg = (Button) findViewById(R.id.btn_send_msg);

		callLogsView = (ListView) findViewById(R.id.calllog_list);

		rlRoundPhoto = (RelativeLayout) findViewById(R.id.rl_round_photo);
		tvHeadPortrait = (TextView) findViewById(R.id.img_userinfo_portrait);

		callLogsAdapter = new CallLogsDetailAdapter(this);
		callLogsView.setAdapter(callLogsAdapter);
		callLogsView.setOnItemClickListener(mItemClickLinstener);
		// Runs here, before setListener, so the header and the delayed load are set up before the
		// buttons get listeners.
		reloadData();
	}

	@Override
	public void setListener() {
		btnAddContact.setOnClickListener(this);
		btnCallNumber.setOnClickListener(this);
		btnSendMsg.setOnClickListener(this);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_calllog;
	}

	private void reloadData() {
		// strUNumber is taken from any contact, strPNumber only when the contact has a phone
		// number; with no contact both keep their earlier values.
		if (mContact != null) {
			strUNumber = mContact.getUNumber();
			if (mContact.checkPNumber()) {
				strPNumber = mContact.getPNumber();
			}
		}
		loadCallLogs();
		updateContactInfo();
	}

	private void loadCallLogs() {
		// Posted on the UI-thread handler, so the adapter is updated on the UI thread after the 50
		// ms delay.
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// The contact found by strNumber, else the one passed in, is queried; a number
				// that belongs to no contact is queried on its own.
				UContact contact = contactManager.getContact(strNumber);
				if (contact == null) {
					contact = mContact;
				}
				if (contact != null) {
					callLogsList = CallLogManager.getInstance().getCallLogs(
							contact, nGroup);
				} else if (!TextUtils.isEmpty(strNumber)) {
					callLogsList = CallLogManager.getInstance().getCallLogs(
							strNumber, nGroup);
				}
				// A null or empty result finishes the activity, so the screen never stays open
				// with an empty list.
				if (callLogsList != null && callLogsList.size() > 0) {
					callLogsAdapter.setData(callLogsList);
				} else {
					finish();
				}
			}
		}, 50);
	}

	private void updateContactInfo() {
		// Hidden by default and shown again only in the no-contact branch, which is also the only
		// branch that sets its tag.
		btnAddContact.setVisibility(View.GONE);
		if (mContact == null) {
			tvName.setText(strNumber);
			btnSendMsg.setEnabled(false);
			// A number with this prefix is offered as an XMPP friend; any other number, or an
			// empty one, goes to local contact creation.
			if (!TextUtils.isEmpty(strNumber)
					&& strNumber.startsWith("95013")) {
				btnAddContact.setTag(ADD_XMPP_NUMBER_TAG);
			} else {
				btnAddContact.setTag(ADD_CONTACT_NUMBER_TAG);
			}
			btnAddContact.setVisibility(View.VISIBLE);
			imgOnLineState.setVisibility(View.GONE);
		} else {
			UUtil.showContactPhoto(mContact, tvHeadPortrait, rlRoundPhoto,
					R.drawable.default_big_img);
			tvName.setText(mContact.getName());
			if (!TextUtils.isEmpty(mContact.getUNumber())) {
				tvPNumber.setVisibility(View.VISIBLE);
				tvPNumber.setText(getString(R.string.xmpp_num)
						+ mContact.getUNumber());
			}
			if (!TextUtils.isEmpty(mContact.getRemark())) {
				tvRemark.setVisibility(View.VISIBLE);
				tvRemark.setText(getString(R.string.nickname)
						+ mContact.getRemark());
			}
			// A contact with both numbers, or with only the U number, can get messages and shows
			// the online state; a contact with only a phone number cannot.
			if (mContact.checkUPNumber()) {
				btnSendMsg.setEnabled(true);
				imgOnLineState.setVisibility(View.VISIBLE);
			} else if (mContact.checkUNumber()) {
				if (mContact.getNumber().equals("95013770000")) {
					btnAddContact.setVisibility(View.GONE);
				}
				imgOnLineState.setVisibility(View.VISIBLE);
				btnSendMsg.setEnabled(true);
				imgOnLineState.setVisibility(View.VISIBLE);
			} else if (mContact.checkPNumber()) {
				btnSendMsg.setEnabled(false);
				imgOnLineState.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void handleUIEvent(Object sender, int event, Object obj) {
		switch (event) {
		// The contact is looked up again after a contact update: by strNumber when none was known,
		// otherwise by phone number and then by U number. If nothing is found mContact becomes
		// null and reloadData shows the bare-number view.
		case UCore.U_UPDATE_CONTACTS: {
			UContact contact = null;
			if (mContact == null) {
				contact = contactManager.getContact(strNumber);
			} else {
				contact = contactManager.getContact(strPNumber);
				if (contact == null) {
					contact = contactManager.getContact(strUNumber);
				}
			}
			mContact = contact;
			reloadData();
		}
			break;
		case UCore.U_ADD_CALL_LOG:
			if (obj != null) {
				UCallLog calllog = (UCallLog) obj;
				boolean contained = false;
				if (mContact != null) {
					// A known contact matches the new log by any of its numbers; otherwise the log
					// is matched against strNumber.
					contained = mContact.matchNumber(calllog.getNumber());
				} else {
					contained = calllog.matchNumber(strNumber);
				}
				if (contained) {
					// With type 0 every matching log is added; any other type adds only missed
					// calls.
					if (mIndexType == 0) {
						callLogsAdapter.addCalllog(calllog);
					} else {
						if (calllog.getType() == UCallLog.CALL_MISSED) {
							callLogsAdapter.addCalllog(calllog);
						}
					}
				}
				if (PreferencesUtil.LOG_ENABLE) {
					Log.w(TAG, "CALL_LOG_ADAPTER over");
				}
			}
			break;
		default:
			break;
		}
	}

	private AdapterView.OnItemClickListener mItemClickLinstener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Calls the number of the tapped log; mContact is passed as is and may be null.
			UCallLog tempCallLog = callLogsAdapter.getItem(position);
			CallActivity
					.callOut(CallLogInfoActivity.this, mContact, tempCallLog.getNumber());
		}
	};
	private AdapterView.OnItemClickListener mMenuItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int menuId,
				long id) {
			switch (menuId) {
			case CONTEXT_MENU_ITEM_CALL_UNUMBER:
				CallActivity.callOut(CallLogInfoActivity.this, mContact,
						mContact.getUNumber());
				break;
			case CONTEXT_MENU_ITEM_CALL_PNUMBER:
				CallActivity.callOut(CallLogInfoActivity.this, mContact,
						mContact.getPNumber());
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TabActivity.RESULT_CREATE_NEW_CONTACT) {
			// With no result data the add-local-contact flag is reset; with RESULT_OK each contact
			// read from the returned URI is posted to UCore as U_LOCAL_CONTACT_ADDED, which can
			// come back here as U_UPDATE_CONTACTS.
			if (data == null) {
				ContactManager.bAddLocalContact = false;
			} else {
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = data.getData();
					ArrayList<UContact> contacts = contactManager
							.getLocalContact(CallLogInfoActivity.this, uri);
					for (UContact uContact : contacts) {
						if (uContact != null) {
							uCore.postCoreEvent(UCore.U_LOCAL_CONTACT_ADDED, uContact);
						}
					}
				}
			}
		}
	}

	@Override
	public void registerListener() {
		UCore.getInstance().addUIListener(this);
	}

	@Override
	public void unregisterListener() {
		UCore.getInstance().removeUIListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add_person:
			// The tag is set only when no contact is known, which is also the only case where this
			// button is visible.
			int tag = (Integer) btnAddContact.getTag();
			switch (tag) {
			case ADD_CONTACT_NUMBER_TAG:
				ContactManager.getInstance().createNewContact(this, null,
						strNumber);
				break;
			case ADD_XMPP_NUMBER_TAG:
				AddContactUtil.addXMPPFriend(this, strNumber, "", true);
				break;
			}
			break;
		case R.id.btn_call_phone:
			// A contact with both numbers gets a menu to choose a free XMPP call or a network
			// call; anything else calls strNumber directly.
			if (mContact != null && mContact.checkUPNumber()) {
				BottomMenuAdapter adapter = new BottomMenuAdapter(this);
				adapter.addItem(CONTEXT_MENU_ITEM_CALL_UNUMBER,
						new BottomMenuItem(R.drawable.xmpp_call,
								getString(R.string.call_xmpp_free)));
				adapter.addItem(CONTEXT_MENU_ITEM_CALL_PNUMBER,
						new BottomMenuItem(R.drawable.tel_call,
								getString(R.string.call_phone_network)));
				CustomDialog.createBottomListMenu(this, adapter,
						mMenuItemClickListener, true);
			} else {
				CallActivity.callOut(this, mContact, strNumber);
			}
			break;
		case R.id.btn_send_msg:
			// The chat opens only with a network connection; otherwise a toast asks to try later.
			if (NetworkUtil.isNetworkAvailable(this)) {
				Intent startIntent = new Intent(CallLogInfoActivity.this,
						ChatActivity.class);
				startIntent.putExtra("contact", mContact);
				startActivity(startIntent);
			} else {
				CustomToast.showCenterToast(this,
						getString(R.string.network_error_try_later),
						Toast.LENGTH_LONG);
			}
			break;
		default:
			break;
		}
	}

}
