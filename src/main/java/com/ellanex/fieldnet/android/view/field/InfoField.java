/*
 * Draws an optional icon followed by a single line of black text, both taken from the InfoField
 * styled attributes or the setters. The context-only constructor leaves both null, so nothing is
 * drawn until the setters are used. The setters only store values without invalidating, so changes
 * appear at the next draw.
 */
package com.ellanex.fieldnet.android.view.field;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;

public class InfoField extends View {

	private Drawable icon;
	private String text;
	
	public InfoField(Context context) {
		super(context);
	}
	
	public InfoField(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Index 0 of the styleable holds the icon and index 1 the text; recycle releases the array
		// once both are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoField);
		icon = a.getDrawable(0);
		text = a.getString(1);
		a.recycle();
	}
	
	public InfoField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoField);
		icon = a.getDrawable(0);
		text = a.getString(1);
		a.recycle();
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int startX = (int) AndroidUtils.getInstance().convertDpToPixel(10, getContext());
		if (icon != null) {
			int iconWidth = (int) AndroidUtils.getInstance().convertDpToPixel(20, getContext());
			// The icon is a 20 dp square starting 10 dp from the left, centred vertically.
			Rect iconBounds = new Rect(startX, (int) ((getHeight() - iconWidth) / 2.0f), startX + iconWidth, (int) ((getHeight() - iconWidth) / 2.0f) + iconWidth);
			icon.setBounds(iconBounds);
			icon.draw(canvas);
			
			// startX becomes the icon's right edge plus the 10 dp margin again: at density 1, the
			// icon spans 10 to 30 and the text starts at 40.
			startX += iconBounds.right;
		}
		
		if (text != null) {
			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(getResources().getColor(android.R.color.black));
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setTextSize(AndroidUtils.getInstance().convertDpToPixel(14, getContext()));

			Rect textBounds = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), textBounds);

			// Example: a view 40 px tall with text bounds 10 px high puts the baseline at 10 + 15
			// = 25.
			canvas.drawText(text, startX, textBounds.height() + ((getHeight() - textBounds.height()) / 2), textPaint);
		}
	}

}
