/*
 * Binds a list of UMsgLog session entries to rows of the session list, one row per entry. Callers
 * supply the list through setData, which keeps the reference it is given, so removeItem and
 * clearSessionList change that same list, and each change calls notifyDataSetChanged. getView
 * reuses row views through a tagged ViewHolder and branches on the entry type: push entries get a
 * fixed icon and the app name, while every other entry shows a contact photo, a name or number, a
 * preview, a time and a per-contact log count. The listener from setOnClickListener is attached to
 * the photo only for entries without a contact.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.common.UUtil;
import com.meldator.data.cell.UContact;
import com.meldator.data.cell.UMsgLog;
import com.meldator.data.face.FaceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 信息界面adapter
 */
public class MessageAdapter extends BaseAdapter {
	private Context mContext;
	private HashMap<String, Bitmap> mContactPortrait = new HashMap<String, Bitmap>(64);
	private ArrayList<UMsgLog> mChildList = new ArrayList<UMsgLog>(2);

	private Bitmap portrait;
	private View.OnClickListener mListener;
	/**
	 * Pixel size for inline face images, converted once from 20 dp in the constructor.
	 */
	private int faceSize;

	/**
	 * Holds the row's TextView lookups and is stored as the row's tag, so a recycled row skips
	 * findViewById.
	 */
	public class ViewHolder {
		TextView photo;
		TextView newMsg;
		TextView number;
		TextView name;
		TextView content;
		TextView time;
		TextView tvRecord;
	}

	public MessageAdapter(Context context) {
		mContext = context;
		faceSize = UUtil.DipToPixels(mContext, 20);
	}

	/**
	 * Keeps the given list itself rather than a copy, so later removals and clearing act on the
	 * caller's list.
	 */
	public void setData(ArrayList<UMsgLog> list) {
		mChildList = list;
		notifyDataSetChanged();
	}

	public void clearSessionList() {
		mChildList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mChildList.size();
	}

	@Override
	public UMsgLog getItem(int position) {
		return mChildList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an entry's id shifts when an earlier entry is removed.
		return position;
	}

