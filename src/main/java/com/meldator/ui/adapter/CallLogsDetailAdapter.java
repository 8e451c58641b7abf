/*
 * Feeds a list view with call-log rows, each showing number, call time, duration, number area and
 * a direction icon, with a date header above the first row of each date. The list constructor,
 * setData and addCalllog change the list and then rebuild groupTitles, the map from row position
 * to header text that getView reads. Those position keys go stale if the list changes any other
 * way. Missed calls are drawn in red; outgoing and incoming calls use the regular call-log color
 * and differ only in icon.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.common.UUtil;
import com.meldator.data.cell.UCallLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CallLogsDetailAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount works before any data arrives; setData and the list constructor
     * replace it with the caller's list itself, not a copy.
     */
    private List<UCallLog> list = new ArrayList<UCallLog>(4);
    /**
     * Maps the position of the first row carrying each date string to that string; getView shows a
     * header only at these keys.
     */
    protected LinkedHashMap<Integer, String> groupTitles = new LinkedHashMap<Integer, String>();
    private Context ctx;
    private int mMode;
    public CallLogsDetailAdapter(Context context) {
        this.ctx = context;
    }

    public CallLogsDetailAdapter(Context context, List<UCallLog> list) {
        this.ctx = context;
        this.list = list;
        initIndexMap();
    }

    public void setData(List<UCallLog> list) {
        this.list = list;
        initIndexMap();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds groupTitles in list order, adding a row only when its date string is not yet a
     * value in the map. For dates D1, D1, D2 at rows 0 to 2 the map becomes {0: D1, 2: D2}, so
     * headers appear above rows 0 and 2. An empty list leaves the map empty.
     */
    private void initIndexMap() {
        this.groupTitles.clear();
        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            UCallLog callog = this.getItem(i);
            if (!groupTitles.containsValue(UUtil.getCallogShowDate(callog.getTime()))) {
                this.groupTitles.put(i, UUtil.getCallogShowDate(callog.getTime()));
            }
        }
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Inserting at the front shifts every position by one, so the header map must be rebuilt
     * before the list redraws.
     */
    public void addCalllog(UCallLog callLog) {
        this.list.add(0, callLog);
        initIndexMap();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public UCallLog getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        CallLogsItemViewHolder item = null;
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(ctx);
            convertView = mInflater.inflate(R.layout.calllogsitem_layout, null);
            item = new CallLogsItemViewHolder();
            item.photo = (ImageView) convertView.findViewById(R.id.img_calllog_type);
            item.number = (TextView) convertView.findViewById(R.id.calllogs_friend_number);
            item.time = (TextView) convertView.findViewById(R.id.calllogs_time);
            item.longtime = (TextView) convertView.findViewById(R.id.calllogs_longtime);
            item.layoutDateTitle = (LinearLayout) convertView.findViewById(R.id.layout_date_title);
            item.tvFirstDateHint = (TextView) convertView.findViewById(R.id.tv_first_date_hint);
            item.tvCalllogAddress = (TextView) convertView.findViewById(R.id.calllogs_address);
            convertView.setTag(item);
        } else {
            item = (CallLogsItemViewHolder) convertView.getTag();
        }
        UCallLog itemEntity = list.get(i);
        int type;
        if (itemEntity != null) {
            item.number.setText(itemEntity.getNumber());
            // A zero duration is shown as a fixed zero clock instead of being formatted.
            if (itemEntity.getDuration() != 0) {
                item.longtime.setText(UUtil.getCallTime(itemEntity.getDuration()));
            } else {
                item.longtime.setText("00:00:00");
            }
            // A zero timestamp leaves the time field blank.
            if (itemEntity.getTime() != 0) {
                item.time.setText(UUtil.getCallogShowTime(itemEntity.getTime()));
            } else {
                item.time.setText("");
            }
            item.layoutDateTitle.setVisibility(View.GONE);
            // The header text is recomputed from the row's time; it matches the stored value
            // because both come from getCallogShowDate.
            if (groupTitles.containsKey(i)) {
                item.layoutDateTitle.setVisibility(View.VISIBLE);
                item.tvFirstDateHint.setText(UUtil.getCallogShowDate(itemEntity.getTime()));
            } else {
                item.layoutDateTitle.setVisibility(View.GONE);
            }
            item.tvCalllogAddress.setText(itemEntity.getNumberArea());
            type = itemEntity.getType();
            // Missed calls color duration, time and area red; outgoing and incoming calls share
            // the call-log color and differ only in icon.
            switch (type) {
                case UCallLog.CALL_OUT:// 呼出
                    item.longtime.setTextColor(ctx.getResources().getColor(R.color.vphone_text_callogs_color));
                    item.time.setTextColor(ctx.getResources().getColor(R.color.vphone_text_callogs_color));
                    item.tvCalllogAddress.setTextColor(ctx.getResources().getColor(R.color.vphone_text_callogs_color));
                    item.photo.setImageResource(R.drawable.ic_calllog_outgoing);
                    break;
                case UCallLog.CALL_IN:// 呼入
                    item.longtime.setTextColor(ctx.getResources().getColor(R.color.vphone_text_callogs_color));
                    item.time.setTextColor(ctx.getResources().getColor(R.color.vphone_text_callogs_color));
                    item.tvCalllogAddress.setTextColor(ctx.getResources().getColor(R.color.vphone_text_callogs_color));
                    item.photo.setImageResource(R.drawable.ic_calllog_incomming);
                    break;
                case UCallLog.CALL_MISSED:// 未接
                    item.longtime.setTextColor(ctx.getResources().getColor(R.color.red));
                    item.time.setTextColor(ctx.getResources().getColor(R.color.red));
                    item.tvCalllogAddress.setTextColor(ctx.getResources().getColor(R.color.red));
                    item.photo.setImageResource(R.drawable.ic_calllog_missed);
                    break;
            }
        }
        return convertView;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated and then kept in its
     * tag.
     */
    public class CallLogsItemViewHolder {
        TextView name;
        TextView number;
        TextView time;
        ImageView photo;
        ImageView stateImage;
        TextView longtime;
        TextView content;
        LinearLayout layoutDateTitle;// 发送日期
        TextView tvFirstDateHint;// 日期
        TextView tvCalllogAddress;// 归属地
    }
}
