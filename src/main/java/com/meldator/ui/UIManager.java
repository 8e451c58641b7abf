package com.meldator.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.common.ULogger;
import com.meldator.ui.view.CustomToast;
import com.meldator.ui.view.TitleBar;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Shows one BaseView at a time inside a single LinearLayout. Views are cached by simple class
 * name, and the cache and back stack are static, so they outlive any one container.
 */
public class UIManager {

	private LinearLayout continer;

	/**
	 * Keyed by getSimpleName(), so two BaseView classes with the same simple name in different
	 * packages share one slot.
	 */
	public static HashMap<String, BaseView> viewCache = new HashMap<String, BaseView>();

	/**
	 * Newest entry first (addFirst). The same name can appear more than once.
	 */
	private static LinkedList<String> BACKVIEW = new LinkedList<String>();

	private BaseView currentView = null;

	private static final String TAG = "UIManager";

	private static UIManager uiManager;

	/**
	 * The null check and the assignment are not synchronized.
	 */
	public static UIManager getInstance() {
		if (uiManager == null) {
			uiManager = new UIManager();
		}
		return uiManager;
	}

	public void setContiner(LinearLayout continer) {
		this.continer = continer;
	}

	/**
	 * Swaps the widget only. currentView, the cache and the onPause/onResume callbacks are
	 * untouched.
	 */
	public boolean changeView(BaseView view) {
		if (continer == null) {
			return false;
		}
		/* remove all views */
		continer.removeAllViews();
		/* add new children view */
		continer.addView(view.getView());
		return true;
	}

