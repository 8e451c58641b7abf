/*
 * Wraps the active-network info from ConnectivityManager to report type, subtype and availability,
 * giving -1 or false when no network is active. checkNetwork adds a dialog that offers the system
 * settings when offline. getMac reads the Wi-Fi MAC address, and jump2NetworkSetting picks the
 * settings screen by SDK level.
 */
package com.meldator.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.ui.view.CustomDialog;

public class NetworkUtil {

    /**
     * Returns null when no network is active, and every caller here checks for that.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * 获得网络类型
     * @param context
     * @return 无网络时为-1
     */
    public static int getNetworkType(Context context) {
        NetworkInfo netInfo = getNetworkInfo(context);
        return netInfo != null ? netInfo.getType() : -1;
    }

    /**
     * 获得网络子类型
     * @param context
     * @return 无网络时为-1
     */
    public static int getNetworkSubtype(Context context) {
        NetworkInfo netInfo = getNetworkInfo(context);
        return netInfo != null ? netInfo.getSubtype() : -1;
    }

    /**
     * 获取网络状况
     * @return true: 有网络,false: 无网络
     */
    public static boolean isNetworkAvailable(Context context) {
        Context actx = context == null ? UApplication.getApplication().getAppContext() : context;
        NetworkInfo netInfo = getNetworkInfo(actx);
        return netInfo != null ? netInfo.isAvailable() : false;
    }

    /**
     * 获取网络状况
     * @return true: 有网络,false: 无网络
     */
    public static boolean isAvailable() {
        Context actx = UApplication.getApplication().getApplicationContext();
        NetworkInfo netInfo = getNetworkInfo(actx);
        return netInfo != null ? netInfo.isAvailable() : false;
    }

    /**
     * 检测是否有联网
     *
     * @param context
     * @return
     */
    public static boolean checkNetwork(Context context) {
        final Context ctx = context == null ? UApplication.getApplication().getAppContext() : context;
        /**
         * 如果无网络连接，则弹出对话框提示前往网络设置
         */
        if (!isNetworkAvailable(ctx)) {
            CustomDialog.createBottomDilaogMenu(context, context.getString(R.string.dialog_title_warning),
                    context.getString(R.string.network_error_goto_setting),
                    true, context.getString(R.string.Ensure),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            jump2NetworkSetting(ctx);
                        }
                    },
                    true, context.getString(R.string.Cancel), null, true);

            return false;
        }
        return true;
    }

    /**
     * 获取设备的MAC地址
     * @return MAC地址
     */
    public static String getMac() {
        String result = "";
        try {
            WifiManager wifi = (WifiManager) UApplication.getApplication().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (TextUtils.isEmpty(info.getMacAddress())) {
                result = "";
            } else {
                result = info.getMacAddress();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return result;
    }

    /**
     * Above HONEYCOMB_MR2 this opens the main settings screen, otherwise the wireless settings
     * screen.
     */
    public static void jump2NetworkSetting(Context ctx) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            ctx.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        } else {
            ctx.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

}
