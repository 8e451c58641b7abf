/*
 * Shows a three-page swipeable guide of full-screen images and closes it when the user flings left
 * on the last page or presses back. initView builds the three ImageViews and hands them to a
 * ViewPagerAdapter. It also sets a pager touch listener that passes touches to a GestureDetector
 * only on the third page, and that detector's fling callback finishes the activity. Page
 * selections go through changeTab, which records the current page in mCurrentTab. On destroy it
 * records that the guide has been seen and may show a one-time flow hint toast.
 */
package com.meldator.ui.activitys;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;

import com.garlero.vphone.R;
import com.meldator.common.PreferencesUtil;
import com.meldator.ui.adapter.ViewPagerAdapter;
import com.meldator.ui.view.CustomToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎页
 */
public class UserGuideActivity extends BaseActivity {
    private ViewPager mViewPager;
    private ViewPagerAdapter mPagerAdapter;
    private List<View> mViewList = new ArrayList<View>(6);
    private View mPage1;
    private View mPage2;
    private View mPage3;
    /**
     * Starts at PAGE1, so the changeTab(PAGE1) call at the end of initView returns early without
     * moving the pager.
     */
    private int mCurrentTab = PAGE1;
    // 默认为0 页
    private static final int PAGE1 = 0;
    private static final int PAGE2 = 1;
    private static final int PAGE3 = 2;
    private GestureDetector mGestureDetector;

    /**
     * Only onFling acts; the other callbacks return false or do nothing, so the detector consumes
     * no taps, scrolls or presses.
     */
    private OnGestureListener onGestureListener = new OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            boolean flag = false;
            // Closes the guide only from the last page on a leftward fling faster than 100 pixels
            // per second: a velocityX of -150 finishes, while -80 or any rightward fling does not.
            if (mViewPager.getCurrentItem() == PAGE3) {
                /*** 向左滑动*/
                if (velocityX < 0) {
                    if (Math.abs(velocityX) > 100) {
                        /*** 关闭引导页 */

                        showTimeIsOver();
                        flag = true;
                    }
                }
            }

            return flag;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };

    /**
     * Forwards touches to the gesture detector only while the third page is shown. Returning the
     * detector's result means a fling that closes the guide is consumed, while on earlier pages
     * false leaves every touch to the ViewPager's own paging.
     */
    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mViewPager.getCurrentItem() == PAGE3) {
                return mGestureDetector.onTouchEvent(event);
            }
            return false;
        }
    };

    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            changeTab(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBaseTitleLayout(false);
    }

    @Override
    public void registerListener() {
    }

    @Override
    public void unregisterListener() {
    }

    @Override
    public void initView() {
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mPage1 = new ImageView(this);
        mPage1.setBackgroundResource(R.drawable.leadpage1);
        mPage1.setLayoutParams(params);

        mPage2 = new ImageView(this);
        mPage2.setBackgroundResource(R.drawable.leadpage2);
        mPage2.setLayoutParams(params);

        mPage3 = new ImageView(this);
        mPage3.setBackgroundResource(R.drawable.leadpage3);
        mPage3.setLayoutParams(params);

        // Indexed adds must run in this order, since List.add(index, e) needs an index no larger
        // than the current size; the list order is the page order in the adapter.
        mViewList.add(PAGE1, mPage1);
        mViewList.add(PAGE2, mPage2);
        mViewList.add(PAGE3, mPage3);

        mViewPager = (ViewPager) findViewById(R.id.viewpager_user_guide);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        mPagerAdapter = new ViewPagerAdapter(this, mViewList);
        mViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.setContainer(mViewPager);
        mViewPager.setOnTouchListener(onTouchListener);
        mGestureDetector = new GestureDetector(this, onGestureListener);
        changeTab(PAGE1);
    }

    @Override
    public void initData() {
    }

    @Override
    public void setListener() {
    }

    @Override
    public void handleUIEvent(Object sender, int nId, Object data) {
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_user_guide;
    }

    /**
     * Ignores a request for the page already recorded; otherwise records it and scrolls the pager
     * there with animation. Called from initView and from onPageSelected, where the pager is
     * already on that page.
     */
    private void changeTab(int tab) {
        if (tab == mCurrentTab) {
            return;
        }
        mCurrentTab = tab;
        mViewPager.setCurrentItem(tab, true);
    }

    /**
     * 关闭引导页
     */
    private void showTimeIsOver() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPage1 = null;
        mPage2 = null;
        mPage3 = null;
        // Marks first use as done before the check, so the flow hint then depends on the stored
        // first-use value and the flow flag; the hint shows once and its flag is cleared so later
        // closes skip it.
        PreferencesUtil.saveFirstUse(false);
        if (!PreferencesUtil.isFirstUse() && PreferencesUtil.isFlowFirstUse()) {
            CustomToast.showCenterToast(this, getString(R.string.flow_hint), 2);
            PreferencesUtil.saveFlowFirstUse(false);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
        // Back closes the guide directly and reports the key as handled; other keys go to the base
        // class.
        case KeyEvent.KEYCODE_BACK:
            finish();
            ret = true;
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }
        return ret;
    }
}
