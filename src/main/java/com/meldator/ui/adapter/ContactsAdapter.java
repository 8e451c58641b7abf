/*
 * Binds a list of UContact rows into a ListView item layout, with optional letter group headers
 * above the first row of each initial. Callers pass in a list through setData, startSearch or
 * removeContact. Each of these rebuilds the groupTitles index with initIndexMap before notifying
 * the view, because getView reads that index to decide which rows show a header.
 * getHeaderSelection turns a side-bar section number into the first row position of that letter,
 * for scrolling. showType decides whether the info line is rewritten with the contact's numbers.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.common.UUtil;
import com.meldator.data.cell.UContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactsAdapter extends BaseAdapter {
	public static final String TAG = "ContactsAdapter";
	/**
	 * createView never checks this value, so any showType other than TYPE_SELECT_NUMBER leaves the
	 * info text as set by the local or remote branch.
	 */
	public static int TYPE_SHOW_CONTACT = 0;
	/**
	 * Makes createView overwrite the info text with the contact's numbers.
	 */
	public static int TYPE_SELECT_NUMBER = 1;

	private HashMap<String, Bitmap> mContactPortrait = new HashMap<String, Bitmap>(
			64);
	private ArrayList<UContact> mChildList = new ArrayList<UContact>(2);
	private Context ctx;
	private Bitmap portrait;
	private View.OnLongClickListener onLongClickListener;
	private View.OnClickListener onClickListener;
	private int showType;
	/**
	 * Maps the row position where each initial first appears to that initial ('A' to 'Z' or '#').
	 * Each letter is stored once, so there are at most 27 entries.
	 */
	protected LinkedHashMap<Integer, Character> groupTitles = new LinkedHashMap<Integer, Character>(
			28);
	/**
	 * When false, createView does not touch the group title block at all.
	 */
	private boolean showHeader = true;
	static class ContactViewHolder {
		public TextView firstCharHint;
		private RelativeLayout rlContactListItem;
		public TextView name;
		public TextView info;
		public ImageView photo;
		public TextView tvPhoto;
		public ImageView stateImage;
		private LinearLayout llGroupTitle;
		private TextView tvContactMood;
	}

	public ContactsAdapter(Context ctx) {
		this.ctx = ctx;
		this.showType = TYPE_SHOW_CONTACT;
	}

	public ContactsAdapter(Context ctx, int showType) {
		this.ctx = ctx;
		this.showType = showType;
	}

	public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Keeps the caller's list reference itself, so a later removeContact changes that same list.
	 */
	public void setData(ArrayList<UContact> list) {
		mChildList = list;
		initIndexMap();
		this.notifyDataSetChanged();
	}

	public void removeContact(UContact contact) {
		mChildList.remove(contact);
		initIndexMap();
		this.notifyDataSetChanged();
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public void startSearch(ArrayList<UContact> list) {
		mChildList = list;
		initIndexMap();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mChildList.size();
	}

	@Override
	public UContact getItem(int position) {
		return mChildList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds the header index from the current list. It must run after every list change and
	 * before notifyDataSetChanged, because getView decides header rows from groupTitles.
	 */
	public void initIndexMap() {
		groupTitles.clear();// 清空分类索引
		int size = this.getCount();
		for (int i = 0; i < size; i++) {
			UContact contact = this.getItem(i);
			String nickName = contact.getName().trim();
			char sortNumber = '#'; // 设置默认分类
			if (TextUtils.isEmpty(nickName)) {
				// 昵称为空，归入 '#' 分类
				sortNumber = '#';
			} else {
				// The pinyin form gives non-Latin names a Latin initial. When the stored pinyin is
				// empty, it falls back to UUtil.getPinYin on the raw name.
				nickName = contact.getNamePinyin(); // NickPinYin
				if (TextUtils.isEmpty(nickName)) {
					nickName = UUtil.getPinYin(contact.getName());
				}
				if (TextUtils.isEmpty(nickName.trim())) {
					sortNumber = '#';
				} else {
					sortNumber = nickName.trim().toUpperCase()
							.charAt(0);
					if (sortNumber < 'A' || sortNumber > 'Z') {
						sortNumber = '#';
					}
				}
			}
			// Only the first row for each letter is recorded, so the list is expected to be sorted
			// by initial, and a letter that reappears later gets no second header. For example,
			// initials L, L, M at rows 0 to 2 give {0='L', 2='M'}.
			if (!groupTitles.containsValue(sortNumber)) {
				groupTitles.put(i, sortNumber);
			}
		}
	}

	/**
	 * Returns the letter only for rows that start a group; every other row gets an empty string.
	 */
	public String getHeader(int position) {
		Character c = groupTitles.get(position);
		String res = "";
		if (c != null) {
			res = String.valueOf(c);
		}
		return res;
	}

	/**
	 * Sections 1 to 26 map to 'A' to 'Z' through getChar, e.g. 3 gives 'C'. It returns that
	 * letter's first row, or -1 when the letter has no contacts or the index is empty. Section 0
	 * or below gives '*', which initIndexMap never stores, so it yields -1.
	 */
	public int getHeaderSelection(int section) {
		char headSelect = getChar(section);
		if (groupTitles == null || groupTitles.size() == 0) {
			return -1;
		}
		for (Map.Entry<Integer, Character> entry : groupTitles.entrySet()) {
			if (entry.getValue() != headSelect) {
				continue;
			}
			return entry.getKey();
		}
		return -1;
	}

	public char getChar(int sortNumber) {
		char sectionhead = '#';
		if (sortNumber <= 0) {
			sectionhead = '*';
		} else if (sortNumber > 26) {
			sectionhead = '#';
		} else {
			// 64 is the character code just before 'A', so 1 becomes 'A' and 26 becomes 'Z'.
			sectionhead = (char) (64 + sortNumber);
		}
		return sectionhead;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Out-of-range positions return the given convertView unchanged, which may be null.
		if (position < 0 || position >= this.getCount()) {
			return convertView;
		}
		ContactViewHolder cache = null;
		// Child views are looked up once per inflated row and cached in its tag; recycled rows
		// reuse that holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.adapter_contact_list, null);
			cache = new ContactViewHolder();
			cache.firstCharHint = (TextView) convertView
					.findViewById(R.id.tv_first_char_hint);
			cache.rlContactListItem = (RelativeLayout) convertView
					.findViewById(R.id.rl_contact_list_item);
			cache.name = (TextView) convertView
					.findViewById(R.id.tv_contact_name);
			cache.info = (TextView) convertView
					.findViewById(R.id.tv_contact_info);
			cache.tvPhoto = (TextView) convertView
					.findViewById(R.id.qcb_contact_badge);
			cache.stateImage = (ImageView) convertView
					.findViewById(R.id.img_contact_state);
			cache.llGroupTitle = (LinearLayout) convertView
					.findViewById(R.id.layout_group_title);
			cache.tvContactMood = (TextView) convertView
					.findViewById(R.id.tv_contact_mood);
			convertView.setTag(cache);
		} else {
			cache = (ContactViewHolder) convertView.getTag();
		}
		createView(cache, position);
		return convertView;
	}

	private void createView(ContactViewHolder cache, int position) {
		// The position goes in the row's tag so the shared listener can tell which contact was
		// tapped.
		if (onClickListener != null) {
			cache.rlContactListItem.setTag(position);
			cache.rlContactListItem.setOnClickListener(onClickListener);
		}
		if (onLongClickListener != null) {
			cache.rlContactListItem.setTag(position);
			cache.rlContactListItem.setOnLongClickListener(onLongClickListener);
		}
		UContact contact = mChildList.get(position);
		String name = contact.getName();
		UUtil.showContactPhoto(contact, cache.tvPhoto, null,
				R.drawable.default_small_headimg);
		// 设置索引
		if (showHeader) {
			int preIndex = position - 1;
			UContact preContact = null;
			String preCh = "";
			String curCh = "";
			if (preIndex >= 0) {
				preContact = mChildList.get(preIndex);
			}
			if (preContact != null) {
				if (!TextUtils.isEmpty(preContact.getName().trim())) {
					preCh = preContact.getNamePinyin().toUpperCase()
							.substring(0, 1);
				}
			}
			if (!TextUtils.isEmpty(name.trim())) {
				curCh = contact.getNamePinyin(); // NickPinYin
				if (TextUtils.isEmpty(curCh)) {
					curCh = UUtil.getPinYin(name);
				}
				curCh = curCh.toUpperCase().substring(0, 1);
			}
			if (!UUtil.isLetter(curCh) && !TextUtils.equals(preCh, "")) {
			}
			if (!UUtil.isLetter(curCh)) {
			}
			// Hidden first so that a recycled row which once started a group does not keep its
			// header.
			cache.llGroupTitle.setVisibility(View.GONE);
			if (groupTitles.containsKey(position)) {
				// 是一个新位置
				cache.llGroupTitle.setVisibility(View.VISIBLE);
				String group = getHeader(position);
				cache.firstCharHint.setText(group);
				cache.firstCharHint.setCompoundDrawablesWithIntrinsicBounds(0,
						0, 0, 0);
				cache.firstCharHint.setTextSize(21);
				cache.firstCharHint.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				cache.llGroupTitle.setVisibility(View.GONE);
			}
		}
		// Local contacts show their number; other contacts show the mood line instead, which is
		// hidden when the mood is empty.
		if (contact.isLocal()) {
			cache.info.setVisibility(View.VISIBLE);
			cache.info.setText(contact.getNumber());
			cache.tvContactMood.setVisibility(View.GONE);
		} else {
			cache.info.setVisibility(View.GONE);
			if (TextUtils.isEmpty(contact.getMood())) {
				cache.tvContactMood.setText("");
				cache.tvContactMood.setVisibility(View.GONE);
			} else {
				cache.tvContactMood.setText(contact.getMood());
				cache.tvContactMood.setVisibility(View.VISIBLE);
			}
		}
		if (contact.checkUNumber()) {
			cache.stateImage.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space in the layout, unlike GONE.
			cache.stateImage.setVisibility(View.INVISIBLE);
		}

		// Names longer than 11 characters are cut, e.g. "Christopher Lee" becomes
		// "Christopher...".
		if (name.length() > 11) {
			String strName = name.substring(0, 11);
			cache.name.setText(strName + "...");
		} else {
			cache.name.setText(name);
		}

		// Only the info text is rewritten here; its visibility still comes from the local check
		// above, so non-local rows keep it hidden. With both numbers the text is the UNumber, a
		// comma, then the PNumber. The text is blanked when it equals the name.
		if (showType == TYPE_SELECT_NUMBER) {
			String number = "";
			if (contact.checkUNumber()) {
				number = contact.getUNumber();
				if (contact.checkPNumber()) {
					number += ",";
					number += contact.getPNumber();
				}
			} else {
				number = contact.getPNumber();
			}
			if (!name.equals(number)) {
				cache.info.setText(number);
			} else {
				cache.info.setText("");
			}
		}
		// Clears the contact's update flag once its row has been bound.
		contact.setUpdate(false);
	}

}
