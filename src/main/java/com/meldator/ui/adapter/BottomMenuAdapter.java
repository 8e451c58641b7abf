/*
 * Backs a bottom action-sheet list with BottomMenuItem entries keyed by integer and kept in
 * insertion order by a LinkedHashMap. getItem and getItemId walk the entries up to the given
 * position. getView inflates or reuses a row, fills its icon and text, hides the divider on the
 * last row and tags the row with the entry's key.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.ui.view.BottomMenuItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ActionSheet adapter
 * 底部菜单adapter
 */
public class BottomMenuAdapter extends BaseAdapter {
    private Context ctx;
    private LinkedHashMap<Integer, BottomMenuItem> mChildList 
            = new LinkedHashMap<Integer, BottomMenuItem>();

    public BottomMenuAdapter(Context context) {
        this.ctx = context;
    }

    /**
     * Putting an existing key replaces its item but keeps its original position in the list.
     */
    public void addItem(int key, BottomMenuItem item) {
        mChildList.put(key, item);
    }

    @Override
    public int getCount() {
        return mChildList.size();
    }

    @Override
    public BottomMenuItem getItem(int position) {
        BottomMenuItem temp = null;
        // 请注意这里效率太低
        int i = 0;
        // Linear walk in insertion order: with keys added as 5, 2, 9, position 1 returns the item
        // stored under 2. A position outside the list returns null.
        for (Map.Entry<Integer, BottomMenuItem> entry : mChildList.entrySet()) {
            if (i == position) {
                temp = entry.getValue();
                break;
            }
            i++;
        }
        return temp;
    }

    @Override
    public long getItemId(int position) {
        // Returns the key at the position rather than the index, so with keys 5, 2, 9 position 1
        // gives 2; out of range gives -1.
        long temp = -1;
        // 请注意这里效率太低
        int i = 0;
        for (Map.Entry<Integer, BottomMenuItem> entry : mChildList.entrySet()) {
            if (i == position) {
                temp = entry.getKey();
                break;
            }
            i++;
        }
        return temp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.adapter_filter_item, null);
        }
        BottomMenuItem item = getItem(position);
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_filter_icon);
        // An image id of -1 means the item has no icon, so the icon view is removed from layout.
        if (item.getImageViewId() != -1) {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(item.getImageViewId());
        } else {
            ivIcon.setVisibility(View.GONE);
        }
        TextView tvType = (TextView) convertView.findViewById(R.id.tv_filter_type);
        tvType.setText(item.getFilterText());
        View viewLine = convertView.findViewById(R.id.view_filter_line);
        if (position == mChildList.size() - 1) {
            viewLine.setVisibility(View.GONE);
        } else {
            viewLine.setVisibility(View.VISIBLE);
        }
        // The tag holds the entry key, boxed as a Long, so a click handler can recover which menu
        // item was chosen.
        convertView.setTag(getItemId(position));
        return convertView;
    }

}
