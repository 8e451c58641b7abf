/*
 * Compound title bar that inflates one layout into itself and keeps references to its buttons,
 * titles and indicator, found by id. The setters switch between two pairs of views that never show
 * together. The single title alternates with the two segments, and the right image button with the
 * right text button. Each call shows one view of a pair and hides the other. Selecting a segment
 * sets the selected state and text color of both segments at once, so exactly one reads as
 * selected.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlero.vphone.R;

/**
 * Title bar of every screen, from layout_title_bar: a left button (back by default), either a
 * single centred title or two segments with an underline indicator, and on the right an image
 * button or a text button. The listeners are set straight on btn_title_left and btn_title_right,
 * so callers can switch on those ids.
 */
public class TitleBar extends RelativeLayout {

	/** 选中的分段标题颜色 */
	private static final int MID_SELECTED_COLOR = 0xFFFFFFFF;
	/** 未选中的分段标题颜色 */
	private static final int MID_NORMAL_COLOR = 0xB3FFFFFF;

	private Button btnLeft;// 左边按钮
	private Button btnRight;// 右边图片按钮
	private TextView tvRight;// 右边文字按钮
	private TextView tvTitle;// 标题
	private View layoutMid;// 两段标题
	private TextView tvMidLeft;
	private TextView tvMidRight;
	private UnderlinePageIndicator indicator;// 两段标题下的指示线

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTitleBar(context);
	}

	private void initTitleBar(Context context) {
		// The views are inflated inside this bar, so the lookups below find them here.
		LayoutInflater.from(context).inflate(R.layout.layout_title_bar, this, true);
		btnLeft = (Button) findViewById(R.id.btn_title_left);
		btnRight = (Button) findViewById(R.id.btn_title_right);
		tvRight = (TextView) findViewById(R.id.tv_title_bar_right);
		tvTitle = (TextView) findViewById(R.id.tv_title_bar_name);
		layoutMid = findViewById(R.id.ll_title_bar_mid);
		tvMidLeft = (TextView) findViewById(R.id.tv_title_bar_mid_left);
		tvMidRight = (TextView) findViewById(R.id.tv_title_bar_mid_right);
		indicator = (UnderlinePageIndicator) findViewById(R.id.indicator_title_bar);
	}

	/**
	 * Shows the single centred title and hides the two segments.
	 */
	public void setTitleName(String title) {
		tvTitle.setText(title);
		tvTitle.setVisibility(View.VISIBLE);
		layoutMid.setVisibility(View.GONE);
	}

	/**
	 * Shows the two segments in place of the single title.
	 */
	public void setMidTitle(String left, String right) {
		tvMidLeft.setText(left);
		tvMidRight.setText(right);
		layoutMid.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.GONE);
	}

	public void setSelectedMidLeft() {
		setMidSelected(true);
	}

	public void setSelectedMidRight() {
		setMidSelected(false);
	}

	private void setMidSelected(boolean left) {
		tvMidLeft.setSelected(left);
		// The unselected segment keeps white at reduced alpha, dimmer than the selected one.
		tvMidLeft.setTextColor(left ? MID_SELECTED_COLOR : MID_NORMAL_COLOR);
		tvMidRight.setSelected(!left);
		tvMidRight.setTextColor(left ? MID_NORMAL_COLOR : MID_SELECTED_COLOR);
	}

	public void setMidTitleLeftOnClickListener(View.OnClickListener listener) {
		tvMidLeft.setOnClickListener(listener);
	}

	public void setMidTitleRightOnClickListener(View.OnClickListener listener) {
		tvMidRight.setOnClickListener(listener);
	}

	/**
	 * @return the underline under the two segments
	 */
	public UnderlinePageIndicator getIndicator() {
		return indicator;
	}

	/**
	 * Shows the left button with the image resId in place of its word.
	 */
	public void setBtnLeft(int resId) {
		// The text is cleared, so the button's word is not drawn over the image.
		btnLeft.setText(null);
		btnLeft.setBackgroundResource(resId);
		btnLeft.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the right image button with resId, in place of the text button.
	 */
	public void setBtnRight(int resId) {
		btnRight.setText(null);
		btnRight.setBackgroundResource(resId);
		btnRight.setVisibility(View.VISIBLE);
		tvRight.setVisibility(View.GONE);
	}

	public void setBtnLeftOnClickListener(View.OnClickListener listener) {
		btnLeft.setOnClickListener(listener);
	}

	public void setBtnRightOnClickListener(View.OnClickListener listener) {
		btnRight.setOnClickListener(listener);
	}

	public void showBtnLeft() {
		btnLeft.setVisibility(View.VISIBLE);
	}

	public void hideBtnLeft() {
		// INVISIBLE keeps the left button's space in the layout, while hideBtnRight uses GONE and
		// frees it.
		btnLeft.setVisibility(View.INVISIBLE);
	}

	public void showBtnRight() {
		btnRight.setVisibility(View.VISIBLE);
	}

	public void hideBtnRight() {
		btnRight.setVisibility(View.GONE);
	}

	public View getBtnRight() {
		return btnRight;
	}

	/**
	 * Shows the right text button with text, in place of the image button.
	 */
	public void setTvRight(String text) {
		tvRight.setText(text);
		tvRight.setVisibility(View.VISIBLE);
		// With the image button hidden, clicks on the right side reach only the listener set
		// through setTvRightOnClickListener.
		btnRight.setVisibility(View.GONE);
	}

	public void setTvRightOnClickListener(View.OnClickListener listener) {
		tvRight.setOnClickListener(listener);
	}
}
