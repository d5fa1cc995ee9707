/*
 * Divides its width evenly among its children and lays them side by side at full height. After
 * each child is drawn, it strokes vertical divider lines in the border color between the slots.
 * Layout and drawing compute the same integer slot width, so the dividers land on the slot edges.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ellanex.fieldnet.android.R;

public class SegmentedLayout extends ViewGroup {

	/**
	 * Read from resources when the view is created; setBorderColor replaces it, and the new color
	 * is used on the next draw.
	 */
	private int borderColor = getResources().getColor(R.color.gray);
	
	public SegmentedLayout(final Context context) {
		super(context);
	}

	public SegmentedLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SegmentedLayout(final Context context, final AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Integer division drops the remainder, so 301 px across 3 children gives 100 px slots and
		// leaves the last pixel uncovered.
		int childWidth = getWidth() / getChildCount();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY);
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			child.layout(x, 0, x + childWidth, getHeight());
			x += child.getMeasuredWidth();
		}
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Children are drawn first so the dividers painted afterwards appear on top of them.
		boolean rv = super.drawChild(canvas, child, drawingTime);
		Paint borderPaint = new Paint();
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
		final int childWidth = getWidth() / getChildCount();
		// Starting at 1 draws lines only on inner edges: with slot width w and 3 children, lines
		// fall at x = w and x = 2w.
		for (int i = 1; i < getChildCount(); i++) {
			canvas.drawLine(childWidth * i, 0, childWidth * i, getHeight(), borderPaint);
		}
		return rv;
	}

}
