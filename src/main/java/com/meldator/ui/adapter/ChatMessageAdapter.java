/*
 * Binds a conversation's messages to a list view using two row layouts: chat bubbles for sent and
 * received text and voice, and friend-request rows (types 6 and 7) with an action button.
 * getItemViewType and getView apply the same type test, so a recycled view always arrives with the
 * holder of its own layout. setList, addMsgLog, removeMessage and updateSystemMessage change the
 * message list and each triggers a redraw. Inner views carry their row position as a tag and share
 * one click listener, which rows pick up only when they are bound. The rows themselves are
 * disabled.
 */
package com.meldator.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UUtil;
import com.meldator.data.ContactManager;
import com.meldator.data.cell.UContact;
import com.meldator.data.cell.UMsgLog;
import com.meldator.data.face.FaceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 消息，好友邀请，系统消息Adapter
 */
public class ChatMessageAdapter extends BaseAdapter {

    protected static final String TAG = "ChatMessageAdapter";

    /**
     * Three minutes in milliseconds (180,000): an own message still in STATUS_SENT for this long
     * is drawn as failed instead of in progress.
     */
    private final int TIME_OUT = 3 * 60 * 1000;
    /**
     * Time of the row above the one being bound, set in createView just before the date divider
     * test; it only has meaning within a single createView call.
     */
    private long mLastMessageTime;
    /**
     * Chat partner whose photo is drawn beside received messages; starts null and is set by
     * setFriendContact.
     */
    private UContact uContact;// 聊天好友信息

    private List<UMsgLog> chatMessages = new ArrayList<UMsgLog>(2);    //chatMessage列表

    private View.OnClickListener mClickListener;
    private Activity mActivity;
    /** 显示头像的头像 */
    private Set<TextView> cachePhotoTextView = new HashSet<TextView>();

    public ChatMessageAdapter(Activity context) {
        this.mActivity = context;
    }

    /**
     * Stores the partner and repaints every left-side avatar view already handed out, because rows
     * already on screen would otherwise keep the old photo until they are rebound.
     */
    public void setFriendContact(UContact uContact) {
        this.uContact = uContact;
        if (cachePhotoTextView != null) {
            for (TextView photoTv : cachePhotoTextView) {
                if (photoTv != null) {
                    UUtil.showContactPhoto(uContact, photoTv, null, R.drawable.default_small_headimg);
                }
            }
        }
    }

    /**
     * createView and createSystemView attach this listener to each row as it is drawn, so rows
     * bound earlier keep whatever listener they had.
     */
    public void setClickListener(View.OnClickListener listener) {
        this.mClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
    }

    /**
     * Appends the message unless an entry with an equal ID is already present; the scan runs from
     * the newest entry back and stops at the first match. The list is redrawn in both cases.
     */
    public void addMsgLog(UMsgLog newMsg) {
        boolean exist = false;
        String id = newMsg.getID();
        for (int i = chatMessages.size() - 1; i >= 0; i--) {
            if (chatMessages.get(i).getID().equals(id)) {
                exist = true;
                break;
            }
        }

        if (!exist) {
            chatMessages.add(newMsg);
        }

        notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to msg; if it is absent the list is unchanged, but the view
     * still redraws.
     */
    public void removeMessage(UMsgLog msg) {
        chatMessages.remove(msg);
        notifyDataSetChanged();
    }

    /**
     * Drops the latest entry with the same type and content and appends msg, so the entry moves to
     * the end of the conversation; with no match, msg is simply appended.
     */
    public void updateSystemMessage(UMsgLog msg) {
        String content = msg.getContent();
        int type = msg.getType();
        for (int i = chatMessages.size() - 1; i >= 0; i--) {
            UMsgLog message = chatMessages.get(i);
            if (message.getType() == type && message.getContent().equals(content)) {
                chatMessages.remove(i);
                break;
            }
        }
        chatMessages.add(msg);
        notifyDataSetChanged();
    }

    /**
     * 初次设置聊天list
     * 
     * @param messages 聊天消息列表
     */
    public void setList(List<UMsgLog> messages) {
        // Keeps the caller's list itself, so later changes made through getList or by the caller
        // show after the next redraw.
        this.chatMessages = messages;
        notifyDataSetChanged();
    }

    public List<UMsgLog> getList() {
        return chatMessages;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public UMsgLog getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is the id, so ids shift when messages are removed or moved.
        return position;
    }

    /**
     * Two row layouts: 1 for the friend-request rows (types 6 and 7), 0 for the others, so a row
     * is recycled only into its own kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the test in getView; a mismatch would hand createView a holder built for
        // the other layout.
        int type = chatMessages.get(position).getType();
        return (type == UMsgLog.MSG_ADD_XMPP_CONTACT_SEND || type == UMsgLog.MSG_ADD_XMPP_CONTACT_RECV) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UMsgLog message = chatMessages.get(position);
        // 类型6、7为好友邀请类系统消息
        if (message.getType() == UMsgLog.MSG_ADD_XMPP_CONTACT_SEND || message.getType() == UMsgLog.MSG_ADD_XMPP_CONTACT_RECV) {
            return createSystemView(position, convertView, message);
        } else {
            return createView(position, convertView, message);
        }
    }

    /**
     * Binds a chat bubble. Visibilities and colors are set on each path or reset first, because
     * the row may come back recycled from a different kind of message.
     */
    private View createView(final int position, View convertView, UMsgLog message) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.adapter_chat_item_iii, null);

