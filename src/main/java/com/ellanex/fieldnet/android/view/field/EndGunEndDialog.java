/*
 * Keypad dialog for entering the end value of an end gun area as a whole number followed by a
 * one-character units suffix, with values above 359 shown in red. The caller builds it with a
 * listener, may call setDefaultValue, and then calls show, which reads the default, builds the
 * keypad and displays it. Keypad callbacks rewrite mLabel, the shown text including the suffix.
 * The Done button dismisses the dialog and passes mLabel to the listener's onDone. The first key
 * replaces the grayed default instead of appending to it.
 */
package com.ellanex.fieldnet.android.view.field;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.view.widget.EndGunKeypadView;

import java.text.DecimalFormat;

public class EndGunEndDialog implements EndGunKeypadView.KeypadDelegate {

    /* The Alert dialog that will be showed */
    private AlertDialog mAlertDialog = null;
    /* Local context */
    private Context mContext;
    /* keypad view, degree char, default value */
    private EndGunKeypadView mKeypadView;
    /**
     * mUnits is one character long, and every place that strips or appends the suffix relies on
     * mUnits.length().
     */
    private char tmp = (char) 176;
    private String mUnits = "" + tmp;
    private String mNullDisplayText;
    /**
     * Null means no default, which leaves the field empty.
     */
    private Double mDefaultValue;
    /* Text field value */
    private String mLabel = "";
    /* EndGun maxima value, first key to ignore the no data value */
    private Double mMaxValue = 359.0;
    /**
     * True until the first key press, which clears the grayed default; the clear key also treats
     * the field as empty while this holds.
     */
    private boolean mWaitingForFirstKey;
    /* Interface listener */
    private EndGunAreaField.EndGunDialoListener endGunDialoListener;

    /* Constructor */
    public EndGunEndDialog(EndGunAreaField.EndGunDialoListener endGunDialoListener) {
        // Done calls this listener without a null check, so the constructor needs a non-null
        // listener.
        this.endGunDialoListener = endGunDialoListener;
        mWaitingForFirstKey = true;
    }

    /* Show method wiht the context */
    public void show(Context mContext) {
        // The context is stored before the view is built because getTitle, getKeyBoardView and the
        // key handlers all read it; keys can only arrive after show.
        this.mContext = mContext;
        mAlertDialog = createEditDialog(getTitle(), getKeyBoardView(), mContext);
        mAlertDialog.show();
    }

    /* set the default value */
    public void setDefaultValue(Double defaultValue) {
        // Must be called before show, since the default is read only when the keypad view is
        // built.
        mDefaultValue = defaultValue;
    }

    /* Get the title */
    private String getTitle() {
        return mContext.getResources().getString(R.string.end);
    }

    /* get the keyboard view */
    private View getKeyBoardView() {
        mKeypadView = new EndGunKeypadView(mContext, false);
        mKeypadView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mKeypadView.setDelegate(this);
        /* show the default value grayed out */
        mKeypadView.getTextView().setText(getFormattedValue(mDefaultValue, mUnits, 0));
        mKeypadView.getTextView().setTextColor(mContext.getResources().getColor(R.color.darkGray));
        // mLabel starts as the formatted default, for example 45.0 gives "45" plus the suffix, so
        // Done without typing reports the default; with no default it starts empty.
        mLabel = mKeypadView.getTextView().getText().toString();
        return mKeypadView;
    }

    /* Formatted value */
    private String getFormattedValue(Double val, String units, int digitCount) {
        // Zero fraction digits rounds to a whole number, so 12.6 becomes "13" before the suffix is
        // added; a null value gives an empty string with no suffix.
        DecimalFormat decimalFormatter = new DecimalFormat();
        decimalFormatter.setMaximumFractionDigits(digitCount);
        if (val == null) return "";
        else return String.format("%s%s", decimalFormatter.format(val), units);
    }

