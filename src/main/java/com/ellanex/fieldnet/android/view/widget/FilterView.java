/*
 * Shows a single-line search field with a clear area on the right and reports the trimmed text to
 * a FilterListener on every edit. Each keystroke goes from the EditText's TextWatcher callback to
 * onFilter, with blank text reported as null. Tapping the clear area empties the field, which
 * fires one more onFilter(null), and then hides the soft keyboard. Setting a listener shows the
 * view, and setting null hides it.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;

public class FilterView extends FrameLayout implements TextWatcher, View.OnClickListener{

	public interface FilterListener {
		public void onFilter(String filterText);
	}

	private final EditText textField = new EditText(getContext());
	private final Button clearButton = new Button(getContext());

	private FilterListener listener;
	
	public FilterView(Context context) {
		super(context);
		init();
	}

	public FilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {

		setBackgroundResource(R.drawable.filter_background_shape);

		// FrameLayout params: full width and 40dp tall; the gravity given here is replaced on the
		// next line with left and vertically centred.
		textField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) AndroidUtils.getInstance().convertDpToPixel(40, getContext()), 10));

		((LayoutParams)textField.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		int margin = (int) AndroidUtils.getInstance().convertDpToPixel(5, getContext());
		((LayoutParams)textField.getLayoutParams()).setMargins(margin, margin, margin, (int) AndroidUtils.getInstance().convertDpToPixel(3, getContext()));

		textField.addTextChangedListener(this);


		addView(textField);

		LinearLayout wrapper = new LinearLayout(getContext());
		// 40dp square hit area at the right edge that also takes clicks, so a tap anywhere in it
		// clears the field, not only a tap on the smaller button; its rightMargin of 10 is in raw
		// pixels.
		wrapper.setLayoutParams(new LayoutParams((int) AndroidUtils.getInstance().convertDpToPixel(40, getContext()), (int) AndroidUtils.getInstance().convertDpToPixel(40, getContext()), 2));
		((LayoutParams)wrapper.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		((LayoutParams)wrapper.getLayoutParams()).rightMargin = 10;
		wrapper.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		wrapper.setOnClickListener(this);

		addView(wrapper);

		clearButton.setBackgroundResource(R.drawable.clear_button_selector);
		// The button is 32 by 32 raw pixels with weight 0. The left margin below centres it in the
		// 40dp wrapper: at a density of 2 the wrapper is 80px wide, so the margin is (80 - 32) / 2
		// = 24px.
		clearButton.setLayoutParams(new LinearLayout.LayoutParams(32, 32, 0));

		((LinearLayout.LayoutParams)clearButton.getLayoutParams()).gravity = Gravity.CENTER;
		((LinearLayout.LayoutParams)clearButton.getLayoutParams()).leftMargin = (int) (AndroidUtils.getInstance().convertDpToPixel(40, getContext()) - 32) / 2;
		clearButton.setOnClickListener(this);

		 wrapper.addView(clearButton);
		 textField.setSingleLine();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Trims before reporting, so "  ab " becomes "ab", and empty or whitespace-only text becomes
	 * null; nothing is reported until a listener is set.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (listener != null) {
			String filter = s.toString().trim();
			if (filter.length() == 0) filter = null;
			listener.onFilter(filter);
		}
	}

	public void afterTextChanged(Editable s) {
	}

	public FilterListener getListener() { return listener; }
	/**
	 * Visibility follows the listener: null gives GONE, so the view then takes no layout space.
	 */
	public void setListener(FilterListener listener) {
		this.listener = listener;
		setVisibility(listener == null ? GONE : VISIBLE);
	}

	public void onClick(View v) {
		// Clearing the text triggers onTextChanged, so the listener receives null before the
		// keyboard is hidden.
		textField.setText(null);

		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(textField.getWindowToken(), 0);
	}
}
