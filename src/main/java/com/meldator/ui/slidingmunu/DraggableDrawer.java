/*
 * Owns the drawer's offset and its animation. setOffsetPixels is the one place the offset changes,
 * and it tells the subclass through onOffsetPixelsChanged. animateOffsetTo drives a Scroller that
 * mDragRunnable steps once per animation frame, until completeAnimation snaps to the target and
 * sets the open or closed state. The abstract hooks leave touch handling to subclasses, and
 * hardware layers are on only while an animation runs.
 */
package com.meldator.ui.slidingmunu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Drawer the user drags open and closed. It keeps the offset of the content (mOffsetPixels, 0
 * closed, mMenuSize open) and animates it; the subclasses read the touches and say which ones may
 * drag.
 */
public abstract class DraggableDrawer extends MenuDrawer {

	/** 最长动画时间(毫秒) */
	private static final int MAX_ANIMATION_DURATION = 600;
	/** 视为已关闭的偏移(dp) */
	private static final int CLOSE_ENOUGH_DP = 3;

	protected float mOffsetPixels;// 内容当前偏移
	protected boolean mIsDragging;// 是否正在拖动
	protected float mInitialMotionX;
	protected float mInitialMotionY;
	protected float mLastMotionX;
	protected float mLastMotionY;
	protected int mTouchSlop;
	protected int mMaxVelocity;
	protected VelocityTracker mVelocityTracker;// 由子类按需创建

	private Scroller mScroller;
	private int mCloseEnough;
	private boolean mLayerTypeHardware;

