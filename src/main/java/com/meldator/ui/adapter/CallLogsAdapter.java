/*
 * Fills rows of a recent-calls list whose backing list can hold either UContact search results or
 * UCallLog entries, choosing the row builder by the runtime type of each item. Both builders share
 * one layout and one view holder, so each resets the visibility, length filters and texts it
 * relies on before filling the row. Contact rows show name and number and highlight the part
 * matching the search input strInput through UUtil.formatHtml. Call-log rows show name or number,
 * time, call count, area and, depending on mMode, a call-type icon. Row clicks go to listeners set
 * from outside, with the row position as tag.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.UUtil;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 最近通话记录adapter
 * 
 */
public class CallLogsAdapter extends BaseAdapter {
    /**
     * Raw list holding UContact or UCallLog objects; getView sends each UContact to the contact
     * builder and casts every other element to UCallLog.
     */
    private List callLogList = new ArrayList(4);
    
    private Context ctx;
    private OnClickListener onClickListener;
    private OnLongClickListener onLongClickListener;
    /**
     * 0 shows each call's own type icon and 1 shows the missed-call icon on every row; set through
     * setCallLogIndex.
     */
    private int mMode;    //记录查询类型
    /**
     * Search text used to highlight matches in contact rows; empty means no search, and
     * clearCallLogList resets it.
     */
    private String strInput = "";		//获取当前的输入框中搜索条件。
    
    /**
     * Holds the row's child views after the first inflate so recycled rows skip findViewById;
     * stored as the row's tag.
     */
    public class CallLogsItemViewHolder {
        ImageView callType;
        TextView tvTime;
        TextView tvPhoto;
        TextView tvName;
        TextView tvlongtime;
        TextView tvPhone; 
        TextView tvCallCount; 
        TextView tvAaddress;
        ImageView stateImage;
        RelativeLayout rlCallLogInfo;
    }

    public CallLogsAdapter(Context context) {
        this.ctx = context;
    }

    /**
     * @param context  ctx
     * @param callList 内容
     */
    public CallLogsAdapter(Context context, List callList) {
        // Keeps the caller's list object itself, so later clearCallLogList or removeItem calls
        // change that same list.
        this.ctx = context;
        this.callLogList = callList;
    }

    /**
     * Replaces the list and redraws, leaving the previous search text in strInput unchanged.
     */
    public void setData(List callList) {
        this.callLogList = callList;
        this.notifyDataSetChanged();
    }
    
    /**
     * @param callList
     * @param value 搜索条件
     */
    public void setData(ArrayList callList, String value) {
        // Stores the search text before swapping the list so the redraw triggered below highlights
        // matches for the new input.
        strInput = value;
        this.callLogList = callList;
        this.notifyDataSetChanged();
    }


    public void clearCallLogList() {
        // Clears the current list in place, which also empties a list the caller passed in, and
        // drops the search text.
        this.callLogList.clear();
        strInput = "";
        this.notifyDataSetChanged();
    }
    /**
     * @Description (查询类型)
     * @Title: setCallLogIndex
     * @param mode 查询类型
     */
    public void setCallLogIndex(int mode) {
        mMode = mode;
    }

    @Override
    public int getCount() {
        return callLogList.size();

    }

    @Override
    public Object getItem(int position) {
        return callLogList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids change whenever items before it are added or
        // removed.
        return position;
    }

