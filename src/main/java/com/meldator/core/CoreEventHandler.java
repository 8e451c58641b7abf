/*
 * Processes integer-coded events one at a time on a background HandlerThread named after the
 * concrete subclass. Any thread can queue events through the postCoreEvent overloads. The looper
 * hands each Message to handleCoreEvent, and an exception it throws is logged and swallowed so
 * later events still run.
 */
package com.meldator.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.meldator.common.ULogger;

public abstract class CoreEventHandler {
	private static final String LOG_TAG = "CoreEventHandler";

	protected HandlerThread handlerThread;
	protected boolean bExit;
	protected UCore uCore;
	
	/**
	 * Each constructor replaces this with a handler bound to the worker thread's looper.
	 */
	protected Handler handler = new Handler();

	protected CoreEventHandler() {
		ULogger.d(LOG_TAG, "CoreEventHandler...");

		handlerThread = new HandlerThread(getClass().getSimpleName());

		final String className = getClass().getSimpleName();
		ULogger.d(LOG_TAG, className);
		// The thread is started before getLooper, which waits for a started thread's looper and
		// returns null for an unstarted one.
		handlerThread.start();
		ULogger.d(LOG_TAG, className + " handlerThread start...");

		handler = new Handler(handlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				try {
					handleCoreEvent(msg.what, msg.obj);
				} catch (Exception e) {
					Log.e(e.getMessage(), className + " handler msg.what : " + msg.what + " ====" + e.toString());
				}
			}
		};
	}
	
	protected CoreEventHandler(UCore uCore) {
		ULogger.d(LOG_TAG, "CoreEventHandler(uCore)...");
		
		this.uCore = uCore;

		handlerThread = new HandlerThread(getClass().getSimpleName());

		final String className = getClass().getSimpleName();
		ULogger.d(LOG_TAG, className);
		handlerThread.start();
		ULogger.d(LOG_TAG, className + " handlerThread start...");

		handler = new Handler(handlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				try {
					handleCoreEvent(msg.what, msg.obj);
				} catch (Exception e) {
					ULogger.e(e.getMessage(), LOG_TAG + " handler msg.what : " + msg.what + " ===="
							+ e.toString());
				}
			}
		};
	}

	/**
	 * HandlerThread.quit discards messages still queued, so events posted but not yet handled are
	 * lost.
	 */
	public void onExit() {
		if (handlerThread != null)
			handlerThread.quit();
	}

	public boolean isExited() {
		return bExit;
	}
	
	public void postCoreEvent(final int event, final Object data) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(event, data));
		}
	}

	
	/**
	 * With removeOther, pending messages with the same event id are removed first. Delayed posts
	 * stay Runnables until they fire, so they are not removed.
	 */
	public void postCoreEvent(final int event, final Object data, boolean removeOther) {
		if (handler != null) {
			if (removeOther) {
				handler.removeMessages(event);
			}
			handler.sendMessage(handler.obtainMessage(event, data));
		}
	}

	/**
	 * After delayMills ms, the Runnable runs on the worker thread and only then queues the event,
	 * behind whatever is queued at that moment.
	 */
	public void postCoreEvent(final int event, final Object data, long delayMills) {
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handler.sendMessage(handler.obtainMessage(event, data));
				}
			}, delayMills);
		}
	}

	public boolean postSyncCoreEvent(int event, Object data) {
		return true;
	}

	public abstract void handleCoreEvent(int event, Object data);
}