	public void removeItem(UMsgLog entity) {
		mChildList.remove(entity);
		notifyDataSetChanged();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_session_list, null);
			holder = new ViewHolder();
			holder.photo = (TextView) convertView.findViewById(R.id.iv_history_friend_photo);
			holder.name = (TextView) convertView.findViewById(R.id.tv_history_name);
			holder.number = (TextView) convertView.findViewById(R.id.tv_history_number);
			holder.content = (TextView) convertView.findViewById(R.id.tv_history_final_content);
			holder.time = (TextView) convertView.findViewById(R.id.tv_history_final_time);
			holder.newMsg = (TextView) convertView.findViewById(R.id.tv_history_new_msg);
			holder.tvRecord = (TextView) convertView.findViewById(R.id.tv_record_msg); // 通话记录
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position outside the list leaves the row's views as they were.
		if (position >= 0 && position <= mChildList.size() - 1) {
			UMsgLog itemEntity = mChildList.get(position);

			// Push entries show a fixed icon and the app name in place of contact details.
			if (itemEntity.getType() == UMsgLog.MSG_PUSH_RECV) { // 推送消息
				holder.photo.setBackgroundResource(R.drawable.icon_push);
				holder.photo.setText("");

				holder.name.setText(mContext.getString(R.string.app_name));
				holder.content.setVisibility(View.VISIBLE);

				String content = itemEntity.getContent();

				// Example: a 20-character text becomes its first 14 characters plus "...", 17
				// characters in total.
				if (content.length() > 14) { // 截取前14位，外加（...）号
					content = content.substring(0, 14).concat("...");
					holder.content.setText(content);
				} else {
					holder.content.setText(content);
				}
				// Badge rule: 0 hides the badge, 1 to 99 shows the number, and 100 or more shows
				// "99+".
				if (itemEntity.getNewCount() > 0) {
					holder.newMsg.setVisibility(View.VISIBLE);
					if (itemEntity.getNewCount() > 99) {
						holder.newMsg.setText("99+");
					} else {
						holder.newMsg.setText(itemEntity.getNewCount() + "");
					}
				} else {
					holder.newMsg.setVisibility(View.GONE);
				}
				// Rows are recycled across entry types, so views that other branches set are reset
				// here.
				holder.tvRecord.setVisibility(View.GONE);
				holder.number.setVisibility(View.GONE);
				holder.time.setText("");
				holder.photo.setClickable(false);
			} else {

				// Voice send and receive entries show the record label in place of preview text.
				if (!UUtil.inSet(itemEntity.getType(), new int[] { UMsgLog.MSG_VOICE_RECV, UMsgLog.MSG_VOICE_SEND })) {
					if (TextUtils.isEmpty(itemEntity.getContent())) {
						holder.content.setVisibility(View.VISIBLE);
						holder.tvRecord.setVisibility(View.GONE);
						holder.content.setText("");
					} else {
						holder.content.setVisibility(View.VISIBLE);
						holder.tvRecord.setVisibility(View.GONE);
						// Builds the preview with face images sized to faceSize.
						SpannableString content = FaceUtil.getInstace().getExpressionString(mContext,
								itemEntity.getContent(), faceSize);
						// Only text that contains faces is cut, and cutting goes through
						// toString(), so a cut preview loses its face spans and shows plain text.
						if (FaceUtil.isHaveFace(itemEntity.getContent())) {
							if (content.length() > 14) { // 截取前14位，外加（...）号
								String strContent = content.toString().substring(0, 14).concat("...");
								holder.content.setText(strContent);
							} else {
								holder.content.setText(content);
							}
						} else {
							holder.content.setText(itemEntity.getContent());
						}
					}

				} else {
					holder.content.setVisibility(View.GONE);
					holder.tvRecord.setVisibility(View.VISIBLE);
				}

				// A time of 0 leaves the time label empty.
				if (itemEntity.getTime() != 0) {
					holder.time.setVisibility(View.VISIBLE);
					String time = UUtil.getDateShowTime(itemEntity.getTime());
					holder.time.setText(time);
				} else {
					holder.time.setText("");
				}

				String logNumber = itemEntity.getNumber();
				// An empty or null number becomes "0", so the equals calls and the photo tag below
				// always get a non-null value.
				if (TextUtils.isEmpty(logNumber)) {
					logNumber = "0";
				}

				// Entries with this fixed number never show the log count.
				if (logNumber.equals("9501377X")) {
					holder.number.setVisibility(View.GONE);
				} else {
					// Example: a count of 3 is shown as "(3)".
					if (itemEntity.getContactLogCount() > 0) {
						holder.number.setVisibility(View.VISIBLE);
						holder.number.setText("(" + itemEntity.getContactLogCount() + ")");
					} else {
						holder.number.setVisibility(View.GONE);
					}
				}

				UContact contact = itemEntity.getContact();
				// The photo is set before the name so the fixed-number branch below can override
				// its background.
				UUtil.showContactPhoto(contact, holder.photo, null, R.drawable.default_small_headimg);
				if (contact != null) {
					String strName = contact.getName();
					// Example: a 15-character name becomes its first 11 characters plus "....",
					// still 15 characters.
					if (strName.length() > 11) {
						strName = strName.substring(0, 11).concat("....");
						holder.name.setText(strName);
					} else {
						holder.name.setText(strName);
					}
				} else {
					// With no contact and the fixed number, the row gets a fixed title, a fixed
					// request text in place of the preview, and the push icon.
					if (logNumber.equals("9501377X")) {
						holder.name.setText(mContext.getString(R.string.chatting_system_msg));
						holder.content.setText(mContext.getString(R.string.add_friend_request));
						holder.photo.setBackgroundResource(R.drawable.icon_push);
						holder.photo.setText("");
					} else {
						String strNumber = logNumber;
						if (strNumber.length() > 11) {
							strNumber = strNumber.substring(0, 11).concat("....");
							holder.name.setText(strNumber);
						} else {
							holder.name.setText(strNumber);
						}
					}
				}

				// Only rows with no contact and a number other than the fixed one get a clickable
				// photo; the number travels as the view's tag so the listener can read it.
				if (contact == null && !logNumber.equals("9501377X")) {
					holder.photo.setTag(logNumber);
					holder.photo.setOnClickListener(mListener);
					holder.photo.setClickable(true);
				} else {
					holder.photo.setClickable(false);
				}

				// Same badge rule as for push entries.
				if (itemEntity.getNewCount() > 0) {
					holder.newMsg.setVisibility(View.VISIBLE);
					if (itemEntity.getNewCount() > 99) {
						holder.newMsg.setText("99+");
					} else {
						holder.newMsg.setText(itemEntity.getNewCount() + "");
					}
				} else {
					holder.newMsg.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

}
