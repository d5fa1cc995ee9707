/*
 * Draws a single pump icon: a base in the shadow color, then a circular body, tube extension and
 * end cap in the configured color. Depending on the pump state, a badge is added in the lower
 * right. Colors and state come from the constructor defaults, the setters, or
 * configureFromEquipment/configureFromPump, and each draw reads them. onDraw(Canvas, RectF) scales
 * a fixed 65 by 65 unit artwork to the rectangle's size, and onDraw(Canvas) passes the view's
 * bounds. LOCKED adds a padlock, PRESSURIZING a P box and REGULATING an R box; any other state
 * draws no badge.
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

public class PumpView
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

	public PumpView(Context context) {
		// Each constructor sets the same defaults: the blue color resource, an opaque shadow color
		// and the NORMAL state. This lets the view draw before any configure call.
		super(context);
		color = getResources().getColor(R.color.blue);
		shadowColor = Color.argb(255, 51, 48, 48);
		pumpState= PumpState.NORMAL;
	}

	public PumpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		color = getResources().getColor(R.color.blue);
		shadowColor = Color.argb(255, 51, 48, 48);
		pumpState= PumpState.NORMAL;
	}

	public PumpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		color = getResources().getColor(R.color.blue);
		shadowColor = Color.argb(255, 51, 48, 48);
		pumpState= PumpState.NORMAL;
	}

	@Override
	public void configureFromEquipment(Equipment equipment) {
		// The cast requires the equipment to be a PumpStation, and any other Equipment type throws
		// ClassCastException here. Color.parseColor throws IllegalArgumentException for a color
		// string it cannot parse. No redraw is requested, so the new color and state show at the
		// next draw.
		color = Color.parseColor(equipment.getColor());
		pumpState= ((PumpStation) equipment).getState();
	}

	public void configureFromPump(Pump pump) {
		// Reads a Pump directly, so no cast is needed, but the color string must still parse.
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
        // The artwork is laid out in a 65 by 65 unit space, and each axis is scaled by the
        // rectangle's size over 65. A 130 by 130 rectangle gives a factor of 2 on both axes. Only
        // width and height are used, not the rectangle's left and top.
        canvas.scale(drawRect.width()/65,drawRect.height()/65);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// Dark Grey Pump Base
		Path pumpDarkGrayBasePath = new Path();
		// The base is drawn first, so the body painted next covers the base's upper edge where the
		// two overlap.
		pumpDarkGrayBasePath.moveTo(7.5f, 53.5f);
		pumpDarkGrayBasePath.lineTo(14.5f, 49.5f);
		pumpDarkGrayBasePath.lineTo(51.5f, 49.5f);
		pumpDarkGrayBasePath.cubicTo(51.5f, 49.5f, 57.77f, 53.5f, 57.5f, 53.5f);
		pumpDarkGrayBasePath.cubicTo( 57.23f, 53.5f, 57, 65.19f, 57,65);
		pumpDarkGrayBasePath.cubicTo( 57,64.81f, 7.5f, 65.5f, 7.5f, 65.5f);
		pumpDarkGrayBasePath.lineTo( 7.5f,53.5f);
		pumpDarkGrayBasePath.close();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(shadowColor);
		canvas.drawPath(pumpDarkGrayBasePath, paint);


		// Pump Center
		Path pumpCircularTubePath = new Path();
		// The inner and outer circles are traced in opposite directions. Under the default winding
		// fill, the inner circle stays unpainted and the body shows as a ring.
		pumpCircularTubePath.moveTo( 24.58f,26.58f);
		pumpCircularTubePath.cubicTo( 20.47f, 30.68f, 20.47f, 37.32f, 24.58f, 41.42f);
		pumpCircularTubePath.cubicTo( 28.68f,45.53f, 35.32f,45.53f, 39.42f,41.42f);
		pumpCircularTubePath.cubicTo( 43.53f, 37.32f, 43.53f, 30.68f, 39.42f, 26.58f);
		pumpCircularTubePath.cubicTo( 35.32f,22.47f, 28.68f, 22.47f, 24.58f,26.58f);
		pumpCircularTubePath.close();
		pumpCircularTubePath.moveTo( 50.74f,15.26f);
		pumpCircularTubePath.cubicTo( 61.09f, 25.61f, 61.09f, 42.39f, 50.74f, 52.74f);
		pumpCircularTubePath.cubicTo( 40.39f, 63.09f,23.61f, 63.09f,13.26f, 52.74f);
		pumpCircularTubePath.cubicTo( 2.91f, 42.39f,2.91f, 25.61f,13.26f, 15.26f);
		pumpCircularTubePath.cubicTo(23.61f,4.91f, 40.39f, 4.91f, 50.74f,15.26f);
		pumpCircularTubePath.close();

		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(pumpCircularTubePath, paint);


		// Pump Top Main Tube extension
		Path pumpTopMainTubeExtensionPath = new Path();
		// The extension runs from 32 to 59 across and 8 to 22 down. It overlaps the body on the
		// left and the cap by one unit on the right, so no gap shows between the parts.
		pumpTopMainTubeExtensionPath.addRect(new RectF(32f,8f,59f,22f), Path.Direction.CW);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(pumpTopMainTubeExtensionPath, paint);


		// Pump Capping the ending Tube
		Path pumpCapEndingPath = new Path();
		// The cap is 2 units taller than the extension at both top and bottom, from y 6 to 24.
		pumpCapEndingPath.addRect(new RectF(58f,6f,63f,24f), Path.Direction.CW);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(pumpCapEndingPath, paint);

		// Every badge sits in the lower-right area from x 33 to 62. It is drawn after the body, so
		// it covers the body there.
		if(pumpState == PumpState.LOCKED )
		{
			int darkGrayPadLockColor = Color.argb(255, 69,69, 74);
			int yellowPadLockColor = Color.argb(255, 255,217, 20);

			//Padlock Top Box ****************************************************

			Path padlockTopGrayBoxPath = new Path();
			padlockTopGrayBoxPath.addRect(new RectF(33f,44f,62f,55f), Path.Direction.CW);
			paint.setColor(darkGrayPadLockColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(padlockTopGrayBoxPath, paint);


			// The yellow band fills y 55 to 65, directly below the gray box that ends at y 55.
			Path padlockBottomYellowBoxPath = new Path();
			padlockBottomYellowBoxPath.addRect(new RectF(33f, 55f, 62f,65f), Path.Direction.CW);
			paint.setColor(yellowPadLockColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(padlockBottomYellowBoxPath, paint);


			//3rd Angled
			Path packlock3rdAngledBlackPath = new Path();
			// The four black shapes are slanted stripes across the yellow band, with the first and
			// fourth drawn as corner triangles. All of them stay within 33 to 62 across and 55 to
			// 65 down.
			packlock3rdAngledBlackPath.moveTo(55, 65);
			packlock3rdAngledBlackPath.lineTo(60.23f, 65);
			packlock3rdAngledBlackPath.lineTo(51, 55);
			packlock3rdAngledBlackPath.lineTo( 45.77f, 55);
			packlock3rdAngledBlackPath.lineTo( 55,65);
			packlock3rdAngledBlackPath.close();

			paint.setColor(getResources().getColor(android.R.color.black));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(packlock3rdAngledBlackPath, paint);

			//2rd Angled
			Path packlock2ndAngledBlackPath = new Path();
			packlock2ndAngledBlackPath.moveTo( 44f,65f);
			packlock2ndAngledBlackPath.lineTo( 49.23f,65f);
			packlock2ndAngledBlackPath.lineTo( 40f,55f);
			packlock2ndAngledBlackPath.lineTo( 34.77f,55f);
			packlock2ndAngledBlackPath.lineTo( 44f,65f);
			packlock2ndAngledBlackPath.close();

			paint.setColor(getResources().getColor(android.R.color.black));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(packlock2ndAngledBlackPath, paint);

			//4th Angled
			Path packlock4thAngledBlackPath = new Path();
			packlock4thAngledBlackPath.moveTo( 62f,61f);
			packlock4thAngledBlackPath.lineTo( 62f,55f);
			packlock4thAngledBlackPath.lineTo( 56.77f,55f);
			packlock4thAngledBlackPath.lineTo( 62f,61f);
			packlock4thAngledBlackPath.close();

			paint.setColor(getResources().getColor(android.R.color.black));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(packlock4thAngledBlackPath,paint);

			//FIrst Angled Left Side
			Path packlock1stAngledBlackPath = new Path();
			packlock1stAngledBlackPath.moveTo(33f,65f);
			packlock1stAngledBlackPath.lineTo( 38.23f,65f);
			packlock1stAngledBlackPath.lineTo( 33f,59f);
			packlock1stAngledBlackPath.lineTo( 33f,65f);
			packlock1stAngledBlackPath.close();

			paint.setColor(getResources().getColor(android.R.color.black));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(packlock1stAngledBlackPath, paint);


			//PadLock Top Ring for The top Box
			Path padlockTopRingPath = new Path();
			// The shackle path is left open and stroked 4 units wide with round caps, so only the
			// arc is drawn. Its ends rest at y 44.5, just below the gray box's top edge. These
			// stroke settings do not carry over, because each draw creates a new Paint.
			padlockTopRingPath.moveTo( 37.5f,44.5f);
			padlockTopRingPath.cubicTo( 37.5f,44.5f, 36.76f,32.12f, 46.89f,32.08f);
			padlockTopRingPath.cubicTo( 58.09f,32.03f, 57.1f,44.5f, 57.5f,44.5f);

			paint.setColor(darkGrayPadLockColor);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(4);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(padlockTopRingPath, paint);
		}
		else  if(pumpState == PumpState.PRESSURIZING)
		{
			// The badge box spans y 45 to 66. The letter is centered at x 47.5 with its baseline
			// at 64, 2 units above the box bottom. Text size 20 is in artwork units, so the letter
			// scales with the view.
			RectF myRect = new RectF(33,45,62,66);

			Path yellowBoxPath = new Path();
			yellowBoxPath.addRect(myRect, Path.Direction.CW);
			paint.setColor(Color.argb(255, 255,217, 20));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(yellowBoxPath, paint);

			paint.setColor(getResources().getColor(android.R.color.black));
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(20);
			canvas.drawText("P", myRect.centerX(), myRect.bottom - 2, paint);

		}
		else  if(pumpState == PumpState.REGULATING)
		{
			// This badge uses the same box and letter placement as the PRESSURIZING badge, with a
			// different fill and a white R.
			RectF myRect = new RectF(33,45,62,66);

			Path yellowBoxPath = new Path();
			yellowBoxPath.addRect(myRect, Path.Direction.CW);
			paint.setColor(Color.argb(255, 107 ,36 ,135));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(yellowBoxPath, paint);

			paint.setColor(getResources().getColor(android.R.color.white));
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(20);
			canvas.drawText("R", myRect.centerX(), myRect.bottom - 2, paint);

		}
	}

	/**
	 * The full view bounds are passed, so a non-square view stretches the 65-unit artwork
	 * unevenly.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the pump over the whole view.
		onDraw(canvas, new RectF(0, 0, getWidth(), getHeight()));
	}
}
