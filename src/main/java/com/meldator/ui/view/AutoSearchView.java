/*
 * Builds a search box from a layout holding an input field, a clear icon and an invite button, and
 * reports activity to a single OnSearchListener. After every edit, the trimmed text goes to
 * onSearch, and the clear icon is shown only when that text is non-empty. Taps and long presses on
 * the clear icon only notify the listener, which can then call clickClear or longclear to empty
 * the field and hide the keyboard. The remaining methods read or set the key and hint and control
 * the invite button.
 */
package com.meldator.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlero.vphone.R;
import com.meldator.common.UUtil;

public class AutoSearchView extends RelativeLayout {

    protected static final String TAG = "AutoSearchView";

    protected EditText etSearch;

    protected ImageView ivClear;

    protected RelativeLayout rlSearch;

    private ImageButton imgInvite;
    
    protected OnSearchListener onSearchListener;

    private boolean bSearch = true;
    
    public AutoSearchView(Context context) {
        super(context);
        initSearch(context);
    }

    public AutoSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSearch(context);
    }

    public AutoSearchView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initSearch(context);
    }

    private void initSearch(final Context context) {
        rlSearch = (RelativeLayout) View.inflate(context, R.layout.layout_search_view, null);
        ivClear = (ImageView) rlSearch.findViewById(R.id.btn_clear);
        etSearch = (EditText) rlSearch.findViewById(R.id.et_search_input_keywords);
        imgInvite = (ImageButton)rlSearch.findViewById(R.id.btn_invite_friend);
        // Children already present are removed, so the inflated layout is the only child.
        removeAllViews();
        addView(rlSearch);

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes a whitespace-only entry such as "  " count as empty: the icon
                // hides and onSearch receives an empty string.
                String key = s.toString().trim();
                if (TextUtils.isEmpty(key)) {
                	ivClear.setVisibility(View.GONE);
                } else {
                	ivClear.setVisibility(View.VISIBLE);
                }
                if (onSearchListener != null) {
                	onSearchListener.onSearch(key);
                }
            }
        });

        // The click does not clear any text itself; it only forwards to the listener when one is
        // set.
        ivClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (onSearchListener != null) {
                	onSearchListener.onClickClear();
                }
            }
        });

        ivClear.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
            	if (onSearchListener != null) {
                	onSearchListener.onLongClickClear();
                }
                return true;
            }
        });
    }

    /**
     * Also clears focus on the inner field and icon; the null checks cover calls made before those
     * fields are assigned.
     */
    @Override
    public void clearFocus() {
        super.clearFocus();
        if (this.etSearch != null) {
        	this.etSearch.clearFocus();
        }

        if (this.ivClear != null) {
        	this.ivClear.clearFocus();
        }
    }

    /**
     * Goes through UUtil.delEtText, while longclear and clearSearchKey empty the field with
     * setText(""); all three then hide the keyboard.
     */
    public void clickClear() {
        if (this.etSearch != null) {
            UUtil.delEtText(etSearch);
            UUtil.hideKeyBoard(getContext(), etSearch);
        }
    }

    public void longclear() {
        if (this.etSearch != null) {
        	this.etSearch.setText("");
        	 UUtil.hideKeyBoard(getContext(), etSearch);
        }
    }
    public void setInivteIcon(boolean isShow){
    	imgInvite.setVisibility(isShow?View.VISIBLE:View.GONE);
    }
    
    public void setInitvteOnclickListener(View.OnClickListener onClickListener){
    	// A null listener is ignored, so the current click handler stays in place.
    	if(onClickListener != null){
    		imgInvite.setOnClickListener(onClickListener);
    	}
    }
    
    public String getSearchKey() {
        // Returns the trimmed text, matching what onSearch received after the last edit.
        return this.etSearch.getText().toString().trim();
    }
    public EditText getSearchEditText(){
    	return this.etSearch;
    }
    /**
     * Setting the key fires the text watcher, so onSearch runs with the trimmed new key and the
     * clear icon updates.
     */
    public void setSearchKey(String key) {
        if (this.etSearch != null) {
        	this.etSearch.setText(key);
        }
    }

    public void clearSearchKey() {
        if (this.etSearch != null) {
        	this.etSearch.setText("");
        	 UUtil.hideKeyBoard(getContext(), etSearch);
        }
    }

    public String getHint() {
        return this.etSearch != null ? this.etSearch.getHint().toString() : null;
    }

    public void setHint(String hint) {
        if (this.etSearch != null) {
        	this.etSearch.setHint(hint);
        }
    }
    
    public void setOnSearchListener(OnSearchListener onSearchListeners){
    	onSearchListener = onSearchListeners;
    }
    
    public static interface OnSearchListener{
    	public void onSearch(String key);
    	public void onClickClear();
    	public void onLongClickClear();
    }
   
}
