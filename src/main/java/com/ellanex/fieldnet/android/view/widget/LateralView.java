/*
 * Draws a Lateral piece of equipment as a bordered rectangle scaled into given bounds, with marks
 * placed at fractions of its width: a filled trail, a position line with a direction arrow, a
 * dashed service stop line, hose stop ticks and three wheel triangles. configureFromEquipment
 * turns the Lateral's meter values into those fractions and takes its color, direction, angle and
 * map size; the setters set the same fields directly but do not redraw. onDraw(Canvas) passes the
 * whole view rectangle to onDraw(Canvas, RectF), where the detail level picks the aspect ratio,
 * the rotation, the colors and which marks appear. A negative fraction hides its mark.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.EquipmentDirection;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.model.equipment.Lateral;

public class LateralView extends View implements EquipmentView {
  
  // Basic fields
  private int color;
  /**
   * width and height only fix the aspect ratio, since drawing rescales them to fit the bounds;
   * angle is in degrees.
   */
  private float width, height, angle;
  private EquipmentDirection direction;
  private EquipmentDetailLevel detailLevel;
  
  // Static display properties (given good defaults)
  private int borderColor = getResources().getColor(R.color.orange);
  /**
   * In pixels, this is the stroke width, the inset of the rectangle and the base size of the ticks
   * and wheel marks.
   */
  private int borderWidth = 7;
  private int directionMarkerColor = getResources().getColor(android.R.color.white);
  
  /**
   * One tick per entry, each a fraction of the lateral's width; the array starts empty, so no
   * ticks are drawn.
   */
  private float[] hoseStops = new float[0];
  
  // Percent measures of position
  private float positionPercent, trailStartPercent, trailStopPercent;
  private int positionColor = getResources().getColor(android.R.color.white);
  
  /**
   * Like the position and trail values above, a fraction of the lateral's width, with 0 at the
   * left edge; the default of 0 puts the position line at the left edge until it is configured.
   */
  private float serviceStopPercent;

  public LateralView(Context context) {
    super(context);
    color = getResources().getColor(R.color.orange);
    direction = EquipmentDirection.FORWARD;
  }

  public LateralView(Context context, AttributeSet attrs) {
    super(context, attrs);
    color = getResources().getColor(R.color.orange);
    direction = EquipmentDirection.FORWARD;
  }

  public LateralView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    color = getResources().getColor(R.color.orange);
    direction = EquipmentDirection.FORWARD;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void setDirection(EquipmentDirection direction) {
    this.direction = direction;
  }
  
  public void setBorderColor(int color) {
    borderColor = color;
  }
  
  public void setPositionPercent(float percent) {
    positionPercent = percent;
  }
  
  public void setTrailStartPercent(float percent) {
    trailStartPercent = percent;
  }
  
  public void setTrailStopPercent(float percent) {
    trailStopPercent = percent;
  }
  
  public void setServiceStopPercent(float percent) {
    serviceStopPercent = percent;
  }
  
  public void setWidth(float width) {
    this.width = width;
  }
  
  public void setHeight(float height) {
    this.height = height;
  }
  
  public void setPositionColor(int color) {
    positionColor = color;
  }
  
  @Override
  public void configureFromEquipment(Equipment equipment) {
    // Expects a Lateral; any other Equipment fails this cast.
    Lateral lateral = (Lateral) equipment;
    
    // An unparseable color is logged and the previous color stays.
    try {
      color = Color.parseColor(lateral.getColor());
    } catch (IllegalArgumentException e) {
      Log.e(getClass().getName(), "invalid color: " + lateral.getColor(), e);
    }
    // The border always takes the fill color here, replacing any value from setBorderColor.
    borderColor = color;
    direction = lateral.getDirection();
    angle = (float) lateral.getAngle();
    width = (float) lateral.getMapWidthMeters();
    height = (float) lateral.getMapHeightMeters();
    
    // Missing map dimensions fall back to a 4:3 shape. Both zero gives 500 x 375, and a height of
    // 300 alone gives a width of 400.
    if (width == 0 && height == 0) {
      width = 500;
      height = width * .75f;
    } else if (width == 0) {
      width = height * (4f / 3f);
    } else if (height == 0) {
      height = width * .75f;
    }
    
    // A null position gives -1, which hides the marker; otherwise a position of 30 on a 120 m wide
    // lateral gives 0.25.
    positionPercent = (float) ((lateral.getPosition() == null) ? -1 : lateral.getPosition() / lateral.getWidthMeters());
    
    trailStartPercent = (float) (lateral.getTrailStart() / lateral.getWidthMeters());
    // Clamped only from above, so a negative start stays negative and drawTrail then skips the
    // trail.
    if( trailStartPercent > 1.0f ){
    	trailStartPercent = 1.0f;
    }
    
    trailStopPercent = (float) (lateral.getTrailStop() / lateral.getWidthMeters());
    if( trailStopPercent > 1.0f ){
    	trailStopPercent = 1.0f;
    }
    
    // No service position gives -1, which hides the dashed line.
    serviceStopPercent = (lateral.getServicePosition() != null) ? 
    		(float) (lateral.getServicePosition().floatValue() / lateral.getWidthMeters()) : -1;
    
    // Each hose stop becomes its own fraction without clamping, so a stop beyond the width lands
    // past the right border.
    hoseStops = new float[lateral.getHoseStopPositions().length];
    for (int i = 0, length = hoseStops.length; i < length; i++) {
      hoseStops[i] = (float) (lateral.getHoseStopPositions()[i] / lateral.getWidthMeters());
    }
    
    // Only this method redraws; the setters leave redrawing to the caller.
    invalidate();
  }

  @Override
  public EquipmentDetailLevel getDetailLevel() {
    return detailLevel;
  }

  @Override
  public void setDetailLevel(EquipmentDetailLevel level) {
    detailLevel = level;
  }
  
  @Override
  public void setBorderWidth(int width) {
    borderWidth = width;
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    // Nothing is drawn until layout gives the view a size.
    if (getWidth() != 0 && getHeight() != 0){
      onDraw(canvas, new RectF(0, 0, getWidth(), getHeight()));
    }
  }
  
  @Override
  public void onDraw(Canvas canvas, RectF bounds) {    
    
    // Compute the scaled drawing bounds
    // If it's a list, then we should use a ratio
    float lWidth = width, lHeight = height;
    // LIST always uses a 4:3 shape, whatever height was configured.
    if (detailLevel == EquipmentDetailLevel.LIST) {
      lHeight = lWidth * (3f / 4f);
    }
    // The smaller ratio makes the shape fit both ways: bounds of 200 x 100 with a 500 x 375 shape
    // give scale min(0.4, 0.267), a 133 x 100 box centered 33 px from the left.
    float displayScale = Math.min(bounds.width() / lWidth, bounds.height() / lHeight);
    lWidth = lWidth * displayScale;
    lHeight = lHeight * displayScale;
    // The rectangle is inset by half the border on each side, so the border stroke, centered on
    // these edges, ends exactly at the scaled box; with a border of 7 the edges sit 3.5 px inside
    // it.
    RectF displayBounds = new RectF(borderWidth / 2f + (bounds.width() - lWidth) / 2f,
        borderWidth / 2f + (bounds.height() - lHeight) / 2f, borderWidth / 2f + (bounds.width() - lWidth) / 2f + lWidth - borderWidth,
        borderWidth / 2f + (bounds.height() - lHeight) / 2f + lHeight - borderWidth);

    // Rotated 90 degrees past the angle about the rectangle's center, only above the LIST level
    // and for positive angles, and the rotation stays on the canvas for everything drawn later in
    // this call.
    if (detailLevel != EquipmentDetailLevel.LIST && angle > 0)
      canvas.rotate(90f + angle, displayBounds.centerX(), displayBounds.centerY());
    
    // Set up the global paint object
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    
    // Draw background rectangle
    Path path = new Path();
    path.addRect(displayBounds, Direction.CW);
    paint.setColor(borderColor);
    paint.setStyle(Style.STROKE);
    paint.setStrokeWidth(borderWidth);
    // The paint keeps the border color, and drawTrail reuses it for its fill.
    canvas.drawPath(path, paint);
    
    // Paint the area the lateral has travelled, if it's available
    drawTrail(canvas, paint, displayBounds);
    
    // Paint the position marker
    drawMarkers(canvas, paint, displayBounds);
  }
  
  private void drawTrail(Canvas canvas, Paint paint, RectF displayBounds) {
    // Exit now if we don't have any trail information
    if (trailStartPercent < 0 || trailStopPercent < 0) return;
    
    // The trail overlaps the inner edge of the top and bottom border by 1 px.
    float y1 = displayBounds.top - 1 + borderWidth / 2f;
    float y2 = displayBounds.bottom + 1 - borderWidth / 2f;
    // Fractions are measured over the width minus one border, so with width 126 and border 7 a
    // fraction of 0.5 lands at left + 59.5.
    float x1 = displayBounds.left + (displayBounds.width() - borderWidth) * trailStartPercent;
    float x2 = displayBounds.left + (displayBounds.width() - borderWidth) * trailStopPercent;
    RectF rect = new RectF(x1, y1, x2, y2);
    
    // Fill the area of the trail
    Path path = new Path();
    path.addRect(rect, Direction.CW);
    // Alpha 179 of 255 on the border color gives a translucent fill.
    paint.setAlpha(179);
    paint.setStyle(Style.FILL);
    canvas.drawPath(path, paint);
    
    // Now stroke the start edge
    paint.setAlpha(255);
    path = new Path();
    path.moveTo(rect.left, rect.top);
    path.lineTo(rect.left, rect.bottom);
    paint.setStyle(Style.STROKE);
    paint.setStrokeWidth(borderWidth / 2f);
    // The start edge is stroked in a fixed opaque color at half the border width.
    paint.setARGB(255, 255, 234, 0);
    canvas.drawPath(path, paint);
    
  }
  
  private void drawMarkers(Canvas canvas, Paint paint, RectF displayBounds) {
    // Check for position value
    if (positionPercent >= 0) { 
      // The same mapping as the trail, so the position line meets a trail edge when the fractions
      // are equal.
      float x = displayBounds.left + (displayBounds.width() - borderWidth) * positionPercent;
    
      // Add the arrow to the path
      Path path = new Path();
      paint.setStrokeWidth(borderWidth / 2f);
      path.moveTo(x, displayBounds.top + borderWidth / 2f);
      path.lineTo(x, displayBounds.bottom - borderWidth / 2f);
      // STOPPED draws only the line; otherwise the arrow is 15% of the height tall and 1.5 times
      // that long, pointing left for REVERSE, so a height of 100 gives an arrow 15 px tall and
      // 22.5 px long.
      if (direction != EquipmentDirection.STOPPED) {
        float height = displayBounds.height() * .15f;
        float width = height * 1.5f;
        if (direction == EquipmentDirection.REVERSE) {
          width *= -1f;
        }
        path.moveTo(x, displayBounds.centerY() - height / 2f);
        path.lineTo(x + width, displayBounds.centerY());
        path.lineTo(x, displayBounds.centerY() + height / 2f);
      }
      if (detailLevel == EquipmentDetailLevel.MAP) {
        paint.setColor(getResources().getColor(android.R.color.black));
      } else {
        paint.setColor(positionColor);
      }
      paint.setStyle(Style.STROKE);
      // Stroking and then filling the same path gives a half-border line plus an arrowhead filled
      // as a closed triangle.
      canvas.drawPath(path, paint);
      paint.setStyle(Style.FILL);
      canvas.drawPath(path, paint);
    } 
    
    if (serviceStopPercent >= 0) {
    	float x = displayBounds.left + (displayBounds.width() - borderWidth) * serviceStopPercent;

    	// Dashed line at the service stop
    	Path path = new Path();
    	path.moveTo(x, displayBounds.top + borderWidth / 2f);
    	path.lineTo(x, displayBounds.bottom - borderWidth / 2f);
    	paint.setStyle(Style.STROKE);
    	paint.setStrokeWidth(borderWidth / 2f);
    	// Three dashes of the middle length and two gaps of the main length add up to the inner
    	// height exactly: an inner height of 93 gives gaps of 15.5 and dashes of about 20.67, and
    	// 3 × 20.67 + 2 × 15.5 = 93.
    	float mainLength = (displayBounds.height() - borderWidth) / 6f;
    	float middleLength = (displayBounds.height() - borderWidth - mainLength - mainLength) / 3f;
    	DashPathEffect pathEffect = new DashPathEffect(new float[] {middleLength, mainLength, 
    		middleLength, mainLength, middleLength}, 0);
    	paint.setPathEffect(pathEffect);
    	// MAP draws the line black, DETAIL draws it white and every other level draws it gray.
    	if (detailLevel == EquipmentDetailLevel.MAP) {
    		paint.setColor(getResources().getColor(android.R.color.black));
    	} else if (detailLevel == EquipmentDetailLevel.DETAIL) {
    		paint.setColor(getResources().getColor(android.R.color.white));
    	} else {
    		paint.setColor(getResources().getColor(R.color.gray));
    	}
    	canvas.drawPath(path, paint);
    }
    // Skip these details at the LIST level of detail
    if (detailLevel != EquipmentDetailLevel.LIST) {
      // Check if there are hose stop marks to paint
      if (hoseStops != null && hoseStops.length > 0) {
        // The ticks run from the inner to the outer edge of the bottom border, crossing the border
        // stroke.
        float y1 = displayBounds.bottom - borderWidth / 2f;
        float y2 = displayBounds.bottom + borderWidth / 2f;
        paint.setColor(getResources().getColor(android.R.color.white));
        paint.setStrokeWidth(borderWidth / 2f);
        for (float percent: hoseStops) {
          float x = displayBounds.left + (displayBounds.width() - borderWidth) * percent;
          canvas.drawLine(x, y1, x, y2, paint);
        }
      }
      
      // Draw the wheel marks
      float size = borderWidth;
      // A wheel is 1.5 borders wide at MAP and 0.85 borders at the other levels, and DETAIL swaps
      // the fill and outline colors.
      if (detailLevel == EquipmentDetailLevel.MAP) size *= 1.5f;
      else size *= .85f;
      int color1 = getResources().getColor(android.R.color.white);
      int color2 = getResources().getColor(android.R.color.black);
      if (detailLevel == EquipmentDetailLevel.DETAIL) {
        color1 = getResources().getColor(android.R.color.black);
        color2 = getResources().getColor(android.R.color.white);
      }
      paint.setStrokeWidth(1f);
      // Each step is one wheel plus 2 px: with a border of 7 at MAP, a size of 10.5 and an offset
      // of 12.5 place the right-pointing triangles at left + 12.5, 25 and 37.5, one border below
      // the top edge.
      float offset = size + 2f;
      for (int i = 0; i < 3; i++) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(size, size / 2f);
        path.lineTo(0, size);
        path.close();
        Matrix matrix = new Matrix();
        matrix.preTranslate(displayBounds.left, displayBounds.top + borderWidth);
        path.transform(matrix);
        matrix = new Matrix();
        matrix.preTranslate(offset * (i + 1), 0);
        path.transform(matrix);
        paint.setColor(color1);
        // Each triangle is drawn first with fill and a 1 px stroke in color1, then filled in
        // color2, which leaves a thin color1 outline.
        paint.setStyle(Style.FILL_AND_STROKE);
        canvas.drawPath(path, paint);
        paint.setColor(color2);
        paint.setStyle(Style.FILL);
        canvas.drawPath(path, paint);
      }
    }
  }
}
