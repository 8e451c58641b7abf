/*
 * Lists the user's service packages from UsablebizInfo entries, showing a name, an expiry date,
 * optional minutes and money, and an optional description. setData copies into the adapter's own
 * list only the entries whose noware value is the string "false", then refreshes. getView picks
 * each row's background from its position, so the rows read as one grouped block.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.http.result.UsablebizInfo;

import java.util.ArrayList;

/**
 * 已开通的业务Adapter
 */
public class UsablebizAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Owned by the adapter and rebuilt in full on each setData call.
     */
    private ArrayList<UsablebizInfo> usablebizInfoAll = new ArrayList<UsablebizInfo>();

    public UsablebizAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setData(ArrayList<UsablebizInfo> usablebizInfos) {
        // Clearing first keeps repeated setData calls from piling up entries.
        this.usablebizInfoAll.clear();
        for (UsablebizInfo infos : usablebizInfos) {
            // The comparison is exact and case-sensitive, so a value such as "False" is left out.
            if (infos.getNoware().equals("false")) {
                this.usablebizInfoAll.add(infos);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return usablebizInfoAll.size();
    }

    @Override
    public Object getItem(int position) {
        return usablebizInfoAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler hodler;
        if (convertView == null) {
            hodler = new ViewHodler();
            convertView = View.inflate(mContext, R.layout.adapter_usablebiz, null);
            hodler.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            hodler.tvValidity = (TextView) convertView.findViewById(R.id.tv_validity);
            hodler.tvMinute = (TextView) convertView.findViewById(R.id.tv_minute);
            hodler.tvMoney = (TextView) convertView.findViewById(R.id.tv_money);
            hodler.tvDescribe = (TextView) convertView.findViewById(R.id.tv_describe);

            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }

        // Example: with 3 rows, 0 is top, 1 is body and 2 is tail; with 2 rows, 0 is top and 1 is
        // tail; a single row uses the single shape.
        if (position == 0) {
            if (usablebizInfoAll.size() == 1) {
                convertView.setBackgroundResource(R.drawable.selector_setting_item_single);
            } else {
                convertView.setBackgroundResource(R.drawable.selector_setting_item_top);
            }
        } else if (position < usablebizInfoAll.size() - 1) {
            convertView.setBackgroundResource(R.drawable.selector_setting_item_body);
        } else {
            convertView.setBackgroundResource(R.drawable.selector_setting_item_tail);
        }

        UsablebizInfo info = usablebizInfoAll.get(position);
        hodler.tvTitle.setText(info.getDesc());
        hodler.tvValidity.setText("有效期至:" + info.getExpiredate());
        // These flags decide whether the minutes and money views appear; units are added after the
        // values.
        if (info.isShowthreshold()) {
            hodler.tvMinute.setVisibility(View.VISIBLE);
            hodler.tvMinute.setText(info.getThreshould() + "分钟");
        } else {
            hodler.tvMinute.setVisibility(View.GONE);
        }
        if (info.isShowmoney()) {
            hodler.tvMoney.setVisibility(View.VISIBLE);
            hodler.tvMoney.setText(info.getMoney() + "元");
        } else {
            hodler.tvMoney.setVisibility(View.GONE);
        }
        String accountDesc = info.getAccountDesc();

        // A null or empty description hides its view.
        if (TextUtils.isEmpty(accountDesc)) {
            hodler.tvDescribe.setVisibility(View.GONE);
        } else {
            hodler.tvDescribe.setVisibility(View.VISIBLE);
            hodler.tvDescribe.setText(info.getAccountDesc());
        }

        return convertView;
    }

    private static class ViewHodler {
        TextView tvTitle;// 套餐名称
        TextView tvValidity;// 有效期
        TextView tvMinute;// 可有使用时长
        TextView tvMoney;
        TextView tvDescribe;
    }

}
