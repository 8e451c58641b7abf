/*
 * Shows one contact's details. It takes the contact passed in the "contact" extra, looks up the
 * ContactManager's copy by number, and fills the photo, name, nickname, mood, phone number, U
 * number and remark views. Which rows appear, and their backgrounds, depend on which of these
 * values are present. The buttons call, message, invite or open the remark editor, each acting on
 * the field uContact. initView also posts a load request to UCore, and handleUIEvent replaces
 * uContact with matching copies sent by the core and redraws through updateContactInfo.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.AddContactUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UUtil;
import com.meldator.core.UCore;
import com.meldator.data.ContactManager;
import com.meldator.data.cell.UContact;
import com.meldator.ui.adapter.BottomMenuAdapter;
import com.meldator.ui.view.BottomMenuItem;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.CustomToast;

public class ContactInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used only for the onResume log line.
     */
    private static final String TAG = "ContactInfosActivity";

    /**
     * Bitmap recycled and cleared in onDestroy when it has been set.
     */
    private Bitmap mPortrait;

    private ContactManager contactManager;
    private UCore uCore;

    private TextView tvName, tvNickName, tvMood, tvPNumber, tvUNumber, tvRemark, tvHeadPortrait;

    private RelativeLayout rlPNumber, rlUNumber, rlModifyRemark, rlSign, rlRoundPhoto;

    private Button btncallPhone, btnsendMsg, btnInviteFriends;

    private ImageView btnback, btnAddContact, imgState;

    /**
     * Contact that is shown and acted on. It starts as the ContactManager copy found by number,
     * and handleUIEvent replaces it with updated copies.
     */
    private UContact uContact;

    /**
     * Contact from the launching intent, kept so handleUIEvent can still look up the XMPP contact
     * by its U number after uContact has been replaced.
     */
    private UContact tmpContact;

    @Override
    public void initData() {

        // Singletons cached for initView, the click handlers and the sender identity check in
        // handleUIEvent.
        uCore = UCore.getInstance();
        contactManager = ContactManager.getInstance();
    }

    @Override
    public void initView() {
        // Hides the shared title bar, because this layout has its own back button.
        showBaseTitleLayout(false);

        btnback = (ImageView) findViewById(R.id.btn_back);
        btncallPhone = (Button) findViewById(R.id.btn_call_phone);
        btnsendMsg = (Button) findViewById(R.id.btn_send_msg);

        tvHeadPortrait = (TextView) findViewById(R.id.img_userinfo_portrait);
        imgState = (ImageView) findViewById(R.id.img_state);
        tvName = (TextView) findViewById(R.id.txt_title_name);
        tvNickName = (TextView) findViewById(R.id.tv_title_nickname);
        btnAddContact = (ImageView) findViewById(R.id.btn_add_person);
        btnAddContact.setVisibility(View.GONE);
        tvMood = (TextView) findViewById(R.id.tv_mood);
        tvPNumber = (TextView) findViewById(R.id.tv_pnumber);
        tvUNumber = (TextView) findViewById(R.id.tv_nnumber);
        tvRemark = (TextView) findViewById(R.id.tv_remark);

        rlSign = (RelativeLayout) findViewById(R.id.layout_sign);
        rlPNumber = (RelativeLayout) findViewById(R.id.layout_pnumber);
        rlUNumber = (RelativeLayout) findViewById(R.id.layout_nnumber);
        rlModifyRemark = (RelativeLayout) findViewById(R.id.layout_modify_remark);
        // All optional rows start hidden, and updateContactInfo shows only those that fit the
        // contact's data.
        rlSign.setVisibility(View.GONE);
        rlPNumber.setVisibility(View.GONE);
        rlUNumber.setVisibility(View.GONE);
        rlModifyRemark.setVisibility(View.GONE);
        btnInviteFriends = (Button) findViewById(R.id.btn_invite_localfriend);
        rlRoundPhoto = (RelativeLayout) findViewById(R.id.rl_round_photo);

        // Without the extra, a toast saying the contact does not exist is shown and the screen
        // closes. The return is needed because finish() does not stop the rest of this method from
        // running.
        tmpContact = (UContact) getIntent().getSerializableExtra("contact");
        if (tmpContact == null) {
            CustomToast.showToast(this, "联系人不存在!", Toast.LENGTH_LONG);
            finish();
            return;
        }

        // Re-reads the contact by number so the screen shows the manager's current copy rather
        // than the serialized snapshot from the intent. A number the manager does not know closes
        // the screen the same way.
        uContact = contactManager.getContact(tmpContact.getNumber());
        if (uContact == null) {
            CustomToast.showToast(this, "联系人不存在!", Toast.LENGTH_LONG);
            finish();
        } else {

            updateContactInfo();

            // Contacts with a U number ask the core to load XMPP details, except the fixed number
            // 95013770000, which updateContactInfo also lays out separately.
            if (uContact.checkUNumber()
                    && !uContact.getUNumber().equalsIgnoreCase("95013770000")) {
                uCore.postCoreEvent(UCore.U_LOAD_XMPP_CONTACT_INFO,
                        uContact);
            }
        }
    }

    @Override
    public void setListener() {
        // Every control shares one listener, and onClick tells them apart by view id. The two
        // number rows have no case there, so tapping them does nothing.
        btnInviteFriends.setOnClickListener(this);
        btnback.setOnClickListener(this);
        btnsendMsg.setOnClickListener(this);
        btncallPhone.setOnClickListener(this);
        rlPNumber.setOnClickListener(this);
        rlUNumber.setOnClickListener(this);
        rlModifyRemark.setOnClickListener(this);
        btnAddContact.setOnClickListener(this);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_contact_info;
    }

    /**
     * Fills the views from uContact and picks which rows show. It runs from initView and again
     * after each matching update in handleUIEvent, and does nothing when uContact is null.
     */
    private void updateContactInfo() {
        if (uContact != null) {
            String strName = uContact.getName();
            String strNumber = uContact.getNumber();
            String strNickName = uContact.getNickname();
            String strRemark = uContact.getRemark();
            String strMood = uContact.getMood();
            String strPNumber = uContact.getPNumber();
            String strUNumber = uContact.getUNumber();
            uContact.getShowChar();

            UUtil.showContactPhoto(uContact, tvHeadPortrait, rlRoundPhoto,
                    R.drawable.default_big_img);
            tvName.setText(strName);
            // The nickname row is only made visible, never hidden again here, and its text is
            // prefixed with the nickname label string.
            if (!TextUtils.isEmpty(strNickName)) {
                tvNickName.setVisibility(View.VISIBLE);
                tvNickName.setText(getString(R.string.nickname) + strNickName);
            }
            // a contact with only a U number shows no phone number row
            String strVerdictPNumber;
            if (uContact.checkUPNumber()) {
                strVerdictPNumber = strPNumber;
            } else if (uContact.checkUNumber()) {
                strVerdictPNumber = "";
            } else {
                strVerdictPNumber = strPNumber;
            }
            // Rows depend on which of the phone value (after the rule above), U number and mood
            // are non-empty; the first visible row gets a top or single background and later rows
            // a body background. Example: phone and U number set with mood empty hits the fourth
            // branch, putting phone on top and U number below. Combinations with no branch, such
            // as all three empty or phone plus mood without a U number, change no row visibility.
            if (!TextUtils.isEmpty(strVerdictPNumber) && TextUtils.isEmpty(strUNumber)
                    && TextUtils.isEmpty(strMood)) {
                rlPNumber
                        .setBackgroundResource(R.drawable.bg_setting_item_single);
                rlPNumber.setVisibility(View.VISIBLE);

            } else if (!TextUtils.isEmpty(strUNumber)
                    && TextUtils.isEmpty(strVerdictPNumber) && TextUtils.isEmpty(strMood)) {
                rlUNumber.setVisibility(View.VISIBLE);
                rlUNumber
                        .setBackgroundResource(R.drawable.bg_setting_item_top);
            } else if (TextUtils.isEmpty(strVerdictPNumber) && !TextUtils.isEmpty(strUNumber)
                    && !TextUtils.isEmpty(strMood)) {
                rlSign.setVisibility(View.VISIBLE);
                rlUNumber.setVisibility(View.VISIBLE);
                rlSign.setBackgroundResource(R.drawable.bg_setting_item_top);
                rlUNumber
                        .setBackgroundResource(R.drawable.bg_setting_item_body);
            } else if (TextUtils.isEmpty(strMood) && !TextUtils.isEmpty(strVerdictPNumber)
                    && !TextUtils.isEmpty(strUNumber)) {
                rlPNumber.setVisibility(View.VISIBLE);
                rlUNumber.setVisibility(View.VISIBLE);
                rlPNumber.setBackgroundResource(R.drawable.bg_setting_item_top);
                rlUNumber
                        .setBackgroundResource(R.drawable.bg_setting_item_body);
            } else if (!TextUtils.isEmpty(strVerdictPNumber) && !TextUtils.isEmpty(strUNumber)
                    && !TextUtils.isEmpty(strMood)) {
                rlSign.setVisibility(View.VISIBLE);
                rlUNumber.setVisibility(View.VISIBLE);
                rlPNumber.setVisibility(View.VISIBLE);
                rlSign.setBackgroundResource(R.drawable.bg_setting_item_top);
                rlPNumber
                        .setBackgroundResource(R.drawable.bg_setting_item_body);
                rlUNumber
                        .setBackgroundResource(R.drawable.bg_setting_item_body);
            }
            // The remark row is shown by default with the tail background. The fixed-number check
            // below and the last branch of this method hide it again, so both must stay after this
            // line.
            rlModifyRemark.setVisibility(View.VISIBLE);
            rlModifyRemark
                    .setBackgroundResource(R.drawable.selector_setting_item_tail);
            // For the fixed number 95013770000 the rows are forced regardless of the branches
            // above: mood and U number rows shown, remark hidden, and the U number row given the
            // closing background.
            if (strNumber.equals("95013770000")) {
                rlModifyRemark.setVisibility(View.GONE);
                rlSign.setVisibility(View.VISIBLE);
                rlUNumber.setVisibility(View.VISIBLE);
                rlSign.setBackgroundResource(R.drawable.bg_setting_item_top);
                rlUNumber
                        .setBackgroundResource(R.drawable.bg_setting_item_bg_tail);
            }

            if (!TextUtils.isEmpty(strPNumber)) {
                tvPNumber.setText(strPNumber);
            }
            // Mood is trimmed before display. More than one line switches it to left alignment,
            // while a single line stays right-aligned. The count comes from the TextView's current
            // layout, which reports 0 before the view has been laid out.
            if (!TextUtils.isEmpty(strMood)) {
                tvMood.setText(strMood.toString().trim());
                if (tvMood.getLineCount() > 1) {
                    tvMood.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    tvMood.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
            }
            if (!TextUtils.isEmpty(strUNumber)) {
                tvUNumber.setText(strUNumber);
            }
            // Setting an empty string clears a remark left from an earlier draw when an update
            // removes it.
            if (!TextUtils.isEmpty(strRemark)) {
                tvRemark.setText(strRemark);
            } else {
                tvRemark.setText("");
            }
            // Either number check enables messaging and shows the status icon. A contact with
            // neither gets the status icon and remark row hidden, the invite button shown and
            // messaging disabled.
            if (uContact.checkUPNumber()) {
                btnsendMsg.setEnabled(true);
                imgState.setVisibility(View.VISIBLE);
            } else if (uContact.checkUNumber()) {
                btnsendMsg.setEnabled(true);
                imgState.setVisibility(View.VISIBLE);
            } else {
                imgState.setVisibility(View.GONE);
                rlModifyRemark.setVisibility(View.GONE);
                btnInviteFriends.setVisibility(View.VISIBLE);
                btnsendMsg.setEnabled(false);
                if (strNumber.equals("95013770000")) {
                    btnAddContact.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_modify_remark:
                // Opens the remark editing page of SettingPageActivity, passing the whole contact
                // as a serializable extra.
                Intent intent = new Intent(this, SettingPageActivity.class);
                intent.putExtra("SETTING_PAGE",
                        SettingPageActivity.PAGE_MODIFY_REMARK);
                intent.putExtra("SETTING_CONTACT", uContact);
                startActivity(intent);
                break;
            case R.id.btn_invite_localfriend:
                inviteContact();
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_add_person:
                AddContactUtil.addXMPPFriend(this, uContact.getNumber(), "",
                        true);
                break;
            case R.id.btn_call_phone:
                makeCall();
                break;

            case R.id.btn_send_msg:
                sendMsg();
                break;
            default:
                break;
        }
    }

    /**
     * When checkUPNumber holds, a bottom menu offers two targets whose positions match the switch
     * below: 0 calls the U number and 1 calls the phone number. Otherwise the call goes straight
     * to getNumber().
     */
    private void makeCall() {
        if (uContact.checkUPNumber()) {
            BottomMenuAdapter adapter = new BottomMenuAdapter(this);
            adapter.addItem(0,
                    new BottomMenuItem(R.drawable.icon_call_unmber,
                            getString(R.string.call_unumber)));
            adapter.addItem(1, new BottomMenuItem(R.drawable.tel_call,
                    getString(R.string.call_pnumber)));
            CustomDialog.createBottomListMenu(this, adapter,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    callUNumber();
                                    break;
                                case 1:
                                    callPNumber();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, true);
        } else {
            callNumber();
        }
    }

    private void callNumber() {
        // All three call paths pass the whole contact plus the chosen number to
        // CallActivity.callOut.
        CallActivity.callOut(this, uContact, uContact.getNumber());
    }

    private void callPNumber() {
        CallActivity.callOut(this, uContact, uContact.getPNumber());
    }

    private void callUNumber() {
        CallActivity.callOut(this, uContact, uContact.getUNumber());
    }

    private void sendMsg() {
        // Opens the chat under the same "contact" extra key that this screen reads in initView.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("contact", uContact);
        startActivity(intent);
    }

    private void inviteContact() {
        // The SMS invite goes to the phone number only when UUtil reports a usable SIM. Otherwise
        // a toast with the simenable string is shown through the application context.
        if (UUtil.isSIMEnable()) {
            UUtil.sendInviteMsg(this, uContact.getPNumber());
        } else {
            CustomToast.showToast(UApplication.getApplication(),
                    getString(R.string.simenable), Toast.LENGTH_LONG);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PreferencesUtil.LOG_ENABLE)
            Log.i(TAG, "=============>onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the bitmap's pixels and drops the reference, so the recycled bitmap is not used
        // later.
        if (mPortrait != null) {
            mPortrait.recycle();
            mPortrait = null;
        }
    }

    /**
     * Only events whose sender is uCore are handled. 222 replaces uContact with the XMPP contact
     * for the extra's U number without redrawing, and closes the screen if there is none; a
     * contact without a U number ignores it. 215 and
     * 216 apply only when the sent contact matches the shown one, so updates for other contacts,
     * or any once the contact is gone, are ignored.
     */
    @Override
    public void handleUIEvent(Object sender, int dataId, Object obj) {
        if (sender == uCore) {
            switch (dataId) {
                case UCore.U_UPDATE_NEW_XMPP_CONTACT:
                    // The lookup uses the U number of the intent's contact, not uContact, which
                    // may already have been replaced.
                    if (!tmpContact.checkUNumber()) {
                        break;
                    }
                    uContact = ContactManager.getInstance()
                            .getXMPPContact(tmpContact.getUNumber());
                    if (uContact == null) {
                        finish();
                    }
                    break;
                case UCore.U_UPDATE_XMPP_CONTACT_REMARK:
                case UCore.U_UPDATE_CONTACT_INFO: {
                    if (obj != null) {
                        UContact updatedContact = (UContact) obj;
                        // matchContact decides identity because the event carries a different
                        // UContact object. The sent copy then becomes the shown one, so later
                        // clicks use its data.
                        if (uContact != null && uContact.matchContact(updatedContact)) {
                            uContact = updatedContact;
                            updateContactInfo();
                        }
                    }
                }
                    break;
                default:
                    break;

            }
        }
    }

    @Override
    public void registerListener() {
        // Subscribes this screen to UCore events so handleUIEvent receives them;
        // unregisterListener removes the subscription.
        UCore.getInstance().addUIListener(this);
    }

    @Override
    public void unregisterListener() {
        UCore.getInstance().removeUIListener(this);
    }

}
