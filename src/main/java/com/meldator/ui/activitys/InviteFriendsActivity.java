/*
 * Offers three ways to invite friends. The phone-contacts entry opens the friend invite page of
 * SettingPageActivity, the QQ entry shares an invite to QQ, and the WeChat entry opens a WeChat
 * share dialog. QQ sharing needs an authorized session in the static qqAuth. When that session is
 * not valid, qqLogin runs the authorization, and its success callback starts the share. Share
 * content comes from ShareMsgManager's QQ invite message, which initQqData packs into a fresh
 * Bundle for each share.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.meldator.UApplication;
import com.meldator.common.UConfig;
import com.meldator.common.ULogger;
import com.meldator.data.sns.QzoneUiListener;
import com.meldator.data.sns.ShareMsgManager;
import com.meldator.data.sns.WechatUitl;
import com.meldator.http.result.ShareMessage;
import com.meldator.ui.view.CustomToast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请好友
 */
public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * App id passed to both QQAuth.createInstance calls: the one in initView and the one before a
     * new login.
     */
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private final String TAG = "InviteFriendsActivity";
    private QQShare mQQShare = null;
    /**
     * Control bits sent as cflag in each QQ share bundle. initView ORs the bit value 2 into the
     * starting zero.
     */
    private int mExtarFlag = 0x00;
    private IUiListener qqUiListener;
    /**
     * Static, so one auth object is shared by all instances. initView and the re-login path in
     * onClick each replace it.
     */
    public static QQAuth qqAuth;

    @Override
    protected int getContentView() {
        return R.layout.activity_invite_friends;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        titleBar.setTitleName(getString(R.string.invite_friends));
        qqAuth = QQAuth.createInstance(QQ_APP_ID,
                UApplication.getApplication());
        // QQShare is built on the token of the auth object created just above.
        mQQShare = new QQShare(this, qqAuth.getQQToken());
        mExtarFlag |= 2;
    }

    @Override
    public void setListener() {
        findViewById(R.id.ll_invite_contact_phone).setOnClickListener(this);
        findViewById(R.id.ll_invite_qqfriends).setOnClickListener(this);
        findViewById(R.id.ll_invite_webchat).setOnClickListener(this);
    }

    @Override
    public void handleUIEvent(Object sender, int dataId, Object obj) {

    }

    @Override
    public void registerListener() {

    }

    @Override
    public void unregisterListener() {

    }

    /**
     * 初始化QQ分享内容
     */
    private Bundle initQqData() {
        // When no QQ invite message is available, the bundle is returned empty. Only the first
        // image URL is sent, and the imageUrl key is left out when the list is null or empty.
        Bundle bundle = new Bundle();
        ShareMsgManager mManager = ShareMsgManager.getInstance();
        ShareMessage qqShareMsg = mManager.getQqInviteMessage();
        if (qqShareMsg != null) {
            ArrayList<String> imgUrl = qqShareMsg.getImgUrls();
            bundle.putInt("req_type",
                    QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            if (imgUrl != null && imgUrl.size() > 0) {
                bundle.putString("imageUrl", imgUrl.get(0));
            }
            bundle.putString("title", qqShareMsg.getTitle());
            bundle.putString("targetUrl",
                    qqShareMsg.getHideUrl());
            bundle.putString("summary", qqShareMsg
                    .getContent());
            bundle.putInt("cflag", mExtarFlag);// 隐藏[分享到QQ空间]按钮等控制信息
            bundle.putString("appName",
                    getString(R.string.app_name));
        }

        return bundle;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_invite_contact_phone: {

                Intent intent = new Intent();
                intent.setClass(this, SettingPageActivity.class);
                intent.putExtra("SETTING_PAGE", SettingPageActivity.PAGE_FRIEND_INVITE);
                startActivity(intent);

            }
            break;
            case R.id.ll_invite_qqfriends: {
                // A valid session shares at once. Otherwise a loading dialog is shown, a new auth
                // object is created, and the share starts from the login callback instead.
                if (qqAuth != null && qqAuth.isSessionValid()) {
                    initQqData();
                    onClickInviteQqFriends();
                } else {
                    showLoadingDialog("正在QQ授权,请稍后....");
                    qqAuth = QQAuth.createInstance(QQ_APP_ID, getApplicationContext());
                    qqLogin();
                }

            }
            break;
            case R.id.ll_invite_webchat: {

                // Records wxShareFromFriend as the friends-circle result in ShareMsgManager before
                // the WeChat dialog opens.
                ShareMsgManager.setFriendsCircleResult(
                        ShareMsgManager.wxShareFromFriend);

                WechatUitl.openWechatShareDialog(this, 2, 13);

            }
            break;
        }

    }

    /**
     * QQ登录授权
     */
    private void qqLogin() {
        // Login runs in a task posted to the activity's handler, not inside the click call itself.
        // The complete, error and cancel callbacks each close the loading dialog opened in
        // onClick.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                qqUiListener = new QzoneUiListener(InviteFriendsActivity.this) {
                    @Override
                    protected void doComplete(JSONObject values) {
                        closeLoadingDialog();

                        try {
                            // A ret of 0 starts the share and reports success, and any other value
                            // reports failure. A response without an integer ret throws
                            // JSONException, which is only printed, so no toast appears.
                            int result = values.getInt("ret");

                            if (result == 0) {
                                onClickInviteQqFriends();
                                CustomToast.showCenterToast(InviteFriendsActivity.this,
                                        getString(R.string.auth_qzone_success),
                                        Toast.LENGTH_LONG);
                            } else {
                                CustomToast.showCenterToast(InviteFriendsActivity.this,
                                        getString(R.string.auth_qzone_fail),
                                        Toast.LENGTH_LONG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(UiError e) {
                        closeLoadingDialog();
                        super.onError(e);
                    }

                    @Override
                    public void onCancel() {
                        closeLoadingDialog();
                        super.onCancel();
                    }
                };
                // The scope string requests all of the listed permissions in one login.
                if (qqAuth != null) {
                    qqAuth.login(InviteFriendsActivity.this,
                            "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,upload_photo,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo",
                            qqUiListener);
                }
            }
        });

    }

    /**
     * 邀请QQ好友
     */
    private void onClickInviteQqFriends() {
        final InviteFriendsActivity activity = this;
        // Builds a fresh bundle for each share. A non-null response counts as success and null as
        // failure. Cancel and error only write a log line, and only when UConfig.LOG_ENABLE is
        // set.
        mQQShare.shareToQQ(this,
                initQqData(), new IUiListener() {
                    @Override
                    public void onCancel() {
                        if (UConfig.LOG_ENABLE)
                            ULogger.v(TAG, "onCancel:");
                    }

                    @Override
                    public void onComplete(final Object response) {
                        if (response == null) {
                            CustomToast.showCenterToast(activity,
                                    getString(R.string.invite_fail),
                                    Toast.LENGTH_LONG);
                        } else {
                            CustomToast.showCenterToast(activity,
                                    getString(R.string.invite_success),
                                    Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onError(final UiError e) {
                        if (UConfig.LOG_ENABLE)
                            ULogger.v(TAG, "onError: " + e.errorMessage);
                    }
                });
    }
}
