/*
 * Chat list with pull-down loading of older messages and double-tap detection. Both run from
 * dispatchTouchEvent, which sees every event before the list and its rows do. The down event
 * records the start point and whether a pull may begin, each move resizes a header text by half
 * the travel, and the release either starts a refresh or hides the header. mIsRefreshing stays
 * true from that release until onRefreshComplete, which blocks a new pull meanwhile. A
 * GestureDetector gets the same events and reports double taps.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Chat message list. Pulling down while the list is at its top shows a header, and releasing it
 * past the threshold asks OnRefreshListener for older messages; the caller then calls
 * onRefreshComplete. A double tap anywhere on the list reports OnDoubleClickListener while
 * recording is on. The rows are not enabled, so both are read from the list's own touches.
 */
public class ChatInfoListView extends ListView {

	/** 下拉刷新接口 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/** 双击接口 */
	public interface OnDoubleClickListener {
		void onDoubleClick();
	}

	private static final String TEXT_PULL = "下拉查看更多消息";
	private static final String TEXT_RELEASE = "松开查看更多消息";
	private static final String TEXT_REFRESHING = "正在加载...";

	private OnRefreshListener mRefreshListener;
	private OnDoubleClickListener mDoubleClickListener;
	private GestureDetector mGestureDetector;
	private TextView mHeaderText;// 下拉时显示的头部
	private boolean mIsOpenRecord = true;// 是否允许双击录音
	private boolean mIsRefreshing;
	private boolean mPullStarted;// 按下时列表在顶部
	private float mDownY;
	private int mPullDistance;
	private int mRefreshDistance;// 松开后刷新所需的下拉距离

	public ChatInfoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp is 180 px at density 3; because the pull is halved below, the finger must travel
		// twice that.
		mRefreshDistance = (int) (60 * getResources().getDisplayMetrics().density);

		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setTextColor(0xFF888888);
		mHeaderText.setVisibility(GONE);
		// The text sits in a wrapper so the hidden header takes no height.
		LinearLayout header = new LinearLayout(context);
		header.addView(mHeaderText, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Made not selectable, so the header does not act as a list item.
		addHeaderView(header, null, false);

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mIsOpenRecord && mDoubleClickListener != null) {
					mDoubleClickListener.onDoubleClick();
				}
				// Returns true for the double tap whether or not a listener ran.
				return true;
			}
		});
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setonDoubleClickListener(OnDoubleClickListener listener) {
		mDoubleClickListener = listener;
	}

	/**
	 * @param isOpen false turns double-tap recording off (the system chat)
	 */
	public void setIsOpenRectord(boolean isOpen) {
		mIsOpenRecord = isOpen;
	}

	/**
	 * Hides the header once the older messages are shown.
	 */
	public void onRefreshComplete() {
		mIsRefreshing = false;
		mHeaderText.setVisibility(GONE);
	}

	private boolean isAtTop() {
		// At the top means the first item is shown and not scrolled above the top padding; an
		// empty list counts as at the top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event, including those the list later uses for scrolling.
		mGestureDetector.onTouchEvent(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPullDistance = 0;
			// A pull can only start at the top, and never while a refresh is pending.
			mPullStarted = !mIsRefreshing && isAtTop();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPullStarted) {
				// Half the finger's travel, so the header follows with some resistance.
				mPullDistance = (int) ((ev.getY() - mDownY) / 2);
				if (mPullDistance > 0 && isAtTop()) {
					mHeaderText.setVisibility(VISIBLE);
					mHeaderText.setText(mPullDistance >= mRefreshDistance ? TEXT_RELEASE : TEXT_PULL);
					// The padding grows with the pull, split above and below the text: a 120 px
					// finger move gives a pull of 60, so 30 px above and 30 px below.
					mHeaderText.setPadding(0, mPullDistance / 2, 0, mPullDistance / 2);
				} else {
					mHeaderText.setVisibility(GONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The decision uses the last pull distance, so moving back under the threshold before
			// release cancels the refresh.
			if (mPullStarted && mPullDistance >= mRefreshDistance && mRefreshListener != null) {
				mIsRefreshing = true;
				mHeaderText.setText(TEXT_REFRESHING);
				mHeaderText.setPadding(0, 0, 0, 0);
				mRefreshListener.onRefresh();
			} else if (!mIsRefreshing) {
				mHeaderText.setVisibility(GONE);
			}
			mPullStarted = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
