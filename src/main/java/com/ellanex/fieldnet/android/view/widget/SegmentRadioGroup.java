/*
 * Makes every button in the radio group as tall as the tallest one. After the normal measure pass
 * it sets each child to the largest text height any child reports. It measures the group a second
 * time only if some child's height actually changed.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

public class SegmentRadioGroup extends RadioGroup {

	public SegmentRadioGroup(final Context context) {
		super(context);
	}

	public SegmentRadioGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		final int numButtons = getChildCount();
		int maxHeight = 0;

		for (int i = 0; i < numButtons; i++) {
			final View child = getChildAt(i);
			// Every child must be a SegmentControlButton, because any other view type makes this
			// cast throw ClassCastException.
			final int height = ((SegmentControlButton)child).getHeightWithText();
			if (height > maxHeight) {
				maxHeight = height;
			}
		}

		boolean heightChanged = false;
		for (int i = 0; i < numButtons; i++) {
			final View child = getChildAt(i);
			if (child.getMeasuredHeight() != maxHeight) {
				((SegmentControlButton)child).setHeight(maxHeight);
				heightChanged = true;
			}
		}
		if (heightChanged) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
