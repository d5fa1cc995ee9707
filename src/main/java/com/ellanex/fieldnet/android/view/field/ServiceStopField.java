/*
 * The service stop number field takes a value from 0 to 360 with one decimal place and adds an
 * auto-repeat flag on top of NumberField. Whether that flag is shown and whether it can be changed
 * comes from the permission name sets passed to setPermissions. The flag is snapshotted when
 * editing starts and restored by revert alongside the number. While editing, the input view gains
 * a checkbox that writes the flag immediately. onDraw shows an auto-repeat image at the right edge
 * when the flag is on.
 */
package com.ellanex.fieldnet.android.view.field;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;

import java.util.Set;

/**
 * This is a simple implementation of NumberField. This represents a Service Stop field. This is a text
 * input field and contains an auto repeat check box.
 */
public class ServiceStopField extends NumberField implements CompoundButton.OnCheckedChangeListener {

  /**
   * These names are looked up in the editable and available permission sets; the second one
   * controls the auto-repeat flag.
   */
  public static final String NAME = "serviceStop";
  public static final String AUTO_REPEAT_NAME = "serviceStopRepeatCheckbox";

  private boolean autoRepeatOn;
  private Boolean autoRepeatValueBeforeEditing;
  /**
   * Bit 1 means the flag may be shown and bit 2 that it may be edited; a name present in both sets
   * gives 3.
   */
  private int autoRepeatPermissions;

  public ServiceStopField(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init();
  }

  public ServiceStopField(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  public ServiceStopField(Context context) {
    super(context);

    init();
  }

  private void init() {
    setName(NAME);
    setTitle(getResources().getString(R.string.stop_position));
    // Limits the number to 0..360 with up to three digits and one decimal place, e.g. 270.5.
    setMinValue(0);
    setMaxValue(360);
    setDigits(3);
    setDecimalPlaces(1);
    setNullDisplayText("- - -");
  }

  /**
   * The edit dialog's dismissability follows isValidNumber.
   */
  @Override protected boolean isDismissable() {
    return isValid();
  }

  public boolean isValid() {
    return isValidNumber();
  }

  public String getAutoRepeatName() {
    return AUTO_REPEAT_NAME;
  }

  public boolean isAutoRepeatAvailable() {
    return (autoRepeatPermissions & 1) == 1;
  }

  public boolean isAutoRepeatEditable() {
    return (autoRepeatPermissions & 2) == 2;
  }

  @Override
  public void setPermissions(Set<String> editableFieldNames, Set<String> availableFieldNames) {
    super.setPermissions(editableFieldNames, availableFieldNames);

    // Reset before recomputing, so a name dropped from the sets also drops its bit.
    autoRepeatPermissions = 0;
    if (editableFieldNames.contains(getAutoRepeatName())) {
      autoRepeatPermissions |= 2;
    }
    if (availableFieldNames.contains(getAutoRepeatName())) {
      autoRepeatPermissions |= 1;
    }
  }

  public boolean isAutoRepeatOn() {
    return autoRepeatOn;
  }

  public void setAutoRepeatOn(Boolean autoRepeatOn) {
    // A null value turns the flag off; invalidate redraws the right-hand image.
    this.autoRepeatOn = autoRepeatOn != null && autoRepeatOn;
    invalidate();
  }

  @Override
  public void setEditing(boolean editing) {
    super.setEditing(editing);

    // As with the number, the flag is snapshotted on the first setEditing(true) while none is held
    // and dropped by setEditing(false).
    if (editing && autoRepeatValueBeforeEditing == null) {
      autoRepeatValueBeforeEditing = isAutoRepeatOn();
    }
    else if (editing == false) {
      autoRepeatValueBeforeEditing = null;
    }
  }

  @Override
  public void revert() {
    super.revert();
    // With no snapshot held the Boolean is null and the flag ends up off.
    setAutoRepeatOn(autoRepeatValueBeforeEditing);
  }

  @Override
  protected View getInputView() {
    // Only an editable flag gets the checkbox, placed in a row under the base input view; it
    // writes the flag on each toggle.
    if (isAutoRepeatEditable()) {
      LinearLayout linearLayout = new LinearLayout(getContext());
      linearLayout.setOrientation(LinearLayout.HORIZONTAL);
      int padding = (int) AndroidUtils.getInstance().convertPixelsToDp(10, getContext());
      int extraPaddingTop = (int) AndroidUtils.getInstance().convertPixelsToDp(20, getContext());
      linearLayout.setPadding(padding, extraPaddingTop, padding, padding);

      CheckBox repeatCheckBox = new CheckBox(getContext());
      repeatCheckBox.setText(getResources().getString(R.string.auto_repeat));
      repeatCheckBox.setChecked(isAutoRepeatOn());
      repeatCheckBox.setOnCheckedChangeListener(this);
      linearLayout.addView(repeatCheckBox);

      LinearLayout parentLayout = new LinearLayout(getContext());
      parentLayout.setOrientation(LinearLayout.VERTICAL);
      parentLayout.addView(super.getInputView());
      parentLayout.addView(linearLayout);
      return parentLayout;
    }
    else {
      return super.getInputView();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The image appears only when the flag may be shown and is on, since getImageDrawable returns
    // null otherwise.
    if (isAutoRepeatAvailable()) {
      Drawable imageDrawable = getImageDrawable();
      if (imageDrawable != null) {
        int imageWidth = (int) AndroidUtils.getInstance().convertDpToPixel(20, getContext());
        int imageHeight = (int) AndroidUtils.getInstance().convertDpToPixel(24, getContext());
        int padding = (int) AndroidUtils.getInstance().convertPixelsToDp(12, getContext());

        // A 20x24dp area at the right edge, inset by the padding and centered vertically.
        Rect imageBounds =
            new Rect(getWidth() - imageWidth - padding, (getHeight() - imageHeight) / 2, getWidth()
                - padding,
                (getHeight() - imageHeight) / 2 + imageHeight);
        imageDrawable.setBounds(imageBounds);
        imageDrawable.draw(canvas);
      }
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    setAutoRepeatOn(isChecked);
  }

  private Drawable getImageDrawable() {
    Drawable drawable = null;
    if (isAutoRepeatOn()) {
      // The light variant is used while editing and the black one otherwise.
      drawable = getResources().getDrawable(isEditing() ? R.drawable.auto_repeat_stop : R.drawable.auto_repeat_stop_black);
    }
    return drawable;
  }

}
