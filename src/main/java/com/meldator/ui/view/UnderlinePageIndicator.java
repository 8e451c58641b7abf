/*
 * Draws a one-page-wide bar that tracks a bound ViewPager. The indicator installs itself as the
 * pager's page-change listener and records the page and fractional offset from onPageScrolled and
 * onPageSelected. onDraw turns those two values into drawable bounds. Fading is a self-reposting
 * runnable that lowers mAlpha by FADE_STEP every FADE_FRAME ms after FADE_DELAY, and every scroll
 * cancels it and restores full alpha. Pager events are passed on to an optional outer listener,
 * and setViewPager must come before setCurrentItem, which uses the pager.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Underline under the title bar's two segments. The line is one page wide (width / page count) and
 * follows the bound ViewPager's scroll. With fades on, it fades out after the pager comes to rest
 * and shows again on the next scroll.
 */
public class UnderlinePageIndicator extends View implements PageIndicator {

	/** 停止滑动后开始淡出前的等待时间(毫秒) */
	private static final int FADE_DELAY = 300;
	/** 淡出的每一步间隔(毫秒) */
	private static final int FADE_FRAME = 30;
	/** 每一步减少的透明度 */
	private static final int FADE_STEP = 20;

	private ViewPager mViewPager;
	/**
	 * Receives every pager event after the indicator has updated itself, because setViewPager
	 * takes the pager's single listener slot for the indicator.
	 */
	private ViewPager.OnPageChangeListener mListener;
	private Drawable mSelectedDrawable;
	private boolean mFades = true;
	/**
	 * Current opacity from 0 to 255; only the fade runnable lowers it, and Math.max keeps it from
	 * going below 0.
	 */
	private int mAlpha = 0xFF;
	/**
	 * The last scroll state the pager reported; onPageSelected uses it to tell a jump from a
	 * swipe.
	 */
	private int mScrollState;
	/**
	 * The page the line's left edge sits on, together with mPositionOffset, the 0..1 fraction of
	 * the way to the next page.
	 */
	private int mCurrentPage;
	private float mPositionOffset;

	/**
	 * One fade step per run. With the default constants alpha goes 255, 235, … and reaches 0 after
	 * 13 steps (390 ms after the 300 ms delay), then it stops reposting.
	 */
	private final Runnable mFadeRunnable = new Runnable() {
		@Override
		public void run() {
			// Ignores a step that was already queued if fading is now off.
			if (!mFades) {
				return;
			}
			mAlpha = Math.max(mAlpha - FADE_STEP, 0);
			invalidate();
			if (mAlpha > 0) {
				postDelayed(this, FADE_FRAME);
			}
		}
	};

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param fades false keeps the line always shown
	 */
	public void setFades(boolean fades) {
		// Any change resets to full opacity and cancels a pending fade. Turning fades on also
		// schedules a fresh fade, so a resting line disappears without needing a scroll.
		if (fades != mFades) {
			mFades = fades;
			removeCallbacks(mFadeRunnable);
			mAlpha = 0xFF;
			if (fades) {
				postDelayed(mFadeRunnable, FADE_DELAY);
			}
			invalidate();
		}
	}

	/**
	 * @param resId drawable the line is drawn with
	 */
	public void setSelectedDrable(int resId) {
		// onDraw draws nothing until a drawable is set here, so this call is needed for the line
		// to appear at all.
		mSelectedDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null || mSelectedDrawable == null) {
			return;
		}
		final int count = mViewPager.getAdapter().getCount();
		// Guards the float division below, where zero pages would give an infinite page width.
		if (count == 0) {
			return;
		}
		final int paddingLeft = getPaddingLeft();
		// Example: width 720 with no padding and 2 pages gives pageWidth 360; at page 0 with
		// offset 0.5, left is 180, so the line spans 180..540.
		final float pageWidth = (getWidth() - paddingLeft - getPaddingRight()) / (float) count;
		final float left = paddingLeft + pageWidth * (mCurrentPage + mPositionOffset);
		mSelectedDrawable.setBounds((int) left, getPaddingTop(), (int) (left + pageWidth),
				getHeight() - getPaddingBottom());
		// Alpha is applied on every draw because the fade only changes mAlpha and invalidates.
		mSelectedDrawable.setAlpha(mAlpha);
		mSelectedDrawable.draw(canvas);
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		// Rebinding the same pager does nothing, so the current position is not reset.
		if (mViewPager == viewPager) {
			return;
		}
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		mPositionOffset = 0;
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs a bound pager; mCurrentPage is set here too, so the line moves on the next draw
		// without waiting for a pager callback.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPositionOffset = positionOffset;
		if (mFades) {
			// A scroll shows the line again; it fades once the pager is at rest.
			removeCallbacks(mFadeRunnable);
			mAlpha = 0xFF;
			// A zero pixel offset means the pager sits exactly on a page. Only then is the fade
			// scheduled; every intermediate scroll frame cancels it again.
			if (positionOffsetPixels == 0) {
				postDelayed(mFadeRunnable, FADE_DELAY);
			}
		}
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			// Selected without a scroll (setCurrentItem without smooth scroll): jump there.
			mCurrentPage = position;
			mPositionOffset = 0;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
