package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.Utils;
import com.ellanex.fieldnet.android.model.EquipmentDirection;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.model.equipment.Pivot;

/**
 * <p>Configurable View to draw/display a pivot arm based on the size of its View.</p>
 */
public class PivotView extends View implements EquipmentView
{
	private int color;
	private int borderColor;
	/**
	 * Resolved during field initialisation, which runs after the View constructor, so resources
	 * are already available.
	 */
	private int directionMarkerColor = getResources().getColor(android.R.color.white);
	private boolean partial;
	private float currentAngle;
	private float serviceAngle;
	private float partialStartAngle;
	private float partialEndAngle;
	private float trailStartAngle;
	private float trailStopAngle;
	private int borderWidth = 7;
	private EquipmentDetailLevel detailLevel;
	private EquipmentDirection direction = EquipmentDirection.FORWARD;
	
	public PivotView(Context context)
	{
		super(context);
	}
	
	public PivotView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public PivotView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}
	
	public void setServiceAngle(float serviceAngle)
	{
		this.serviceAngle = serviceAngle;
	}

	public void setCurrentAngle(float currentAngle)
	{
		this.currentAngle = currentAngle;
	}
	
	public void setTrailStartAngle(float trailStartAngle)
	{
		this.trailStartAngle = trailStartAngle;
	}

	public void setTrailStopAngle(float trailStopAngle)
	{
		this.trailStopAngle = trailStopAngle;
	}

	public void setBorderColor(int borderColor)
	{
		this.borderColor = borderColor;
	}

	public void setDirection(EquipmentDirection direction)
	{
		this.direction = direction;
	}

	@Override
	public EquipmentDetailLevel getDetailLevel()
	{
		return detailLevel;
	}
	
	@Override
	public void setDetailLevel(EquipmentDetailLevel detailLevel)
	{
		this.detailLevel = detailLevel;
	}
	
	@Override
	public void configureFromEquipment(Equipment equipment)
	{
		Pivot p = (Pivot)equipment;
		
		try
		{
			// If the string cannot be parsed, the previous color is kept. Before any successful
			// parse that is 0, and drawing continues.
			color = Color.parseColor(p.getColor());
		}
		catch (IllegalArgumentException iae)
		{
			Log.e(getClass().getName(), "invalid color: " + p.getColor(), iae);
		}
		
		borderColor = color;
		partial = p.isPartial();
		partialStartAngle = (float)p.getPartialStart();
		partialEndAngle = (float)p.getPartialEnd();
		trailStartAngle = (float)p.getTrailStart();
		trailStopAngle = (float)p.getTrailStop();
		// -1 marks an unknown position. drawMarkers draws the pointer and service line only for
		// angles of 0 or more.
		currentAngle = p.getPosition() == null ? -1 : p.getPosition().floatValue();
		serviceAngle = p.getServicePosition()==null ? -1 : p.getServicePosition().floatValue();
		direction = p.getDirection();

		invalidate();
	}
	
	public int getBorderWidth()
	{
		return borderWidth;
	}
	
	@Override
	public void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth;
	}
	
	/**
	 * <p>Draw the pivot of the designated bounds withing the canvas. If the bounds are not within the canvas,
	 * it will be clipped by the canvas.</p>
	 * 
	 * @param canvas {@link Canvas} on which to draw.
	 * @param bounds {@link RectF} containing the bounds within which to draw the pivot.
	 */
	@Override
	public void onDraw(Canvas canvas, RectF bounds)
	{
		// The hub radius is one twentieth of the width. For example, 200 px bounds give a 10 px
		// radius, so a 20 px hub circle.
		float radius = bounds.width() / 20;
		RectF center = new RectF(bounds.centerX() - radius, bounds.centerY() - radius, bounds.centerX() + radius, bounds.centerY() + radius);

		// rotate the canvas so that angle 0 is at the top
		canvas.rotate(-90, bounds.centerX(), bounds.centerY());
		
		// Order matters. The hub is drawn last so it covers the inner ends of the pointer and
		// service line.
		fillCompletedArc(bounds, canvas);
		drawMarkers(bounds, center, canvas);
		drawCenter(bounds, center, canvas);
	}

	/**
	 * <p>Draw the pivot. Tries to draw the pivot to fill the current bounds of this View to the extent possible.</p>
	 * 
	 * @param canvas {@link Canvas} on which to draw.
	 * @see View#onDraw(Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// if we have no width or height yet, we can't do anything
		if (getWidth() == 0 || getHeight() == 0) return;
		
		// The left and top edges are inset by half the border, and the right and bottom edges by
		// the full border. For example, a 100x100 view with a 7 px border gives bounds from
		// 3.5,3.5 to 93,93.
		RectF bounds = new RectF(
				borderWidth / (float)2,
				borderWidth / (float)2,
				getWidth() - borderWidth,
				getHeight() - borderWidth);

		// call the other OnDraw method now that we have the bounds
		onDraw(canvas, bounds);
	}

	/**
	 * <p>Fill the arc swept by the pivot in a translucent shade of the base color, then draw the border.</p>
	 * 
	 * @param bounds {@link RectF} within which to draw.
	 * @param canvas {@link Canvas} on which to draw.
	 */
	private void fillCompletedArc(RectF bounds, Canvas canvas)
	{
		// set up paint for an initial Path for the arc
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		// 179 out of 255 is roughly 70% opacity, so the completed sweep is translucent.
		paint.setAlpha(179);

		// trailStopAngle is passed to drawArc as the sweep, not as an end angle. A magnitude
		// beyond 360 is drawn as the full disc.
		if (Math.abs(trailStopAngle) > 360)
		{
			canvas.drawArc(bounds, 0, 360, true, paint);
		}
		else
		{
			canvas.drawArc(bounds, trailStartAngle, trailStopAngle, true, paint);
		}
		
		float sweep;
		
		paint.setStyle(Paint.Style.STROKE);
		// setColor replaces the alpha too. The MAP branch sets 255 explicitly, while the other
		// branch takes its alpha from borderColor.
		if (detailLevel == EquipmentDetailLevel.MAP)
		{
			paint.setColor(this.color);
			paint.setAlpha(255);
		}
		else
		{
			paint.setColor(borderColor);
		}
		paint.setStrokeWidth(borderWidth);
		
		if (partial)
		{
			if (partialStartAngle > partialEndAngle)
			{
				// The partial range wraps through 0. For example, start 300 and end 60 give a
				// sweep of 360 - 300 + 60 = 120.
				sweep = 360 - partialStartAngle + partialEndAngle;
			}
			else
			{
				sweep = partialEndAngle - partialStartAngle;
			}
			// With useCenter set to true, the stroke includes both radii, so the whole partial
			// wedge is outlined.
			canvas.drawArc(bounds, partialStartAngle, sweep, true, paint);
		}
		else
		{
			canvas.drawArc(bounds, 0, 360, true, paint);
		}
	}

	private void drawMarkers(RectF bounds, RectF center, Canvas canvas)
	{
		// get the bounds inset by the border for the marker path calculations
		RectF shuffleBounds = new RectF(
				(float)(bounds.left + (borderWidth / 2.0)),
				(float)(bounds.top + (borderWidth / 2.0)),
				bounds.right - borderWidth,
				bounds.bottom - borderWidth);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// draw the Trail Start arrow
		if (trailStartAngle != trailStopAngle)
		{
			PointF start = Utils.arcPoint(shuffleBounds.centerX(), shuffleBounds.centerY(), shuffleBounds.width() / 2, trailStartAngle);
			Path trailStartArrow = new Path();
			trailStartArrow.moveTo(start.x, start.y);
			trailStartArrow.lineTo(shuffleBounds.centerX(), shuffleBounds.centerY());			
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setARGB(255, 255, 234, 0);
			paint.setStrokeWidth(borderWidth/2f);
			canvas.drawPath(trailStartArrow, paint);
		}
		
		// draw the Service indicator
		if (serviceAngle >= 0)
		{
			Path service = new Path();
			PointF closePoint = Utils.arcPoint(shuffleBounds.centerX(), shuffleBounds.centerY(), shuffleBounds.width() / 2, serviceAngle);
			service.moveTo(closePoint.x, closePoint.y);
			closePoint = Utils.arcPoint(center.centerX(), center.centerY(), center.width() / 2, serviceAngle);
			service.lineTo(closePoint.x, closePoint.y);
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth/2f);
			// The line from the hub edge to the rim is split into three dashes and two gaps, each
			// gap a quarter of its length. For example, a length of 80 gives gaps of 20 and dashes
			// of (80 - 40) / 3 ≈ 13.3, which sum back to 80.
			float intervalLength = (shuffleBounds.width()/2 - center.width()/2) / (float)4;
			float segmentLength = (float)(shuffleBounds.width()/2 - center.width()/2 - intervalLength - intervalLength) / (float)3;
			float[] intervals = {segmentLength, intervalLength, segmentLength, intervalLength, segmentLength};
			paint.setPathEffect(new DashPathEffect(intervals, 0));
			if (detailLevel == EquipmentDetailLevel.MAP)
			{
				paint.setColor(getResources().getColor(android.R.color.black));				
			}
			else if (detailLevel == EquipmentDetailLevel.DETAIL)
			{
				paint.setColor(getResources().getColor(android.R.color.white));				
			}
			else
			{
				paint.setColor(getResources().getColor(R.color.gray));
			}
			
			canvas.drawPath(service, paint);
		}

		// draw the Current position pointer
		if (currentAngle >= 0)
		{
			// The pointer stops short of the rim by the smaller of a tenth of the radius and the
			// border width. For example, 200 px bounds give 100 - min(10, 7) = 93.
			float directionMarkerRadius = bounds.width() / 2 - Math.min(bounds.width() / (float)2 / (float)10, borderWidth);
			RectF directionMarkerBounds = new RectF(bounds.centerX() - directionMarkerRadius, bounds.centerY() - directionMarkerRadius, bounds.centerX() + directionMarkerRadius, bounds.centerY() + directionMarkerRadius);			
			Path arrow = new Path();
			arrow.moveTo(bounds.centerX(), bounds.centerY());
			PointF arrowPoint = Utils.arcPoint(directionMarkerBounds.centerX(), directionMarkerBounds.centerY(), directionMarkerRadius, currentAngle);
			arrow.lineTo(arrowPoint.x, arrowPoint.y);
			if (direction != EquipmentDirection.STOPPED)
			{
				// The flag is a triangle. Its base is at the pointer end minus the flag height,
				// and its tip is halfway along that height, rotated by the angle. For example, a
				// radius of 93 outside LIST gives a height of 31, a base at 62 and a tip at 77.5,
				// 12° off the pointer.
				float arrowMarkerHeight = directionMarkerRadius / (float)(detailLevel == EquipmentDetailLevel.LIST ? 1.8 : 3);
				float arrowMarkerRadius = directionMarkerRadius - arrowMarkerHeight;
				float half = directionMarkerRadius - arrowMarkerHeight / 2;
				float angle = detailLevel == EquipmentDetailLevel.LIST ? 22 : 12;
				// A negative angle puts the flag on the other side of the pointer, so it points
				// the opposite way for REVERSE.
				angle = direction == EquipmentDirection.REVERSE ? -angle : angle;
		
				// move to the base of the direction flag
				arrowPoint = Utils.arcPoint(bounds.centerX(), bounds.centerY(), arrowMarkerRadius, currentAngle);
				arrow.moveTo(arrowPoint.x, arrowPoint.y);

				// draw to the tip of the flag, offset in the direction of travel
				arrowPoint = Utils.arcPoint(bounds.centerX(), bounds.centerY(), half, currentAngle + angle);
				arrow.lineTo(arrowPoint.x, arrowPoint.y);
		
				// draw back to the outer end of the pointer
				arrowPoint = Utils.arcPoint(bounds.centerX(), bounds.centerY(), directionMarkerRadius, currentAngle);
				arrow.lineTo(arrowPoint.x, arrowPoint.y);
			}

			paint.setStrokeWidth(borderWidth/2f);
			paint.setPathEffect(null);
			paint.setColor(detailLevel == EquipmentDetailLevel.DETAIL ? directionMarkerColor : getResources().getColor(android.R.color.black));
			// The fill gives the flag triangle a solid body, but the straight pointer line has no
			// area. The stroke pass below is what makes that line visible.
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(arrow, paint);
			
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(arrow, paint);
		}
	}
	
	private void drawCenter(RectF bounds, RectF center, Canvas canvas)
	{
		// circle path for the center
		Path centerCircle = new Path();
		centerCircle.addArc(center, 0, 360);
		
		// fill the circle with the direction marker color
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(directionMarkerColor);
		canvas.drawPath(centerCircle, paint);
		
		// draw the border (black in list view, otherwise the border color)
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(detailLevel == EquipmentDetailLevel.LIST ? getResources().getColor(android.R.color.black) : this.borderColor);
		canvas.drawPath(centerCircle, paint);
		
		// draw a black circle in the center of the outer circle
		if (detailLevel != EquipmentDetailLevel.LIST)
		{
			// The inner dot is a third of the hub radius. For example, a 10 px hub radius gives
			// about 3.3 px.
			float radius = center.width() / 2 / 3;
			centerCircle = new Path();
			centerCircle.addArc(new RectF(bounds.centerX() - radius, bounds.centerY() - radius, bounds.centerX() + radius, bounds.centerY() + radius), 0, 360);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(android.R.color.black));
			canvas.drawPath(centerCircle, paint);
		}
	}
}
