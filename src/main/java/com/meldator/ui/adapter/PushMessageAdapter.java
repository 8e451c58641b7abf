/*
 * Shows push messages, one row each with a formatted time, title and content, from a UPushMsg list
 * supplied through setData and kept by reference. Before setData the list is null; getCount and
 * getItem treat that as empty, while getMsgData and getView need it set. getMsgData turns the
 * current list into push-type UMsgLog entries. The long-click listener reads each row's position
 * from the message layout's tag.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.data.cell.UMsgLog;
import com.meldator.data.cell.UPushMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 推送消息Adapter
 */
public class PushMessageAdapter extends BaseAdapter {
	private Context mContext;
	private List<UPushMsg> pushList;
	private View.OnLongClickListener onLongClickListener;
	/**
	 * One instance is reused by every getMsgData call, so each call clears and refills the list
	 * that earlier callers got back.
	 */
	private ArrayList<UMsgLog> msgLists = new ArrayList<UMsgLog>();

	public PushMessageAdapter(Context context) {
		this.mContext = context;
	}

	public List<UPushMsg> getData() {
		return pushList;
	}

	public void setOnLongClickLinstener(View.OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	public void setData(List<UPushMsg> pushLists) {
		this.pushList = pushLists;
		notifyDataSetChanged();
	}

	public ArrayList<UMsgLog> getMsgData() { // 转化为UMsgLog
		List<UPushMsg> list = getData();
		msgLists.clear();
		// Each entry gets the message id as a string, the update time, the push type and a fixed
		// number.
		for (UPushMsg pushentity : list) {
			UMsgLog delEntity = new UMsgLog();
			delEntity.setID(String.valueOf(pushentity.getMsgId()));
			delEntity.setContent(pushentity.getContent());
			delEntity.setTime(pushentity.getUpdateTime());
			delEntity.setType(UMsgLog.MSG_PUSH_RECV);
			delEntity.setNumber("95013770XX");
			msgLists.add(delEntity);
		}
		return msgLists;
	}

	public void removeIndex(UPushMsg entity) {
		pushList.remove(entity);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached before data arrives.
		return pushList == null ? 0 : pushList.size();
	}

	@Override
	public Object getItem(int position) {
		return pushList == null ? null : pushList.get(position);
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
			convertView = View.inflate(mContext, R.layout.layout_push_adapter_item, null);
			hodler.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			hodler.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			hodler.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			hodler.llPushMesage = (LinearLayout) convertView.findViewById(R.id.ll_push_mesage);
			convertView.setTag(hodler);
		} else {
			hodler = (ViewHodler) convertView.getTag();
		}

		UPushMsg pushEntity = pushList.get(position);
		// Reads the update time as epoch milliseconds and formats it with the default locale and
		// time zone, making a new formatter for each row.
		hodler.tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pushEntity
				.getUpdateTime())));
		hodler.tvTitle.setText(pushEntity.getTitle());
		hodler.tvContent.setText(pushEntity.getContent());
		// The position is stored as the tag so the long-click listener can find the entry it
		// belongs to.
		hodler.llPushMesage.setTag(position);
		hodler.llPushMesage.setOnLongClickListener(onLongClickListener);

		return convertView;
	}

	private static class ViewHodler {
		TextView tvTime;
		TextView tvTitle;
		TextView tvContent;
		LinearLayout llPushMesage;
	}

}
