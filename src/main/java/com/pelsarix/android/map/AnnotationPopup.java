/*
 * Draws a translucent callout above a selected annotation. It measures the title and optional
 * subtitle, widens the box for an optional icon and tap arrow, and fills a rounded rectangle with
 * a pointer down to the marker. It then draws the icon, text and arrow inside. It reads the
 * annotation's bounds, so the annotation must have been drawn first, and the box it builds stays
 * in bounds for hit-testing until clear resets it.
 */
package com.pelsarix.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;

public class AnnotationPopup {

	private final int popupIconSize;
	private final int popupPadding;
	private final int popupDisclosureWidth;
	private final int popupDisclosureHeight;
	private final float popupTitleTextSize;
	private final float popupSubtitleTextSize;
	private RectF bounds;

	public AnnotationPopup(Context context) {
		super();
		// All dimensions are computed once here, so every later draw reuses the same pixel sizes.
		popupIconSize = (int) AndroidUtils.getInstance().convertDpToPixel(25.0f, context);
		popupPadding = (int) AndroidUtils.getInstance().convertDpToPixel(10.0f, context);
		popupDisclosureWidth = (int) AndroidUtils.getInstance().convertDpToPixel(20.0f, context);
		popupDisclosureHeight =  (int) AndroidUtils.getInstance().convertDpToPixel(16.0f, context);
		popupTitleTextSize =  AndroidUtils.getInstance().convertDpToPixel(17.0f, context);
		popupSubtitleTextSize =  AndroidUtils.getInstance().convertDpToPixel(13.0f, context);
	}

	public void clear() {
		bounds = null;
	}

	public RectF getBounds() {
		return bounds;
	}

	public void drawPopup(Annotation annotation, Canvas canvas, Point screenPoint, Context context) {

		// set up paint for drawing
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(context.getResources().getColor(android.R.color.black));
		paint.setStyle(Paint.Style.FILL);
		// An alpha of 179 out of 255 makes the black background roughly 70% opaque; the text is
		// later drawn at full alpha.
		paint.setAlpha(179);
		paint.setTextAlign(Paint.Align.LEFT);

		// get the size for the annotation title text
		Rect titleBounds = new Rect();
		paint.setTextSize(popupTitleTextSize);
		paint.getTextBounds(annotation.getTitle(), 0, annotation.getTitle().length(), titleBounds);

		// get the size for the annotation subtitle text
		Rect subtitleBounds = new Rect();
		if (annotation.getSubtitle() != null) {
			paint.setTextSize(popupSubtitleTextSize);
			paint.getTextBounds(annotation.getSubtitle(), 0, annotation.getSubtitle().length(), subtitleBounds);
		}

		// get the width based on the size of the title or subtitle
		int popupWidth = popupPadding + Math.max(titleBounds.width(), subtitleBounds.width()) + popupPadding;

		// add the width for an icon
		if (annotation.getIcon() != null) {
			// With padding 10 and a widest text of 80, the base width is 100. An icon adds 35 and
			// a disclosure arrow adds 30, giving 165.
			popupWidth += popupIconSize + popupPadding;
		}

		// add the width for a disclosure indicator
		if (annotation.canTap()) {
			popupWidth += popupDisclosureWidth + popupPadding;
		}

		// create the rounded rect for popup wrapper based on the screen location, width and height
		bounds = new RectF(screenPoint.x - popupWidth / (float) 2.0,
				(float) annotation.getBounds().top - popupPadding - titleBounds.height() - popupPadding - subtitleBounds.height() - popupPadding,
				screenPoint.x + popupWidth / (float) 2.0, (float) annotation.getBounds().top - popupPadding);
		// The box is centred on the marker point and stacked above the marker's top edge, with
		// padding around the title and subtitle. The triangle below it spans one padding either
		// side of the point and tips at the marker top.
		Path bezierPath = new Path();
		bezierPath.addRoundRect(bounds, AndroidUtils.getInstance().convertDpToPixel(5.0f, context), AndroidUtils.getInstance().convertDpToPixel(5.0f, context), Path.Direction.CW);
		bezierPath.moveTo(screenPoint.x - popupPadding, bounds.bottom);
		bezierPath.lineTo(screenPoint.x, annotation.getBounds().top);
		bezierPath.lineTo(screenPoint.x + popupPadding, bounds.bottom);
		bezierPath.close();

		// fill the path wrapper
		canvas.drawPath(bezierPath, paint);

		// store the text offset for the title and the subtitle
		int textOffset = popupPadding;

		// draw the annotation icon if necessary
		if (annotation.getIcon() != null) {
			// The icon is a popupIconSize square, centred vertically in the box; the text offset
			// then skips past it.
			annotation.getIcon().setBounds((int) bounds.left + popupPadding, (int) (bounds.top + (bounds.height() - popupIconSize) / 2.0f), (int) bounds.left + popupPadding + popupIconSize,
					(int) (bounds.top + (bounds.height() - popupIconSize) / 2.0f) + popupIconSize);
			annotation.getIcon().draw(canvas);
			textOffset += popupIconSize + popupPadding;
		}

		// draw the annotation title and the optional subtitle
		paint.setAlpha(255);
		paint.setTextSize(popupTitleTextSize);
		paint.setColor(context.getResources().getColor(android.R.color.white));
		paint.setStyle(Paint.Style.STROKE);
		// A lone title is centred vertically. With a subtitle, the title baseline sits half a
		// padding plus the title height below the top, and the subtitle baseline sits one padding
		// above the bottom.
		canvas.drawText(annotation.getTitle(), textOffset + bounds.left, annotation.getSubtitle() == null ? (float) (bounds.centerY() + titleBounds.height() / (float) 2.0) : bounds.top + popupPadding
				/ (float) 2.0 + titleBounds.height(), paint);
		if (annotation.getSubtitle() != null) {
			paint.setTextSize(popupSubtitleTextSize);
			canvas.drawText(annotation.getSubtitle(), bounds.left + textOffset, bounds.bottom - popupPadding, paint);
		}

		// draw the disclosure indicator if necessary
		if (annotation.canTap()) {
			paint.setColor(context.getResources().getColor(R.color.lightGray));
			paint.setStrokeWidth(AndroidUtils.getInstance().convertDpToPixel(3.0f, context));
			Path disclosurePath = new Path();
			// The arrow is an open chevron stroked in light gray. It runs from
			// popupDisclosureWidth left of the right edge to a point one padding in at the
			// vertical centre, then back out.
			disclosurePath.moveTo(bounds.right - popupDisclosureWidth, (float) (bounds.centerY() - popupDisclosureHeight / (float) 2.0));
			disclosurePath.lineTo(bounds.right - popupPadding, bounds.centerY());
			disclosurePath.lineTo(bounds.right - popupDisclosureWidth, (float) (bounds.centerY() + popupDisclosureHeight / (float) 2.0));
			canvas.drawPath(disclosurePath, paint);
		}
	}
	
}
