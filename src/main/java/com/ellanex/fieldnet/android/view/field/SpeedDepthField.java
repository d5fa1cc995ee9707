/*
 * Combines two linked number fields, a speed percentage and an application depth, in one editable
 * field that draws both and edits them through a single keypad dialog. Changing either value
 * through onNumberChange recomputes the other from depthConversionFactor, so the pair stays
 * consistent. When water is on, a segment control in the dialog picks which field receives keys.
 * That choice is kept in selectedSegmentIndex, and isValid and the keypad handlers all route by
 * it. Permissions, editing state and revert are passed down to both inner fields.
 */
package com.ellanex.fieldnet.android.view.field;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.widget.KeypadView;
import com.ellanex.fieldnet.android.view.widget.SegmentControlButton;
import com.ellanex.fieldnet.android.view.widget.SegmentRadioGroup;

import java.text.DecimalFormat;
import java.util.Set;

public class SpeedDepthField extends EditableField implements NumberField.NumberChangedListener, KeypadView.KeypadDelegate, CompoundButton.OnCheckedChangeListener {
	public static final String SPEED_NAME = "applicationRate";
	public static final String DEPTH_NAME = "applicationDepth";

	private NumberField speedField = new NumberField(getContext());
	private NumberField depthField = new NumberField(getContext());
	/**
	 * Depth reached at 100% speed. It stays 0 until set, so getDepth returns 0 for any rate before
	 * then.
	 */
	private double depthConversionFactor;
	private boolean isWaterOn = false;
	private int selectedSegmentIndex = 0;
	/**
	 * Kept so onCheckedChanged can retitle the open dialog, and replaced on each onClick.
	 */
	private AlertDialog ad = null;
	/**
	 * A new keypad is built for each dialog, and onCheckedChanged writes the selected field's
	 * label into it.
	 */
	private KeypadView keypad = null;

	public SpeedDepthField(Context context) {
		super(context);
		init();
	}

	public SpeedDepthField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SpeedDepthField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setName(SPEED_NAME);
		setTitle(getResources().getString(R.string.speed_percent));
		
		speedField.setName(SPEED_NAME);
		// Speed is a percentage limited to 1–100, matching the clamp in getRate.
		speedField.setMinValue(1f);
		speedField.setMaxValue(100f);
		speedField.setDecimalPlaces(1);
		speedField.setDigits(3);
		speedField.setUnavailableBackground(Theme.createGrayGradient(0, 179, getContext()));
		speedField.setListener(this);
		
