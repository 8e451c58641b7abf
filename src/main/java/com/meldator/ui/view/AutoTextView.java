/*
 * Draws text justified to the view's width. On the first layout the text is broken into lines by
 * measured character widths, and each wrapped line gets extra per-character spacing that fills the
 * leftover width. The view height is then set to the line height times the line count. The first
 * onDraw after splitting renders all lines into a bitmap, and every later draw only copies that
 * cached bitmap, so later text changes are not redrawn.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@RemoteViews.RemoteView
public class AutoTextView extends TextView {

	private Paint mPaint;
	private List<String> mLines = new ArrayList<String>();
	private int mHeight;
	private List<Float> charWidtheSpace = new ArrayList<Float>();
	int heightMode;
	private boolean isInitHeight = false;

	private List<Float> charWidthes = new ArrayList<Float>();
	private boolean isInitDraw = false;
	private Bitmap bitmap;
	private int textShowWidth;

	public AutoTextView(Context context) {
		super(context);
		init();
	}

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The paint copies color, size and typeface once, at construction; later style changes on the
	 * TextView do not reach it.
	 */
	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(getCurrentTextColor());
		mPaint.setTextSize(getTextSize());
		mPaint.setTypeface(getTypeface());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		heightMode = MeasureSpec.getMode(heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		// Lines are split only on the first layout, using the width inside the padding at that
		// moment.
		if (!isInitHeight) {
			isInitHeight = true;
			textShowWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
			splitLines();
			isInitDraw = true;

		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void splitLines() {
		float drawedWidth = 0;
		mLines.clear();
		charWidtheSpace.clear();
		String mText = getText().toString();
		if (mText != null) {
			int len = mText.length();
			char[] textCharArray = mText.toCharArray();
			float charWidth;
			int index = 0;
			for (int i = 0; i < textCharArray.length; i++) {
				charWidth = mPaint.measureText(textCharArray, i, 1);
				charWidthes.add(charWidth);
				// The last character closes the final line; it and lines ending at a newline get
				// zero spacing, so they are drawn as plain strings.
				if (i == textCharArray.length - 1) {
					mLines.add(mText.substring(index,
							Math.min(len, i + 1)));
					charWidtheSpace.add((float) 0);
					index = i;
					drawedWidth = 0;
				} else if (textCharArray[i] == '\n') {
					mLines.add(mText.substring(index,
							Math.min(len, i)));
					charWidtheSpace.add((float) 0);
					index = i;
					drawedWidth = 0;
				} else {
					// A character that no longer fits ends the line before it; e.g. a width of 300
					// with 290 used by 10 characters adds 1 px after each character.
					if (textShowWidth - drawedWidth < charWidth) {
						String lineText = mText.substring(index,
								Math.min(len, i));
						mLines.add(lineText);
						index = i;

						// spread the remaining width evenly over the line's characters
						if (index != textCharArray.length - 1
								&& textShowWidth - drawedWidth > 0) {
							charWidtheSpace.add((mLines.size() - 1),
									(textShowWidth - drawedWidth)
											/ lineText.length());
						} else {
							charWidtheSpace.add((float) 0);
						}
						drawedWidth = 0;

					}
					drawedWidth += charWidth;
				}
			}
			resetHeight();
		}
	}

	private void resetHeight() {
		// For 3 lines with a 40 px line height, the view is fixed at 120 px.
		mHeight = getLineHeight() * mLines.size();
		 setHeight(mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		System.currentTimeMillis();
		Drawable backgroudDrawable = getBackground();
		if (backgroudDrawable != null) {
			backgroudDrawable.draw(canvas);
		}
		canvas.save();

		// The bitmap is rendered only once after splitLines; later draws reuse it unchanged.
		if (isInitDraw) {
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bitmap);

			float drawY = 0;
			float drawX;
			int index = 0;
			char[] drawCharArray;
			float charWidth = 0;
			for (int i = 0; i < mLines.size(); i++) {
				if (i == 0) {
					// The first baseline sits one text size below the top; each later line adds
					// the line height, and baselines past mHeight are skipped.
					drawY = getTextSize();
				} else {
					drawY += getLineHeight();
				}
				if (drawY <= mHeight) {
					if (charWidtheSpace.get(i) == 0) {
						bitmapCanvas.drawText(mLines.get(i),
								0 + this.getCompoundPaddingLeft(), drawY,
								mPaint);

						// index still advances past plain lines so charWidthes stays aligned with
						// the characters of later justified lines.
						index += mLines.get(i).length();
					} else {
						drawCharArray = mLines.get(i).toCharArray();
						drawX = 0;
						for (int j = 0; j < drawCharArray.length; j++) {
							if (j == 0) {
								drawX = this.getCompoundPaddingLeft();
							} else {
								// Each character starts after the previous one's measured width
								// plus the line's extra spacing.
								drawX += charWidtheSpace.get(i) + charWidth;
							}
							charWidth = charWidthes.get(index++);
							bitmapCanvas.drawText(
									drawCharArray[j] + "", drawX, drawY, mPaint);

						}
					}
				}
			}
			isInitDraw = false;
		}

		canvas.drawBitmap(bitmap, 0, 0, new Paint());

		canvas.restore();
	}
}
