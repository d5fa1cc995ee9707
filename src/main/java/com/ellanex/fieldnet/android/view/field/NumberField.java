/*
 * A view that shows a number followed by its units and lets the user edit it through a keypad
 * dialog. The label string holds the state: setValue formats a Double into it, getValue parses it
 * back by cutting off the units suffix, and the keypad callbacks rebuild it one key at a time,
 * redraw the field and notify the listener. setEditing takes a snapshot of the value when editing
 * starts so that revert can restore it. Only setValue assigns units, so it must run before
 * getValue reads a non-empty label and before any keypad callback.
 */
package com.ellanex.fieldnet.android.view.field;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.Utils;
import com.ellanex.fieldnet.android.view.widget.KeypadView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Set;

public class NumberField extends EditableField implements KeypadView.KeypadDelegate
{
	public interface NumberChangedListener
	{
		void onNumberChange(NumberField numberField);
	}

	/**
	 * Placeholder shown for a missing value. When it is non-empty, any label that contains it is
	 * read as null instead of being parsed.
	 */
	private String nullDisplayText;
	private String units;
	/**
	 * Formatted number plus units, e.g. "12.5%". An empty string means no value.
	 */
	private String label = "";
	/**
	 * Inclusive bounds used by isValidValue. Both start at 0, so every non-zero value counts as
	 * out of range until they are set.
	 */
	private float minValue;
	private float maxValue;
	private int decimalPlaces;
	/**
	 * Maximum integer digits passed to DecimalFormat in setValue. DecimalFormat keeps only the
	 * lowest digits, so with 3 the value 1234 shows as 234.
	 */
	private int digits;
	private NumberChangedListener listener;
	/**
	 * Raised when the edit dialog opens, so the first key replaces the gray starting text instead
	 * of appending to it.
	 */
	private boolean waitingForFirstKey;
	/**
	 * Value captured at the start of an edit session for revert. It is null outside editing.
	 */
	private Double valueBeforeEditing;

	public NumberField(Context context)
	{
		super(context);
	}

