/*
 * Base view for a slide-out menu. The constructor creates two FrameLayouts and adds them in order,
 * menu first and content second, and subclasses place them by an offset. attach builds a
 * LeftDrawer and splices it into the activity's view tree: in window mode at the decor view's
 * root, otherwise inside the content frame. setContentView follows the same mode. The protected
 * fields are shared with subclasses, which read the menu size, touch sizes, visibility flag and
 * shadow settings while measuring, drawing and handling touches.
 */
package com.meldator.ui.slidingmunu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Menu drawer holding two containers: the menu, and the content drawn over it. attach() puts a
 * drawer into an activity; the concrete drawer moves the content to uncover the menu.
 */
public abstract class MenuDrawer extends ViewGroup {

	/** The drawer holds only the activity's content view; the title and status areas stay. */
	public static final int MENU_DRAG_CONTENT = 0;
	/** The drawer holds the whole window content, so all of it moves. */
	public static final int MENU_DRAG_WINDOW = 1;

	/** The menu can't be dragged open; it still closes by dragging while shown. */
	public static final int TOUCH_MODE_NONE = 0;
	/** Dragging opens the menu only from the bezel, mTouchBezelSize from the edge. */
	public static final int TOUCH_MODE_BEZEL = 1;
	/** Dragging anywhere opens the menu. */
	public static final int TOUCH_MODE_FULLSCREEN = 2;

	/**
	 * The state values are distinct bits (0, 1, 2, 4, 8) and are stored unchanged by
	 * setDrawerState.
	 */
	public static final int STATE_CLOSED = 0;
	public static final int STATE_CLOSING = 1;
	public static final int STATE_DRAGGING = 2;
	public static final int STATE_OPENING = 4;
	public static final int STATE_OPEN = 8;

	/** 默认阴影宽度(dp) */
	private static final int DEFAULT_DROP_SHADOW_DP = 6;
	/** 默认边缘触摸宽度(dp) */
	private static final int DEFAULT_BEZEL_DP = 24;

	protected FrameLayout mMenuContainer;// 菜单容器
	protected FrameLayout mContentContainer;// 内容容器
	protected int mMenuSize;// 菜单宽度
	protected boolean mMenuSizeSet;// 是否设置过菜单宽度
	protected boolean mMenuVisible;// 菜单是否显示
	protected int mTouchMode = TOUCH_MODE_BEZEL;// 触摸模式
	protected int mTouchBezelSize;// 边缘触摸宽度
	/**
	 * This is the width the subclasses test the down x against, as opposed to the configured
	 * mTouchBezelSize.
	 */
	protected int mTouchSize;// 当前可以开始拖动的宽度
	protected int mDrawerState = STATE_CLOSED;// 菜单状态
	protected boolean mDropShadowEnabled = true;// 是否绘制阴影
	protected Drawable mDropShadowDrawable;// 阴影
	protected int mDropShadowSize;// 阴影宽度

	/**
	 * Only the activity constructor sets this. The Context constructors leave it null with content
	 * mode, where setContentView never reads it.
	 */
	private Activity mActivity;
	private int mDragMode = MENU_DRAG_CONTENT;

