/*
 * Shows a short menu as rows of text, keyed by ids the caller chooses, with a check mark on one
 * row. The LinkedHashMap keeps items in the order they were added. getItem and getItemId walk that
 * order to turn a position into a value or an id.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlero.vphone.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class MenuListAdapter extends BaseAdapter {
	private LinkedHashMap<Integer,String> mChildList = new LinkedHashMap<Integer,String>(4);
	private Context mContext;
	/**
	 * This is a row position, not an item id; -1 means no row is marked.
	 */
	private int mSelectItem = -1;
	
	public MenuListAdapter(Context c) {
		this.mContext = c;
	}
	
	public MenuListAdapter(Context c , int selectItem) {
		this(c);
		this.mSelectItem = selectItem;
	}
	
	public void addItem(int id,int value) {
		this.addItem(id, mContext.getString(value));
	}
	
	/**
	 * Adding an existing id again replaces its text but keeps its original place in the order.
	 */
	public void addItem(int id,String value) {
		mChildList.put(id, value);
	}
	
	@Override
	public int getCount() {
		return mChildList.size();
	}

	@Override
	public String getItem(int position) {
		// This is a linear walk over the entries. Positions past the end give an empty string
		// here, and getItemId gives -1 for them.
		int index = 0;
		for (Map.Entry<Integer, String> item : mChildList.entrySet()) {
			if (index == position) {
				return item.getValue();
			}
			index++;
		}
		return "";
	}

	@Override
	public long getItemId(int position) {
		int index = 0;
		for (Map.Entry<Integer, String> item : mChildList.entrySet()) {
			if (index == position) {
				return item.getKey();
			}
			index++;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.adapter_dialog_list_menu, null);
		}
		if (mChildList.size() != 0) {
			TextView menu = (TextView) convertView.findViewById(R.id.tv_menu_name);
			menu.setText(getItem(position));
			// The check mark shows only on the row whose position equals mSelectItem.
			convertView.findViewById(R.id.img_menu_choice).setVisibility( (mSelectItem == position) ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}
	
}
