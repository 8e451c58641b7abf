/*
 * Base for screens built in code from a layout. Each constructor stores the context, an optional
 * bundle and, for one form, an optional title bar. It then calls the subclass's init and then
 * setListener, so setListener can use views found in init. Clicks go to onClickEvent, and events
 * from any thread reach handleUIEvent on the UI thread.
 */
package com.meldator.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldator.core.UIEventListener;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.TitleBar;

public abstract class BaseView implements View.OnClickListener, UIEventListener {

	protected LayoutInflater inflater;
	protected ViewGroup container;
	protected TitleBar titleBar;
	protected Context context;
	protected Bundle bundle;
	protected CustomDialog customDialog;
	/**
	 * Made with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds the view.
	 */
	private Handler mEventHandler = new Handler();

	/**
	 * Subclass field initializers run only after this constructor returns, so they would overwrite
	 * values set in init or setListener. This form leaves titleBar null.
	 */
	public BaseView(Context context, Bundle bundle) {
		this.context = context;
		if (bundle != null) {
			this.bundle = bundle;
		}

		inflater = LayoutInflater.from(context);
		init();
		setListener();
	}

	public BaseView(Context context, Bundle bundle, TitleBar titleBar) {
		this.context = context;
		if (titleBar != null) {
			this.titleBar = titleBar;
		}
		if (bundle != null) {
			this.bundle = bundle;
		}

		inflater = LayoutInflater.from(context);
		init();
		setListener();
	}

	protected abstract void init();

	protected abstract void setListener();

	@Override
	public void onUIEvent(final Object sender, final int event, final Object data) {
		// The context must be an Activity; the cast gives access to runOnUiThread, so listeners
		// may call this from background threads.
		Activity mActivity = (Activity) context;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				handleUIEvent(sender, event, data);
			}
		});
	}

	/**
	 * 处理UI事件
	 */
	public abstract void handleUIEvent(Object sender, int event, Object data);

	public abstract void registerListener();

	/**
	 * 注销UI事件监听
	 */
	public abstract void unregisterListener();

	public View getView() {
		return container;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public void onClick(View view) {
		onClickEvent(view);
	}

	protected abstract void onClickEvent(View view);

	public void onPause() {

	}

	public void onResume() {

	}

	public Handler getHandler() {
		
		return mEventHandler;
	}
	public void showProcessDialog(String desc,boolean cancel) {
		customDialog = CustomDialog.createLoadingDialog(context,desc, null,cancel);
	}
	public void showProcessDialog(String desc) {
		customDialog = CustomDialog.createLoadingDialog(context,desc, null,false);
	}
	public void closeProcessDialog() {
		// Clearing the field makes a second close do nothing.
		if (customDialog!=null) {
			customDialog.dismiss();
			customDialog=null;
		}
	}
}