	/**
	 * A cached instance is reused and viewBundle is ignored for it. No lifecycle callbacks run and
	 * currentView stays unchanged.
	 */
	public boolean changeView(Class<? extends BaseView> newView,
			Bundle viewBundle) {
		if (continer == null) {
			return false;
		}
		/* remove all views */
		continer.removeAllViews();
		// The container is already emptied here, so any failure below returns false with nothing
		// shown.
		try {
			BaseView inflaterView = null;
			if (viewCache.containsKey(newView.getSimpleName())) {
				inflaterView = viewCache.get(newView.getSimpleName());
			} else {
				/* new instance */
				Constructor<? extends BaseView> constructor = newView
						.getConstructor(Context.class, Bundle.class);
				inflaterView = constructor.newInstance(continer.getContext(),
						viewBundle);
				ULogger.v(TAG, "new instance");
			}
			continer.addView(inflaterView.getView());
			/* add to cache */
			viewCache.put(newView.getSimpleName(), inflaterView);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * @param isManagerBackStore true puts the new view in BACKVIEW, false doesn't do anything
	 */
	public boolean changeView(Class<? extends BaseView> newView,
			Bundle viewBundle, boolean isManagerBackStore) {
		if (continer == null) {
			return false;
		}

		// Asking for the view already shown returns false and leaves it as it is, not paused.
		if (currentView != null) {
			hiddenInput();
			/** if same view return **/
			if (currentView.getClass() == newView) {
				ULogger.v(TAG, "same view");
				return false;
			}
			currentView.onPause();
		}
		/* remove all views */
		continer.removeAllViews();

		try {
			BaseView inflaterView = null;
			if (viewCache.containsKey(newView.getSimpleName())) {
				/* get view from cache */
				inflaterView = viewCache.get(newView.getSimpleName());
				/* check bundle */
				if (viewBundle != null) {
					inflaterView.setBundle(viewBundle);
				}
			} else {
				/* new instance */
				Constructor<? extends BaseView> constructor = newView
						.getConstructor(Context.class, Bundle.class);
				// newView needs a public (Context, Bundle) constructor, because getConstructor
				// finds public ones only.
				inflaterView = constructor.newInstance(continer.getContext(),
						viewBundle);
				ULogger.v(TAG, "new instance");
			}
			/* add the new view to container */
			continer.addView(inflaterView.getView());
			/* add to cache pool */
			viewCache.put(newView.getSimpleName(), inflaterView);
			// Set before onResume. If onResume throws, this view stays current but the call
			// returns false.
			currentView = inflaterView;
			/* onResume */
			inflaterView.onResume();
			/* backstack */
			if (isManagerBackStore) {
				// Pushed only after the view is shown.
				BACKVIEW.addFirst(newView.getSimpleName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean changeView(Class<? extends BaseView> newView,
			Bundle viewBundle, TitleBar titlebar, boolean isManagerBackStore) {
		if (continer == null) {
			return false;
		}

		if (currentView != null) {
			hiddenInput();
			/** if same view return **/
			if (currentView.getClass() == newView) {
				ULogger.v(TAG, "same view");
				return false;
			}
			currentView.onPause();
		}
		/* remove all views */
		continer.removeAllViews();

		try {
			BaseView inflaterView = null;
			if (viewCache.containsKey(newView.getSimpleName())) {
				/* get view from cache */
				inflaterView = viewCache.get(newView.getSimpleName());
				/* check bundle */
				if (viewBundle != null) {
					inflaterView.setBundle(viewBundle);
				}
			} else {
				/* new instance */
				Constructor<? extends BaseView> constructor = newView
						.getConstructor(Context.class, Bundle.class,
								TitleBar.class);
				// Needs a public (Context, Bundle, TitleBar) constructor. A cached view keeps the
				// titlebar it was built with.
				inflaterView = constructor.newInstance(continer.getContext(),
						viewBundle, titlebar);
				ULogger.v(TAG, "new instance");
			}
			/* add the new view to container */
			continer.addView(inflaterView.getView());
			/* add to cache pool */
			viewCache.put(newView.getSimpleName(), inflaterView);
			currentView = inflaterView;
			/* onResume */
			inflaterView.onResume();
			/* backstack */
			if (isManagerBackStore) {
				BACKVIEW.addFirst(newView.getSimpleName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Shows the most recent view of the back stack that differs from the current one.
	 */
	public boolean changeCacheView() {
		// An empty back stack gives null and false. currentView is set whenever the back stack has
		// an entry: both are filled by changeView and emptied by clearAllCache.
		String lastViewClass = BACKVIEW.peekFirst();
		if (!TextUtils.isEmpty(lastViewClass)) {
			// Entries naming the current view are popped until another name surfaces. The last
			// remaining entry is never popped; false is returned instead.
			if (currentView.getClass().getSimpleName().equals(lastViewClass)) {
				if (BACKVIEW.size() > 1) {
					BACKVIEW.remove(lastViewClass);
					return changeCacheView();
				} else {
					return false;
				}
			} else {
				BaseView lastView = viewCache.get(lastViewClass);
				if (lastView != null) {
					/** hidden input **/
					hiddenInput();
					currentView.onPause();
					/** remove all view **/
					continer.removeAllViews();
					/** add last view container **/
					continer.addView(lastView.getView());
					/** change current view **/
					currentView = lastView;
					/** current on resume **/
					currentView.onResume();
					return true;
				} else {
					// A name with no cached view wipes the whole back stack. True is still
					// returned, though the screen is unchanged.
					BACKVIEW.clear();
					CustomToast.showToast(continer.getContext(),
							R.string.is_error_story_low, Toast.LENGTH_LONG);
					return true;
				}
			}
		}
		return false;
	}

	private void hiddenInput() {
		if (continer != null) {
			InputMethodManager mgr = (InputMethodManager) continer.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides a soft keyboard bound to the container's window before the view is swapped.
			if (mgr != null && mgr.isActive()) {
				mgr.hideSoftInputFromWindow(continer.getWindowToken(), 0);
			}
		}
	}

	public BaseView getCurrentView() {
		return currentView;
	}

	public void clearBackCache() {
		BACKVIEW.clear();
	}

	public void clearAllCache() {
		BACKVIEW.clear();
		viewCache.clear();
		currentView = null;
	}

	/**
	 * uiIndex is the simple class name. LinkedList.remove drops only the first matching back-stack
	 * entry, and the container and currentView are left as they are.
	 */
	public void removeAtIndexView(String uiIndex) {
		if (viewCache.containsKey(uiIndex)) {
			viewCache.remove(uiIndex);
			BACKVIEW.remove(uiIndex);
		}
	}
}
