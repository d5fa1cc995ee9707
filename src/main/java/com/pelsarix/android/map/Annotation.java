/*
 * Base for a map marker whose draw method projects the geographic point to screen pixels, paints
 * the bitmap there and records the drawn rectangle in bounds, so tap handling and popups can
 * hit-test and anchor against it. Subclasses supply the title, subtitle, icon, visibility and tap
 * behaviour.
 */
package com.pelsarix.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

public abstract class Annotation {

	private GeoPoint point;
	private final Bitmap marker;
	private RectF bounds;

	public Annotation(GeoPoint point, Bitmap marker) {
		super();
		this.point = point;
		this.marker = marker;
	}

	public Bitmap getMarker() {
		return marker;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
	}

	public RectF getBounds() {
		return bounds;
	}

	public void setBounds(RectF bounds) {
		this.bounds = bounds;
	}

	public void draw(Canvas canvas, Projection projection, Context context) {

		// get the point on the screen
		if (getVisibility()) {
			Point screenPoint = new Point();
			projection.toPixels(point, screenPoint);

			// draw the annotation view onto the map
			int markerWidth = marker.getWidth();
			int markerHeight = marker.getHeight();
			float x1 = screenPoint.x;
			// The marker sits above the point: a 20x30 bitmap at pixel (100,200) covers (100,170)
			// to (120,200).
			float y1 = (float) screenPoint.y - markerHeight;
			float x2 = (float) screenPoint.x + markerWidth;
			float y2 = (float) screenPoint.y;
			canvas.drawBitmap(marker, x1, y1, new Paint());
			bounds = new RectF(x1, y1, x2, y2);
		}
	}

	public abstract String getTitle();

	public abstract String getSubtitle();

	public abstract Drawable getIcon();

	public abstract boolean getVisibility();

	public boolean canTap() {
		return false;
	}

	public abstract void onTap(Context context);
	
}
