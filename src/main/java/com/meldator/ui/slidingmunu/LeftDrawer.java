/*
 * Slides the content container right to uncover a fixed menu on the left. Touches reach
 * onInterceptTouchEvent first, which records the down point and claims the gesture once a
 * horizontal step past the slop passes onMoveAllowDrag. onTouchEvent then feeds each move's delta
 * to onMoveEvent, and the release goes to onUpEvent, which settles the offset by finger velocity.
 * Both touch methods share the initial and last motion coordinates, the dragging flag and one
 * velocity tracker. A down event must pass through one of them before its moves mean anything.
 */
package com.meldator.ui.slidingmunu;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * Drawer with the menu on the left. The menu lies still under the content, and the content moves
 * right by the offset to uncover it. A gesture is claimed only when horizontal movement outweighs
 * vertical.
 */
public class LeftDrawer extends DraggableDrawer {

	LeftDrawer(Activity activity, int dragMode) {
		super(activity, dragMode);
	}

	@Override
	public void openMenu(boolean animate) {
		// The offset goes to the full menu width with zero velocity; the offset is the one value
		// that layout, drawing and touch all read.
		animateOffsetTo(mMenuSize, 0, animate);
	}

	@Override
	public void closeMenu(boolean animate) {
		animateOffsetTo(0, 0, animate);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// With a 1080 px wide view the default menu is 864 px.
		if (!mMenuSizeSet) {
			// 默认菜单宽度为宽度的80%
			mMenuSize = (int) (width * 0.8f);
		}

		// Both containers get exact sizes: the menu gets its own width and the content the full
		// view, so the content covers the whole drawer and the menu lies only under its left part.
		mMenuContainer.measure(MeasureSpec.makeMeasureSpec(mMenuSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mContentContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		setMeasuredDimension(width, height);
		// Runs on every measure pass, after mMenuSize is final for that pass.
		updateTouchAreaSize();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int height = b - t;
		// The menu is pinned at the left edge, mMenuSize wide, so an offset of mMenuSize uncovers
		// it exactly.
		mMenuContainer.layout(0, 0, mMenuSize, height);
		// The content keeps its place; its translation carries the offset.
		mContentContainer.layout(0, 0, r - l, height);
	}

	@Override
	protected void onOffsetPixelsChanged(int offsetPixels) {
		// Translation shifts the drawn content without a new layout pass, so each drag step needs
		// no remeasure.
		mContentContainer.setTranslationX(offsetPixels);
		// A closed menu is hidden, so nothing of it shows through the content.
		mMenuContainer.setVisibility(offsetPixels == 0 ? INVISIBLE : VISIBLE);
		// Redraws so that dispatchDraw moves the shadow along with the new offset.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		final int offsetPixels = (int) mOffsetPixels;
		if (mDropShadowEnabled && offsetPixels != 0) {
			// The shadow is a strip mDropShadowSize wide that ends at the content's left edge.
			// With offset 300 and size 18 its bounds run from 282 to 300, so it falls on the
			// uncovered menu.
			mDropShadowDrawable.setBounds(offsetPixels - mDropShadowSize, 0, offsetPixels, getHeight());
			mDropShadowDrawable.draw(canvas);
		}
	}

	@Override
	protected boolean isContentTouch(MotionEvent ev) {
		// Anything right of the content's current left edge counts as a content touch; at offset 0
		// that is almost every touch.
		return ev.getX() > mOffsetPixels;
	}

	@Override
	protected boolean onDownAllowDrag(MotionEvent ev) {
		// From a closed menu, a drag may start only inside the touch strip at the left edge. From
		// an open menu, it may start only on the uncovered content.
		return (!mMenuVisible && mInitialMotionX <= mTouchSize)
				|| (mMenuVisible && mInitialMotionX >= mOffsetPixels);
	}

	@Override
	protected boolean onMoveAllowDrag(MotionEvent ev, float dx) {
		// Same rule as onDownAllowDrag, but a closed menu also needs rightward motion (dx > 0), so
		// a leftward swipe from the edge is not taken.
		return (!mMenuVisible && mInitialMotionX <= mTouchSize && dx > 0)
				|| (mMenuVisible && mInitialMotionX >= mOffsetPixels);
	}

	@Override
	protected void onMoveEvent(float dx) {
		// The offset is clamped to 0..mMenuSize, so dragging past either end pins the content:
		// offset 850 plus dx 30 with an 864 px menu stays at 864.
		setOffsetPixels(Math.min(Math.max(mOffsetPixels + dx, 0), mMenuSize));
	}

	@Override
	protected void onUpEvent(MotionEvent ev) {
		if (mIsDragging) {
			// The drawer settles toward the side the finger was moving to.
			mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
			// Velocity is in pixels per second, capped at mMaxVelocity, and is handed on to the
			// animation as its starting speed.
			final int xVelocity = (int) mVelocityTracker.getXVelocity();
			animateOffsetTo(xVelocity > 0 ? mMenuSize : 0, xVelocity, true);
		} else if (mMenuVisible && isContentTouch(ev)) {
			// A tap on the uncovered content closes the menu.
			closeMenu();
		} else {
			endDrag();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// A down event on a menu that is nearly closed snaps it shut first, so the rest of the
		// gesture starts from the closed state.
		if (action == MotionEvent.ACTION_DOWN && mMenuVisible && isCloseEnough()) {
			setOffsetPixels(0);
			stopAnimation();
			setDrawerState(STATE_CLOSED);
		}

		// While the menu shows, touches on the content are always taken, so the content can't be
		// used until the menu closes.
		if (mMenuVisible && isContentTouch(ev)) {
			return true;
		}
		// With touch mode off, a closed menu never intercepts; touches on an open menu's content
		// were already taken above.
		if (mTouchMode == TOUCH_MODE_NONE) {
			return false;
		}
		// Once dragging, every later event of the gesture is taken, so the child views stop
		// getting it.
		if (action != MotionEvent.ACTION_DOWN && mIsDragging) {
			return true;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = mInitialMotionY = ev.getY();
			if (onDownAllowDrag(ev)) {
				setDrawerState(mMenuVisible ? STATE_OPEN : STATE_CLOSED);
				stopAnimation();
				// Clears any earlier drag flag, so this gesture starts undecided.
				mIsDragging = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			final float x = ev.getX();
			final float dx = x - mLastMotionX;
			final float y = ev.getY();
			final float dy = y - mLastMotionY;
			// A drag begins only when the horizontal step is larger than both the touch slop and
			// the vertical step, so vertical scrolling stays with the children.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && onMoveAllowDrag(ev, dx)) {
				setDrawerState(STATE_DRAGGING);
				mIsDragging = true;
				mLastMotionX = x;
				mLastMotionY = y;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// A release or cancel reaching here snaps to the nearer end: with an 864 px menu, an
			// offset above 432 opens it and anything else closes it.
			if (Math.abs(mOffsetPixels) > mMenuSize / 2) {
				openMenu();
			} else {
				closeMenu();
			}
			break;
		}

		// The tracker is created lazily and gets every intercepted event, so onUpEvent measures
		// the speed of the whole gesture.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		// Returning true sends the rest of the gesture to onTouchEvent.
		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A closed, idle drawer with touch mode off leaves the event unhandled.
		if (!mMenuVisible && !mIsDragging && mTouchMode == TOUCH_MODE_NONE) {
			return false;
		}
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = mInitialMotionY = ev.getY();
			if (onDownAllowDrag(ev)) {
				stopAnimation();
				startLayerTranslation();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (!mIsDragging) {
				final float dx = ev.getX() - mLastMotionX;
				final float dy = ev.getY() - mLastMotionY;
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && onMoveAllowDrag(ev, dx)) {
					setDrawerState(STATE_DRAGGING);
					mIsDragging = true;
					// The reference point moves one slop past the initial touch, so the content
					// does not jump by the slop distance.
					mLastMotionX = ev.getX() - mInitialMotionX > 0 ? mInitialMotionX + mTouchSlop
							: mInitialMotionX - mTouchSlop;
				}
			}
			// Also runs on the event that started the drag, so the first delta is measured from
			// the slop-adjusted reference point.
			if (mIsDragging) {
				startLayerTranslation();
				final float x = ev.getX();
				final float dx = x - mLastMotionX;
				mLastMotionX = x;
				onMoveEvent(dx);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onUpEvent(ev);
			break;
		}
		// Every event that gets here is consumed, so the gesture stays with the drawer until it
		// ends.
		return true;
	}
}
