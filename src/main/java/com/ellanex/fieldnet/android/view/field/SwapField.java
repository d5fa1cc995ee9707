/*
 * Layout holding two stacked children that switch between a view state and an edit state. The
 * first child added becomes the primary view and the second the secondary, which starts invisible.
 * setEditing runs a fade on the primary and a slide on the secondary whenever the editing state
 * changes.
 */
package com.ellanex.fieldnet.android.view.field;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ellanex.fieldnet.android.view.animation.FadeAnimation;
import com.ellanex.fieldnet.android.view.animation.SlideAnimation;

public class SwapField extends RelativeLayout {
	private View primaryView;
	private View secondaryView;
	private boolean isEditing = false;

	public SwapField(Context context) {
		super(context);
	}

	public SwapField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwapField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addView(View child, ViewGroup.LayoutParams params) {
		// Only the first two children are accepted. Any later addView call adds nothing.
		if (getChildCount() == 0) {
			super.addView(child, params);
			primaryView = child;
		} else if (getChildCount() == 1) {
			super.addView(child, params);
			secondaryView = child;
			secondaryView.setVisibility(View.INVISIBLE);
		}
	}

	public View getPrimaryView() {
		return primaryView;
	}

	public void setPrimaryView(View primaryView) {
		this.primaryView = primaryView;
	}

	public View getSecondaryView() {
		return secondaryView;
	}

	public void setSecondaryView(View secondaryView) {
		this.secondaryView = secondaryView;
	}

	public boolean isEditing() {
		return isEditing;
	}

	/**
	 * Both views must have been added before this is called. The animations are built only when
	 * the state actually changes, but the flag is stored in every case.
	 */
	public void setEditing(boolean isEditing, boolean animate) {
		if (isEditing != this.isEditing) {
			if (isEditing) {
				FadeAnimation fade = new FadeAnimation(primaryView, 1);
				fade.setDuration(500);
				SlideAnimation slide = new SlideAnimation(secondaryView, 0);
				slide.setDuration(250);
				// Without animation, each animation's onAnimationEnd is called directly instead of
				// starting it, so the result is applied at once.
				if (animate) {
					primaryView.startAnimation(fade);
					secondaryView.startAnimation(slide);
				} else {
					fade.onAnimationEnd(fade);
					slide.onAnimationEnd(slide);
				}
			} else {
				FadeAnimation fade = new FadeAnimation(primaryView, 0);
				fade.setDuration(500);
				SlideAnimation slide = new SlideAnimation(secondaryView, 1);
				slide.setDuration(250);
				if (animate) {
					primaryView.startAnimation(fade);
					secondaryView.startAnimation(slide);
				} else {
					fade.onAnimationEnd(fade);
					slide.onAnimationEnd(slide);
				}
			}
		}

		this.isEditing = isEditing;
	}

}