		depthField.setName(DEPTH_NAME);
		depthField.setMinValue(0f);
		depthField.setMaxValue(999f);
		depthField.setDigits(3);
		depthField.setDecimalPlaces(2);
		depthField.setViewBackground(Theme.createGrayGradient(24, getContext()));
		depthField.setEditBackground(Theme.createEditableDrawable(24, getContext()));
		depthField.setUnavailableBackground(Theme.createBlackGradient(24, 179, getContext()));
		depthField.setListener(this);
	}
	
	@Override
	protected boolean isDismissable() {
		// The dialog can only be dismissed while the field that currently takes keypad input holds
		// a valid number.
		return isValid();
	}

	public boolean isValid() {
		// Without water the segment control is hidden, so only speed can be edited and checked.
		if (isWaterOn) {
			if (selectedSegmentIndex == 0) { // Speed Segment
				return speedField.isValidNumber();
			} else { // Depth segment
				return depthField.isValidNumber();
			}
		} else {
			return speedField.isValidNumber();
		}
	}

	public NumberField getSpeedField() {
		return speedField;
	}

	public NumberField getDepthField() {
		return depthField;
	}

	public void setSpeedTitle(String speedTitle) {
		speedField.setTitle(speedTitle);
	}

	public void setDepthTitle(String depthTitle) {
		depthField.setTitle(depthTitle);
	}

	/**
	 * Both fields are set together, so a new speed always brings its derived depth. A null speed
	 * gives a depth of 0.
	 */
	public void setSpeed(Double speed) {
		speedField.setValue(speed, speedField.getUnits());
		depthField.setValue(getDepth(speed), depthField.getUnits());
	}

	public void setDepthConversionFactor(double depthConversionFactor) {
		this.depthConversionFactor = depthConversionFactor;
		// At 100% speed the depth equals the factor (factor × 100 / 100), so no valid depth can be
		// smaller.
		depthField.setMinValue((float) depthConversionFactor);
	}

	public void setIsWaterOn(boolean isWaterOn) {
		this.isWaterOn = isWaterOn;
	}

	/**
	 * Depth is inversely proportional to speed. For example, factor 0.5 and rate 50 give 0.5 × 100
	 * / 50 = 1.0. A null, zero or negative rate gives 0 instead of dividing by it.
	 */
	private Double getDepth(Double rate) {
		if (rate != null && rate > 0d)
			// rate is a speed percentage
			return depthConversionFactor * 100 / rate;
		else
			return 0d;
	}

	/**
	 * Inverse of getDepth. For example, factor 0.5 and depth 1.0 give 50. Depth 100 gives 0.5,
	 * raised to 1. Depth 0.25 gives 200, lowered to 100. A null or non-positive depth gives 0.
	 */
	private Double getRate(Double depth) {
		double rate;
		if (depth != null && depth > 0d) {
			// rate is a speed percentage
			rate = depthConversionFactor / depth * 100d;
			
			//	Keep a positive rate within 1% to 100%
			if (rate > 0 && rate < 1)
				rate = 1;
			else if (rate > 100)
				rate = 100;
			
		}
		else
			rate = 0d;

		return rate;
	}
	
	public void setPermissions(Set<String> editableFields, Set<String> availableFields) {
		super.setPermissions(editableFields, availableFields);
		speedField.setPermissions(editableFields, availableFields);
		depthField.setPermissions(editableFields, availableFields);
		
		// The values follow the bits ToggleField uses, 1 for available and 2 for editable. Either
		// inner field being allowed is enough.
		if (speedField.isAvailable() || depthField.isAvailable())
			setPermissions(1);
		
		if (speedField.isEditable() || depthField.isEditable())
			setPermissions(2);
	}

	/**
	 * Stacks the keypad over the segment control. The keypad always starts showing the speed
	 * value, matching segment 0 being checked below.
	 */
	protected View getInputView() {
		keypad = new KeypadView(getContext());
		keypad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		keypad.setDelegate(this);
		// For example, 45.67 with 3 digits and 1 decimal place shows as "45.7" followed by the
		// units.
		keypad.getTextView().setText(getFormattedValue(speedField.getValue(), speedField.getUnits(), 
				speedField.getDigits(), speedField.getDecimalPlaces()));
		keypad.getTextView().setTextColor(getContext().getResources().getColor(R.color.darkGray));
		
		SegmentRadioGroup rg = new SegmentRadioGroup(getContext());
		rg.setOrientation(LinearLayout.HORIZONTAL);
		rg.setPadding((int) AndroidUtils.getInstance().convertPixelsToDp(10, getContext()),
					  (int) AndroidUtils.getInstance().convertPixelsToDp(20, getContext()), 
					  (int) AndroidUtils.getInstance().convertPixelsToDp(10, getContext()), 
					  (int) AndroidUtils.getInstance().convertPixelsToDp(10, getContext()));
		rg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		SegmentControlButton btn1 = new SegmentControlButton(getContext());
		// Button ids are the segment indexes that onCheckedChanged copies into
		// selectedSegmentIndex: 0 for speed, 1 for depth.
		btn1.setId(0);
		btn1.setText(speedField.getTitle());
		btn1.setWidth(210);
		btn1.setOnCheckedChangeListener(this);
		rg.addView(btn1);
		
		SegmentControlButton btn2 = new SegmentControlButton(getContext());
		btn2.setId(1);
		btn2.setText(depthField.getTitle());
		btn2.setWidth(210);
		btn2.setOnCheckedChangeListener(this);
		rg.check(0);
		rg.addView(btn2);
		
		if (isWaterOn)
			rg.setVisibility(View.VISIBLE);
		else
			rg.setVisibility(View.GONE);
		
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(keypad);
		layout.addView(rg);
		
		return layout;
	}
	
	public int getSelectedSegementIndex() {
		return selectedSegmentIndex;
	}

	/**
	 * digits caps the integer digits shown and decimalPlaces the fraction digits. A null value
	 * gives an empty string rather than a formatted one.
	 */
	private String getFormattedValue(Double value, String units, int digits, int decimalPlaces) {
		DecimalFormat format = new DecimalFormat();
		format.setMaximumIntegerDigits(digits);
		format.setMaximumFractionDigits(decimalPlaces);
		return value == null ? "" : String.format("%s%s", format.format(value), units);
	}
	
	public boolean isAvailable() {
		return speedField.isAvailable() || depthField.isAvailable();
	}
	
	public boolean isEditable() {
		return speedField.isEditable() || depthField.isEditable();
	}

	public void onClick(View view) {
		if (isEditing()) {
			// Both fields are reset, so the first key typed replaces the value in whichever
			// segment is chosen.
			speedField.setWaitingForFirstKey(true);
			depthField.setWaitingForFirstKey(true);
			
			ad = createEditDialog(getTitle(), getInputView(), getContext());
			ad.show();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The translations add up: speed is drawn centred at a quarter of the height, then depth
		// half a height lower, at three quarters.
		canvas.translate(getWidth() / 2f, getHeight() * 0.25f);
		speedField.onDraw(canvas);
		canvas.translate(0, getHeight() * 0.5f);
		depthField.onDraw(canvas);
	}

	public void revert() {
		speedField.revert();
		depthField.revert();
	}

	public void onNumberChange(NumberField field) {
		if (field == speedField) {
			// Each change recomputes only the other field, through getDepth or getRate.
			depthField.setValue(getDepth(field.getValue()), depthField.getUnits());
		} else if (field == depthField) {
			speedField.setValue(getRate(field.getValue()), speedField.getUnits());
		}
	}

	public void setEditing(boolean editing) {
		super.setEditing(editing);
		speedField.setEditing(editing);
		depthField.setEditing(editing);
	}

	//Pass the key to the field selected in the segment control
	//so that the user can edit it
	public void keypadKeyPressed(KeypadView keypad, String key) {
		if(isWaterOn) {
			if(selectedSegmentIndex == 0)
				speedField.keypadKeyPressed(keypad, key);
			else
				depthField.keypadKeyPressed(keypad, key);
		}
		else
			speedField.keypadKeyPressed(keypad, key);
		// Redraws so the edited value appears in the field behind the dialog.
		invalidate();
	}
	
	//Pass the delete to the field selected in the segment control
	//so that the user can edit it
	public void keypadDeletePressed(KeypadView keypad) {
		if(isWaterOn) {
			if(selectedSegmentIndex == 0)
				speedField.keypadDeletePressed(keypad);
			else
				depthField.keypadDeletePressed(keypad);
		}
		else
			speedField.keypadDeletePressed(keypad);
		invalidate();
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		//change dialog title according to the component selected
		//in the segment control
		if(isChecked) {	
			if(ad != null)
				ad.setTitle(compoundButton.getText().toString());		
			selectedSegmentIndex = compoundButton.getId();
		}
		
		//reset Keypad view value according to the component selected
		// in the segment control
		if(keypad != null) {
			// This runs on both check and uncheck events, and always shows the label of the
			// segment now selected.
			if(selectedSegmentIndex == 0)
				keypad.getTextView().setText(speedField.getLabel());
			else
				keypad.getTextView().setText(depthField.getLabel());
		}
	}
}
