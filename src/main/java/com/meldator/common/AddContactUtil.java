/*
 * Checks a contact id typed by the user and, if it passes, posts add-contact events to UCore.
 * addXMPPFriend runs the checks and shows a toast for each outcome, while addXMPPContact only
 * builds the event map and posts it.
 */
package com.meldator.common;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.meldator.core.UCore;
import com.meldator.data.ContactManager;
import com.meldator.data.cell.UMsgLog;
import com.meldator.ui.view.CustomToast;

import java.util.HashMap;

/**
 * 普通添加联系人
 */
public class AddContactUtil {

    /**
     * The checks run in order and stop at the first failure: network, empty id, required prefix,
     * already a contact, then the user's own number. Only an id that passes every check is posted,
     * and the activity is finished only when isFinishActivity is true. Nothing is returned, so
     * callers learn the outcome only from the toast.
     */
    public static void addXMPPFriend(Activity mContext, String uid, String remark, boolean isFinishActivity) {
        if (!NetworkUtil.checkNetwork(mContext)) {
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            CustomToast.showToast(mContext, "", Toast.LENGTH_LONG);
        } else if (!uid.startsWith("95013")) {
            CustomToast.showToast(mContext, "输入的微话号码有误，请重新输入!", Toast.LENGTH_LONG);
        } else if (ContactManager.getInstance().getXMPPContact(uid) != null) {
            CustomToast.showToast(mContext, "该用户已经是您的好友，请勿重复添加！", Toast.LENGTH_LONG);
        } else if (uid.equals(PreferencesUtil.getString("user_number", ""))) {
            CustomToast.showToast(mContext, "抱歉，不能添加自己为好友！", Toast.LENGTH_SHORT);
        } else if (uid.equals("")) {
            CustomToast.showToast(mContext, "", Toast.LENGTH_SHORT);
        } else {
            addXMPPContact(uid, remark);
            CustomToast.showToast(mContext, "" + uid + "", Toast.LENGTH_LONG);
            if (isFinishActivity) {
                mContext.finish();
            }
        }
    }

    /**
     * The map carries the number, the remark, the sent message type and the outgoing state, and it
     * is posted twice under two different event codes, new contact first.
     */
    public static void addXMPPContact(String unumber, String remark) {
        HashMap<String, String> contactmap = new HashMap<String, String>();
        contactmap.put("unumber", unumber);
        contactmap.put("remark", remark);
        contactmap.put("type", String.valueOf(UMsgLog.MSG_ADD_XMPP_CONTACT_SEND));
        contactmap.put("state", String.valueOf(UMsgLog.STATUS_TO));
        UCore.getInstance().postCoreEvent(UCore.U_ADD_NEW_XMPP_CONTACT, contactmap);
        UCore.getInstance().postCoreEvent(UCore.U_ADD_XMPP_CONTACT, contactmap);
    }

}
