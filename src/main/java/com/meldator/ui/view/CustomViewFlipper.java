/*
 * Makes detaching tolerant of happening twice: the exception from the repeated call is swallowed,
 * and flipping is stopped either way.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper whose onDetachedFromWindow is public, so the hosting activity can call it from its
 * own onDetachedFromWindow. The view gets the call from its window as well; ViewFlipper then
 * unregisters its screen receiver a second time, which throws IllegalArgumentException, so that
 * is caught here.
 */
public class CustomViewFlipper extends ViewFlipper {

	public CustomViewFlipper(Context context) {
		super(context);
	}

	public CustomViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// 接收器已经注销
		}
		// Runs even when super threw, so flipping is stopped after any detach.
		stopFlipping();
	}
}
