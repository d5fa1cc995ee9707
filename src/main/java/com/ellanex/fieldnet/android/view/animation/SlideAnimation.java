/*
 * Pairs a fade with a horizontal slide so a view moves in from the right or out toward the right,
 * then sets its final visibility when the set finishes. Passing true to the set makes both child
 * animations share its interpolator.
 */
package com.ellanex.fieldnet.android.view.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.ellanex.fieldnet.android.AndroidUtils;

public class SlideAnimation extends AnimationSet implements Animation.AnimationListener {

   public static final int IN = 0, OUT = 1;

   private final View view;
   private final int direction;

   public SlideAnimation(View v, int direction) {
      super(true);

      view = v;

      this.direction = direction;
      // IN starts transparent and shifted right by the offset from convertDpToPixel(50), and ends
      // opaque at rest; any other direction runs the reverse.
      if(direction == IN) {
         addAnimation(new AlphaAnimation(0f, 1f));
         // The offset is computed from the view's context, so view must be assigned before this
         // branch.
         addAnimation(new TranslateAnimation(AndroidUtils.getInstance().convertDpToPixel(50, view.getContext()), 0, 0, 0));
      } else {
         addAnimation(new AlphaAnimation(1f, 0f));
         addAnimation(new TranslateAnimation(0, AndroidUtils.getInstance().convertDpToPixel(50, view.getContext()), 0, 0));
      }

      // The set is its own listener, so onAnimationEnd fires once, for the set as a whole.
      setAnimationListener(this);
   }

   @Override
   public void onAnimationStart(Animation animation) {
   }

   @Override
   public void onAnimationEnd(Animation anim) {
      // Any direction other than IN ends INVISIBLE, not GONE.
      if(direction == IN) {
         view.setVisibility(View.VISIBLE);
      } else {
         view.setVisibility(View.INVISIBLE);
      }
   }

   @Override
   public void onAnimationRepeat(Animation animation) {
   }
}