	/**
	 * Moves the offset one animation frame on, until the scroller ends.
	 */
	private final Runnable mDragRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run steps once and, while the scroller has not reached its end, posts this same
			// runnable again for the next frame.
			postAnimationInvalidate();
		}
	};

	DraggableDrawer(Activity activity, int dragMode) {
		super(activity, dragMode);
		initDraggable(activity);
	}

	public DraggableDrawer(Context context) {
		super(context);
		initDraggable(context);
	}

	public DraggableDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDraggable(context);
	}

	public DraggableDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDraggable(context);
	}

	private void initDraggable(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
		mScroller = new Scroller(context, new SmoothInterpolator());
		// 3 dp in pixels, truncated: at density 2 this is 6, at 1.5 it is 4.
		mCloseEnough = (int) (CLOSE_ENOUGH_DP * getResources().getDisplayMetrics().density);
	}

	@Override
	public void toggleMenu(boolean animate) {
		// Opening counts as open, so a toggle during opening closes; closing counts as closed, so
		// a toggle during closing opens again.
		if (mDrawerState == STATE_OPEN || mDrawerState == STATE_OPENING) {
			closeMenu(animate);
		} else {
			openMenu(animate);
		}
	}

	@Override
	public boolean isMenuVisible() {
		return mMenuVisible;
	}

	@Override
	public void setMenuSize(int size) {
		mMenuSize = size;
		mMenuSizeSet = true;
		// An open or opening drawer jumps to the new size at once, without animation.
		if (mDrawerState == STATE_OPEN || mDrawerState == STATE_OPENING) {
			setOffsetPixels(mMenuSize);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public void setTouchMode(int mode) {
		if (mTouchMode != mode) {
			mTouchMode = mode;
			updateTouchAreaSize();
		}
	}

	@Override
	public void setTouchBezelSize(int size) {
		mTouchBezelSize = size;
		updateTouchAreaSize();
	}

	/**
	 * Sets the width, from the menu's edge, where a drag may open the menu.
	 */
	protected void updateTouchAreaSize() {
		if (mTouchMode == TOUCH_MODE_BEZEL) {
			mTouchSize = mTouchBezelSize;
		} else if (mTouchMode == TOUCH_MODE_FULLSCREEN) {
			// getMeasuredWidth is 0 before the first measure pass, so a full-screen area set then
			// is 0 wide.
			mTouchSize = getMeasuredWidth();
		} else {
			mTouchSize = 0;
		}
	}

	/**
	 * Moves the content to offsetPixels; the menu counts as visible while the offset is not 0.
	 */
	protected void setOffsetPixels(float offsetPixels) {
		// Compared as whole pixels: going from 10.2 to 10.7 stores the float but calls no hook,
		// while going from 10.7 to 11.1 does.
		final int oldOffset = (int) mOffsetPixels;
		final int newOffset = (int) offsetPixels;
		mOffsetPixels = offsetPixels;
		if (newOffset != oldOffset) {
			onOffsetPixelsChanged(newOffset);
			// Set after the hook, so onOffsetPixelsChanged still sees the previous visibility.
			mMenuVisible = newOffset != 0;
		}
	}

	/**
	 * @return true when the offset is within a few dp of closed
	 */
	protected boolean isCloseEnough() {
		return Math.abs(mOffsetPixels) <= mCloseEnough;
	}

	/**
	 * Moves the offset to position, in an animation unless animate is false. With a fling
	 * velocity the animation takes about four times as long as the fling would; without one it
	 * takes a share of MAX_ANIMATION_DURATION for the share of the menu it crosses.
	 */
	protected void animateOffsetTo(int position, int velocity, boolean animate) {
		endDrag();
		endPeek();
		final int startX = (int) mOffsetPixels;
		final int dx = position - startX;
		// With no distance or no animation the offset jumps; the state is closed only for position
		// 0, and any other target counts as open.
		if (dx == 0 || !animate) {
			setOffsetPixels(position);
			setDrawerState(position == 0 ? STATE_CLOSED : STATE_OPEN);
			stopLayerTranslation();
			return;
		}

		int duration;
		// Only the speed counts; the direction comes from dx.
		velocity = Math.abs(velocity);
		if (velocity > 0) {
			// E.g. dx 300 at 3000 px/s takes 0.1 s, so 100 ms, and times 4 gives 400 ms; at 1000
			// px/s it would be 1200, cut to 600 below.
			duration = 4 * Math.round(1000.f * Math.abs((float) dx / velocity));
		} else {
			// E.g. dx 150 of a 300 px menu gives half of 600, so 300 ms. A menu size of 0 makes
			// the ratio infinite, and the cast then the cap give 600.
			duration = (int) (MAX_ANIMATION_DURATION * Math.abs((float) dx / mMenuSize));
		}
		duration = Math.min(duration, MAX_ANIMATION_DURATION);

		// Opening when moving toward a larger offset, closing otherwise.
		setDrawerState(dx > 0 ? STATE_OPENING : STATE_CLOSING);
		mScroller.startScroll(startX, 0, dx, 0, duration);
		startLayerTranslation();
		postAnimationInvalidate();
	}

	private void postAnimationInvalidate() {
		// computeScrollOffset returns false once the scroller has finished, which leads straight
		// to completeAnimation.
		if (mScroller.computeScrollOffset()) {
			final int x = mScroller.getCurrX();
			if (x != (int) mOffsetPixels) {
				setOffsetPixels(x);
			}
			// Posts again only while short of the final position, so the last step is always taken
			// by completeAnimation.
			if (x != mScroller.getFinalX()) {
				postOnAnimation(mDragRunnable);
				return;
			}
		}
		completeAnimation();
	}

	private void completeAnimation() {
		// Aborting marks the scroller finished; the offset then snaps to the target, whatever
		// frame was drawn last.
		mScroller.abortAnimation();
		final int finalX = mScroller.getFinalX();
		setOffsetPixels(finalX);
		setDrawerState(finalX == 0 ? STATE_CLOSED : STATE_OPEN);
		stopLayerTranslation();
	}

	/**
	 * Stops a running offset animation where it is.
	 */
	protected void stopAnimation() {
		// Removing the pending frame keeps it from running after the abort; the offset and the
		// drawer state stay as they are.
		removeCallbacks(mDragRunnable);
		mScroller.abortAnimation();
		stopLayerTranslation();
	}

	/**
	 * Ends a peek. Nothing in the app starts one, so there is none to end.
	 */
	protected void endPeek() {
	}

	/**
	 * Draws both containers from hardware layers while they move.
	 */
	protected void startLayerTranslation() {
		// The flag keeps the layer type from being set twice; without hardware acceleration
		// nothing changes.
		if (!mLayerTypeHardware && isHardwareAccelerated()) {
			mLayerTypeHardware = true;
			mContentContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			mMenuContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	private void stopLayerTranslation() {
		if (mLayerTypeHardware) {
			mLayerTypeHardware = false;
			mContentContainer.setLayerType(View.LAYER_TYPE_NONE, null);
			mMenuContainer.setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}

	/**
	 * Ends a drag and drops its velocity tracker.
	 */
	protected void endDrag() {
		mIsDragging = false;
		// The tracker is null when no drag created one; once recycled it must not be used again,
		// so the field is cleared.
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * @return true when the touch is on the content, not on the shown menu
	 */
	protected abstract boolean isContentTouch(MotionEvent ev);

	/**
	 * @return true when a drag may start from this down event
	 */
	protected abstract boolean onDownAllowDrag(MotionEvent ev);

	/**
	 * @param delta movement along the drag axis since the last event
	 * @return true when this move may start a drag
	 */
	protected abstract boolean onMoveAllowDrag(MotionEvent ev, float delta);

	/**
	 * Applies a drag movement of delta to the offset.
	 */
	protected abstract void onMoveEvent(float delta);

	/**
	 * Settles the drawer when the finger lifts.
	 */
	protected abstract void onUpEvent(MotionEvent ev);

	/**
	 * Moves the views to the new offset.
	 */
	protected abstract void onOffsetPixelsChanged(int offsetPixels);
}
