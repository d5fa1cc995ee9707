/*
 * Builds a phone-style numeric keypad: a black, right-aligned display strip above four 60dp rows
 * of 50dp-wide keys, laid out as 1-2-3, 4-5-6, 7-8-9 and a bottom row of delete, 0 and clear. The
 * view only reports presses. Every key uses this view as its click listener, and onClick turns
 * each press into one of three delegate calls. The keypad never writes to the display itself, so
 * the delegate has to update it through getTextView. Without a delegate, presses are ignored.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.view.Theme;

public class EndGunKeypadView extends LinearLayout implements View.OnClickListener {
	/**
	 * Callbacks for key presses; each one receives the keypad, so one delegate can serve several
	 * keypads and reach each one's display.
	 */
	public interface KeypadDelegate {
		public void keypadKeyPressed(EndGunKeypadView keypad, String key);
		public void keypadClearPressed(EndGunKeypadView keypad);
		public void keypadDeletePressed(EndGunKeypadView keypad);
	}

	private KeypadDelegate delegate;

	/**
	 * Field initializers run after the superclass constructor returns, so getContext() is already
	 * set when these views are created.
	 */
	private final TextView textView = new TextView(getContext());

	private final Button deleteButton = new Button(getContext());
	/**
	 * ImageButton built from the delete_key drawable; it gets no text label and is matched by
	 * reference in onClick.
	 */
	private final Button clearButton = new ImageButton(R.drawable.delete_key, getContext());
	/**
	 * Only the (context, hasDelete) constructor sets this; views inflated from XML keep false and
	 * get an unlabeled delete key.
	 */
	private boolean hasDelete ;

	public EndGunKeypadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EndGunKeypadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EndGunKeypadView(Context context,boolean hasDelete) {
		super(context);
		// Must be assigned before init(), which reads it while building the bottom row.
		this.hasDelete = hasDelete;
		init();
	}

	private void init() {
		setOrientation(VERTICAL);

		// Display strip is 65dp tall, with 22dp text and 15dp right padding; the text size is
		// passed as pixels after the dp conversion, so it is not scaled twice.
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) AndroidUtils.getInstance().convertDpToPixel(65 , getContext())));

		textView.setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
		textView.setTextColor(getContext().getResources().getColor(android.R.color.white));

		textView.setGravity(Gravity.RIGHT |  Gravity.CENTER_VERTICAL);
		textView.setPadding(0, 0, (int) AndroidUtils.getInstance().convertDpToPixel(15 , getContext()), 0);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtils.getInstance().convertDpToPixel(22 , getContext()));

		addView(textView);

		ColumnLayout row1 = new ColumnLayout(getContext());
		row1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,(int) AndroidUtils.getInstance().convertDpToPixel(60 , getContext())));

		row1.setColumnSpacing(0);
		row1.addView(styleButton(new Button(getContext()), "1", this, getContext()));
		row1.addView(styleButton(new Button(getContext()), "2", this, getContext()));
		row1.addView(styleButton(new Button(getContext()), "3", this, getContext()));

		addView(row1);

		ColumnLayout row2 = new ColumnLayout(getContext());
		row2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) AndroidUtils.getInstance().convertDpToPixel(60 , getContext())));

		row2.setColumnSpacing(0);
		row2.addView(styleButton(new Button(getContext()), "4", this, getContext()));
		row2.addView(styleButton(new Button(getContext()), "5", this, getContext()));
		row2.addView(styleButton(new Button(getContext()), "6", this, getContext()));

		addView(row2);

		ColumnLayout row3 = new ColumnLayout(getContext());
		row3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) AndroidUtils.getInstance().convertDpToPixel(60 , getContext())));

		row3.setColumnSpacing(0);
		row3.addView(styleButton(new Button(getContext()), "7", this, getContext()));
		row3.addView(styleButton(new Button(getContext()), "8", this, getContext()));
		row3.addView(styleButton(new Button(getContext()), "9", this, getContext()));

		addView(row3);

		ColumnLayout row4 = new ColumnLayout(getContext());
		row4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) AndroidUtils.getInstance().convertDpToPixel(60 , getContext())));

		row4.setColumnSpacing(0);
		// The delete key is always added and always clickable; the flag only decides whether it
		// shows the localized delete label or an empty one.
		if(hasDelete){
			row4.addView(deleteButton(deleteButton, getResources().getString(R.string.delete), this, getContext()));
		}else{
			row4.addView(deleteButton(deleteButton, "", this, getContext()));
		}
		
		row4.addView(styleButton(new Button(getContext()), "0", this, getContext()));
		row4.addView(styleButton(clearButton, null, this, getContext()));

		addView(row4);
	}

	/**
	 * Applies the shared key look: 18dp white text, the theme keypad background, a 50dp width
	 * filling the row height, and the given listener; returns the same button so it can go
	 * straight into addView.
	 */
	private static View styleButton(Button button, String label, OnClickListener listener, Context context) {
		button.setText(label);

		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtils.getInstance().convertDpToPixel(18 , context));
		button.setTextColor(context.getResources().getColor(android.R.color.white));
		button.setBackgroundDrawable(Theme.createKeypadDrawable(context));
		button.setLayoutParams(new LinearLayout.LayoutParams((int) AndroidUtils.getInstance().convertDpToPixel(50 , context), LayoutParams.MATCH_PARENT));
		button.setOnClickListener(listener);

		return button;
	}

	/**
	 * Differs from styleButton only in its smaller 12dp text size.
	 */
	private static View deleteButton(Button button, String label, OnClickListener listener, Context context) {
		button.setText(label);

		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtils.getInstance().convertDpToPixel(12 , context));
		button.setTextColor(context.getResources().getColor(android.R.color.white));
		button.setBackgroundDrawable(Theme.createKeypadDrawable(context));
		button.setLayoutParams(new LinearLayout.LayoutParams((int) AndroidUtils.getInstance().convertDpToPixel(50 , context), LayoutParams.MATCH_PARENT));
		button.setOnClickListener(listener);

		return button;
	}


	public KeypadDelegate getDelegate() { return delegate; }
	public void setDelegate(KeypadDelegate delegate) { this.delegate = delegate; }

	public TextView getTextView() { return textView; }

	/**
	 * Order matters here: clear and delete are matched by identity first, and any other view is
	 * treated as a digit key whose label ("0" to "9") is sent as the key. Clear is reported only
	 * when the display holds text, so on an empty display it does nothing; delete is reported even
	 * when the display is empty.
	 */
	public void onClick(View v) {
		if (delegate != null) {
			if (clearButton == v) {
				if (textView.getText().length() > 0) {
					delegate.keypadClearPressed(this);
				}
			}
			else if (deleteButton == v) {
				delegate.keypadDeletePressed(this);
			}
			else {
				delegate.keypadKeyPressed(this, ((Button)v).getText().toString());
			}
		}
	}
}
