/*
 * An on/off field drawn as one of two image resources and edited through a dialog of two radio
 * buttons. The value at the start of editing is saved so revert can restore it. Each choice in the
 * dialog updates the value, the dialog icon and the drawing, and then tells an optional listener.
 */
package com.ellanex.fieldnet.android.view.field;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;

import java.util.Set;

public class ToggleField extends EditableField implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Null outside editing. It holds the value from when editing began.
	 */
	private Boolean valueBeforeEditing;
	private boolean on;
	private int onImage;
	private int offImage;
	private int toggleImage;
	private AlertDialog popup;
	private ToggleFieldChangedListener changeListener;

	public ToggleField(Context context) {
		super(context);
	}

	public ToggleField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(Boolean on) {
		// A null argument is treated as off.
		this.on = on != null && on == true;
		invalidate();
	}

	public Boolean getValueBeforeEditing() {
		return valueBeforeEditing;
	}

	public void setValueBeforeEditing(Boolean valueBeforeEditing) {
		this.valueBeforeEditing = valueBeforeEditing;
	}

	public int getOnImage() {
		return onImage;
	}

	public void setOnImage(int onImage) {
		this.onImage = onImage;
	}

	public int getOffImage() {
		return offImage;
	}

	public void setOffImage(int offImage) {
		this.offImage = offImage;
	}

	public int getToggleImage() {
		return toggleImage;
	}

	public void setToggleImage(int toggleImage) {
		this.toggleImage = toggleImage;
	}
	
	public ToggleFieldChangedListener getChangeListener() {
		return changeListener;
	}
	
	public void setChangeListener(ToggleFieldChangedListener nextListener) {
		this.changeListener = nextListener;
	}

	public void setPermissions(Set<String> editableFields, Set<String> availableFields) {
		// Uses bit 2 for editable and bit 1 for available. A name in both sets gives 3, and a name
		// in neither gives 0.
		int editPermissions = 0;
		if (editableFields.contains(getName()))
			editPermissions |= 2;

		if (availableFields.contains(getName()))
			editPermissions |= 1;

		setPermissions(editPermissions);
	}

	public void setEditing(boolean editing) {
		super.setEditing(editing);
		// Only the first setEditing(true) records the value, so repeated calls keep the original.
		// Leaving editing clears it.
		if (editing && valueBeforeEditing == null)
			valueBeforeEditing = on;
		else if (!editing)
			valueBeforeEditing = null;
	}

	public void revert() {
		// Outside editing the saved value is null, so this turns the field off.
		setOn(valueBeforeEditing);
	}

	public void onClick(View view) {
		if (isEditing()) {
			RadioButton onButton = new RadioButton(getContext());
			onButton.setText(getResources().getString(R.string.on));
			// Id 0 means on and id 1 means off, which onCheckedChanged relies on.
			onButton.setId(0);
			onButton.setChecked(on);
			onButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

			RadioButton offButton = new RadioButton(getContext());
			offButton.setText(getResources().getString(R.string.off));
			offButton.setId(1);
			offButton.setChecked(on ? false : true);
			offButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

			RadioGroup radioGroup = new RadioGroup(getContext());
			radioGroup.addView(onButton);
			radioGroup.addView(offButton);
			radioGroup.setOnCheckedChangeListener(this);

			// Kept so onCheckedChanged can update the icon of the open dialog.
			popup = createEditDialog(getTitle(), radioGroup, getContext());
			popup.setIcon(getImageDrawable());
			popup.show();
		}
	}

	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		on = radioGroup.getCheckedRadioButtonId() == 0 ? true : false;
		// popup is only assigned in onClick, before the radio group can report a change.
		popup.setIcon(getImageDrawable());
		invalidate();
		if(changeListener != null)
			changeListener.onToggleFieldChanged(this);
	}

	private Drawable getImageDrawable() {
		return getResources().getDrawable(on ? onImage : offImage);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Only drawn when both images are set to nonzero resource ids.
		if (isAvailable() && onImage > 0 && offImage > 0) {
			int width = (int) AndroidUtils.getInstance().convertDpToPixel(36, getContext());
			// Centres a square whose side is the pixel size from converting 36. For example, a
			// side of 72 in a 100×80 view gives the square from (14,4) to (86,76).
			Rect rect = new Rect((int) ((getWidth() - width) / 2f), (int) ((getHeight() - width) / 2f), (int) ((getWidth() - width) / 2f) + width,
					(int) ((getHeight() - width) / 2f) + width);
			Drawable drawable = getImageDrawable();
			if (drawable != null) {
				drawable.setBounds(rect);
				drawable.draw(canvas);
			}
		}
	}
	
	public interface ToggleFieldChangedListener {
		public void onToggleFieldChanged(ToggleField field);
	}
}