    public void removeItem(UCallLog callLog) {
        // Does not call notifyDataSetChanged; the caller must do so for the removal to show.
        callLogList.remove(callLog);
    }
    
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;

    }

    public void setOnLongClickListener(
    		OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
    	// Every element that is not a UContact is treated as a UCallLog and cast in
    	// createCallLogView.
    	return (item instanceof UContact) 
    			? createContactView(position, convertView) 
    					: createCallLogView(position, convertView);
    }
    
    
    private View createContactView(int position, View convertViewPre) {
        CallLogsItemViewHolder viewHodler = null;
        View convertView = convertViewPre;
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.allcalllogsitem_layout_ii, null);
            viewHodler = new CallLogsItemViewHolder();
            viewHodler.callType = (ImageView) convertView.findViewById(R.id.img_calllogs_type);
            viewHodler.tvPhoto = (TextView) convertView.findViewById(R.id.tv_head_photo);
            viewHodler.tvName = (TextView) convertView
            		.findViewById(R.id.tv_calllogs_name);
            viewHodler.tvPhone = (TextView) convertView.findViewById(R.id.tv_calllogs_phone);
            viewHodler.tvCallCount = (TextView) convertView
            		.findViewById(R.id.tv_calllogs_number);
            viewHodler.tvAaddress = (TextView) convertView
                    .findViewById(R.id.tv_calllogs_address);
            viewHodler.tvlongtime = (TextView) convertView
                    .findViewById(R.id.tv_calllogs_final_time);
            viewHodler.stateImage = (ImageView) convertView
                    .findViewById(R.id.img_calllogs_state);
            viewHodler.rlCallLogInfo = (RelativeLayout) convertView.findViewById(R.id.rl_calllog_info);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (CallLogsItemViewHolder) convertView.getTag();
        }
        // Contact rows use tighter caps than call-log rows, and a recycled row may come from
        // either kind, so the filters are set on every bind. TextView applies these filters to the
        // text later given through setText.
        viewHodler.tvlongtime.setFilters(new InputFilter[] { new LengthFilter(13) });
        viewHodler.tvName.setFilters(new InputFilter[] { new LengthFilter(7) });
        viewHodler.tvPhone.setFilters(new InputFilter[] { new LengthFilter(13) });
        // Contact rows hide the address, count and call-type views that call-log rows turn on.
        viewHodler.tvAaddress.setVisibility(View.GONE);
        viewHodler.tvCallCount.setVisibility(View.GONE);
        viewHodler.callType.setVisibility(View.GONE);
        
        UContact contact = (UContact) callLogList
                .get(position);
        if (contact != null) {
            String strName = contact.getName();
            String strNumber = contact.getNumber();
            UUtil.showContactPhoto(contact,
                    viewHodler.tvPhoto, null,
                    R.drawable.default_small_headimg);
            // checkUNumber decides whether the state badge shows; INVISIBLE rather than GONE keeps
            // the badge's space in the layout.
            if (contact != null && contact.checkUNumber()) {  
                viewHodler.stateImage.setVisibility(View.VISIBLE);
            } else {
                viewHodler.stateImage.setVisibility(View.INVISIBLE);
            }

            // The shortened name and number are set first; the search cases below may overwrite
            // them with the full number or highlighted text.
            strName = subStringEllip(strName, 7);
            viewHodler.tvName.setText(strName);
            strNumber = subStringEllip(strNumber, 13);
            viewHodler.tvPhone.setText(strNumber);
            //设置搜索结果的展示样式。
            String namePy = contact.getStrNamePy();
            // The index type records how the contact matched the search. For name-to-number
            // matches, when input is present and the pinyin is not numeric, the highlighted pinyin
            // goes into the time field and the full number into the phone field. Otherwise the
            // name itself is highlighted with format type 3.
            switch (contact.getIndexType()) {
                case UContact.TYPE_LASTN_TO_NUMBER:
                case UContact.TYPE_LASTN_TO_NUMBER_ONE:
                    if(!TextUtils.isEmpty(strInput)&&!UUtil.isNumerics(namePy)) {
                        viewHodler.tvPhone.setText(contact.getNumber());
                        String strFirstNamePy = contact.getStrFirstNamePy();
                        viewHodler.tvlongtime.setText(UUtil.formatHtml(
                                strFirstNamePy, namePy,
                                strInput, contact.getStrFirstNToNumber(), contact.getIndexType()));
                    } else {
                        viewHodler.tvlongtime.setText("");
                        viewHodler.tvName.setText(UUtil.formatHtml(
                                contact.getName(), null, strInput, null, 3));
                    }
                    break;
                case UContact.TYPE_NAME_TO_NUMBER:
                    // Same split as above, but formats the full pinyin against the contact's
                    // name-to-number string.
                    if(!TextUtils.isEmpty(strInput)&&!UUtil.isNumerics(namePy)) {
                        viewHodler.tvPhone.setText(contact.getNumber());
                        viewHodler.tvlongtime.setText(UUtil.formatHtml(
                                namePy, null, strInput,
                                contact.getStrNameToNumber(), contact.getIndexType()));
                    } else {
                        viewHodler.tvlongtime.setText("");
                        viewHodler.tvName.setText(UUtil.formatHtml(
                                contact.getName(), null, strInput, null, 3));
                    }
                    break;
                case UContact.TYPE_PHONE_NUMBER:
                    // A number match highlights the number itself; the pinyin is shown in the time
                    // field unless it is all digits, in which case that field is cleared.
                    if (UUtil.isNumerics(namePy)) {
                        viewHodler.tvlongtime.setText("");
                    }else {
                        viewHodler.tvlongtime.setText(contact.getStrNamePy());
                    }
                    
                    viewHodler.tvPhone.setText(UUtil.formatHtml(
                            contact.getNumber(), null, strInput, null, contact.getIndexType()));
                    break;
                // Other index types show the plain full number, replacing the shortened one set
                // above, and clear the time field.
                default:
                    viewHodler.tvPhone.setText(contact.getNumber());
                    viewHodler.tvlongtime.setText("");
            }
        }
        // The position tag lets the listeners look up the item with getItem; both listeners read
        // the same tag, so setting it twice is harmless.
        if (onLongClickListener != null) {
            viewHodler.rlCallLogInfo.setTag(Integer.valueOf(position));
            viewHodler.rlCallLogInfo.setOnLongClickListener(onLongClickListener);
        }
        if (onClickListener != null) {
            viewHodler.rlCallLogInfo.setTag(Integer.valueOf(position));
            viewHodler.rlCallLogInfo.setOnClickListener(onClickListener);
        }
        return convertView;
    }
    
    private View createCallLogView(int position, View convertViewPre) {
        CallLogsItemViewHolder viewHodler = null;
        View convertView = convertViewPre;
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.allcalllogsitem_layout_ii, null);
            viewHodler = new CallLogsItemViewHolder();
            viewHodler.callType = (ImageView) convertView.findViewById(R.id.img_calllogs_type);
            viewHodler.tvPhoto = (TextView) convertView.findViewById(R.id.tv_head_photo);
            viewHodler.tvName = (TextView) convertView
                    .findViewById(R.id.tv_calllogs_name);
            viewHodler.tvPhone = (TextView) convertView.findViewById(R.id.tv_calllogs_phone);
            viewHodler.tvCallCount = (TextView) convertView
                    .findViewById(R.id.tv_calllogs_number);
            viewHodler.tvAaddress = (TextView) convertView
                    .findViewById(R.id.tv_calllogs_address);
            viewHodler.tvlongtime = (TextView) convertView
                    .findViewById(R.id.tv_calllogs_final_time);
            viewHodler.stateImage = (ImageView) convertView
                    .findViewById(R.id.img_calllogs_state);
            viewHodler.rlCallLogInfo = (RelativeLayout) convertView.findViewById(R.id.rl_calllog_info);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (CallLogsItemViewHolder) convertView.getTag();
        }
        // Call-log rows allow longer text than contact rows; the caps are reset because a recycled
        // row may still carry the contact limits.
        viewHodler.tvlongtime.setFilters(new InputFilter[] { new LengthFilter(30) });
        viewHodler.tvName.setFilters(new InputFilter[] { new LengthFilter(20) });
        viewHodler.tvPhone.setFilters(new InputFilter[] { new LengthFilter(20) });
        UCallLog callLog = (UCallLog) callLogList
                .get(position);
        if (callLog != null) {
            UContact contact = callLog.getContact();
            String strCallLogNumber = callLog.getNumber();
            long callTime = callLog.getTime();
            int logCount = callLog.getContactLogCount();
		    UUtil.showContactPhoto(contact,
	                viewHodler.tvPhoto, null,
	                R.drawable.default_small_headimg);
            // Same badge rule as contact rows, but here contact is null for calls with no matching
            // contact, so it is checked first.
            if (contact != null && contact.checkUNumber()) {  
                viewHodler.stateImage.setVisibility(View.VISIBLE);
            } else {
                viewHodler.stateImage.setVisibility(View.INVISIBLE);
            }
		    
		    // Falls back to the number when the call has no contact; either one is cut to 11
		    // characters plus "...".
		    if (contact != null) {
		        String strName = contact.getName();
                viewHodler.tvName.setText(subStringEllip(strName, 11));
            } else {
                viewHodler.tvName.setText(subStringEllip(strCallLogNumber, 11));
            }
		    
            viewHodler.tvPhone.setText(subStringEllip(strCallLogNumber, 13));
            
            String time = "";
            // A time of 0 is treated as unknown and leaves the time text empty; any other value is
            // formatted by UUtil.getDateShowTime.
            if (callTime != 0) {
                viewHodler.tvlongtime.setVisibility(View.VISIBLE);
                time = UUtil.getDateShowTime(callTime);
                viewHodler.tvlongtime.setText(time);
            } else {
                viewHodler.tvlongtime.setText("");
            }
            viewHodler.tvAaddress.setVisibility(View.VISIBLE);
            viewHodler.tvCallCount.setVisibility(View.VISIBLE);
            // Shows the per-contact call count in brackets, so a count of 3 becomes "(3)".
            viewHodler.tvCallCount.setText("(" + logCount + ")");
            viewHodler.tvAaddress.setText(callLog.getNumberArea());
            
            // Mode 0 shows each call's type icon and hides it for CALL_NOT; mode 1 shows the
            // missed-call icon regardless of the call's type.
            if (mMode == 0) {
                int type = callLog.getType();
                viewHodler.callType.setVisibility(View.VISIBLE);
                switch (type) {
                case UCallLog.CALL_NOT:
                    viewHodler.callType.setVisibility(View.GONE);
                    break;
                case UCallLog.CALL_OUT:
                    viewHodler.callType.setImageResource(R.drawable.ic_calllog_outgoing);
                    break;
                case UCallLog.CALL_IN:
                    viewHodler.callType.setImageResource(R.drawable.ic_calllog_incomming);
                    break;
                case UCallLog.CALL_MISSED:
                    viewHodler.callType.setImageResource(R.drawable.ic_calllog_missed);
                    break;
                default:
                    break;
                }
            } else if (mMode == 1) {
                viewHodler.callType.setVisibility(View.VISIBLE);
                viewHodler.callType.setImageResource(R.drawable.ic_calllog_missed);
            }
            
            if (onLongClickListener != null) {
                viewHodler.rlCallLogInfo.setTag(Integer.valueOf(position));
                viewHodler.rlCallLogInfo.setOnLongClickListener(onLongClickListener);
            }
            if (onClickListener != null) {
                viewHodler.rlCallLogInfo.setTag(Integer.valueOf(position));
                viewHodler.rlCallLogInfo.setOnClickListener(onClickListener);
            }
        }
        return convertView;
    }

    /**
     * Cuts content to fit a pixel budget measured with a Paint at text size 12. The budget is 14
     * minus the width of "..", and each character's width is added in turn. At the first character
     * that no longer fits, the text before it plus ".." is returned. Null input gives an empty
     * string, and text that fits is returned whole.
     */
    private String handleStartListTextView(String content) {
        String subContent = "";
        UApplication.getApplication();
        int textsize = 12;
        int mLimitContactsLength = 14;
        Paint mPaint = new Paint();
        mPaint.setTextSize(textsize);
        float wide = mPaint.measureText("..");
        float rw = mLimitContactsLength - wide;

        float r = 0.0f;
        if (content != null) {
            int contentsLength = content.length();
            char[] ch = content.toCharArray();
            for (int i = 0; i < contentsLength; i++) {
                float p = mPaint.measureText(ch, i, 1);
                if ((rw - r) < p) {
                    subContent = subContent + content.subSequence(0, i)
                            + "..";
                    return subContent;
                }
                r += p;
            }
            subContent = content;
        }
        return subContent;
    }

    /**
     * Returns srcStr unchanged when it has at most length characters, otherwise its first length
     * characters plus "...", so "abcdefghij" with length 7 gives "abcdefg..." (10 characters).
     * srcStr must not be null.
     */
    public static String subStringEllip(String srcStr, int length) {
        String destStr = srcStr;

        if (srcStr.length() > length) {
            destStr = srcStr.substring(0, length).concat("...");
        }
        return destStr;
    }
}
