/*
 * Dot indicator sized to fit its dots. onMeasure and onDraw compute the same row width from count,
 * radius and spacing, so the drawn row is centred in whatever size the parent grants.
 * setRoundCount resets the current dot and asks for a new measure, while setCurrentPosition only
 * redraws.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of round dots under the face pages, one per page, centred; the dot of the current page is
 * drawn darker.
 */
public class CustomIndicator extends View {

	/** 当前页圆点的颜色 */
	private static final int COLOR_SELECTED = 0xFF808080;
	/** 其他页圆点的颜色 */
	private static final int COLOR_NORMAL = 0xFFD3D3D3;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mRoundCount;// 圆点个数
	private int mCurrentPosition;// 当前页
	private float mRadius;// 圆点半径
	private float mSpace;// 圆点间距

	public CustomIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		// At density 2 the radius is 6 px and the spacing 20 px.
		mRadius = 3 * density;
		mSpace = 10 * density;
	}

	/**
	 * @param count number of dots (face pages); the first one becomes current
	 */
	public void setRoundCount(int count) {
		mRoundCount = count;
		mCurrentPosition = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * @param position page whose dot is highlighted
	 */
	public void setCurrentPosition(int position) {
		mCurrentPosition = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For 4 dots at density 2 the width is 4·12 + 3·20 = 108 px plus padding; Math.max keeps
		// zero dots at zero width.
		int width = (int) (mRoundCount * 2 * mRadius + Math.max(mRoundCount - 1, 0) * mSpace)
				+ getPaddingLeft() + getPaddingRight();
		int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float rowWidth = mRoundCount * 2 * mRadius + Math.max(mRoundCount - 1, 0) * mSpace;
		// x starts at the centre of the first dot, one radius in from the row's left edge.
		float x = (getWidth() - rowWidth) / 2 + mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mRoundCount; i++) {
			// A current position outside 0..count-1 leaves every dot in the normal color.
			mPaint.setColor(i == mCurrentPosition ? COLOR_SELECTED : COLOR_NORMAL);
			canvas.drawCircle(x, y, mRadius, mPaint);
			x += 2 * mRadius + mSpace;
		}
	}
}
