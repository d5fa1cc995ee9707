/*
 * Marks the current location on the map with a blue location bitmap and a localized title, and has
 * no subtitle or icon. It starts with no point, so draw sets its bounds to null until a point is
 * assigned. Once it has a point, draw places the bitmap with its bottom centre on the projected
 * point and records the drawn rectangle as its bounds. Taps do nothing, and the marker always
 * reports itself visible.
 */
package com.ellanex.fieldnet.android.app.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.pelsarix.android.map.Annotation;
import com.ellanex.fieldnet.android.R;
import com.google.android.maps.Projection;

public class UserAnnotation extends Annotation {
	
	private final String title;
	
	public UserAnnotation(Context context) {
		super(null, BitmapFactory.decodeResource(context.getResources(),
				R.drawable.location_blue));
		title = context.getString(R.string.current_location);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	@Override
	public void onTap(Context context) {}
	
	@Override
	public void draw(Canvas canvas, Projection projection, Context c) {
		// Example: a point projected to (100, 200) with a 20x30 marker gives the rectangle (90,
		// 170)-(110, 200).
		if (this.getPoint() != null) {
			Point p = new Point();
			projection.toPixels(this.getPoint(), p);
			int width = this.getMarker().getWidth();
			int height = this.getMarker().getHeight();

			float startX = p.x - (width / 2.0f);
			float startY = (float) p.y - height;
			float endX = p.x + (width / 2.0f);
			float endY = p.y;

			canvas.drawBitmap(this.getMarker(), startX, startY, new Paint());
			this.setBounds(new RectF(startX, startY, endX, endY));
		} else {
			// Clearing the bounds keeps a rectangle from an earlier draw from outliving the point.
			this.setBounds(null);
		}
	}

	@Override
	public boolean getVisibility() {
		return true;
	}
}
