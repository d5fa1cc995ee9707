package com.ellanex.fieldnet.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Slide-out menu: child 0 is the menu, child 1 the content, which slides aside to show the menu
 * at the left edge (positive direction) or the right edge (negative). A horizontal swipe opens or
 * closes it while enabled and allowed to intercept touches; toggle() always works.
 */
public class SlideHolder extends FrameLayout {

	private int direction = 1;
	private int offset;
	private boolean allowInterceptTouch = true;
	private float downX, downY;

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDirection(int direction) {
		this.direction = direction;
		requestLayout();
	}

	public void setAllowInterceptTouch(boolean allowInterceptTouch) {
		this.allowInterceptTouch = allowInterceptTouch;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setVisibility(INVISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View menu = getChildAt(0), content = getChildAt(1);
		if (direction < 0)
			menu.layout(right - left - menu.getWidth(), menu.getTop(), right - left, menu.getBottom());
		if (offset != 0)
			offset = direction * menu.getWidth();
		content.layout(content.getLeft() + offset, content.getTop(), content.getRight() + offset, content.getBottom());
	}

	public void toggle() {
		final View menu = getChildAt(0);
		int from = offset;
		offset = offset == 0 ? direction * menu.getWidth() : 0;
		menu.setVisibility(VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(from - offset, 0, 0, 0);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a) {
			}

			public void onAnimationRepeat(Animation a) {
			}

			public void onAnimationEnd(Animation a) {
				// A closed menu is hidden, so touches on the content never reach it.
				if (offset == 0)
					menu.setVisibility(INVISIBLE);
			}
		});
		getChildAt(1).startAnimation(animation);
		requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isSwipe(ev) && ev.getAction() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isSwipe(ev) && ev.getAction() == MotionEvent.ACTION_UP)
			toggle();
		return isEnabled() && allowInterceptTouch;
	}

	// Notes where a gesture starts; true once it is a horizontal swipe away from the menu's edge
	// (opening) or towards it (closing).
	private boolean isSwipe(MotionEvent ev) {
		if (!isEnabled() || !allowInterceptTouch)
			return false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			return false;
		}
		float dx = ev.getX() - downX;
		return Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
				&& Math.abs(dx) > Math.abs(ev.getY() - downY) && (dx * direction > 0) == (offset == 0);
	}
}
