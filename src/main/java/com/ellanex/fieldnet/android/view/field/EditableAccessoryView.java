/*
 * Lays out a horizontal row holding a bold label that takes the spare width and, at its right end,
 * a holder in which a text accessory and a checkbox sit on the same spot. setEditing swaps the
 * two: starting an edit slides and fades the checkbox in and fades the text out, and ending one
 * does the reverse. Final visibility is set only in each animation's end listener. Callers reach
 * the label, text and checkbox through the getters to fill in their content and read the checked
 * state.
 */
package com.ellanex.fieldnet.android.view.field;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;

public class EditableAccessoryView extends LinearLayout {

   /**
    * Field initializers run after the super constructor, so getContext() is already available
    * here.
    */
   private final TextView labelView 
         = new TextView(getContext());

   private final TextView accessoryView 
         = new TextView(getContext());
   
   private final CheckBox editingAccessoryView 
         = new CheckBox(getContext());

   /**
    * Starts false, matching the checkbox starting INVISIBLE and the text visible.
    */
   private boolean isEditing;

   public EditableAccessoryView(Context context) {
      super(context);

      // Every constructor calls init once to build the children.
      init();
   }

   public EditableAccessoryView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public EditableAccessoryView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   private void init() {
      setOrientation(LinearLayout.HORIZONTAL);
      // Padding is the converted 10 on the left and right and the converted 5 on the top and
      // bottom.
      setPadding((int) AndroidUtils.getInstance().convertDpToPixel(10, getContext()),
            (int) AndroidUtils.getInstance().convertDpToPixel(5, getContext()),
            (int) AndroidUtils.getInstance().convertDpToPixel(10, getContext()),
            (int) AndroidUtils.getInstance().convertDpToPixel(5, getContext()));

      /* Add label view */
      labelView.setLayoutParams(generateDefaultLayoutParams());
      labelView.setTextColor(getResources().getColor(R.color.darkBlue));
      // The size is given in pixels because convertDpToPixel has already produced the final value.
      labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtils.getInstance().convertDpToPixel(7, getContext()));
      labelView.setTypeface(Typeface.DEFAULT_BOLD);
      // Placeholder text shown until a caller sets it through getLabelView.
      labelView.setText("Label");
      ((LinearLayout.LayoutParams)labelView.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
      ((LinearLayout.LayoutParams)labelView.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
      labelView.setGravity(Gravity.CENTER_VERTICAL);
      ((LinearLayout.LayoutParams)labelView.getLayoutParams()).weight = 1;
      // Added first with weight 1, the label fills the leftover width and pushes the holder to the
      // right end.
      addView(labelView);

      /* Create a holder */
      final RelativeLayout valueHolder = new RelativeLayout(getContext());
      // Weight 0 with wrap content sizes the holder to the larger of its two children.
      valueHolder.setLayoutParams(generateDefaultLayoutParams());
      ((LinearLayout.LayoutParams)valueHolder.getLayoutParams()).weight = 0;
      ((LinearLayout.LayoutParams)valueHolder.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
      ((LinearLayout.LayoutParams)valueHolder.getLayoutParams()).height = LayoutParams.MATCH_PARENT;

      /* Add accessory view */
      accessoryView.setLayoutParams(generateDefaultLayoutParams());
      accessoryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtils.getInstance().convertDpToPixel(8, getContext()));
      accessoryView.setText("On");
      accessoryView.setTextColor(getResources().getColor(android.R.color.black));
      ((LinearLayout.LayoutParams)accessoryView.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
      ((LinearLayout.LayoutParams)accessoryView.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
      accessoryView.setGravity(Gravity.CENTER_VERTICAL);
      // Neither child has a rule relative to the other in the RelativeLayout, so the checkbox
      // overlaps the text; only the checkbox is centred vertically.
      valueHolder.addView(accessoryView);
      
      /* Add editing accessory view */
      editingAccessoryView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      ((RelativeLayout.LayoutParams)editingAccessoryView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
      // The checked state shows blue_light and every other state shows gray_light. The empty state
      // set matches any state, so it must be added after the checked one.
      StateListDrawable states = new StateListDrawable();
      states.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.blue_light));
      states.addState(new int[] { }, getResources().getDrawable(R.drawable.gray_light));
      editingAccessoryView.setButtonDrawable(states);
      // INVISIBLE rather than GONE keeps the checkbox's space, so the holder's width does not
      // change when the two views swap.
      editingAccessoryView.setVisibility(INVISIBLE);
      valueHolder.addView(editingAccessoryView);
      addView(valueHolder);
   }

   public boolean isEditing() {
      return isEditing;
   }

   public void setEditing(boolean isEditing) {
      // Does nothing when the state is unchanged; the field is still assigned below.
      if(isEditing != this.isEditing) {
         if(this.isEditing) {
            AnimationSet changeSet = new AnimationSet(true);
            changeSet.addAnimation(new AlphaAnimation(1, 0));
            // The 50 is in raw pixels and is not converted, unlike the other sizes in this class.
            changeSet.addAnimation(new TranslateAnimation(0, 50, 0, 0));
            // The checkbox moves for 250 ms while the text fades for 500 ms.
            changeSet.setDuration(250);
            changeSet.setAnimationListener(new Animation.AnimationListener() {

               @Override
               public void onAnimationStart(Animation animation) {
               };

               @Override
               public void onAnimationRepeat(Animation animation) {
               };

               @Override
               public void onAnimationEnd(Animation animation){
                  editingAccessoryView.setVisibility(INVISIBLE);
               };
            });
            editingAccessoryView.startAnimation(changeSet);

            final Animation displayAccessory = new AlphaAnimation(0, 1);
            displayAccessory.setDuration(500);
            displayAccessory.setAnimationListener(new Animation.AnimationListener() {

               @Override
               public void onAnimationStart(Animation animation) {
               };

               @Override
               public void onAnimationRepeat(Animation animation) {
               };

               @Override
               public void onAnimationEnd(Animation animation){
                  accessoryView.setVisibility(VISIBLE);
               };
            });
            // Leaving editing fades the text back in and marks it VISIBLE when the fade ends.
            accessoryView.startAnimation(displayAccessory);
         } else {
            // Entering editing: the checkbox slides in from 50 px to the right and fades in, then
            // is marked VISIBLE.
            AnimationSet changeSet = new AnimationSet(true);
            changeSet.addAnimation(new AlphaAnimation(0, 1));
            changeSet.addAnimation(new TranslateAnimation(50, 0, 0, 0));
            changeSet.setDuration(250);
            changeSet.setAnimationListener(new Animation.AnimationListener() {

               @Override
               public void onAnimationStart(Animation animation) {
               };

               @Override
               public void onAnimationRepeat(Animation animation) {
               };

               @Override
               public void onAnimationEnd(Animation animation){
                  editingAccessoryView.setVisibility(VISIBLE);
               };
            });
            editingAccessoryView.startAnimation(changeSet);
            
            // The text fades out over 500 ms and is then marked INVISIBLE.
            final Animation displayAccessory = new AlphaAnimation(1, 0);
            displayAccessory.setDuration(500);
            displayAccessory.setAnimationListener(new Animation.AnimationListener() {

               @Override
               public void onAnimationStart(Animation animation) {
               };

               @Override
               public void onAnimationRepeat(Animation animation) {
               };

               @Override
               public void onAnimationEnd(Animation animation){
                  accessoryView.setVisibility(INVISIBLE);
               };
            });
            accessoryView.startAnimation(displayAccessory);
         }
      }

      // Assigned after the branch, because the branch reads the old value to choose a direction.
      this.isEditing = isEditing;
   }

   /**
    * Returns the live child, so text and style changes appear directly in the row.
    */
   public TextView getLabelView() {
      return labelView;
   }

   public TextView getAccessoryView() {
      return accessoryView;
   }

   /**
    * Callers read or set the checked state through this checkbox.
    */
   public CheckBox getEditingAccessoryView() {
      return editingAccessoryView;
   }
}
