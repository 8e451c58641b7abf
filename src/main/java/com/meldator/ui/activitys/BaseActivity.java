/*
 * Base for the app's screens. onCreate loads a shared layout with a title bar, a line under it and
 * a container, then runs the subclass hooks initData, initView, setListener and registerListener
 * in that order; the subclass layout from getContentView is inflated between initData and
 * initView, so initView can find its views. The lifecycle callbacks log each step, add or remove
 * the activity with the application, and report foreground and background changes to it. UI events
 * from any thread reach handleUIEvent on the UI thread. The back key finishes ordinary screens but
 * sends the resident tab screens to the background.
 */
package com.meldator.ui.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.core.UIEventListener;
import com.meldator.ui.view.CustomDialog;
import com.meldator.ui.view.TitleBar;

public abstract class BaseActivity extends Activity implements UIEventListener {
	private final static String LOG_TAG = "BaseActivity";
	public static final int VIEW_NULL = 0;
	/**
	 * Class names checked by check2Quit: back on one of these screens keeps the activity alive and
	 * moves the app to the background instead of finishing it.
	 */
	private static String[] mResidentActivity = {
			ContactActivity.class.getName(), MessageActivity.class.getName(),
			PhoneActivity.class.getName(), MoreActivity.class.getName() };

	protected LinearLayout layoutActivity;
	protected View imgtitleBottomLine;
	protected TitleBar titleBar;
	protected TabActivity tActivity;
	/**
	 * Refreshed from the application on every onStop.
	 */
	private boolean bBackground;
	/**
	 * Created with the activity, so it is bound to the UI thread's looper; subclasses post delayed
	 * work on it through getHandler.
	 */
	private Handler mEventHandler = new Handler();
	private UApplication uApp;
	private CustomDialog customDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		uApp = UApplication.getApplication();
		/* init data */
		initData();
		/* init layout */
		initLayout();
		/* init view */
		initView();
		/* set listener */
		setListener();
		/* register listener */
		registerListener();
		
		// Assigned only after all init hooks have run, so those hooks see it as null; it is
		// non-null only when the hosting parent is present.
		tActivity = (TabActivity) getParent();
		
		ULogger.i(LOG_TAG, getClass().getName() + " onCreate");
	}

	@Override
	protected void onResume() {
		ULogger.i(LOG_TAG, getClass().getName() + " onResume");
		// Runs on every resume, not only the first, so the application is told each time this
		// screen comes back.
		UApplication.getApplication().addActivity(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		ULogger.i(LOG_TAG, getClass().getName() + " onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		ULogger.i(LOG_TAG, getClass().getName() + " onRestart");
		// Coming back from stopped clears pending message and call notifications before the
		// application is told it is in the foreground.
		UUtil.clearMessageNotification();
		UUtil.clearCallNotification();
		/* send event to application */
		uApp.onEnterForeground(this);
		super.onRestart();
	}

	@Override
	protected void onPause() {
		ULogger.i(LOG_TAG, getClass().getName() + " onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		ULogger.i(LOG_TAG, getClass().getName() + " onStop");
		/* get application state */
		bBackground = uApp.isBackground();
		// While in the background with a call running, the call notification is refreshed.
		if (bBackground && uApp.isCalling()) {
			uApp.updateCallNotification();
		}
		if (uApp.isEnterBackgroundSate()) {
			/* send event to application */
			uApp.onEnterBackground(this);
		}
		super.onStop();
	}

	/**
	 * init activity main layout
	 **/
	private void initLayout() {
		titleBar = (TitleBar) findViewById(R.id.activity_base_title);
		imgtitleBottomLine = findViewById(R.id.img_title_bottom_lines);
		layoutActivity = (LinearLayout) findViewById(R.id.activity_container);
		titleBar.hideBtnRight();
		// VIEW_NULL (0) means the subclass brings no layout and the container stays empty.
		if (getContentView() != VIEW_NULL) {
			layoutActivity.addView(LayoutInflater.from(getBaseContext())
					.inflate(getContentView(), null), LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		}
		// The title bar's left button finishes the activity.
		titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void showBaseTitleLayout(boolean isShowTitle) {
		titleBar.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
		imgtitleBottomLine
				.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
	}

	protected void showBaseTitleLine(boolean isShowLine) {
		imgtitleBottomLine
				.setVisibility(isShowLine ? View.VISIBLE : View.GONE);
	}

	public abstract void initData();

	public abstract void initView();

	public abstract void setListener();

	protected abstract int getContentView();

	@Override
	public void onUIEvent(final Object sender, final int event,
			final Object data) {
		// runOnUiThread runs the task at once when already on the UI thread and posts it
		// otherwise, so handleUIEvent always runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleUIEvent(sender, event, data);
			}
		});
	}

	public abstract void registerListener();

	public abstract void unregisterListener();

	public abstract void handleUIEvent(Object sender, int event, Object data);

	protected Handler getHandler() {
		return mEventHandler;
	}

	public void showLoadingDialog(String desc, boolean cancelable) {
		// A loading dialog still showing is dismissed first, so closeLoadingDialog closes the
		// only one.
		closeLoadingDialog();
		customDialog = CustomDialog.createLoadingDialog(this, desc,
				null, cancelable);
	}
	
	public void showLoadingDialog(String desc) {
		// Same as the two-argument form with cancelable set to false.
		closeLoadingDialog();
		customDialog = CustomDialog.createLoadingDialog(this, desc,
				null, false);
	}

	public void closeLoadingDialog() {
		if (customDialog != null) {
			customDialog.dismiss();
			customDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		UApplication.getApplication().removeActivity(this);
		unregisterListener();
		ULogger.i(LOG_TAG, getClass().getName() + " onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandle = false;
		// The back key is always reported as handled, so the framework's own back handling never
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			check2Quit();
			bHandle = true;
		} else {
			bHandle = super.onKeyDown(keyCode, event);
		}

		return bHandle;
	}
	
	private void check2Quit() {
		boolean needQuit = UUtil.inSet(getClass().getName(), mResidentActivity);
		if (needQuit) {
			// On a resident screen an open tab menu is closed first; only a second back press with
			// the menu closed moves the app to the background.
			if(tActivity.mMenuDrawer.isMenuVisible()){
				tActivity.mMenuDrawer.closeMenu();
			}else{
				UApplication.getApplication().moveToBackground(this);
			}
		} else {
			finish();
		}
	}
}
