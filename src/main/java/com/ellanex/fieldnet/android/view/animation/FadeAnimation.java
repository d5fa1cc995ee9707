/*
 * Fades a view in or out with an alpha animation that listens to itself, so that when it ends the
 * view is left VISIBLE or INVISIBLE to match.
 */
package com.ellanex.fieldnet.android.view.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeAnimation extends AlphaAnimation implements Animation.AnimationListener {

   public static final int IN = 0, OUT = 1;

   private final View view;
   private final int direction;

   public FadeAnimation(View v, int direction) {
      // IN runs alpha 0 to 1; any other value, OUT included, runs 1 to 0.
      super(direction == IN ? 0 : 1, direction == IN ? 1 : 0);

      view = v;
      this.direction = direction;

      setAnimationListener(this);
   }

   @Override
   public void onAnimationStart(Animation animation) {
   }

   @Override
   public void onAnimationEnd(Animation anim) {
      // Any direction other than IN ends INVISIBLE, not GONE, so the view keeps its layout space.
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
