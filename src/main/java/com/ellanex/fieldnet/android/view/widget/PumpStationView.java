/*
 * Draws a pump station icon as vector paths: a rounded square in the configured color, a white
 * pump figure on top, and a darker outline around the pump base. The color comes from the
 * constructor default or from configureFromEquipment/configureFromPump, and it is read each time
 * the view is drawn. onDraw(Canvas) passes the view's bounds to onDraw(Canvas, RectF). That method
 * scales a fixed 92 by 92 unit artwork to the rectangle's size and paints each shape in order.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.PumpState;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.model.equipment.Pump;
import com.ellanex.fieldnet.android.model.equipment.PumpStation;

public class PumpStationView
		extends View
		implements EquipmentView {

	// ---------------------------------------------------------------------------------------------
	// Instance Variables
	// ---------------------------------------------------------------------------------------------

	// Pump colors
	private int color;
	private int shadowColor;
	//Pump equipment has a state
	private PumpState pumpState;

	// ---------------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------------

	public PumpStationView(Context context) {
		// Each constructor sets the same defaults: the blue color resource, an opaque shadow color
		// and the NORMAL state. This lets the view draw before any configure call.
		super(context);
		color = getResources().getColor(R.color.blue);
		shadowColor = Color.argb(255, 51, 48, 48);
		pumpState= PumpState.NORMAL;
	}

	public PumpStationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		color = getResources().getColor(R.color.blue);
		shadowColor = Color.argb(255, 51, 48, 48);
		pumpState= PumpState.NORMAL;
	}

	public PumpStationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		color = getResources().getColor(R.color.blue);
		shadowColor = Color.argb(255, 51, 48, 48);
		pumpState= PumpState.NORMAL;
	}

	@Override
	public void configureFromEquipment(Equipment equipment) {
		// The cast requires the equipment to be a PumpStation, and any other Equipment type throws
		// ClassCastException here. Color.parseColor throws IllegalArgumentException for a color
		// string it cannot parse. This method does not request a redraw, so the new values appear
		// at the next draw.
		color = Color.parseColor(equipment.getColor());
		pumpState= ((PumpStation) equipment).getState();
	}

	public void configureFromPump(Pump pump) {
		// Reads a Pump directly, so no cast is needed, but its color string must still parse.
		color = Color.parseColor(pump.getColor());
		pumpState= pump.getState();
	}

	@Override
	public EquipmentDetailLevel getDetailLevel() {
		return null;
	}

	@Override
	public void setDetailLevel(EquipmentDetailLevel detailLevel) {

	}

	public int getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public PumpState getPumpState() {
		return pumpState;
	}

	public void setPumpState(PumpState pumpState) {
		this.pumpState = pumpState;
	}

	@Override
	public void setBorderWidth(int borderWidth) {
		// No border to set.
	}

	// ---------------------------------------------------------------------------------------------
	// Drawing
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onDraw(Canvas canvas, RectF drawRect) {
        // The artwork is laid out in a 92 by 92 unit space, and each axis is scaled by the
        // rectangle's size over 92. For a 184 by 138 rectangle the factors are 2 and 1.5. Only the
        // rectangle's width and height are used, not its left and top.
        canvas.scale(drawRect.width()/92,drawRect.height()/92);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

        // The outline color is the fill color with each channel lowered by a fixed amount, clamped
        // at 0, with alpha kept. For example, a fill of (51, 153, 255) gives (49, 112, 166). A
        // green of 30 becomes 0 rather than -11.
        int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int alpha = Color.alpha(color);
		int outlineColor;

		// Diff is 2, 41, 89 for high leveled item to generate outline color
		if(red - 2 < 0 ) red = 0; else red = red - 2;
		if(green - 41 < 0) green = 0; else green = green - 41;
		if(blue - 89 < 0) blue = 0;else blue = blue - 89;

		outlineColor = Color.argb(alpha,red,green,blue);

		// Basic Square
		Path rectangleBackgroundDrawingPath = new Path();
		// The background is inset 2 units from each edge of the 92-unit space, with 6-unit corner
		// radii, and is filled with the configured color.
		rectangleBackgroundDrawingPath.addRoundRect(new RectF(2f, 2f, 90f, 90f), 6f,6f, Path.Direction.CW);
		paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
		canvas.drawPath(rectangleBackgroundDrawingPath, paint);


		// Pump Outline
		Path pumpOutlineDrawingPath = new Path();
		// The silhouette is an outer contour running from the cap around the body and down to the
		// base. A second closed subpath then traces the inner circle, and the whole path is filled
		// white.
		pumpOutlineDrawingPath.moveTo(75f, 35f);
		pumpOutlineDrawingPath.lineTo(70f, 35f);
		pumpOutlineDrawingPath.lineTo(70f, 33f);
		pumpOutlineDrawingPath.lineTo(67.63f, 33f);
		pumpOutlineDrawingPath.cubicTo(72.23f, 42.04f, 71.3f, 53.17f, 64.85f, 61.36f);
		pumpOutlineDrawingPath.cubicTo( 66.67f,62.54f, 69.69f,64.5f, 69.5f,64.5f);
		pumpOutlineDrawingPath.cubicTo( 69.23f,64.5f, 69f,76f, 69f,76f);
		pumpOutlineDrawingPath.lineTo( 19.5f,76.5f);
		pumpOutlineDrawingPath.lineTo( 19.5f,64.5f);
		pumpOutlineDrawingPath.lineTo( 23.74f,62.08f);
		pumpOutlineDrawingPath.cubicTo( 14.94f,51.67f, 15.45f,36.07f, 25.26f,26.26f);
		pumpOutlineDrawingPath.cubicTo( 25.26f,26.26f, 29.23f,22.03f, 36f,20f);
		pumpOutlineDrawingPath.cubicTo( 42.77f,17.97f, 46.07f,19f, 49.06f,19f);
		pumpOutlineDrawingPath.lineTo( 49.13f,19f);
		pumpOutlineDrawingPath.lineTo( 70f,19f);
		pumpOutlineDrawingPath.lineTo( 70f,17f);
		pumpOutlineDrawingPath.lineTo( 75f,17f);
		pumpOutlineDrawingPath.lineTo( 75f,35f);
		pumpOutlineDrawingPath.close();
		pumpOutlineDrawingPath.moveTo( 36.57f,37.58f);
		pumpOutlineDrawingPath.cubicTo( 32.47f,41.68f, 32.47f,48.32f, 36.58f,52.42f);
		pumpOutlineDrawingPath.cubicTo( 40.68f,56.53f, 47.32f,56.53f, 51.42f,52.42f);
		pumpOutlineDrawingPath.cubicTo( 55.53f,48.32f, 55.53f,41.68f, 51.42f,37.58f);
		pumpOutlineDrawingPath.cubicTo( 47.32f,33.47f, 40.68f,33.47f, 36.58f,37.58f);
		pumpOutlineDrawingPath.close();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(android.R.color.white));
		canvas.drawPath(pumpOutlineDrawingPath, paint);

		//Dark Grey Pump Base Back and Outline For Pump
		paint.setColor(outlineColor);
		paint.setStyle(Paint.Style.FILL);
		// The base is first stroked 6 units wide in the outline color and then filled white with
		// the same path. The fill covers the inner half of the stroke, leaving about 3 units of
		// outline outside the base. Swapping the two draws would leave the full stroke on top of
		// the fill.
		paint.setStrokeWidth(6);
		paint.setStyle(Paint.Style.STROKE);
		Path baseDrawingPath = new Path();
		baseDrawingPath.moveTo( 19.5f,64.5f);
		baseDrawingPath.lineTo( 26.5f,60.5f);
		baseDrawingPath.lineTo( 63.5f,60.5f);
		baseDrawingPath.cubicTo( 63.5f,60.5f, 69.77f,64.5f, 69.5f,64.5f);
		baseDrawingPath.cubicTo( 69.23f,64.5f, 69f,76.19f, 69f,76f);
		baseDrawingPath.cubicTo( 69f,75.81f, 19.5f,76.5f, 19.5f,76.5f);
		baseDrawingPath.lineTo( 19.5f,64.5f);
		baseDrawingPath.close();
		canvas.drawPath(baseDrawingPath, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(android.R.color.white));
		canvas.drawPath(baseDrawingPath,paint);

		//Big Circular Tube
		Path circularTubeDrawingPath = new Path();
		// The tube, its extension and the cap are painted white after the base outline. Wherever
		// they overlap the base, they cover its outline.
		circularTubeDrawingPath.moveTo( 36.58f,37.9f);
		circularTubeDrawingPath.cubicTo( 32.47f,41.96f, 32.47f,48.54f, 36.58f,52.6f);
		circularTubeDrawingPath.cubicTo( 40.68f,56.67f, 47.32f,56.67f, 51.42f,52.6f);
		circularTubeDrawingPath.cubicTo( 55.53f,48.54f, 55.53f,41.96f, 51.42f,37.9f);
		circularTubeDrawingPath.cubicTo( 47.32f,33.83f, 40.68f,33.83f, 36.58f,37.9f);
		circularTubeDrawingPath.close();
		circularTubeDrawingPath.moveTo( 62.74f,26.69f);
		circularTubeDrawingPath.cubicTo( 73.09f,36.94f, 73.09f,53.56f, 62.74f,63.81f);
		circularTubeDrawingPath.cubicTo( 52.39f,74.06f, 35.61f,74.06f, 25.26f,63.81f);
		circularTubeDrawingPath.cubicTo( 14.91f,53.56f, 14.91f,36.94f, 25.26f,26.69f);
		circularTubeDrawingPath.cubicTo( 35.61f,16.44f, 52.39f,16.44f, 62.74f,26.69f);
		circularTubeDrawingPath.close();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(android.R.color.white));
		canvas.drawPath(circularTubeDrawingPath,paint);


		// Along Curcular Tube
		Path tubeExtensionDrawingPath = new Path();
		// This rectangle joins the tube to the cap, reaching x 71 so it overlaps the cap, which
		// starts at x 70.
		tubeExtensionDrawingPath.addRect(44f, 19f, 71f, 33f, Path.Direction.CW);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(android.R.color.white));
		canvas.drawPath(tubeExtensionDrawingPath,paint);

		//Pump Cap
		Path pumpCapDrawingPath = new Path();
		// The cap spans the same box as the silhouette's rightmost segment, from 70 to 75 across
		// and 17 to 35 down.
		pumpCapDrawingPath.addRect(70f, 17f, 75f, 35f, Path.Direction.CW);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(android.R.color.white));
		canvas.drawPath(pumpCapDrawingPath, paint);



	}

	/**
	 * The full view bounds are passed, so width and height are scaled independently and a
	 * non-square view stretches the artwork.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the pump station over the whole view.
		onDraw(canvas, new RectF(0, 0, getWidth(), getHeight()));
	}
}
