package com.meldator.common;

import android.app.Activity;
import android.text.TextUtils;

import com.meldator.core.UCore;
import com.meldator.data.ContactManager;
import com.meldator.ui.view.CustomToast;

import java.util.HashMap;

/**
 * 普通添加联系人
 */
public class AddContactUtil {

    public static void addXMPPFriend(Activity mContext, String uid, String remark, boolean isFinishActivity) {
        if (!NetworkUtil.checkNetwork(mContext)) {
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            CustomToast.showToast(mContext, "", 1);
        } else if (!uid.startsWith("95013")) {
            CustomToast.showToast(mContext, "输入的微话号码有误，请重新输入!", 1);
        } else if (ContactManager.getInstance().getXMPPContact(uid) != null) {
            CustomToast.showToast(mContext, "该用户已经是您的好友，请勿重复添加！", 1);
        } else if (uid.equals(PreferencesUtil.getString("user_number", ""))) {
            CustomToast.showToast(mContext, "抱歉，不能添加自己为好友！", 0);
        } else if (uid.equals("")) {
            CustomToast.showToast(mContext, "", 0);
        } else {
            addXMPPContact(uid, remark);
            CustomToast.showToast(mContext, "" + uid + "", 1);
            if (isFinishActivity) {
                mContext.finish();
            }
        }
    }

    public static void addXMPPContact(String unumber, String remark) {
        HashMap<String, String> contactmap = new HashMap<String, String>();
        contactmap.put("unumber", unumber);
        contactmap.put("remark", remark);
        contactmap.put("type", String.valueOf(6));
        contactmap.put("state", String.valueOf(12));
        UCore.getInstance().postCoreEvent(221, contactmap);
        UCore.getInstance().postCoreEvent(210, contactmap);
    }

}
