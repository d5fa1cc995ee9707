package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ellanex.fieldnet.android.R;

/**
 * <p>View to layout plan steps in segments separated by border lines.</p>
 */
public class PlanStepsSegmentedLayout extends ViewGroup
{
	/**
	 * Defaults to R.color.gray in every constructor.
	 */
	private int borderColor;

	public PlanStepsSegmentedLayout(Context context)
	{
		super(context);
		borderColor = getResources().getColor(R.color.gray);
	}
	
	public PlanStepsSegmentedLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		borderColor = getResources().getColor(R.color.gray);
	}
	
	public PlanStepsSegmentedLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		borderColor = getResources().getColor(R.color.gray);
	}
	
	public int getBorderColor()
	{
		return borderColor;
	}
	
	public void setBorderColor(int borderColor)
	{
		this.borderColor = borderColor;
	}
	
	/**
	 * The first child takes 60% of the width and each later child 20%, so only three children fit.
	 * A fourth child is laid out past the right edge.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// children are positioned relative to this layout
		int xRef = 0;
		for(int i = 0; i < getChildCount(); i++)
		{
			// width and height for this segment
			int w = getCellWidth(i);
			// Children are measured here with EXACTLY specs, so each one's measured width equals
			// its slot width w.
			int width = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
			int height = MeasureSpec.makeMeasureSpec(b-t, MeasureSpec.EXACTLY);
    		View view = getChildAt(i);
    		view.measure(width, height);
    		view.layout(xRef, 0, xRef + w, getHeight());
    		// The measured width equals w because of the EXACTLY spec. The next child therefore
    		// starts right where this slot ends.
    		xRef += view.getMeasuredWidth();
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// All dividers are redrawn after every child, so they stay on top of whatever that child
		// painted near the boundaries.
		boolean rv = super.drawChild(canvas, child, drawingTime);
		
		// create a paint for the border
		Paint paint = new Paint();
		paint.setColor(borderColor);
		paint.setStyle(Paint.Style.STROKE);
		
		// draw the border between segments
		for(int i = 1; i < getChildCount(); i++)
		{
			// Divider 1 sits at 60% of the width and every later divider at 80%. For example, a
			// width of 500 gives lines at x = 300 and x = 400.
			int xRef = getSegmentWidth(i);
			canvas.drawLine(xRef, 0, xRef, getHeight(), paint);
		}
		
		return rv;
	}

	/**
	 * <p>Get the active width for a child at a 0-based index. This code is here so that the code that measures and layouts the child
	 * at the boundary between segments matches the code that draws the boundary between segments.</p>
	 * 
	 * @param cellNo 0-based index of the child for which the segment width is being requested.
	 * @return segment width for the child at the supplied index.
	 */
	private int getCellWidth(int cellNo)
	{
		if (cellNo == 0)
		{
	    	return (int)(getWidth() * 0.6);
		}
		return (int)(getWidth() * 0.2);		
	}
	
	/**
	 * <p>Get the left edge of the segment for a particular child at a 0-based index. This code is here so that the code that measures and layouts the child
	 * at the boundary between segments matches the code that draws the boundary between segments.</p>
	 * 
	 * @param index 0-based index of the child whose segment edge is being requested.
	 * @return offset of the left edge of the child at the supplied index.
	 */
	private int getSegmentWidth(int index)
    {
		if (index == 1)
		{
	    	return (int)(getWidth() * 0.6);
		}
		return (int)(getWidth() * 0.8);		
    }
}
