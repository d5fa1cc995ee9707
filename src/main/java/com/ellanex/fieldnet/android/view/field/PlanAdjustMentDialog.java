/*
 * A dialog for entering a percentage adjustment on a keypad and handing the typed text back
 * through Done and Next listeners. show builds the keypad, fills it with the default value in gray
 * and wraps it in an AlertDialog. The keypad then calls keypadKeyPressed and keypadDeletePressed,
 * which rebuild mLabel and color the text white or red against the 0 to 250 range. A result
 * reaches a listener only if setDayPlanFieldListener was called first, and it is the raw text with
 * its "%" suffix, not a parsed number.
 */
package com.ellanex.fieldnet.android.view.field;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.Utils;
import com.ellanex.fieldnet.android.view.widget.KeypadView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class PlanAdjustMentDialog implements KeypadView.KeypadDelegate {

	/**
	 * True until the first key, so that key replaces the gray default text instead of appending to
	 * it.
	 */
	private boolean mWaitingForFirstKey;
	private KeypadView mKeypadView;
	private String mNullDisplayText;
	/**
	 * Suffix added to every label, and the length stripped from the keypad text before parsing.
	 */
	private String mUnits = "%";
	/**
	 * The typed text plus units. It starts empty and is not filled from the default value.
	 */
	private String mLabel = "";
	private DayPlanField.NextPlanFieldListener mNextPlanFieldListener;
	private DayPlanField.DonePlanFieldListener mDonePlanFieldListener;
	private Double mDefaultValue;
	/**
	 * Inclusive range used only to color the text. Values outside it are still accepted.
	 */
	private Double mMinValue = 0.0;
	private Double mMaxValue = 250.0;
	private Context mContext;
	private AlertDialog mAlertDialog = null;

	public PlanAdjustMentDialog(Context context, Double defaultValue) {
		super();
		mContext = context;
		mDefaultValue = defaultValue;
		mWaitingForFirstKey = true;
	}

	public void setDayPlanFieldListener(
			DayPlanField.DonePlanFieldListener donePlanFieldListener,
			DayPlanField.NextPlanFieldListener nextPlanFieldListener) {
		mDonePlanFieldListener = donePlanFieldListener;
		mNextPlanFieldListener = nextPlanFieldListener;
	}

	/**
	 * Each call builds a new keypad and dialog and replaces mKeypadView, which the button handlers
	 * read.
	 */
	public void show() {
		mAlertDialog = createEditDialog(getTitle(), getKeyBoardView(), mContext);
		mAlertDialog.show();
	}

	private String getTitle() {
		return mContext.getResources().getString(R.string.adjustment);
	}

	private View getKeyBoardView() {
		mKeypadView = new KeypadView(mContext);
		mKeypadView
				.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		mKeypadView.setDelegate(this);
		// The default is shown with at most three integer digits and no decimals, e.g. 100.0 as
		// "100%". A null default shows nothing.
		mKeypadView.getTextView().setText(
				getFormattedValue(mDefaultValue, mUnits, 3, 0));
		mKeypadView.getTextView().setTextColor(
				mContext.getResources().getColor(R.color.darkGray));
		return mKeypadView;

	}

	private String getFormattedValue(Double value, String units, int digits,
			int decimalPlaces) {
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMaximumIntegerDigits(digits);
		decimalFormat.setMaximumFractionDigits(decimalPlaces);
		return value == null ? "" : String.format("%s%s",
				decimalFormat.format(value), units);
	}

	@Override
	public void keypadKeyPressed(KeypadView keypad, String key) {
		if (mWaitingForFirstKey) {
			keypad.getTextView().setTextColor(
					mContext.getResources()
							.getColor(android.R.color.white));
			keypad.getTextView().setText("");
			mWaitingForFirstKey = false;
		}

		// Rebuilds the number from the keypad text minus the "%" suffix, e.g. "12%" gives "12".
		// Unlike NumberField, this method sets no limit on separators, decimals or leading zeros.
		StringBuilder number = new StringBuilder();
		if (keypad.getTextView().getText().length() > 0) {
			if (mNullDisplayText != null && mNullDisplayText.length() > 0) {
				number.append(keypad
						.getTextView()
						.getText()
						.toString()
						.substring(
								0,
								keypad.getTextView().getText().length()
										- mUnits.length()).replace(
								mNullDisplayText, ""));
			} else {
				number.append(keypad
						.getTextView()
						.getText()
						.toString()
						.substring(
								0,
								keypad.getTextView().getText().length()
										- mUnits.length()));
			}
		}

		number.append(key);
		mLabel = String.format("%s%s", number, mUnits);
		keypad.getTextView().setText(mLabel);

		// Double.parseDouble only reads '.', so a lone "." or a ',' separator throws and the color
		// stays as it was. The key itself is still kept in the text.
		try {
			if (isValidValue(Double.parseDouble(number.toString()))) {
				keypad.getTextView().setTextColor(
						mContext.getResources()
								.getColor(android.R.color.white));
			} else {
				keypad.getTextView().setTextColor(Color.RED);
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void keypadDeletePressed(KeypadView keypad) {
		// Clears everything on the first key, or when one character plus "%" is left. Otherwise
		// the character before the suffix is removed, so "120%" becomes "12%". This trims mLabel,
		// which the handlers keep equal to the keypad text once typing starts.
		if (mWaitingForFirstKey
				|| keypad.getTextView().getText().length() <= mUnits.length() + 1) {
			mLabel = "";
		} else {
			mLabel = mLabel.substring(0, mLabel.length() - mUnits.length() - 1);
		}

		if (mLabel.length() > 0) {
			mLabel = String.format("%s%s", mLabel, mUnits);

			if (isValidValue(getValue())) {
				keypad.getTextView()
						.setTextColor(
								mContext.getResources().getColor(
										android.R.color.white));
			} else {
				keypad.getTextView().setTextColor(Color.RED);
			}
		} else if (mNullDisplayText != null && mNullDisplayText.length() > 0) {
			mLabel = String.format("%s%s", mNullDisplayText, mUnits);
			keypad.getTextView()
					.setTextColor(
							mContext.getResources().getColor(
									android.R.color.white));
		} else {
			mLabel = "";
			keypad.getTextView()
					.setTextColor(
							mContext.getResources().getColor(
									android.R.color.white));
		}

		keypad.getTextView().setText(mLabel);
	}

	/**
	 * Returns null for an empty label. Otherwise numericValue parses the text before the suffix,
	 * so "120%" gives 120.0.
	 */
	public Double getValue() {
		Double value = null;

		if (mLabel.length() != 0) {
			if (mNullDisplayText != null) {
				if (!mLabel.equalsIgnoreCase(mNullDisplayText)
						&& !mLabel.substring(0,
								mLabel.length() - mUnits.length()).contains(
								mNullDisplayText)) {
					value = numericValue(mLabel.substring(0,
							mLabel.length() - mUnits.length()));
				}
			} else {
				value = numericValue(mLabel.substring(0,
						mLabel.length() - mUnits.length()));
			}
		}

		return value;
	}

	/**
	 * Same padding as in NumberField: ".5" becomes "0.5" and "5." becomes "5.0" before
	 * Utils.parseDouble. Empty text gives 0.
	 */
	private double numericValue(CharSequence number) {
		double value = 0;
		char decimalSeparator = new DecimalFormatSymbols()
				.getDecimalSeparator();
		StringBuilder newNumber = new StringBuilder(number);
		if ((mNullDisplayText == null || mNullDisplayText.length() <= 0
				|| !newNumber.toString().contains(mNullDisplayText))
				&& number.length() != 0) {
			// Pad a leading or trailing decimal separator with a zero so it
			// parses
			if (newNumber.charAt(0) == decimalSeparator) {
				newNumber.insert(0, "0");
			}
			if (newNumber.charAt(newNumber.length() - 1) == decimalSeparator) {
				newNumber.append("0");
			}
			value = Double.valueOf(Utils.parseDouble(newNumber.toString()));
		}

		return value;
	}

	/**
	 * Null and zero pass whatever the range. Other values must be within 0 to 250 inclusive, so
	 * 250 shows white and 251 red.
	 */
	private boolean isValidValue(Double value) {
		return value == null
				|| value == 0.0
				|| (value >= mMinValue && value <= mMaxValue);
	}

	/**
	 * Stacks the keypad above a row with Done on the left and Next on the right, inside a
	 * ScrollView so the content can scroll when the dialog is short.
	 */
	public AlertDialog createEditDialog(String title, View dialogView,
			final Context context) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		dialogView
				.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams) dialogView.getLayoutParams()).leftMargin = 10;
		((LinearLayout.LayoutParams) dialogView.getLayoutParams()).rightMargin = 10;
		linearLayout.addView(dialogView);

		RelativeLayout relativeLayout = new RelativeLayout(context);

		final Button nextButton = new Button(context);
		nextButton.setText(context.getResources().getString(R.string.next));
		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextParams.setMargins(10, 20, 10, 10);
		nextButton.setLayoutParams(nextParams);
		relativeLayout.addView(nextButton);

		final Button doneButton = new Button(context);
		doneButton.setText(context.getResources().getString(R.string.done));
		RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		doneParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		doneParams.setMargins(10, 20, 10, 10);
		doneButton.setLayoutParams(doneParams);
		relativeLayout.addView(doneButton);

		linearLayout.addView(relativeLayout);

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(linearLayout);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		if (title != null) {
			alertDialogBuilder.setTitle(title);
		}

		alertDialogBuilder.setView(scrollView);

		final AlertDialog dialog = alertDialogBuilder.create();

		// Each button first dismisses the dialog, then passes the keypad's current text to its
		// listener if one is set, e.g. "120%" or the untouched default "100%".
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if(mDonePlanFieldListener != null){
					mDonePlanFieldListener.onDoneAdjustmentClicked(mKeypadView.getTextView().getText().toString());
				}
			}
		});

		// Next gets a handler but is then made INVISIBLE, which keeps its space at the right but
		// leaves it impossible to tap.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if(mNextPlanFieldListener != null){
					mNextPlanFieldListener.onNextAdjustmentClicked(mKeypadView.getTextView().getText().toString());
				}
			}
		});
		// The next button is kept hidden
		nextButton.setVisibility(Button.INVISIBLE);

		return dialog;
	}

	
}
