/*
 * Shows an icon for the current direction value and, while editing, lets the user pick a new one
 * from a popup list of radio buttons. Names and values are parallel lists: a name labels a button
 * and the value at the same index becomes the direction. A pick updates the icon at once.
 * setEditing records the value when an edit starts so that revert can restore it. While the manual
 * alignment option is chosen, the popup's next button is disabled.
 */
package com.ellanex.fieldnet.android.view.field;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DirectionSelectField extends EditableField implements RadioGroup.OnCheckedChangeListener {

   /**
    * Compared case-insensitively with both the option names and the current direction.
    */
   public static final String OPTION_MANUAL = "Manual Alignment";
   /**
    * These are matched case-sensitively in getImageForDirection; any other string, null included,
    * gets the stop icon.
    */
   private static final String OPTION_FORWARD = "Forward", OPTION_REVERSE = "Reverse";
   private static final String OPTION_STARTED = "Start", OPTION_STOPPED = "Stop";

   /**
    * Key looked up in both permission sets.
    */
   private static final String PERMISSION_NAME = "directionSelect";

   /**
    * Parallel to availableDirectionsValues; onClick loops over the values' size and reads the name
    * at each index, so this list must be at least as long.
    */
   private final List<String> availableDirectionsNames = new LinkedList<String>();
   private final List<String> availableDirectionsValues = new LinkedList<String>();
   private String direction;
   private AlertDialog popup;
   /**
    * The stop icon is the same for lateral and pivot, so isLateral does not matter at this point.
    */
   private int image = getImageForDirection(OPTION_STOPPED, false);
   private boolean isManualAlignment;
   /**
    * Non-null only between the first setEditing(true) and the next setEditing(false).
    */
   private String valueBeforeEditing;
   private boolean isLateral = false;

   public DirectionSelectField(Context context) {
      super(context);
   }

   public DirectionSelectField(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public DirectionSelectField(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public String getDirection() {
      return direction;
   }

   public void setDirection(String direction) {
      this.direction = direction;
      // The icon uses the current isLateral; calling setAsLateral or setAsPivot later does not
      // change it until the direction is set again.
      image = getImageForDirection(direction, false);
      invalidate();
   }

   public boolean isManualAlignment() {
      return isManualAlignment;
   }

   public void setManualAlignment(boolean isManualAlignment) {
      this.isManualAlignment = isManualAlignment;
   }

   public void setAvailableDirectionsNames(List<String> availableDirections) {
      // Copies the entries, so later changes to the caller's list do not reach this field.
      availableDirectionsNames.clear();
      availableDirectionsNames.addAll(availableDirections);
   }

   public void setAvailableDirectionsValues(List<String> availableDirections) {
      availableDirectionsValues.clear();
      availableDirectionsValues.addAll(availableDirections);
   }

   public boolean isLateral() {
      return isLateral;
   }

   public void setAsLateral() {
      isLateral = true;
   }

   public void setAsPivot() {
      isLateral = false;
   }

   @Override
   public void setEditing(boolean editing) {
      super.setEditing(editing);
      // Only the first call captures the value, so calling setEditing(true) again keeps the value
      // from the start of the edit.
      if(editing && valueBeforeEditing == null) {
         valueBeforeEditing = direction;
      } else if(!editing) {
         valueBeforeEditing = null;

      }
   }

   @Override
   public void revert() {
      // Outside an edit valueBeforeEditing is null, so the direction becomes null and the stop
      // icon is shown.
      setDirection(valueBeforeEditing);
   }

   @Override
   public void setPermissions(Set<String> editableFields, Set<String> availableFields) {
      // Bit 2 marks the field editable and bit 1 marks it available; a key present in both sets
      // gives 3.
      int permissions = 0;
      if(editableFields.contains(PERMISSION_NAME)) {
         permissions |= 2;
      }
      if(availableFields.contains(PERMISSION_NAME)) {
         permissions |= 1;
      }
      setPermissions(permissions);
   }

   @Override
   public void onClick(View v) {
      if(isEditing()) {
         // A new group is built on every click from the current lists, so list changes show up on
         // the next click.
         final RadioGroup radioGroup = new RadioGroup(getContext());
         for(int i = 0; i < availableDirectionsValues.size(); i++) {
            final RadioButton rb = new RadioButton(getContext());
            rb.setText(availableDirectionsNames.get(i));
            // The id is the list index, which lets onCheckedChanged map the checked id straight
            // back to a value.
            rb.setId(i);
            // When the direction is null or not listed, the first button is pre-checked. For
            // example, with values [Forward, Reverse] and direction Start, Forward is checked, but
            // direction stays Start until the user picks one.
            if(direction == null || !availableDirectionsValues.contains(direction)) {
               if(i == 0) {
                  rb.setChecked(true);
               }
            } else if(availableDirectionsValues.indexOf(direction) == i) {
               rb.setChecked(true);
            }
            // The manual option can't be picked when manual alignment is already set.
            if(OPTION_MANUAL.equalsIgnoreCase(availableDirectionsNames.get(i))) {
               rb.setEnabled(!isManualAlignment);
            }
            rb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            radioGroup.addView(rb);
         }
         // The listener is attached after the initial checks, so pre-checking a button does not
         // call onCheckedChanged.
         radioGroup.setOnCheckedChangeListener(this);
         popup = createEditDialog(getTitle(), radioGroup, getContext());
         popup.setIcon(image);
         popup.show();

         // Runs 100 ms after show() to set the next button and icon for the current direction.
         new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
               setMADisabledState();
            }
         }, 100);
      }
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      // The checked id is the index assigned in onClick, so it indexes the values list directly.
      direction = availableDirectionsValues.get(group.getCheckedRadioButtonId());
      image = getImageForDirection(direction, false);
      // Only reached from the popup's radio group, so popup is already set.
      setMADisabledState();
      invalidate();
   }

   private void setMADisabledState() {

      // For the manual option the next button is disabled and the icon is cleared; any other value
      // re-enables the button and shows its icon.
      if(OPTION_MANUAL.equalsIgnoreCase(direction)) {
         popup.getWindow().getDecorView().findViewById(R.id.pop_nxt_button).setEnabled(false);
         popup.setIcon(android.R.color.transparent);
      } else {
         popup.setIcon(image);
         popup.getWindow().getDecorView().findViewById(R.id.pop_nxt_button).setEnabled(true);
      }
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if(isAvailable()) {
         // Draws a square icon whose side is the converted 36, centred in the field. For example,
         // width 200, height 100 and size 72 give the bounds (64, 14, 136, 86).
         int size = (int) AndroidUtils.getInstance().convertDpToPixel(36, getContext());
         Rect iconBounds = new Rect((int) ((getWidth() - size) / 2f), (int) ((getHeight() - size) / 2f),
               (int) ((getWidth() - size) / 2f) + size, (int) ((getHeight() - size) / 2f) + size);
         final Drawable dir = getResources().getDrawable(image);
         dir.setBounds(iconBounds);
         dir.draw(canvas);
      }
   }

   /**
    * Forward, Reverse and Start each have lateral and pivot icons; anything else gets the stop
    * icon whatever isLateral is. Every caller here passes black as false.
    */
   private int getImageForDirection(String direction, boolean black) {
      int image;
      if(OPTION_FORWARD.equals(direction)) {
         if(isLateral) {
            image = black ? R.drawable.lateral_forward_black : R.drawable.lateral_forward;
         } else {
            image = black ? R.drawable.forward_black : R.drawable.forward;
         }
      } else if(OPTION_REVERSE.equals(direction)) {
         if(isLateral) {
            image = black ? R.drawable.lateral_reverse_black : R.drawable.lateral_reverse;
         } else {
            image = black ? R.drawable.reverse_black : R.drawable.reverse;
         }
      } else if(OPTION_STARTED.equals(direction)) {
         if(isLateral) {
            image = black ? R.drawable.lateral_started_black : R.drawable.lateral_started;
         } else {
            image = black ? R.drawable.started_black : R.drawable.started;
         }
      } else {
         image = black ? R.drawable.stop_black : R.drawable.stop;
      }

      return image;
   }
}
