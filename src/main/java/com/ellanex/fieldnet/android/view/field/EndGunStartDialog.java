/*
 * Shows an AlertDialog with an EndGunKeypadView for entering a start value that carries a fixed
 * one-character units suffix and is capped at 359. The dialog first shows the default value in
 * dark gray, and the first key press discards it. After that, key presses and clears edit mLabel,
 * which holds the shown text including the suffix. Values above the cap turn red but can still be
 * passed on. Next dismisses the dialog and hands mLabel to the listener's onNext, and the keypad's
 * delete key calls onDelete. show must run before dismiss, since it creates the dialog and sets
 * the context the other methods read.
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

public class EndGunStartDialog implements EndGunKeypadView.KeypadDelegate
{

    private Double mDefaultValue;
    private String mUnits;
    private String mLabel;
    private Double mMaxValue;
    private Context mContext;
    private EndGunKeypadView mKeypadView;
    private AlertDialog mAlertDialog = null;
    private EndGunAreaField.EndGunDialoListener endGunDialoListener;
    private String mNullDisplayText;


    /**
     * True until the first key press; while true, the text view holds the default value, which the
     * first key replaces rather than appends to.
     */
    private boolean mWaitingForFirstKey;

    /**
     * Single character used as the units suffix after every displayed number.
     */
    private char tmp = (char) 0x00B0;

    public EndGunStartDialog(EndGunAreaField.EndGunDialoListener dialogListener) {
        mUnits = ""+tmp;
        mLabel = "";
        mMaxValue = 359.0;
        endGunDialoListener = dialogListener;
        mWaitingForFirstKey = true;
    }

    public void show(Context context)
    {
        // The context is stored first because getTitle and getKeyBoardView both read mContext.
        mContext = context;
        // A new dialog and keypad view are built on each call.
        mAlertDialog = createEditDialog(getTitle(), getKeyBoardView(), context);

        if (!mAlertDialog.isShowing())
            mAlertDialog.show();
    }

    public void setDefaultValue(Double value) {
        mDefaultValue = value;
    }


    public void dismiss() {
        mAlertDialog.dismiss();
    }

    private String getTitle() {
        return mContext.getResources().getString(R.string.start);
    }

    private View getKeyBoardView() {
        mKeypadView = new EndGunKeypadView(mContext, true);
        mKeypadView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mKeypadView.setDelegate(this);
        // A null default shows empty text; with zero decimal places, 45.6 is shown rounded as 46
        // followed by the suffix.
        mKeypadView.getTextView().setText(getFormattedValue(mDefaultValue, mUnits, 0));
        mKeypadView.getTextView().setTextColor(mContext.getResources().getColor(R.color.darkGray));
        // mLabel is seeded with the displayed default, so pressing Next without typing passes that
        // text on.
        mLabel = mKeypadView.getTextView().getText().toString();
        return mKeypadView;
    }

    private String getFormattedValue(Double value, String units, int decimalPlaces) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(decimalPlaces);
        return value == null ? "" : String.format("%s%s", df.format(value), units);
    }

    @Override
    public void keypadKeyPressed(EndGunKeypadView keypad, String number) {
        if (mWaitingForFirstKey) {
            // throw out the default value
            keypad.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
            keypad.getTextView().setText("");
            mWaitingForFirstKey = false;
        }

        StringBuilder sb = new StringBuilder();

        // The text is taken to end with the units suffix, which is cut off so the new digit lands
        // before it. Right after the first key clears the text, this branch is skipped and the
        // digit starts a fresh number.
        if (keypad.getTextView().getText().length() > 0) {
            if  (mNullDisplayText != null && mNullDisplayText.length() > 0) {
                sb.append(
                        keypad.getTextView().getText().toString().substring(0, keypad.getTextView().getText().length() -  mUnits.length()).replace(mNullDisplayText, ""));
            } else {
                sb.append(
                        keypad.getTextView().getText().toString().substring(0, keypad.getTextView().getText().length() -  mUnits.length()));
            }
        }

        // Example: with 12 plus the suffix shown, pressing 3 gives sb 123 and mLabel 123 plus the
        // suffix; pressing 4 next gives 1234, which is over the cap and turns red.
        sb.append(number);
        mLabel = String.format("%s%s", sb, mUnits);
        keypad.getTextView().setText(mLabel);

        // If new value is within the max value range, reset the text color; otherwise show it in red.
        try {
            // Text that does not parse as a number leaves the colour unchanged, since the
            // exception is swallowed.
            Double value = Double.parseDouble(sb.toString());
            if (isValidValue(value)) {
                keypad.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
            } else {
                keypad.getTextView().setTextColor(Color.RED);
            }
        } catch (Exception e) {
        }

    }

    private boolean isValidValue(Double value) {
        // Null and zero always pass; any other value passes when it is at most mMaxValue, so
        // negative values pass too.
        return value == null || value.doubleValue() == 0 || value <= mMaxValue;
    }

    @Override
    public void keypadClearPressed(EndGunKeypadView keypad) {
        // The length check needs at least two characters before the suffix; then one character
        // before the suffix is cut, so 123 plus the suffix becomes 12. With one digit left, or
        // while the default is still shown, the whole entry is cleared.
        if (!mWaitingForFirstKey && keypad.getTextView().getText().length() > mUnits.length() + 1) {
            mLabel= mLabel.substring(0, mLabel.length() - mUnits.length() - 1);
        } else {
            mLabel= "";
        }

        if (mLabel.length() > 0) {
            try {
                Double value = Double.parseDouble(mLabel);
                if (isValidValue(value)) {
                    keypad.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
                } else {
                    keypad.getTextView().setTextColor(Color.RED);
                }
            } catch (Exception e) {
            }
            // The suffix is added back only after parsing, since parseDouble would fail on it.
            mLabel = String.format("%s%s", mLabel, mUnits);
        } else {
            // hint text
            if (mNullDisplayText != null && mNullDisplayText.length() > 0) {
                mLabel = String.format("%s%s", mNullDisplayText, mUnits);
                keypad.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
            } else {
                mLabel = "";
                keypad.getTextView().setTextColor(mContext.getResources().getColor(android.R.color.white));
            }
        }

        keypad.getTextView().setText(mLabel);
    }

    @Override
    public void keypadDeletePressed(EndGunKeypadView keypad) {
        // Delete does not edit the text; it is only forwarded to the listener.
        endGunDialoListener.onDelete();
    }



    public AlertDialog createEditDialog(String title, final View view, final Context context) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin = 10;
        ((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin = 10;

        container.addView(view);
        RelativeLayout buttonLayout = new RelativeLayout(context);

        // Next is aligned to the right edge and Done to the left.
        Button nextButton = new Button(context);
        nextButton.setText(context.getResources().getString(R.string.next));
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.setMargins(10, 20, 10, 10);

        nextButton.setLayoutParams(params2);

        buttonLayout.addView(nextButton);

        Button doneButton = new Button(context);
        doneButton.setText(context.getResources().getString(R.string.done));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMargins(10, 20, 10, 10);

        doneButton.setLayoutParams(params);

        buttonLayout.addView(doneButton);

        container.addView(buttonLayout);

        ScrollView sv = new ScrollView(context);
        sv.addView(container);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null)
            builder.setTitle(title);

        builder.setView(sv);

        final AlertDialog dialog = builder.create();

        doneButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        nextButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the listener runs; the value passed still
                // includes the units suffix.
                endGunDialoListener.onNext(mLabel);
            }
        });

        // Done is hidden but keeps its space, because INVISIBLE rather than GONE is used; its
        // click handler would only dismiss.
        doneButton.setVisibility(View.INVISIBLE);

        return dialog;
    }
}
