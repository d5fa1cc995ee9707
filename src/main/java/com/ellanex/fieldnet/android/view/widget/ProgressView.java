/*
 * Draws a horizontal progress bar that fills the view, with a blue left part for the completed
 * percentage and black for the rest. setCompleted() stores the value and calls invalidate() so
 * onDraw() repaints.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ellanex.fieldnet.android.R;

public class ProgressView extends View {

	private final int COLOR_BLACK = getResources().getColor(R.color.black);
    private final int COLOR_BLUE= getResources().getColor(R.color.blue);
    
	private int mCompleted = 0;
	
	public ProgressView(Context context) {
		super(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setCompleted(int completed) {
		this.mCompleted = completed;
		invalidate();
	}
	
	private int getCompletedPortion() {
		// Multiplies before dividing so integer division keeps precision, for example 25 * 400 /
		// 100 = 100 px.
		return mCompleted * getWidth()/100;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR_BLACK);
		paint.setStyle(Paint.Style.FILL);
		
		int left = 0;
		int top = 0;
		int bottom = getHeight();
		int right = getWidth();
		Rect r;
		// A value of zero or less draws the whole bar black.
		if(mCompleted > 0) {
			paint.setColor(COLOR_BLUE);
			right = getCompletedPortion();
			r = new Rect(left, top, right, bottom);
			canvas.drawRect(r, paint);
			
			paint.setColor(COLOR_BLACK);
			r = new Rect(right, top, getWidth(), bottom);
			canvas.drawRect(r, paint);
		} else {
			r = new Rect(left, top, right, bottom);
			canvas.drawRect(r, paint);
		}
	}
}