	public NumberField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NumberField(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public float getMinValue()
	{
		return minValue;
	}

	public void setMinValue(float minValue)
	{
		this.minValue = minValue;
	}

	public float getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(float maxValue)
	{
		this.maxValue = maxValue;
	}

	public int getDecimalPlaces()
	{
		return decimalPlaces;
	}

	public void setDecimalPlaces(int decimalPlaces)
	{
		this.decimalPlaces = decimalPlaces;
	}

	public int getDigits()
	{
		return digits;
	}

	public void setDigits(int digits)
	{
		this.digits = digits;
	}

	/**
	 * Returns null for an empty label, or for one that equals or contains the placeholder.
	 * Otherwise it parses the text before the units suffix. With units "%" and placeholder "--",
	 * "--%" gives null and "7.5%" gives 7.5.
	 */
	public Double getValue()
	{
		Double value = null;

		if (label.length() != 0)
		{
			if (nullDisplayText != null && nullDisplayText.length() > 0)
			{
				if (!label.equalsIgnoreCase(nullDisplayText) && !label.substring(0, label.length() - units.length()).contains(nullDisplayText))
				{
					value = numericValue(label.substring(0, label.length() - units.length()));
				}
			}
			else
			{
				value = numericValue(label.substring(0, label.length() - units.length()));
			}
		}

		return value;
	}

	/**
	 * A null value shows the placeholder, or nothing, without units. Any other value is formatted
	 * to at most digits integer digits and decimalPlaces fraction digits, then units is appended:
	 * 12.5 with one place and "%" gives "12.5%".
	 */
	public void setValue(Double value, String units)
	{
		this.units = units;

		if (value == null)
		{
			if (nullDisplayText != null && nullDisplayText.length() > 0)
			{
				label = nullDisplayText;
			}
			else
			{
				label = "";
			}
		}
		else
		{
			DecimalFormat decimalFormat = new DecimalFormat();
			decimalFormat.setMaximumIntegerDigits(digits);
			decimalFormat.setMaximumFractionDigits(decimalPlaces);
			label = String.format("%s%s", decimalFormat.format(value), units);
		}

		invalidate();
	}

	public String getUnits()
	{
		return units;
	}

	public String getNullDisplayText()
	{
		return nullDisplayText;
	}

	public void setNullDisplayText(String nullDisplayText)
	{
		this.nullDisplayText = nullDisplayText;
	}

	public String getLabel()
	{
		return label;
	}

	public NumberChangedListener getListener()
	{
		return listener;
	}

	public void setListener(NumberChangedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Sets a views permissions based on the name of the view
	 */
	@Override
	public void setPermissions(Set<String> editableFields, Set<String> availableFields)
	{
		// A name in editableFields sets bit 2 and a name in availableFields sets bit 1. A name in
		// both sets gives 3; a name in neither gives 0.
		int permissions = 0;
		if (editableFields.contains(getName()))
		{
			permissions |= 2;
		}
		if (availableFields.contains(getName()))
		{
			permissions |= 1;
		}
		setPermissions(permissions);
	}

	public void setEditing(boolean editing)
	{
		super.setEditing(editing);

		// Only the first switch into editing takes the snapshot, so repeated setEditing(true)
		// calls keep the original value. Leaving editing discards it.
		if (editing && valueBeforeEditing == null)
		{
			valueBeforeEditing = getValue();
		}
		else if (!editing)
		{
			valueBeforeEditing = null;
		}
	}

	/**
	 * Restores the snapshot. After editing has ended the snapshot is null, so the field is set to
	 * the placeholder or to empty.
	 */
	public void revert()
	{
		setValue(valueBeforeEditing, units);
	}

	@Override
	public void onClick(View view)
	{
		// Does nothing unless the field is editing. The flag is raised before the dialog is built,
		// so the first key clears the displayed starting text.
		if (isEditing())
		{
			waitingForFirstKey = true;
			createEditDialog(getTitle(), getInputView(), getContext()).show();
		}
	}

	public void setWaitingForFirstKey(boolean waitingForFirstKey)
	{
		this.waitingForFirstKey = waitingForFirstKey;
	}

	/**
	 * An empty label, or one that contains the placeholder, counts as valid. Any other text is
	 * range-checked by isValidValue.
	 */
	public boolean isValidNumber()
	{
		boolean valid = true;

		if (label != null && label.length() > 0)
		{
			if (nullDisplayText != null && nullDisplayText.length() > 0)
			{
				if (label.contains(nullDisplayText))
				{
					valid = true;
				}
				else
				{
					valid = isValidValue(getValue());
				}
			}
			else
			{
				valid = isValidValue(getValue());
			}
		}

		return valid;
	}

	/**
	 * Returns the keyboard view to be displayed
	 */
	protected View getInputView()
	{
		// The keypad starts by showing the current label in dark gray. The first key press turns
		// the text white and clears it.
		KeypadView keypadView = new KeypadView(getContext());
		keypadView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		keypadView.setDelegate(this);
		keypadView.getTextView().setText(label);
		keypadView.getTextView().setTextColor(getContext().getResources().getColor(R.color.darkGray));
		return keypadView;
	}

	@Override
	public void keypadKeyPressed(KeypadView keypad, String key)
	{
		if (waitingForFirstKey)
		{
			keypad.getTextView().setTextColor(getContext().getResources().getColor(android.R.color.white));
			keypad.getTextView().setText("");
			waitingForFirstKey = false;
		}

		// The separator follows the default locale, the same one numericValue pads against. A
		// separator key is dropped when the text already has one.
		String decimalSeparator = String.format("%c", new DecimalFormatSymbols().getDecimalSeparator());
		if (!decimalSeparator.equals(key) || !keypad.getTextView().getText().toString().contains(decimalSeparator))
		{
			StringBuilder number = new StringBuilder();
			// Rebuilds the bare number from the keypad text by removing the units suffix and any
			// placeholder. For example, "12%" gives "12" and "--%" gives "".
			if (keypad.getTextView().getText().length() > 0)
			{
				if (nullDisplayText != null && nullDisplayText.length() > 0)
				{
					number.append(keypad.getTextView().getText().toString().substring(0, keypad.getTextView().getText().length() - units.length()).replace(nullDisplayText, ""));
				}
				else
				{
					number.append(keypad.getTextView().getText().toString().substring(0, keypad.getTextView().getText().length() - units.length()));
				}
			}

			boolean ignoreKey = false;
			int decimalPlace = number.indexOf(decimalSeparator);
			// With decimalPlaces 2, "3.14" has its separator at index 1, so it has 4 - 1 - 1 = 2
			// places and further keys are ignored. With 0 places, any key after a separator is
			// ignored.
			if (decimalPlace >= 0)
			{
				// Figure out the number of decimal places
				int numberOfDecimalPlaces = number.length() - decimalPlace - 1;

				// Ignore the key if we hit max number of decimal places
				if (numberOfDecimalPlaces == decimalPlaces)
				{
					ignoreKey = true;
				}
			}
			else if (number.length() > 0)
			{
				// Without a separator, a "0" key on a number that is already zero is dropped, so
				// "0" never becomes "00".
				double value = numericValue(number);
				if (value == 0 && "0".equals(key))
					ignoreKey = true;
			}

			if (!ignoreKey)
			{
				// The label is updated together with the keypad text, so the field behind the
				// dialog redraws the new number at once. Red marks an out-of-range value, but the
				// key is still kept.
				number.append(key);
				label = String.format("%s%s", number, units);
				invalidate();

				keypad.getTextView().setText(label);

				if (isValidValue(numericValue(number)))
				{
					keypad.getTextView().setTextColor(getContext().getResources().getColor(android.R.color.white));
				}
				else
				{
					keypad.getTextView().setTextColor(Color.RED);
				}

				if (listener != null)
				{
					listener.onNumberChange(this);
				}
			}
		}
	}

	@Override
	public void keypadDeletePressed(KeypadView keypad)
	{
		// Deleting while the starting text is shown, or when only one character plus units is
		// left, clears everything. Otherwise the character before the units is dropped from label:
		// "123%" becomes "12", then "12%".
		if (waitingForFirstKey || keypad.getTextView().getText().length() <= units.length() + 1)
		{
			label = "";
		}
		else
		{
			label = label.substring(0, label.length() - units.length() - 1);
		}

		if (label.length() > 0)
		{
			label = String.format("%s%s", label, units);

			if (isValidValue(getValue()))
			{
				keypad.getTextView().setTextColor(getContext().getResources().getColor(android.R.color.white));
			}
			else
			{
				keypad.getTextView().setTextColor(Color.RED);
			}
		}
		else if (nullDisplayText != null && nullDisplayText.length() > 0)
		{
			// An emptied field shows the placeholder with units, which getValue reads as null.
			label = String.format("%s%s", nullDisplayText, units);
			keypad.getTextView().setTextColor(getContext().getResources().getColor(android.R.color.white));
		}
		else
		{
			label = "";
			keypad.getTextView().setTextColor(getContext().getResources().getColor(android.R.color.white));
		}

		keypad.getTextView().setText(label);
		invalidate();

		if (listener != null)
		{
			listener.onNumberChange(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Nothing is drawn unless the field is available. Text is 14 dp, white while editing and
		// black otherwise. The baseline sits at the text height plus half the spare height: in a
		// 40 px view, 10 px text gets baseline 25 and spans 15 to 25.
		if (isAvailable())
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(getResources().getColor(isEditing() ? android.R.color.white : android.R.color.black));
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(AndroidUtils.getInstance().convertDpToPixel(14, getContext()));

			// Draw the label or the null display text
			String display = label;
			if ("".equals(label) && nullDisplayText != null)
			{
				display = nullDisplayText + units;
			}

			// Calculate the bounds to use for centering
			Rect rect = new Rect();
			paint.getTextBounds(display, 0, display.length(), rect);

			canvas.drawText(display, getWidth() / 2.0f, (rect.height() + ((getHeight() - rect.height()) / 2)), paint);
		}
	}

	/**
	 * Returns 0 for empty text or for text containing the placeholder. Otherwise it pads a bare
	 * leading or trailing separator, so ".5" becomes "0.5" and "5." becomes "5.0", before parsing
	 * with Utils.parseDouble.
	 */
	private double numericValue(CharSequence number)
	{
		double value = 0;
		char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
		StringBuilder newNumber = new StringBuilder(number);
		if ((nullDisplayText == null || nullDisplayText.length() <= 0 || !newNumber.toString().contains(nullDisplayText)) && number.length() != 0)
		{
			// Pad a leading or trailing decimal separator with a zero so it parses
			if (newNumber.charAt(0) == decimalSeparator)
			{
				newNumber.insert(0, "0");
			}
			if (newNumber.charAt(newNumber.length() - 1) == decimalSeparator)
			{
				newNumber.append("0");
			}
			value = Double.valueOf(Utils.parseDouble(newNumber.toString()));
		}

		return value;
	}

	/**
	 * Null and exactly zero pass whatever the range, so a cleared field or a typed 0 never turns
	 * red. Other values must lie within minValue to maxValue inclusive.
	 */
	private boolean isValidValue(Double value)
	{
		return value == null || value == 0.0 || (value >= minValue && value <= maxValue);
	}
}
