/*
 * Shows the list of message sessions. The data comes only from UCore events: handleUIEvent
 * replaces the adapter's data on U_UPDATE_MSG_LOGS and refreshes it on the other update events.
 * registerListener and unregisterListener attach this screen to UCore and detach it. Tapping a row
 * opens PushMessageActivity for push entries and ChatActivity for all others. A long press asks to
 * delete the session by posting core events. currentMsg holds the row last tapped or long-pressed,
 * and it is cleared in onResume and after a delete.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garlero.vphone.R;
import com.meldator.core.UCore;
import com.meldator.data.ContactManager;
import com.meldator.data.DBManager;
import com.meldator.data.cell.UContact;
import com.meldator.data.cell.UMsgLog;
import com.meldator.ui.adapter.MessageAdapter;
import com.meldator.ui.slidingmunu.MenuDrawer;
import com.meldator.ui.view.CustomDialog;

import java.util.ArrayList;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    private MessageAdapter mAdapter;
    private UCore uCore;

    /**
     * Position of the last long press, checked against the adapter count before use.
     */
    private int mClickItemIndex;

    /**
     * Shared by the click and long-click handlers, and reset to null in onResume and after a
     * delete.
     */
    private UMsgLog currentMsg;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_history_friend_photo:
                    // The photo's tag is passed as the third argument to createNewContact, with
                    // the parent activity as context; a photo without a tag does nothing.
                    if (v.getTag() != null)
                        ContactManager.getInstance()
                                .createNewContact(MessageActivity.this.getParent(),
                                        null, v.getTag().toString());
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The item is read before the list id is checked, so currentMsg changes even for a
            // click from another list.
            currentMsg = mAdapter.getItem(position);
            if (parent.getId() == R.id.lv_session_list) {
                // 类型9为推送消息
                if (currentMsg.getType() == UMsgLog.MSG_PUSH_RECV) {
                    Intent intent = new Intent(MessageActivity.this, PushMessageActivity.class);
                    intent.putExtra("push_number", currentMsg);
                    startActivity(intent);
                } else {
                    // Normal sessions pass the contact and the number as separate extras; the push
                    // branch above passes the whole UMsgLog under "push_number".
                    Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
                    UContact contact = currentMsg.getContact();

                    intent.putExtra("contact", contact);
                    intent.putExtra("number", currentMsg.getNumber());
                    startActivity(intent);
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            if (parent.getId() == R.id.lv_session_list) {
                mClickItemIndex = position;
                // If the position is out of range, currentMsg keeps its old value, which may be
                // null after onResume.
                if (mClickItemIndex >= 0 && mClickItemIndex < mAdapter.getCount()) {
                    currentMsg = mAdapter.getItem(mClickItemIndex);
                }
                // The dialog keeps its own reference, as onResume clears currentMsg while it may
                // still be open.
                final UMsgLog delMsg = currentMsg;

                CustomDialog.createBottomDilaogMenu(MessageActivity.this,
                        getString(R.string.dialog_title_warning),
                        getString(R.string.dialog_message_delete), true, "",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The unread count for the number is updated before the log delete
                                // is posted. Push sessions also clear all stored push messages, in
                                // a task posted to getHandler() rather than run inline.
                                uCore.postCoreEvent(UCore.U_UPDATE_NEW_MSG_COUNT, delMsg.getNumber());
                                uCore.postCoreEvent(UCore.U_DEL_MSG_LOGS, delMsg);
                                if (delMsg.getType() == UMsgLog.MSG_PUSH_RECV) {
                                    getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            DBManager.getInstance().deleteAllPushMessage();
                                        }
                                    });
                                }
                                currentMsg = null;
                            }
                        }, true, "", null, true);
                // Returning true consumes the long press, so onItemClick does not also fire for
                // the same row.
                return true;
            }
            return false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity is consumed here, and none is passed to super.
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_session_list;
    }

    @Override
    public void initView() {
        titleBar.setTitleName(getString(R.string.contact_message));
        titleBar.setBtnLeft(R.drawable.selector_title_slide_menu);
        titleBar.setBtnRight(R.drawable.selector_title_btn_edit);

        mListView = (ListView) findViewById(R.id.lv_session_list);
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mAdapter = new MessageAdapter(this);
        mListView.setAdapter(mAdapter);
        mAdapter.setOnClickListener(mOnClickListener);
    }

    @Override
    public void initData() {
        uCore = UCore.getInstance();
    }

    @Override
    public void setListener() {
        titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button toggles the side menu of the hosting tActivity.
                tActivity.toggleMenu();
            }
        });
        titleBar.setBtnRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
                // Starts ChatActivity with only "isNewChat" set, and no contact or number.
                intent.putExtra("isNewChat", true);
                startActivity(intent);
            }
        });
    }

    public void setSlidMenuMode() {
        // Lets the side menu open with a swipe from anywhere on the screen.
        tActivity.mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        currentMsg = null;
        super.onResume();
    }

    @Override
    public void handleUIEvent(Object sender, int event, Object data) {
        switch (event) {
            // Both cases fall through to the same refresh of the current adapter data.
            case UCore.U_UPDATE_XMPP_CONTACTS:
            case UCore.U_UPDATE_NEW_MSG_COUNT:
                mAdapter.notifyDataSetChanged();
                break;
            case UCore.U_UPDATE_NEW_XMPP_CONTACT:
                mAdapter.notifyDataSetChanged();
                break;
            case UCore.U_UPDATE_MSG_LOGS:
                if (data != null) {
                    // For U_UPDATE_MSG_LOGS, data must be an ArrayList<UMsgLog> or this unchecked
                    // cast fails. A null value only redraws the data already shown.
                    ArrayList<UMsgLog> chatLogs = (ArrayList<UMsgLog>) data;
                    mAdapter.setData(chatLogs);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void registerListener() {
        UCore.getInstance().addUIListener(this);
    }

    @Override
    public void unregisterListener() {
        UCore.getInstance().removeUIListener(this);
    }

    @Override
    public void onClick(View view) {
    }
}