	/**
	 * Puts a left menu drawer into the activity. Call it before the activity's setContentView and
	 * set the content through the drawer's setContentView.
	 *
	 * @param activity the activity
	 * @param dragMode MENU_DRAG_CONTENT or MENU_DRAG_WINDOW
	 * @return the drawer
	 */
	public static MenuDrawer attach(Activity activity, int dragMode) {
		// The drawer is always a left drawer; dragMode only chooses where in the tree it goes.
		MenuDrawer menuDrawer = new LeftDrawer(activity, dragMode);
		if (dragMode == MENU_DRAG_WINDOW) {
			// The decor's only child (title and content) moves into the content container, and
			// the drawer takes its place. It gets the window background, which the decor drew
			// behind it, so the menu does not show through.
			ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
			View decorChild = decorView.getChildAt(0);
			TypedArray a = activity.getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.windowBackground });
			// Zero means the theme gives no resource for the attribute, and the child's background
			// is then left unchanged.
			int background = a.getResourceId(0, 0);
			a.recycle();
			if (background != 0) {
				decorChild.setBackgroundResource(background);
			}
			// The child is removed before it is added again, because a view can have only one
			// parent. The drawer goes in at index 0 and fills the decor view.
			decorView.removeView(decorChild);
			decorView.addView(menuDrawer, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			// The child keeps its own layout params, so it keeps its size rules inside the content
			// container.
			menuDrawer.mContentContainer.addView(decorChild, decorChild.getLayoutParams());
		} else {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// Anything already in the content frame is dropped, which is why attach must run
			// before the activity sets its content.
			content.removeAllViews();
			content.addView(menuDrawer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		return menuDrawer;
	}

	MenuDrawer(Activity activity, int dragMode) {
		this(activity);
		mActivity = activity;
		// These are set after the chained constructors have built the containers and defaults.
		mDragMode = dragMode;
	}

	public MenuDrawer(Context context) {
		this(context, null);
	}

	public MenuDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MenuDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMenuContainer = new FrameLayout(context);
		mContentContainer = new FrameLayout(context);
		// The content is added last, so it is drawn over the menu.
		addView(mMenuContainer);
		addView(mContentContainer);
		float density = getResources().getDisplayMetrics().density;
		// Density turns dp into pixels: at density 3, 6 dp gives an 18 px shadow and 24 dp a 72 px
		// bezel.
		mDropShadowSize = (int) (DEFAULT_DROP_SHADOW_DP * density);
		mTouchBezelSize = (int) (DEFAULT_BEZEL_DP * density);
		// The shadow starts fully opaque black.
		setDropShadowColor(0xFF000000);
	}

	/**
	 * Sets the content: in window mode the activity's own content view, which lies inside the
	 * drawer; otherwise the layout is inflated into the content container.
	 */
	public void setContentView(int layoutResId) {
		if (mDragMode == MENU_DRAG_WINDOW) {
			// In window mode the activity's content frame lies inside the drawer's content
			// container, so the activity's own call places the layout there.
			mActivity.setContentView(layoutResId);
		} else {
			mContentContainer.removeAllViews();
			LayoutInflater.from(getContext()).inflate(layoutResId, mContentContainer, true);
		}
	}

	/**
	 * Replaces the menu with view, filling the menu container.
	 */
	public void setMenuView(View view) {
		mMenuContainer.removeAllViews();
		mMenuContainer.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setDropShadowEnabled(boolean enabled) {
		mDropShadowEnabled = enabled;
		invalidate();
	}

	/**
	 * The shadow runs from color at the content's left edge to transparent, mDropShadowSize wide.
	 */
	public void setDropShadowColor(int color) {
		// The mask keeps the RGB and zeroes the alpha, so the gradient fades the same hue to fully
		// transparent: 0xFF000000 ends at 0x00000000.
		int endColor = color & 0x00FFFFFF;
		// RIGHT_LEFT puts the first color on the right, the edge that LeftDrawer draws against the
		// content's left border.
		mDropShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { color, endColor });
		invalidate();
	}

	/**
	 * In window mode the drawer also covers the status bar, so the menu is padded below it. The
	 * insets are not consumed: the moved window content still gets them.
	 */
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (mDragMode == MENU_DRAG_WINDOW) {
			// Only the top inset is applied, and it replaces any earlier padding of the menu
			// container.
			mMenuContainer.setPadding(0, insets.top, 0, 0);
		}
		return super.fitSystemWindows(insets);
	}

	/**
	 * Subclasses call this on each transition; the base class only records the value.
	 */
	protected void setDrawerState(int state) {
		mDrawerState = state;
	}

	public void openMenu() {
		openMenu(true);
	}

	public void closeMenu() {
		closeMenu(true);
	}

	public abstract void openMenu(boolean animate);

	public abstract void closeMenu(boolean animate);

	/**
	 * Opens a closed or closing menu, closes an open or opening one.
	 */
	public abstract void toggleMenu(boolean animate);

	/**
	 * @return true while any of the menu shows
	 */
	public abstract boolean isMenuVisible();

	/**
	 * @param size menu width in px
	 */
	public abstract void setMenuSize(int size);

	/**
	 * @param mode TOUCH_MODE_NONE, TOUCH_MODE_BEZEL or TOUCH_MODE_FULLSCREEN
	 */
	public abstract void setTouchMode(int mode);

	/**
	 * @param size px from the edge where a drag may open the menu in TOUCH_MODE_BEZEL
	 */
	public abstract void setTouchBezelSize(int size);
}
