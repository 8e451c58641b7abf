package com.meldator.ui.view;

import android.app.Activity;
import android.graphics.Rect;

public class ViewUtil {

	/**
	 * 获取应用内容区域的高度(窗口可见区域去掉状态栏)
	 * @param activity
	 * @return 高度(像素)
	 */
	public static int getAppContentHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.bottom - frame.top;
	}
}
