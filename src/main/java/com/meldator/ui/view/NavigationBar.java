/*
 * Keeps four image tabs in a fixed order (call log 0, contacts 1, chat 2, settings 3), marks one
 * as selected and reports its index to a single listener. Every tab click goes through onClick,
 * which uses changeTab to move the selection and mIndex, then notifies the listener.
 * setOnNavigationBarClickLinstener must be called before initAnimationView or any click, because
 * both call the listener without a null check.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garlero.vphone.R;

public class NavigationBar implements View.OnClickListener {
    private Context mContext;
    private View mView;

    private ImageView mCallLog;
    private ImageView mContact;
    private ImageView mChat;
    private ImageView mSetting;
    public ImageView[] mBarList;
    private NavigationBarClickListener mListener;
    /**
     * Index into mBarList of the selected tab. It starts at 0 and changes only when changeTab
     * finds a matching view id.
     */
    private int mIndex = 0;

    public interface NavigationBarClickListener {
        void onNavigationBarClickListener(int index);
    }

    public NavigationBar(Context context) {
        mContext = context;
        mView = LayoutInflater.from(mContext).inflate(R.layout.navigationbar_layout, null);
        mCallLog = (ImageView) mView.findViewById(R.id.iv_navigationbar_calllog);
        mContact = (ImageView) mView.findViewById(R.id.iv_navigationbar_contact);
        mChat = (ImageView) mView.findViewById(R.id.iv_navigationbar_chatlist);
        mSetting = (ImageView) mView.findViewById(R.id.iv_navigationbar_setting);

        mCallLog.setOnClickListener(this);
        mContact.setOnClickListener(this);
        mChat.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mBarList = new ImageView[]{mCallLog, mContact, mChat, mSetting};
    }

    public void initAnimationView() {
        // Selects the call-log tab (index 0) and reports it to the listener, which sets up the
        // initial state.
        changeTab(mCallLog.getId());
        mListener.onNavigationBarClickListener(mIndex);
    }

    public View getView() {
        return mView;
    }

    public void setOnNavigationBarClickLinstener(NavigationBarClickListener linstener) {
        mListener = linstener;
    }

    public void changeTab(int id) {
        // When id matches a tab, exactly that tab ends up selected. An id that matches none
        // deselects all four and leaves mIndex unchanged.
        for (int index = 0; index < mBarList.length; index++) {
            if (id == mBarList[index].getId()) {
                mBarList[index].setSelected(true);
                mIndex = index;
            } else {
                mBarList[index].setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicking the current tab again skips changeTab but still notifies the listener with the
        // same index.
        if (v.getId() != mBarList[mIndex].getId()) {
            changeTab(v.getId());
        }
        mListener.onNavigationBarClickListener(mIndex);
    }
}