    /* The keypad key Pressed */
    public void keypadKeyPressed(EndGunKeypadView keypadView, String numberPressed) {
        /**
         * Handle the initial "tap" by clearing the text shown as default value.
         */
        if (mWaitingForFirstKey) {
            /* set the color, and the value text as blank */
            keypadView.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
            // Clearing here makes the first digit replace the default instead of being appended to
            // it.
            keypadView.getTextView().setText("");
            mWaitingForFirstKey = false;
        }
        /* New value */
        StringBuilder textValue = new StringBuilder();
        // Takes the current text without its trailing suffix and appends the new digit: with "12"
        // plus the suffix showing, pressing 3 gives "123" plus the suffix.
        if (keypadView.getTextView().getText().length() > 0) {
            // When mNullDisplayText is non-empty, its text is also removed from that prefix.
            if (mNullDisplayText == null || mNullDisplayText.length() <= 0)
                textValue.append(keypadView.getTextView().getText().toString()
                        .substring(0, keypadView.getTextView().getText().length() - mUnits.length())); // No Value String
            else
                textValue.append(keypadView.getTextView().getText().toString()
                        .substring(0, keypadView.getTextView().getText().length() - mUnits.length()).replace(mNullDisplayText, "")); // No Value String
        }
        textValue.append(numberPressed);
        mLabel = String.format("%s%s", textValue, mUnits);
        keypadView.getTextView().setText(mLabel);

        /* Try the parse of the value if is out of bounds set red color */
        try {
            // If the prefix does not parse, the exception is swallowed and the color stays as it
            // was.
            if (isValidValue(Double.parseDouble(textValue.toString())))
                keypadView.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
            else
                keypadView.getTextView().setTextColor(Color.RED);
        } catch (Exception e) {
        }
    }

    /* get the valid value dpendind the limits of the value */
    private boolean isValidValue(Double d) {
        // True for null, zero, or any value up to mMaxValue: 359 passes, 360 fails.
        return !(d != null && d != 0) || d <= mMaxValue;
    }

    public void keypadClearPressed(EndGunKeypadView keypadView) {
        // The label is emptied while the default still shows, or when at most one digit plus the
        // suffix remains. Otherwise the last digit and the suffix are cut off, so "123" plus the
        // suffix (length 4) becomes "12".
        if (mWaitingForFirstKey || keypadView.getTextView().getText().length() <= mUnits.length() + 1) {
            mLabel = "";
        } else
            mLabel = mLabel.substring(0, mLabel.length() - mUnits.length() - 1);

        if (mLabel.length() > 0) {
            try {
                if (isValidValue(Double.parseDouble(mLabel)))
                    keypadView.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
                else
                    keypadView.getTextView().setTextColor(Color.RED);
            } catch (Exception e) {
            }
            // The suffix is added back only after the digits-only label has been range-checked.
            mLabel = String.format("%s%s", mLabel, mUnits);
        } else if (mNullDisplayText != null && mNullDisplayText.length() > 0) {
            mLabel = String.format("%s%s", mNullDisplayText, mUnits);
            keypadView.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
        } else {
            // With nothing left, the label and display become empty, so Done would report an empty
            // string.
            mLabel = "";
            keypadView.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
        }
        keypadView.getTextView().setText(mLabel);
    }

    public void keypadDeletePressed(EndGunKeypadView keypadView) {

    }

    /* Create dialog method,  */
    public AlertDialog createEditDialog(String title, View content, Context context) {

        // Same layout as EditableField.createEditDialog, but with only a Done button, placed at
        // the right.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        /* set content layout params */
        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) content.getLayoutParams()).leftMargin = 10;
        ((LinearLayout.LayoutParams) content.getLayoutParams()).rightMargin = 10;
        linearLayout.addView(content);

        RelativeLayout buttonLayout = new RelativeLayout(context);

		/* DONE Button */
        final Button doneBtn = new Button(context);

        doneBtn.setText(context.getResources().getString(R.string.done));

        final RelativeLayout.LayoutParams doneButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        doneButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        doneButtonLayoutParams.setMargins(10, 20, 10, 10);
        doneBtn.setLayoutParams(doneButtonLayoutParams);
        buttonLayout.addView(doneBtn);

        linearLayout.addView(buttonLayout);

        ScrollView sv = new ScrollView(context);
        sv.addView(linearLayout);

		/* Builder view */
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		/* SET THE TITLE */
        if (title != null)
            builder.setTitle(title);
        builder.setView(sv);

        final AlertDialog dialog = builder.create();

        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Always dismisses before reporting, with no isDismissable check.
                dialog.dismiss();
                // mLabel carries the suffix, so a receiver must strip mUnits.length() characters
                // before parsing it as a number.
                endGunDialoListener.onDone(mLabel);
            }
        });

        return dialog;
    }
}
