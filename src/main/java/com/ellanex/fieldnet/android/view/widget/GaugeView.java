/*
 * Draws a semicircular gauge with coloured bands, tick marks, min and max value texts, a needle,
 * dashed markers with pointer tabs, and text labels. configureFromGauge maps gauge values onto 0
 * to 180 degrees, stores them through the add methods in parallel lists, and then invalidates.
 * onDraw shifts each stored angle by -180, so 0 lands on the left end of the arc and 180 on the
 * right. It paints the bands first, then the needle, markers and labels on top. The add methods
 * can also be called directly, but only configureFromGauge clears the lists and requests a redraw.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.Utils;
import com.ellanex.fieldnet.android.model.Gauge;
import com.ellanex.fieldnet.android.model.GaugeColor;
import com.ellanex.fieldnet.android.model.GaugeMarker;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public class GaugeView extends View {
	/**
	 * Parallel lists: index i of colors, startAngles and endAngles describes one band, with angles
	 * in gauge degrees where 0 is the gauge minimum; the marker and label lists pair up the same
	 * way.
	 */
	private final List<Integer> colors = new LinkedList<Integer>();
	private final List<Double> startAngles = new LinkedList<Double>();
	private final List<Double> endAngles = new LinkedList<Double>();

	private final List<Integer> markerColors = new LinkedList<Integer>();
	private final List<Double> markerAngles = new LinkedList<Double>();

	private final List<String> labels = new LinkedList<String>();
	private final List<Double> labelAngles = new LinkedList<Double>();

	/**
	 * Band thickness in pixels; it also places ticks and markers and sizes the marker dashes.
	 */
	private float width = AndroidUtils.getInstance().convertDpToPixel(28, getContext());
	/**
	 * Needle angle in gauge degrees; it starts at 140 and reset() sets it to 0.
	 */
	private float needleAngle = 140;
	private String minValueText;
	private String maxValueText;
	
	/**
	 * One flag switches both the tick marks and the min/max value texts.
	 */
	private boolean hasTickers = true;

	public GaugeView(Context context) {
		super(context);
	}
	
	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Empties every list and parks the needle at 0 without invalidating; minValueText and
	 * maxValueText are kept.
	 */
	public void reset() {
		colors.clear();
		startAngles.clear();
		endAngles.clear();
		markerColors.clear();
		markerAngles.clear();
		labelAngles.clear();
		labels.clear();
		
		needleAngle = 0;
	}
	
	public void configureFromGauge(Gauge gauge) {
		reset();

		// Scale factor spreading 180 degrees over the value range. For example, min 0 and max 100
		// give 1.8, so a value of 25 puts the needle at 45 degrees. A zero or negative range gives
		// 0, which collapses every angle to the left end.
		double degreesPerUnit = (gauge.getMax() - gauge.getMin() <= 0.0 ? 0.0 : 180.0 / (gauge.getMax() - gauge.getMin()));
		
		for (GaugeColor gc : gauge.getColors()) {
			// With a zero scale, a band ending exactly at the gauge max is stretched to the full
			// 180 degrees, while every other band gets equal start and end and is skipped by
			// drawGauge. Color.parseColor throws IllegalArgumentException for strings it cannot
			// parse.
			double max = (degreesPerUnit == 0.0 && gc.getMax() == gauge.getMax() ? 180.0 : (gc.getMax() - gauge.getMin()) * degreesPerUnit);
			addGaugeColor(
				Color.parseColor(gc.getColor()),
				(gc.getMin() - gauge.getMin()) * degreesPerUnit,
				max
			);
		}
		
		needleAngle = (float) ((gauge.getValue() - gauge.getMin()) * degreesPerUnit);
		
		for (GaugeMarker gm : gauge.getMarkers()) {
			addMarker(
				Color.parseColor(gm.getFillColor()),
				(gm.getValue() - gauge.getMin()) * degreesPerUnit
			);
			// Every marker gets a pointer, but only markers with a non-null label also get text at
			// the same angle.
			if (gm.getLabel() != null) {
				addLabel(gm.getLabel(), (gm.getValue() - gauge.getMin()) * degreesPerUnit);
			}
		}
		

		
		// Min and max texts use no fraction digits, so 99.6 becomes "100"; grouping follows the
		// default locale.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(0);
		minValueText = df.format(gauge.getMin());
		maxValueText = df.format(gauge.getMax());
		

		invalidate();
	}
	
	public void addGaugeColor(int color, double startAngle, double endAngle) {
		colors.add(color);
		startAngles.add(startAngle);
		endAngles.add(endAngle);
	}
	
	public void addMarker(int color, double angle) {
		markerColors.add(color);
		markerAngles.add(angle);
	}
	
	public void addLabel(String label, double angle) {
		labels.add(label);
		labelAngles.add(angle);
	}
	
	/**
	 * Only stores the flag; it shows on the next redraw.
	 */
	public void addTickers(boolean hasTickers) {
		this.hasTickers = hasTickers;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn, not even the needle or markers, until at least one band exists.
		if (!colors.isEmpty()) {
			// Arc radius is the view height minus 50dp, and the centre sits 23dp above the bottom
			// edge; the arc ends reach radius pixels to either side of the horizontal centre.
			float radius = getHeight() - AndroidUtils.getInstance().convertDpToPixel(50, getContext());
			PointF center = new PointF(getWidth() / 2.0f, getHeight() - AndroidUtils.getInstance().convertDpToPixel(23, getContext()));

			Paint fontPaint = new Paint();
			fontPaint.setColor(getResources().getColor(android.R.color.black));
			fontPaint.setTextSize(AndroidUtils.getInstance().convertDpToPixel(13, getContext()));
			fontPaint.setTextAlign(Paint.Align.CENTER);
			fontPaint.setDither(true);
			fontPaint.setAntiAlias(true);
			
			if (hasTickers && minValueText != null) {
				Rect bounds = new Rect();
				fontPaint.getTextBounds(minValueText, 0, minValueText.length(), bounds);			
				// -180 is the left end of the arc; the text is centred there and dropped 5dp plus
				// its own height below it.
				PointF point = Utils.arcPoint(center, radius, -180);
				canvas.drawText(minValueText, point.x, point.y + AndroidUtils.getInstance().convertDpToPixel(5, getContext()) + bounds.height(), fontPaint);
			}
			if (hasTickers && maxValueText != null) {
				Rect bounds = new Rect();
				fontPaint.getTextBounds(maxValueText, 0, maxValueText.length(), bounds);
				PointF point = Utils.arcPoint(center, radius, 0);
				canvas.drawText(maxValueText, point.x, point.y + AndroidUtils.getInstance().convertDpToPixel(5, getContext()) + bounds.height(), fontPaint);
			}

			drawGauge(center, radius, canvas);
			drawNeedle(center, radius, canvas);
			drawMarkers(center, radius, canvas);
			drawLabels(center, radius, canvas);

		}
	}
	
	/**
	 * Each band is a closed ring segment: from the inner edge at the start angle out to the outer
	 * edge, along the outer arc, back in at the end angle, and along the inner arc in reverse.
	 */
	private void drawGauge(PointF center, float radius, Canvas canvas) {
		Paint paint = new Paint();
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setAntiAlias(true);
		
		float outerRadius = radius + width / 2.0f;
		float innerRadius = radius - width / 2.0f;
		
		for (int i = 0; i < colors.size(); i++) {
			int color = colors.get(i);
			float startAngle = (float) (-180 + startAngles.get(i));
			float endAngle = (float) (-180 + endAngles.get(i));
			
			// Zero-length bands are skipped, including every band collapsed by a zero scale.
			if (startAngle == endAngle) continue;

			Path path = new Path();
			PointF point;
			
			point = Utils.arcPoint(center, innerRadius, startAngle);
			path.moveTo(point.x, point.y);

			point = Utils.arcPoint(center, outerRadius, startAngle);
			path.lineTo(point.x, point.y);

			path.arcTo(new RectF(center.x - outerRadius, center.y - outerRadius, center.x + outerRadius, center.y + outerRadius), startAngle, endAngle - startAngle);
			
			point = Utils.arcPoint(center, innerRadius, endAngle);
			path.lineTo(point.x, point.y);

			path.arcTo(new RectF(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius), endAngle, -(endAngle - startAngle));

			paint.setColor(color);

			paint.setStyle(Paint.Style.FILL);
			// Radial gradient across the band: the base colour up to 75% of the outer radius, the
			// lightest tone at 90%, and back to the base colour by 98%.
			paint.setShader(new RadialGradient(center.x, center.y, outerRadius, new int[] { color, AndroidUtils.getInstance().lighter(color), color, color }, new float[] { 0.75f, 0.90f, 0.98f, 1.0f }, Shader.TileMode.CLAMP));
			canvas.drawPath(path, paint);

			paint.setColor(getResources().getColor(android.R.color.black));

			// Thin black outline over the fill; the paint is left in STROKE style, which the tick
			// loop below relies on.
			paint.setStrokeWidth(0.5f);
			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}
		
		if (hasTickers) {
			// Nineteen ticks every 9 degrees from -171 to -9, leaving out both ends. Values of i
			// that are multiples of 4 give -144, -108, -72 and -36, which divide by 36 and become
			// long 10px ticks 3px wide; the rest are 5px long and 1px wide. Ticks run inward from
			// the band's outer edge.
			for (int i = 1; i < 20; i++) {
				int degrees = i * 9 - 180;
				float length = (degrees % 36 == 0 ? 10 : 5);
				PointF point1 = Utils.arcPoint(center, width / 2.0f + radius, degrees);
				PointF point2 = Utils.arcPoint(center, width / 2.0f + radius - length, degrees);
				
				Path path = new Path();
				path.moveTo(point1.x, point1.y);
				path.lineTo(point2.x, point2.y);
				
				paint.setStrokeWidth(length == 10 ? 3 : 1);
				paint.setColor(getResources().getColor(android.R.color.black));
				canvas.drawPath(path, paint);
			}
		}
	}
	
	private void drawNeedle(PointF center, float radius, Canvas canvas) {
		// The pivot sits 1px below the arc centre.
		PointF needleBackPoint = new PointF(center.x, center.y + 1);
		PointF needlePoint = Utils.arcPoint(center, radius - 4, -180 + needleAngle);
		
		// The needle points at -180 + angle, so -360 + angle ± 90 are the two directions
		// perpendicular to it, giving a 20px wide base; the 180-degree arc added below rounds the
		// tail behind the pivot.
		PointF backPoint1 = Utils.arcPoint(needleBackPoint, 10, -360 + needleAngle + 90);
		PointF backPoint2 = Utils.arcPoint(needleBackPoint, 10, -360 + needleAngle - 90);
	
		Path needle = new Path();
		needle.moveTo(backPoint1.x, backPoint1.y);
		needle.lineTo(needlePoint.x, needlePoint.y);
		needle.lineTo(backPoint2.x, backPoint2.y);
		needle.addArc(new RectF(needleBackPoint.x - 10, needleBackPoint.y - 10, needleBackPoint.x + 10, needleBackPoint.y + 10), -360 + needleAngle - 90, 180);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(android.R.color.white));
		// The same path is filled white and then outlined black; the pivot circle is drawn with
		// the stroke paint, so it shows as a ring.
		canvas.drawPath(needle, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getResources().getColor(android.R.color.black));
		canvas.drawPath(needle, paint);
		
		Path pivotCenter = new Path();
		pivotCenter.addArc(new RectF(needleBackPoint.x - 3.5f, needleBackPoint.y - 3.5f, needleBackPoint.x + 3.5f, needleBackPoint.y + 3.5f), 0, 360);
		canvas.drawPath(pivotCenter, paint);
	}
	
	/**
	 * Each marker is a dashed black line across the band plus a pointer tab in the marker colour
	 * just outside it.
	 */
	private void drawMarkers(PointF center, float radius, Canvas canvas) {
		for (int i = 0; i < markerAngles.size(); i++) {
			float angle = markerAngles.get(i).floatValue();
			int color = markerColors.get(i);
			
			PointF startPoint = Utils.arcPoint(center, width / 2.0f + radius, -180 + angle);
			PointF endPoint = Utils.arcPoint(center, radius - width / 2.0f, -180 + angle);

			Path line = new Path();
			line.moveTo(startPoint.x, startPoint.y);
			line.lineTo(endPoint.x, endPoint.y);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(getResources().getColor(android.R.color.black));
			paint.setStyle(Paint.Style.STROKE);

			// Equal on/off dashes of width / 8, so a 56px band gives 7px dashes; DashPathEffect
			// needs an even number of intervals.
			float dashWidth = width / 8.0f;
			float[] intervals = new float[8];
			for (int j = 0; j < intervals.length; j++) {
				intervals[j] = dashWidth;
			}
			paint.setPathEffect(new DashPathEffect(intervals, 0));

			canvas.drawPath(line, paint);

			Path p = new Path();
			PointF point;
			
			// Tab outline: starts 3 degrees before the marker just outside the band, dips to a
			// point 4px inside the outer edge at the marker angle, and comes back out 3 degrees
			// after it; the arc below closes the tab across the top at outer radius + 3.
			point = Utils.arcPoint(center, width / 2.0f + radius + 3, -180 + angle - 3);
			p.moveTo(point.x, point.y);
			point = Utils.arcPoint(center, width / 2.0f + radius + 1, -180 + angle - 3);
			p.lineTo(point.x, point.y);
			point = Utils.arcPoint(center, width / 2.0f + radius - 4, -180 + angle);
			p.lineTo(point.x, point.y);
			point = Utils.arcPoint(center, width / 2.0f + radius + 1, -180 + angle + 3);
			p.lineTo(point.x, point.y);
			point = Utils.arcPoint(center, width / 2.0f + radius + 3, -180 + angle + 3);
			p.lineTo(point.x, point.y);
			
			float dim = width / 2.0f + radius + 3;
			p.addArc(new RectF(center.x - dim, center.y - dim, center.x + dim, center.y + dim), -180 + angle + 3, -6);

			paint.setColor(color);

			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(p, paint);
			
			paint.setColor(getResources().getColor(android.R.color.black));

			paint.setStrokeWidth(0.5f);
			paint.setStyle(Paint.Style.STROKE);
			// The dash effect is removed so the tab outline is drawn solid.
			paint.setPathEffect(null);
			
			canvas.drawPath(p, paint);
		}
	}
	
	private void drawLabels(PointF center, float radius, Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(android.R.color.black));
		paint.setTextSize(AndroidUtils.getInstance().convertDpToPixel(13, getContext()));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setDither(true);
		paint.setAntiAlias(true);
		
		for (int i = 0; i < labels.size(); i++) {
			float angle = labelAngles.get(i).floatValue();
			String label = labels.get(i);
			
			Rect bounds = new Rect();
			paint.getTextBounds(label, 0, label.length(), bounds);
			
			// Labels sit 10px beyond the band's outer edge.
			PointF point = Utils.arcPoint(center, width / 2.0f + radius + 10, -180 + angle);
			float x = point.x;
			float y = point.y;
			
			// Labels on the left half (below 90) are right-aligned and labels on the right half
			// left-aligned, so text runs away from the arc; both are centred vertically on the
			// point. A label at exactly 90, the top, is centred horizontally and sits just above
			// the point.
			if (angle < 90) {
				paint.setTextAlign(Paint.Align.RIGHT);
				y += bounds.height() / 2.0f;
				
				y -= AndroidUtils.getInstance().convertDpToPixel(1, getContext());
				x -= AndroidUtils.getInstance().convertDpToPixel(1, getContext());
				
			} else if (angle > 90) {
				paint.setTextAlign(Paint.Align.LEFT);
				y += bounds.height() / 2.0f;

				y -= AndroidUtils.getInstance().convertDpToPixel(1, getContext());
				x += AndroidUtils.getInstance().convertDpToPixel(1, getContext());
			} else {
				paint.setTextAlign(Paint.Align.CENTER);
				y -= AndroidUtils.getInstance().convertDpToPixel(1, getContext());
			}
			
			canvas.drawText(label, x, y, paint);
		}
	}
	
}