            viewHolder = new ViewHolder();
            viewHolder.date = (TextView) convertView.findViewById(R.id.tv_chatting_date);
            viewHolder.photoLeft = (TextView) convertView.findViewById(R.id.tv_chatting_time_left);
            viewHolder.photoRight = (TextView) convertView.findViewById(R.id.tv_chatting_time_right);
            viewHolder.tvLeftRecordTime = (TextView) convertView.findViewById(R.id.tv_left_record_tiem);
            viewHolder.tvRightRecordTime = (TextView) convertView.findViewById(R.id.tv_right_record_tiem);
            viewHolder.markread = (ImageView) convertView.findViewById(R.id.tv_audio_markread);
            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_chatting_content);
            viewHolder.rl_chat_layout = (LinearLayout) convertView.findViewById(R.id.ll_chat_layout);
            viewHolder.sendFail = (ImageView) convertView.findViewById(R.id.tv_send_message_fail);
            viewHolder.audioPlay = (ImageView) convertView.findViewById(R.id.iv_audio_play);
            viewHolder.audioMark = (ImageView) convertView.findViewById(R.id.iv_audio_mark);
            viewHolder.audioMarkLayout = (RelativeLayout) convertView.findViewById(R.id.rl_audio_mark_layout);
            viewHolder.messageBodyLayout = (RelativeLayout) convertView.findViewById(R.id.rl_message_body_layout);
            viewHolder.proloading = (ProgressBar) convertView.findViewById(R.id.pro_laoding);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.flag = message.getType();
        // Reads the previous message's time; the null check leaves the earlier value in place when
        // that slot is null.
        if ((position != 0) && (chatMessages.get(position - 1) != null)) {
            this.mLastMessageTime = chatMessages.get(position - 1).getTime();
        }

        // The date divider is hidden when this message came less than 50,000 ms after the previous
        // one. With a previous time of 1,000,000, a message at 1,040,000 (gap 40,000) shows no
        // divider and one at 1,060,000 (gap 60,000) shows it. Row 0 always shows it.
        if ((position != 0) && (message.getTime() - mLastMessageTime < 50000)) {
            viewHolder.date.setVisibility(View.GONE);
        } else {
            viewHolder.date.setVisibility(View.VISIBLE);
            viewHolder.date.setText(UUtil.getChatMessageShowTime(message.getTime()));
        }

        // 类型1、5为自己发出的消息
        if (UUtil.inSet(viewHolder.flag, new int[] {
            UMsgLog.MSG_TEXT_SEND, UMsgLog.MSG_VOICE_SEND
        })) {
            // Own messages sit on the right with the user's stored photo, or the default head
            // image when none is stored.
            viewHolder.rl_chat_layout.setGravity(Gravity.RIGHT);
            viewHolder.photoLeft.setVisibility(View.GONE);
            viewHolder.photoRight.setVisibility(View.VISIBLE);
            viewHolder.audioPlay.setImageResource(R.anim.play_send_audio);
            viewHolder.audioMark.setImageResource(R.drawable.ptt_rec_action_left_3);
            Bitmap myPhoto = PreferencesUtil.getUserPhoto();
            if (myPhoto == null) {
                viewHolder.photoRight.setBackgroundResource(R.drawable.default_small_headimg);
            } else {
                viewHolder.photoRight.setBackgroundDrawable(new BitmapDrawable(UApplication.getApplication().getResources(), myPhoto));
            }
        } else {
            // Received messages never show the sending spinner, sit on the left and use the
            // partner's photo; the avatar view is remembered so setFriendContact can repaint it.
            viewHolder.proloading.setVisibility(View.GONE);
            viewHolder.rl_chat_layout.setGravity(Gravity.LEFT);
            viewHolder.photoLeft.setVisibility(View.VISIBLE);
            viewHolder.photoRight.setVisibility(View.GONE);
            viewHolder.audioPlay.setImageResource(R.anim.play_rec_audio);
            viewHolder.audioMark.setImageResource(R.drawable.ptt_rec_action_right_3);

            UUtil.showContactPhoto(uContact, viewHolder.photoLeft, null, R.drawable.default_small_headimg);
            if (cachePhotoTextView != null && !cachePhotoTextView.contains(viewHolder.photoLeft)) {
                cachePhotoTextView.add(viewHolder.photoLeft);
            }
        }

        // The position tag lets the shared click listener and the context menu tell which row's
        // bubble was touched.
        viewHolder.messageBodyLayout.setTag(position);
        viewHolder.messageBodyLayout.setOnClickListener(mClickListener);
        mActivity.registerForContextMenu(viewHolder.messageBodyLayout);
        // Both icons are hidden first so a recycled row does not keep them; the switch below shows
        // them again where needed.
        viewHolder.sendFail.setVisibility(View.GONE);
        viewHolder.markread.setVisibility(View.GONE);
        switch (viewHolder.flag) {
            case UMsgLog.MSG_VOICE_RECV:// 收到的语音
                // The unread mark shows only while the voice message's status is not STATUS_READ.
                // This case then falls through to share the received-text color and background.
                viewHolder.markread.setVisibility(View.VISIBLE);
                int status = message.getStatus();
                boolean markReadProgress = (status == UMsgLog.STATUS_READ);
                viewHolder.markread.setVisibility(markReadProgress ? View.GONE : View.VISIBLE);
            case UMsgLog.MSG_TEXT_RECV:
                viewHolder.content.setTextColor(mActivity.getResources().getColor(R.color.message_send_text_color));
                viewHolder.messageBodyLayout.setBackgroundResource(R.drawable.selector_chat_receive);
                break;

            case UMsgLog.MSG_TEXT_SEND:
            case UMsgLog.MSG_VOICE_SEND:
                int msgStatus = message.getStatus();
                // A message still in STATUS_SENT shows the spinner for up to TIME_OUT after its
                // time and the fail icon after that. Sent 200,000 ms ago gives 200,000 >= 180,000,
                // so the fail icon shows; sent 60,000 ms ago, the spinner shows.
                boolean isSend = msgStatus == UMsgLog.STATUS_SENT;
                if (isSend) {
                    boolean isTimeOut = System.currentTimeMillis() - message.getTime() >= TIME_OUT;
                    if (isTimeOut) {
                        viewHolder.sendFail.setVisibility(View.VISIBLE);
                        viewHolder.proloading.setVisibility(View.GONE);
                    } else {
                        viewHolder.sendFail.setVisibility(View.GONE);
                        viewHolder.proloading.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For any other status, the fail icon shows only for STATUS_FAILED or
                    // STATUS_ERROR; otherwise neither icon shows.
                    boolean notSend = UUtil.inSet(msgStatus, new int[] {
                        UMsgLog.STATUS_FAILED, UMsgLog.STATUS_ERROR
                    });
                    if (notSend) {
                        viewHolder.sendFail.setVisibility(View.VISIBLE);
                        viewHolder.proloading.setVisibility(View.GONE);
                    } else {
                        viewHolder.sendFail.setVisibility(View.GONE);
                        viewHolder.proloading.setVisibility(View.GONE);
                    }
                }
                viewHolder.content.setTextColor(mActivity.getResources().getColor(R.color.vphone_message_left_color));
                viewHolder.messageBodyLayout.setBackgroundResource(R.drawable.selector_chat_send);
                break;
            default:
                break;
        }
        // Read after the side-specific animation resource was set above, so start and stop act on
        // the animation that matches the bubble's side.
        viewHolder.mAudioPlay = (AnimationDrawable) viewHolder.audioPlay.getDrawable();

        // Voice rows show the animation while the message reports it is playing, and the static
        // mark otherwise; stop is called so a recycled row does not keep animating.
        if (viewHolder.flag == UMsgLog.MSG_VOICE_SEND) {
            viewHolder.audioMarkLayout.setVisibility(View.VISIBLE);
            if (message.isPlaying()) {
                viewHolder.audioMark.setVisibility(View.GONE);
                viewHolder.audioPlay.setVisibility(View.VISIBLE);
                viewHolder.mAudioPlay.start();
            } else {
                viewHolder.mAudioPlay.stop();
                viewHolder.audioMark.setVisibility(View.VISIBLE);
                viewHolder.audioPlay.setVisibility(View.GONE);
            }
        } else if (viewHolder.flag == UMsgLog.MSG_VOICE_RECV) {
            viewHolder.audioMarkLayout.setVisibility(View.VISIBLE);
            if (message.isPlaying()) {
                viewHolder.audioMark.setVisibility(View.GONE);
                viewHolder.audioPlay.setVisibility(View.VISIBLE);
                viewHolder.mAudioPlay.start();
            } else {
                viewHolder.mAudioPlay.stop();
                viewHolder.audioMark.setVisibility(View.VISIBLE);
                viewHolder.audioPlay.setVisibility(View.GONE);
            }
        } else {
            viewHolder.audioPlay.setVisibility(View.GONE);
            viewHolder.audioMark.setVisibility(View.GONE);
            viewHolder.audioMarkLayout.setVisibility(View.GONE);
        }

        // Received voice shows its duration in the right-hand field and sent voice in the
        // left-hand one, each as the duration followed by VOICE_SUFFIX; all other types show the
        // text content instead.
        if (UUtil.inSet(message.getType(), new int[] {
            UMsgLog.MSG_VOICE_RECV
        })) {
            viewHolder.tvLeftRecordTime.setVisibility(View.GONE);
            viewHolder.content.setVisibility(View.GONE);
            viewHolder.tvRightRecordTime.setVisibility(View.VISIBLE);
            viewHolder.tvRightRecordTime.setText(String.valueOf(message.getDuration()) + UMsgLog.VOICE_SUFFIX);
        } else if (UUtil.inSet(message.getType(), new int[] {
            UMsgLog.MSG_VOICE_SEND
        })) {
            viewHolder.content.setVisibility(View.GONE);
            viewHolder.tvRightRecordTime.setVisibility(View.GONE);
            viewHolder.tvLeftRecordTime.setVisibility(View.VISIBLE);
            viewHolder.tvLeftRecordTime.setText(String.valueOf(message.getDuration()) + UMsgLog.VOICE_SUFFIX);
        } else {
            viewHolder.tvRightRecordTime.setVisibility(View.GONE);
            viewHolder.tvLeftRecordTime.setVisibility(View.GONE);
            viewHolder.content.setVisibility(View.VISIBLE);
            // Text containing face codes is turned into a SpannableString with the expression
            // images; plain text is set as is.
            if (FaceUtil.isHaveFace(message.getContent())) {
                SpannableString tempContent = FaceUtil.getInstace().getExpressionString(mActivity, message.getContent(), 0);
                viewHolder.content.setText(tempContent);
            } else {
                viewHolder.content.setText(message.getContent());
            }
        }
        return convertView;
    }

    /**
     * Binds a friend-request row: the requester's photo, name and remark, plus a button whose
     * label and state depend on whether the contact is already known.
     */
    private View createSystemView(int position, View convertView, UMsgLog message) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.layout_chat_item_system, null);

            viewHolder = new ViewHolder();
            viewHolder.nickname = (TextView) convertView.findViewById(R.id.tv_system_nickname);
            viewHolder.remark = (TextView) convertView.findViewById(R.id.tv_chatting_system_remark);
            viewHolder.head = (TextView) convertView.findViewById(R.id.tv_system_head);
            viewHolder.btnAdd = (TextView) convertView.findViewById(R.id.tv_system_msg_btn);
            viewHolder.rlSystemListItem = (RelativeLayout) convertView.findViewById(R.id.rl_system_list_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Content must hold the uid and the remark joined by the first "__". For example, "u1__hi"
        // gives uid "u1" and remark "hi". Without "__", indexOf returns -1 and substring(0, -1)
        // throws.
        String content = message.getContent();
        int index = content.indexOf("__");
        String uid = content.substring(0, index);
        String remark = content.substring(index + "__".length());

        // A remark that contains the text "null" anywhere is shown as empty.
        viewHolder.remark.setText(remark.contains("null") ? "" : remark);

        UContact contact = ContactManager.getInstance().getXMPPContact(uid);
        UUtil.showContactPhoto(contact, viewHolder.head, null, R.drawable.default_small_headimg);

        // The uid is the fallback name, used when no contact is found or the contact has no name.
        viewHolder.nickname.setText(uid);
        viewHolder.flag = message.getType();

        // A known contact that passes checkUNumber gets a grey, unclickable "已添加" button.
        if (contact != null) {
            if (!TextUtils.isEmpty(contact.getName())) {
                viewHolder.nickname.setText(contact.getName());
            } else {
                viewHolder.nickname.setText(uid);
            }
            if (contact.checkUNumber()) {
                viewHolder.btnAdd.setText("已添加");
                viewHolder.btnAdd.setTextColor(mActivity.getResources().getColor(R.color.vphone_system_text_color));
                viewHolder.btnAdd.setBackgroundResource(R.drawable.selector_btn_gray);
                viewHolder.btnAdd.setClickable(false);
            }
        } else {
            // For an unknown contact the status picks the button: a received or accepted request
            // shows a green clickable button tagged with the row position, and a completed one
            // shows a grey unclickable button.
            switch (message.getStatus()) {
                case UMsgLog.STATUS_FROM:// 收到别人请求
                    viewHolder.btnAdd.setText("接受");
                    viewHolder.btnAdd.setTextColor(mActivity.getResources().getColor(R.color.white));
                    viewHolder.btnAdd.setBackgroundResource(R.drawable.selector_btn_gree);
                    viewHolder.btnAdd.setTag(position);// 按钮标记点击的请求
                    viewHolder.btnAdd.setClickable(true);
                    break;
                case UMsgLog.STATUS_TO:// 同意好友请求
                    viewHolder.btnAdd.setText("添加");
                    viewHolder.btnAdd.setTextColor(mActivity.getResources().getColor(R.color.white));
                    viewHolder.btnAdd.setBackgroundResource(R.drawable.selector_btn_gree);
                    viewHolder.btnAdd.setTag(position);
                    viewHolder.btnAdd.setClickable(true);
                    break;
                case UMsgLog.STATUS_BOTH:// 添加完成
                    viewHolder.btnAdd.setText("已添加");
                    viewHolder.btnAdd.setTextColor(mActivity.getResources().getColor(R.color.vphone_system_text_color));
                    viewHolder.btnAdd.setBackgroundResource(R.drawable.selector_btn_gray);
                    viewHolder.btnAdd.setClickable(false);
                    break;
            }
            viewHolder.btnAdd.setOnClickListener(mClickListener);
        }
        // Row position tag read through the context menu registered on the row.
        viewHolder.rlSystemListItem.setTag(position);
        mActivity.registerForContextMenu(viewHolder.rlSystemListItem);
        return convertView;
    }

    /**
     * All rows are disabled, so the list's own item clicks never fire; interaction goes through
     * the listeners and context menus on inner views.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Shared by both layouts: createView fills the bubble fields, createSystemView fills the
     * request fields, and flag records the type of the message that was bound.
     */
    private static class ViewHolder {
        int flag;
        public TextView date;
        public TextView content;
        public TextView tvLeftRecordTime;
        public TextView tvRightRecordTime;
        private RelativeLayout rlSystemListItem; // system item root layout
        private TextView nickname; // 用户昵称,用户id
        private TextView remark; // 请求的备注信息
        private TextView head; // 头像
        private TextView btnAdd;// 添加好友按钮
        private TextView photoLeft, photoRight;
        private RelativeLayout messageBodyLayout;
        private LinearLayout rl_chat_layout;
        private ImageView sendFail;
        private ImageView audioPlay;
        private ImageView audioMark;
        private AnimationDrawable mAudioPlay;
        private ImageView markread;
        private RelativeLayout audioMarkLayout;
        private ProgressBar proloading;
    }
}
