/*
 * Lists contacts for inviting, with a check box on each row and an optional search filter that
 * highlights the matched part of the phone number. childList holds the full set and showList holds
 * what is displayed. They are the same list until startSearch with non-empty text swaps in the
 * search results. Selection is kept as phone numbers in selectContact and toggled by the shared
 * click listener, so rows with the same number are checked together. clearInvite removes the
 * selected contacts from the lists and resets the selection.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.common.UUtil;
import com.meldator.data.cell.UContact;

import java.util.ArrayList;

public class InviteFriendsAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The adapter's own copy of the contacts passed to the constructor.
	 */
	private ArrayList<UContact> childList = new ArrayList<UContact>(256);
	private boolean isSearch = false;
	private ArrayList<String> selectList = new ArrayList<String>(256);
	private ArrayList<String> selectContact = new ArrayList<String>(256);
	private String hightext = "";
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (UUtil.inSet(v.getId(), new int[] { R.id.rl_invite_item_layout,
					R.id.cb_invite_check })) {
				// The row and its check box both carry their position under the
				// rl_invite_item_layout key, set in getView.
				int position = (Integer) v
						.getTag(R.id.rl_invite_item_layout);
				// Positions outside the list currently shown are ignored.
				if (position >= 0 && position < getCount()) {
					UContact contact = (UContact) getItem(position);
					String phone = contact.getPNumber();
					// Toggles by phone number: a number already selected is removed, any other is
					// added.
					if (!selectContact.contains(contact.getPNumber())) {
						selectContact.add(phone);
					} else {
						selectContact.remove(phone);
					}
					notifyDataSetChanged();
				}
			}
		}
	};
	/**
	 * Starts as the very same object as childList.
	 */
	private ArrayList<UContact> showList = childList;

	public InviteFriendsAdapter(Context c, ArrayList<UContact> clist) {
		for (UContact item : clist) {
			childList.add(item);
		}
		mContext = c;
	}

	public ArrayList<String> getSelectList() {
		return selectList;
	}

	public ArrayList<String> getSelectLists() {
		return selectContact;
	}

	/**
	 * Selecting adds the numbers of the rows shown right now, so in search mode only the matches
	 * are added. Deselecting clears every selection, hidden rows included.
	 */
	public void selectAll(boolean select) {
		if (!select) {
			selectContact.clear();
		} else {
			// 添加所有
			for (int i = 0; i < showList.size(); i++) {
				UContact con = (UContact) getItem(i);
				if (!selectContact.contains(con.getPNumber())) {
					selectContact.add(con.getPNumber());
				}
			}
		}
		notifyDataSetChanged();
	}
    /***
     * 移除已选中的联系人
     */
	public void clearInvite() {
		// 清除childList
	    for (int i = childList.size()-1; i>=0; i--) {
			// Walking backwards keeps the indices of not-yet-visited items valid after a removal.
			UContact con = childList.get(i);
			if (selectContact.contains(con.getPNumber())) {
				childList.remove(i);
			}
		}
		// Outside search, showList is childList and was already pruned above. In search mode it is
		// the list given to startSearch, so it gets the same pass.
		if (isSearch) {
			for (int i = showList.size() - 1; i >= 0; i--) {
				UContact con = showList.get(i);
				if (selectContact.contains(con.getPNumber())) {
					showList.remove(i);
				}
			}
		}
		selectContact.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return showList.size();
	}

	@Override
	public Object getItem(int position) {
		return showList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<UContact> getList() {
		return childList;
	}

	/**
	 * Empty text returns to the full list. Otherwise the given list is shown and the text is
	 * highlighted in the numbers.
	 */
	public void startSearch(ArrayList<UContact> list, String text) {
		if (TextUtils.isEmpty(text)) {
			hightext = "";
			showList = childList;
			isSearch = false;
		} else {
			hightext = text;
			showList = list;
			isSearch = true;
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_invitefriends_list, null);
			viewHolder.itemLayout = convertView
					.findViewById(R.id.rl_invite_item_layout);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cb_invite_check);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.tv_invite_name);
			viewHolder.phone = (TextView) convertView
					.findViewById(R.id.tv_invite_number);
			viewHolder.firstname = (TextView) convertView
					.findViewById(R.id.tv_first_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		UContact contact = showList.get(position);
		if (contact == null) {
			viewHolder.firstname.setBackgroundResource(R.drawable.default_small_headimg);
			viewHolder.firstname.setText("");
		} else {
			// Shows the contact's initial on the photo background, or the default head image when
			// there is no initial.
			String firstName = contact.getShowChar();
			if (!TextUtils.isEmpty(firstName)) {
				viewHolder.firstname.setBackgroundResource(R.drawable.bg_contact_photo);
				viewHolder.firstname.setText(firstName);
			} else {
				viewHolder.firstname.setBackgroundResource(R.drawable.default_small_headimg);
				viewHolder.firstname.setText("");
			}
		}
		if (TextUtils.isEmpty(contact.getName())) {
			viewHolder.name.setText(contact.getPNumber());
		} else {
			viewHolder.name.setText(contact.getName());
		}
		String strNumber = contact.getPNumber();
		// The number is highlighted only when it contains the search text.
		if (!TextUtils.isEmpty(hightext) && strNumber.contains(hightext)) {
			CharSequence logNumber = UUtil.getHighText(mContext, strNumber,
					hightext);
			viewHolder.phone.setText(logNumber);
		} else {
			viewHolder.phone.setText(contact.getPNumber());
		}
		viewHolder.itemLayout.setTag(R.id.rl_invite_item_layout, position);
		viewHolder.itemLayout.setOnClickListener(onClickListener);
		viewHolder.checkBox.setTag(R.id.rl_invite_item_layout, position);
		viewHolder.checkBox.setOnClickListener(onClickListener);
		// The check state is taken from selectContact on every bind, so recycled rows show the
		// right state.
		viewHolder.checkBox.setChecked(selectContact.contains(contact
				.getPNumber()));
		return convertView;
	}

	private static class ViewHolder {
		View itemLayout;
		TextView name;
		TextView phone;
		TextView firstname;
		CheckBox checkBox;
	}

}
