/*
 * Draws a connection icon in a fixed 107 by 107 design space that is stretched to the view's size.
 * The icon is three filled shapes: an upper arc, a middle arc and a downward wedge, all drawn in a
 * colour picked from the current CommStatus. A small glyph chosen by the same status is drawn in
 * the accessory colour. The status is read only when onDraw runs, so callers must invalidate the
 * view after changing it.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ellanex.fieldnet.android.model.CommStatus;

/**
 * A View for displaying connection information.
 */
public class ConnectionView extends View {

    /**
     * Read from resources while the field is initialised, so every instance starts with a white
     * glyph until setAccessoryColor is called.
     */
    private int accessoryColor = getResources().getColor(android.R.color.white);

    /**
     * Null or any status other than GREEN, RED and YELLOW is drawn through the final else branch:
     * grey shapes and a horizontal bar.
     */
    private CommStatus commStatus;


    public ConnectionView(Context context) {
        super(context);
    }

    public ConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConnectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CommStatus getCommStatus() {
        return commStatus;
    }

    public void setCommStatus(CommStatus commStatus) {
        // Only stores the value; nothing is redrawn until invalidate is called, as
        // DashboardHeader.update does right after setting it.
        this.commStatus = commStatus;
    }

    public int getAccessoryColor() {
        return accessoryColor;
    }

    public void setAccessoryColor(int accessoryColor) {
        this.accessoryColor = accessoryColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Maps design coordinates 0..107 onto the full width and height. A non-square view
        // stretches the icon rather than keeping its proportions.
        canvas.scale(getWidth() / 107f, getHeight() / 107f);

        Path path;
        // One anti-aliased Paint is shared by every shape below, so its colour and style are set
        // again before each drawPath.
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Chosen inside the status branch, then used for the three icon shapes drawn after it.
        int circleColor;

        // draw the accessory
        if (CommStatus.GREEN == commStatus) {
            circleColor = Color.argb(255, 122, 186, 48);
            
            // A single closed polygon shaped like a check mark, in the lower-right corner around x
            // 63..102, y 64..97.
            path = new Path();
            path.moveTo(76f, 97f);
            path.lineTo(102.12f, 71.35f);
            path.lineTo(95.17f, 64.26f);
            path.lineTo(76.65f, 82.78f);
            path.lineTo(70f, 76f);
            path.lineTo(63f, 83f);
            path.lineTo(76f, 97f);
            path.close();

            paint.setColor(accessoryColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        } else if (CommStatus.RED == commStatus) {
            circleColor = Color.argb(255, 176, 20, 33);

            // The first of two crossing diagonal bars, each about 7 units thick, that together
            // form an X in the lower-right corner.
            path = new Path();
            path.moveTo(68f, 73f);
            path.lineTo(95.17f, 100.74f);
            path.lineTo(102.24f, 93.67f);
            path.lineTo(88.72f, 80.15f);
            path.lineTo(75f, 66f);
            path.lineTo(68f, 73f);
            path.close();

            paint.setColor(accessoryColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);

            // The second bar runs the other diagonal over the same area, so the two overlap in the
            // middle.
            path = new Path();
            path.moveTo(95.99f, 65.75f);
            path.lineTo(68.25f, 92.92f);
            path.lineTo(75.32f, 99.99f);
            path.lineTo(88.83f, 86.47f);
            path.lineTo(102.99f, 72.75f);
            path.lineTo(95.99f, 65.75f);
            path.close();

            paint.setColor(accessoryColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        } else if (CommStatus.YELLOW == commStatus) {
            circleColor = Color.argb(255, 122, 186, 48);

            // A vertical bar from y 55 to 81, with a 10 by 10 square drawn below it at y 86..96 in
            // the same x range 82..92.
            path = new Path();
            path.moveTo(82f, 81f);
            path.lineTo(92f, 81f);
            path.lineTo(92f, 55f);
            path.lineTo(82f, 55f);
            path.lineTo(82f, 81f);
            path.close();

            paint.setColor(accessoryColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);

            path = new Path();
            path.addRect(82f, 86f, 92f, 96f, Path.Direction.CW);

            paint.setColor(accessoryColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        } else {
            circleColor = Color.argb(255, 135, 135, 135);

            path = new Path();
            // A horizontal bar 36 units wide and 10 tall, at x 65..101, y 79..89.
            path.addRect(65f, 79f, 101f, 89f, Path.Direction.CW);

            paint.setColor(accessoryColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        }

        // top path
        path = new Path();
        // The widest band, spanning x 4.64..102.03 and y 6.5..36. It is traced along its inner
        // edge from left to right, then back along its outer edge. The glyph was drawn first, so
        // any of these shapes that overlap it paint over it.
        path.moveTo(13.5f, 36f);
        path.cubicTo(13.5f, 36f, 30.21f, 19.89f, 51.5f, 20f);
        path.cubicTo(77.54f, 20.13f, 92.5f, 36f, 92.5f, 36f);
        path.cubicTo(92.5f, 36f, 98.07f, 30.31f, 102.03f, 26.88f);
        path.cubicTo(91.61f, 16.23f, 76.5f, 6.36f, 52.5f, 6.5f);
        path.cubicTo(35.07f, 6.56f, 19.42f, 11.52f, 4.64f, 26.88f);
        path.cubicTo(5.63f, 27.7f, 13.5f, 36f, 13.5f, 36f);
        path.close();

        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        // middle path
        path = new Path();
        // A narrower band inside the top one, from y 31 to about 54, traced the same way with its
        // inner edge first.
        path.moveTo(53f, 44.5f);
        path.cubicTo(66.69f, 44.49f, 74.27f, 53.79f, 74.27f, 53.79f);
        path.cubicTo(74.27f, 53.79f, 83.49f, 44.57f, 83.2f, 44.5f);
        path.cubicTo(75.23f, 35.33f, 64.55f, 31.19f, 53f, 31f);
        path.cubicTo(39.31f, 31.19f, 31.54f, 35.33f, 23f, 44.5f);
        path.cubicTo(24.41f, 45.46f, 31.54f, 53.79f, 31.54f, 53.79f);
        path.cubicTo(31.54f, 53.79f, 39.31f, 44.51f, 53f, 44.5f);
        path.close();

        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        // bottom path
        path = new Path();
        // A small fan whose point is at (53.5, 74.5) and whose curved top runs along y 57..61.5.
        path.moveTo(53.5f, 74.5f);
        path.lineTo(65.5f, 61.5f);
        path.cubicTo(65.5f, 61.5f, 60.82f, 57f, 53.5f, 57f);
        path.cubicTo(46.18f, 57f, 41f, 61.5f, 41f, 61.5f);
        path.lineTo(53.5f, 74.5f);
        path.close();

        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);


    }

}
