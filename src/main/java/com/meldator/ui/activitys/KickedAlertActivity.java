/*
 * Alert screen with no layout of its own. initView shows a bottom dialog with the kicked_alert_tip
 * text, and the dialog's button finishes every activity through UApplication and opens
 * LoginActivity with autoLogin set to false. onKeyDown consumes the back, menu, home and search
 * keys, so those keys do not leave the screen.
 */
package com.meldator.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.ui.view.CustomDialog;

/**
 * 登录被踢提示页面
 */
public class KickedAlertActivity extends BaseActivity {

    @Override
    protected int getContentView() {
        return VIEW_NULL;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        showBaseTitleLayout(false);
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // All activities are finished before the login screen starts, so no earlier screen
                // remains behind it.
                UApplication.getApplication().finishAllActivity();
                Bundle bundle = new Bundle();
                bundle.putBoolean("autoLogin", false);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(KickedAlertActivity.this,
                        LoginActivity.class);
                KickedAlertActivity.this.startActivity(intent);
            }
        };

        CustomDialog.createBottomDilaogMenu(this, null, getString(R.string.kicked_alert_tip),
                true, null, clickListener, false, null, null, false);
    }

    @Override
    public void setListener() {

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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks these keys as handled, so the system takes no default action such
        // as closing this screen. All other keys get the normal handling.
        boolean isKeyDown = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_SEARCH:
                isKeyDown = true;
                break;
            default:
                isKeyDown = super.onKeyDown(keyCode, event);
        }
        return isKeyDown;
    }
}
