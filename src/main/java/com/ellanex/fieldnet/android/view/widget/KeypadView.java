/*
 * Builds a numeric keypad as a vertical stack: a display text view on top, then four rows of three
 * keys holding the digits, the locale's decimal separator and a delete key. Every key uses this
 * view as its click listener, and onClick forwards either the key's label or a delete request to
 * the delegate. The keypad never edits the display itself; the delegate receives the keypad with
 * each call and can change the display through getTextView. With no delegate set, presses are
 * ignored.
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

import java.text.DecimalFormatSymbols;

public class KeypadView extends LinearLayout implements View.OnClickListener {

  /**
   * keypadKeyPressed gets the exact label of the pressed key, a digit or the decimal separator,
   * while keypadDeletePressed carries no key.
   */
  public interface KeypadDelegate {
    void keypadKeyPressed(KeypadView keypadView, String key);
    
    void keypadDeletePressed(KeypadView keypadView);
  }
  
  private KeypadDelegate delegate;
  
  private final TextView textView = new TextView(getContext());
  
  /**
   * Kept as fields so the decimal key stays reachable after init and onClick can tell the delete
   * key apart by identity.
   */
  private final Button decimalButton = new Button(getContext());
  
  /**
   * The package's own ImageButton, so the delete key draws the delete_key drawable instead of
   * text.
   */
  private final Button deleteButton = new ImageButton(R.drawable.delete_key, getContext());
  
  public KeypadView(Context context) {
    super(context);
    init();
  }

  public KeypadView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public KeypadView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  private void init() {
    setOrientation(VERTICAL);
    
    // Text view
    textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        (int) AndroidUtils.getInstance().convertDpToPixel(65, getContext())));
    textView.setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
    textView.setTextColor(getContext().getResources().getColor(android.R.color.white));
    textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
    textView.setPadding(0, 0, (int) AndroidUtils.getInstance().convertDpToPixel(15, getContext()), 0);
    // The size is given in pixels because the 22 dp value has already been converted.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtils.getInstance().convertDpToPixel(22, getContext()));
    addView(textView);
    
    // Row 1
    ColumnLayout row = new ColumnLayout(getContext());
    // Each row is 60 dp tall, and a column spacing of 0 keeps the keys touching.
    row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        (int) AndroidUtils.getInstance().convertDpToPixel(60, getContext())));
    row.setColumnSpacing(0);
    row.addView(styleButton(new Button(getContext()), "1", this, getContext()));
    row.addView(styleButton(new Button(getContext()), "2", this, getContext()));
    row.addView(styleButton(new Button(getContext()), "3", this, getContext()));
    addView(row);
    
    // Row 2
    row = new ColumnLayout(getContext());
    row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        (int) AndroidUtils.getInstance().convertDpToPixel(60, getContext())));
    row.setColumnSpacing(0);
    row.addView(styleButton(new Button(getContext()), "4", this, getContext()));
    row.addView(styleButton(new Button(getContext()), "5", this, getContext()));
    row.addView(styleButton(new Button(getContext()), "6", this, getContext()));
    addView(row);
    
    // Row 3
    row = new ColumnLayout(getContext());
    row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        (int) AndroidUtils.getInstance().convertDpToPixel(60, getContext())));
    row.setColumnSpacing(0);
    row.addView(styleButton(new Button(getContext()), "7", this, getContext()));
    row.addView(styleButton(new Button(getContext()), "8", this, getContext()));
    row.addView(styleButton(new Button(getContext()), "9", this, getContext()));
    addView(row);
    
    // Row 4
    row = new ColumnLayout(getContext());
    row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        (int) AndroidUtils.getInstance().convertDpToPixel(60, getContext())));
    row.setColumnSpacing(0);
    // The no-argument symbols use the default locale, so this key reads "." or "," as the device
    // formats numbers, and that same string reaches the delegate.
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    row.addView(styleButton(decimalButton, "" + symbols.getDecimalSeparator(),
        this, getContext()));    
    row.addView(styleButton(new Button(getContext()), "0", this, getContext()));
    // Null text does no harm here because the ImageButton clears its own text.
    row.addView(styleButton(deleteButton, null, this, getContext()));
    addView(row);
  }

  /**
   * Applies the shared key style and returns the same button so the call can sit inside addView;
   * each key is 50 dp wide and fills its row's height.
   */
  private static View styleButton(Button button, String text, OnClickListener listener, Context context) {
    button.setText(text);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtils.getInstance().convertDpToPixel(18, context));
    button.setTextColor(context.getResources().getColor(android.R.color.white));
    button.setBackgroundDrawable(Theme.createKeypadDrawable(context));
    button.setLayoutParams(new LinearLayout.LayoutParams((int) AndroidUtils.getInstance().convertDpToPixel(50, context),
        LayoutParams.MATCH_PARENT));
    button.setOnClickListener(listener);
    return button;
  }
  
  public KeypadDelegate getDelegate() {
    return delegate;
  }
  
  public void setDelegate(KeypadDelegate delegate) {
    this.delegate = delegate;
  }
  
  public TextView getTextView() {
    return textView;
  }
  
  @Override
  public void onClick(View view) {
    if (delegate != null) {
      // A reference comparison, since the delete key is the only key whose label is not forwarded.
      if (deleteButton == view) {
        // Delete is reported only while the display has text, so an empty display never asks the
        // delegate to delete.
        if (textView.getText().length() > 0) {
          delegate.keypadDeletePressed(this);
        }
      } else {
        // Every other view wired to this listener is a Button, so the cast holds, and the decimal
        // key sends the separator string.
        delegate.keypadKeyPressed(this, ((Button) view).getText().toString());
      }
    }
  }
}
