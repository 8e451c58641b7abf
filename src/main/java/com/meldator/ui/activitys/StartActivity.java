/*
 * A launch screen with no layout of its own: it clears the logged-in flag, sends a usage report
 * while the stored use count is 3 or less, then opens TabActivity if user info is stored and
 * LoginActivity otherwise, and finishes itself. The listener adds one to the stored count for each
 * valid reply. Starting from 0, counts 0, 1, 2 and 3 each send a report, so after four successful
 * replies the count reaches 4 and reports stop.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.meldator.common.PreferencesUtil;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BaseResult;

/**
 * 启动界面
 *
 */
public class StartActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBaseTitleLayout(false);
        if (PreferencesUtil.LOG_ENABLE) {
            Log.v("StartActivity", "StartActivity:onCreate...");
        }
        // Cleared on every launch; TabActivity sets it back to true in its own onCreate.
        PreferencesUtil.setLogined(false);
        if (PreferencesUtil.getUseCount() <= 3) {
            // Event code 0 tags this request so the listener's switch can pick out its reply.
            HTTPInterface.getInstance().sendUseInfoInterface(
                    httpResponseListener, 0);
        }
        if (PreferencesUtil.hasUserInfo()) {
            Intent intent = new Intent();
            intent.setClass(StartActivity.this, TabActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(StartActivity.this, LoginActivity.class);
            startActivity(intent);
        }
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private HTTPResponseListener<BaseResult> httpResponseListener = new HTTPResponseListener<BaseResult>() {
        @Override
        public void onRequestFinished(BaseResult result, int stateCode,
                                      int eventCode) {
            switch (eventCode) {
                case 0:
                    // Only a non-null, valid result raises the count; a failed or invalid reply
                    // leaves it unchanged, so the report is sent again on the next launch.
                    if (result != null && result.isValid()) {
                        int count = PreferencesUtil.getUseCount();
                        PreferencesUtil.setUseCount(count + 1);
                    }
                    break;
            }
        }

        @Override
        public void onFailure(int errorCode, Throwable e, int eventCode) {

        }
    };

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void handleUIEvent(Object sender, int dataId, Object data) {

    }

    @Override
    public void registerListener() {

    }

    @Override
    public void unregisterListener() {

    }

    @Override
    public void setListener() {

    }

    @Override
    protected int getContentView() {
        return VIEW_NULL;
    }
}
