/*
 * Computes the height left for a screen's stretching area. It starts from the window's visible
 * frame, walks down nested vertical LinearLayouts from the content root following the first
 * visible weighted child, and subtracts the measured heights of that child's visible siblings.
 */
package com.meldator.ui.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ViewUtil {

	/**
	 * 获取应用内容区域的高度: the height the screen's stretching part (the innermost view with a
	 * layout weight, e.g. the chat list area) gets in the visible window (without the status bar
	 * and the soft keyboard), once the rows stacked with it (title bar, input row, a panel just
	 * shown) have their own heights.
	 * @param activity
	 * @return 高度(像素)
	 */
	public static int getAppContentHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// Example: frame top 50 and bottom 1280 give 1230; a 100 px title row and an 80 px input
		// row in the same column then leave 1050.
		int height = frame.bottom - frame.top;
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The walk ends at the first view that is not a vertical LinearLayout, or when a column
		// has no visible weighted child and view stays null.
		while (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.VERTICAL) {
			LinearLayout column = (LinearLayout) view;
			view = null;
			for (int i = 0; i < column.getChildCount(); i++) {
				View child = column.getChildAt(i);
				if (child.getVisibility() == View.GONE) {
					continue;
				}
				// Only the first weighted child is followed; later weighted children are
				// subtracted like fixed rows.
				if (((LinearLayout.LayoutParams) child.getLayoutParams()).weight > 0 && view == null) {
					view = child;
				} else {
					// Measures each row at the column's width with unbounded height, so it reports
					// its wanted height even if it has not been laid out yet.
					child.measure(View.MeasureSpec.makeMeasureSpec(column.getWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					height -= child.getMeasuredHeight();
				}
			}
		}
		return height;
	}
}
