/*
 * Shows a toast built from a custom layout whose single text view holds the message, then returns
 * the toast so callers can keep a reference to it. Both showToast overloads and showCenterToast go
 * through one of two makeText variants that differ only in setting centred gravity. time is passed
 * unchanged to Toast.setDuration.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.vphone.R;

public class CustomToast {
    public static final int TOAST_TIME = 2;

    public static Toast showToast(Context mContext, String content, int time) {
        return makeText(mContext, content, time);
    }

    public static Toast showToast(Context mContext, int id, int time) {
        // The resource id is resolved to text through the given context before the toast is built.
        return makeText(mContext, mContext.getString(id), time);
    }

    /**
     *  带重力设置的Toast提示
     * @param mContext
     * @param content
     * @param time
     * @return
     */
    public static Toast showCenterToast(Context mContext, String content, int time){
        return makeText(mContext, Gravity.CENTER, content, time);
    }

    private static Toast makeText(Context mContext, String text, int time) {

        Toast toast = new Toast(mContext);
        // The inflater is fetched from the context's system services on every call, and the layout
        // is inflated with no parent.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.layout_toast, null);
        TextView textView = (TextView) toastView.findViewById(R.id.tv_toast_content);
        textView.setText(text);

        toast.setDuration(time);
        toast.setView(toastView);
        toast.show();
        return toast;
    }

    private static Toast makeText(Context mContext, int gravity, String text, int time){
        Toast toast = new Toast(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.layout_toast, null);
        TextView textView = (TextView) toastView.findViewById(R.id.tv_toast_content);
        textView.setText(text);

        toast.setDuration(time);
        // Zero x and y offsets keep the toast exactly at the requested gravity position.
        toast.setGravity(gravity, 0, 0);
        toast.setView(toastView);
        toast.show();
        return toast;
    }
}
