/*
 * Wraps an EditText and a clear button, inflated from a layout, into one LinearLayout, and shows
 * the button only while the field has text. Callers set the hint, input type, length limit and
 * focus through pass-through methods. One optional listener receives each text change before the
 * button's visibility is updated. Showing and hiding the keyboard goes through UUtil, optionally
 * delayed by half a second.
 */
package com.meldator.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garlero.vphone.R;
import com.meldator.common.UUtil;

@SuppressLint("NewApi")
public class AutoEditText extends LinearLayout {

	private Context context;

	private RelativeLayout containerView;
	private EditText etText;
	private ImageButton btnClear;
	/**
	 * Bound to the thread that constructs the view; here it is used only for the delayed keyboard
	 * call.
	 */
	private Handler handler = new Handler();
	private AddTextChangedListener addTextChangedListeners;

	public AutoEditText(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	public AutoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	public AutoEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView(context);
	}

	private void initView(final Context context) {

		containerView = (RelativeLayout) View.inflate(context,
				R.layout.layout_auto_edittext_view, null);
		etText = (EditText) containerView.findViewById(R.id.et_text);
		btnClear = (ImageButton) containerView.findViewById(R.id.img_btn_clear);
		// Children already present are removed, so the inflated container is the only child.
		removeAllViews();
		addView(containerView);
		etText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				 // The external listener is called first; then the clear button is shown for one
				 // or more characters and set to GONE, taking no space, for empty text.
				 if (addTextChangedListeners != null) {
					 addTextChangedListeners.onTextChanged(s, start, before, count);
				}
				 String strKey = s.toString();
		            if (strKey.length() > 0) {
		                btnClear.setVisibility(View.VISIBLE);
		                
		            } else {
		            	btnClear.setVisibility(View.GONE);
		            }
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		 btnClear.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	UUtil.delEtText(etText);
	            }
	        });

	        // A long press empties the field directly with setText, unlike the click, which goes
	        // through UUtil.delEtText.
	        btnClear.setOnLongClickListener(new View.OnLongClickListener() {

	            @Override
	            public boolean onLongClick(View v) {
	            	etText.setText("");
	                return true;
	            }
	        });
	}

	public void setHint(String hint) {
		etText.setHint(hint);
	}
	
	public void setHintColor(int color){
		etText.setHintTextColor(color);
	}

	public void setText(CharSequence text) {
		etText.setText(text);
	}

	public void hideKeyBoard(Context ctx) {
		UUtil.hideKeyBoard(ctx, etText);
	}

	public void showKeyBoard(Context ctx) {
		UUtil.showKeyBoard(ctx, etText);
	}

	public void showDelayedKeyBoard(final Context ctx) {
		// Runs on the handler's thread 500 ms later, using whatever etText holds at that moment.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				UUtil.showKeyBoard(ctx, etText);
			}
		}, 500);
	}

	public String getText() {
		return etText.getText().toString();
	}
	public EditText getTexts(){
		return etText; 
	}

	public void setInputType(int type) {
		etText.setInputType(type);
	}

	public void setInputFilter(int lenght) {
		// Replaces all existing filters with a single length limit, e.g. 11 rejects input past the
		// eleventh character.
		etText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lenght) });
	}

	public void setSelection(int index) {
		etText.setSelection(index);
	}
	public void addTextChangedListener(AddTextChangedListener addTextChangedListener) {
		 // Only one listener is held: a new call replaces the previous one, and null stops
		 // forwarding.
		 addTextChangedListeners = addTextChangedListener;
	}
	
	public void setFocuse() { 
		 etText.requestFocus(); 
		 etText.setFocusableInTouchMode(true); 
		 etText.setFocusable(true); 
	}
	public interface  AddTextChangedListener{		
		public  void onTextChanged(CharSequence s, int start, int before, int count);
	}
}
