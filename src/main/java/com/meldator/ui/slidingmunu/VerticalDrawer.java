/*
 * Adds vertical drag handling to a drawer whose state and motion live in the DraggableDrawer
 * superclass. It sizes the menu and content children, decides when a vertical swipe takes over
 * touch events, and feeds drag distances to onMoveEvent. onInterceptTouchEvent and onTouchEvent
 * share the last and initial motion coordinates, mIsDragging and the velocity tracker, so a
 * gesture that starts in one continues in the other. A drag only begins once movement is mostly
 * vertical and passes the touch slop.
 */
package com.meldator.ui.slidingmunu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public abstract class VerticalDrawer extends DraggableDrawer {

	VerticalDrawer(Activity activity, int dragMode) {
		super(activity, dragMode);
	}

	public VerticalDrawer(Context context) {
		super(context);
	}

	public VerticalDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		if (widthMode != MeasureSpec.EXACTLY
				|| heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"Must measure with an exact size");
		}

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Unless a menu size was set explicitly, it defaults to a quarter of the height, e.g. a
		// height of 800 px gives 200 px.
		if (!mMenuSizeSet) {
			mMenuSize = (int) (height * 0.25f);
		}

		// An offset of -1 triggers an unanimated openMenu before the children are measured.
		if (mOffsetPixels == -1) {
			openMenu(false);
		}

		int menuWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0,
				width);
		int menuHeightMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0,
				mMenuSize);
		mMenuContainer.measure(menuWidthMeasureSpec, menuHeightMeasureSpec);

		int contentWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0,
				width);
		int contentHeightMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0,
				height);
		mContentContainer.measure(contentWidthMeasureSpec,
				contentHeightMeasureSpec);

		setMeasuredDimension(width, height);
		updateTouchAreaSize();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// A tap while the menu is visible and isCloseEnough holds snaps the drawer fully closed,
		// cancelling any running animation or peek.
		if (action == MotionEvent.ACTION_DOWN && mMenuVisible) {
			if (isCloseEnough()) {
				setOffsetPixels(0);
				stopAnimation();
				endPeek();
				setDrawerState(STATE_CLOSED);
			}
		}

		boolean intercept = false;
		// Touches on the content while the menu shows are always intercepted by this view.
		if (mMenuVisible && isContentTouch(ev)) {
			intercept = true;
		} else {
			if (mTouchMode == TOUCH_MODE_NONE) {
				intercept = false;
			} else if (action != MotionEvent.ACTION_DOWN && mIsDragging) {
				intercept = true;
			} else {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					mLastMotionX = mInitialMotionX = ev.getX();
					mLastMotionY = mInitialMotionY = ev.getY();
					boolean allowDrag = onDownAllowDrag(ev);
					if (allowDrag) {
						setDrawerState(mMenuVisible ? STATE_OPEN : STATE_CLOSED);
						stopAnimation();
						endPeek();
						mIsDragging = false;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					float x = ev.getX();
					float dx = x - mLastMotionX;
					float xDiff = Math.abs(dx);
					float y = ev.getY();
					float dy = y - mLastMotionY;
					float yDiff = Math.abs(dy);

					// A move starts a drag only when vertical travel exceeds the touch slop,
					// outweighs horizontal travel, and onMoveAllowDrag agrees.
					if (yDiff > mTouchSlop && yDiff > xDiff) {
						allowDrag = onMoveAllowDrag(ev, dy);
						if (allowDrag) {
							setDrawerState(STATE_DRAGGING);
							mIsDragging = true;

							mLastMotionX = x;
							mLastMotionY = y;
						}
					}
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Releasing past half the menu size opens, otherwise closes: with a 200 px
					// menu an offset of 120 opens and 80 closes.
					if (Math.abs(mOffsetPixels) > mMenuSize / 2) {
						openMenu();
					} else {
						closeMenu();
					}
					break;
				}

				// The tracker is created lazily and fed every event seen here; onTouchEvent keeps
				// adding to the same tracker.
				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}
				mVelocityTracker.addMovement(ev);

				intercept = mIsDragging;
			}
		}

		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With the menu hidden and touch mode none, the event is declined so it can reach other
		// views.
		if (!mMenuVisible && mTouchMode == TOUCH_MODE_NONE) {
			return false;
		}

		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		float x, y, dx, dy, xDiff, yDiff;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = mInitialMotionY = ev.getY();
			boolean allowDrag = onDownAllowDrag(ev);
			if (allowDrag) {
				stopAnimation();
				endPeek();
				startLayerTranslation();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (!mIsDragging) {
				x = ev.getX();
				dx = x - mLastMotionX;
				xDiff = Math.abs(dx);
				y = ev.getY();
				dy = y - mLastMotionY;
				yDiff = Math.abs(dy);

				if (yDiff > mTouchSlop && yDiff > xDiff) {
					allowDrag = onMoveAllowDrag(ev, dy);
					if (allowDrag) {
						setDrawerState(STATE_DRAGGING);
						mIsDragging = true;

						// The last Y is reset to the slop boundary so the slop distance is not
						// applied as movement: starting at 100 with slop 16 and moving to 130 sets
						// it to 116, and the block below passes dy 14.
						mLastMotionY = y - mInitialMotionY > 0 ? mInitialMotionY
								+ mTouchSlop
								: mInitialMotionY - mTouchSlop;
					}
				}
			}
			if (mIsDragging) {
				startLayerTranslation();
				y = ev.getY();
				dy = y - mLastMotionY;

				mLastMotionY = y;

				onMoveEvent(dy);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onUpEvent(ev);
			break;
		}
		// Every event that gets past the early return is consumed.
		return true;
	}

}
