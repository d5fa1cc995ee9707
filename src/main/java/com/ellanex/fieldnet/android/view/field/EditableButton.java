package com.ellanex.fieldnet.android.view.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.ellanex.fieldnet.android.view.animation.Flip3DAnimation;

/**
 * Image button that flips between a view-mode and an edit-mode background; subclasses supply both
 * drawables and the mode switch.
 */
public abstract class EditableButton extends ImageView implements View.OnClickListener {

   protected boolean isEditing;
   protected Drawable viewBackground;
   protected Drawable editBackground;

   public EditableButton(Context context) {
      super(context);
   }

   public EditableButton(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public EditableButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public abstract void setEditMode(boolean editMode);
   public abstract void setViewBackGround(Drawable background);
   public abstract void setEditBackGround(Drawable background);

   /**
    * Two-stage flip: 0 to 90 accelerating, swap the background while edge-on, then -90 to 0
    * decelerating; 500ms in total.
    */
   protected void applyRotation() {

      // Find the center of image
      final float centerX = getWidth() / 2.0f;
      final float centerY = getHeight() / 2.0f;

      // Create a new 3D rotation with the supplied parameter
      // The animation listener is used to trigger the next animation
      final Flip3DAnimation rotation = new Flip3DAnimation(0, 90, centerX, centerY);

      rotation.setDuration(250);
      // Keeps the button at 90 degrees until the second half starts, so the old background is not
      // shown again.
      rotation.setFillAfter(true);
      rotation.setInterpolator(new AccelerateInterpolator());

      // The target is the background of the mode being left's opposite, so isEditing must still
      // hold the old mode when this is called.
      if(isEditing) {
         rotation.setAnimationListener(new DisplayNextBackground(viewBackground));
         startAnimation(rotation);
      } else {
         rotation.setAnimationListener(new DisplayNextBackground(editBackground));
         startAnimation(rotation);
      }
   }

   /**
    * This class listens for the end of the first half of the animation. It then posts a new action that swaps the background when
    * the button is rotated 90 degrees and thus invisible.
    */
   private class DisplayNextBackground implements Animation.AnimationListener, Runnable {

      private final Drawable newBackground;

      private DisplayNextBackground(Drawable background) {
         newBackground = background;
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {

         // Posted rather than run inline, so the second half starts outside the finishing
         // animation's callback.
         post(this);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void run() {
         // Find the center of image
         final float centerX = getWidth() / 2.0f;
         final float centerY = getHeight() / 2.0f;

         // Set the new background image for the image
         setBackgroundDrawable(newBackground);

         // Create a new rotation with the supplied parameters
         final Flip3DAnimation rotation = new Flip3DAnimation(-90, 0, centerX, centerY);

         // Same 250ms as the first half, keeping both halves symmetric.
         rotation.setDuration(250);
         rotation.setFillAfter(true);
         rotation.setInterpolator(new DecelerateInterpolator());

         startAnimation(rotation);
      }
   }
}
