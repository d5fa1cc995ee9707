/*
 * Lays out every child side by side as equal-width columns that fill the whole height of the view,
 * with a fixed gap between neighbours. The gap defaults to 10, can come from layout attributes,
 * and can be changed with the setter. onLayout both measures each child with exact sizes and
 * places it, from left to right.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ellanex.fieldnet.android.R;

/**
 * A layout (much like a table) that has equal length columns. It does not support rows.
 */
public class ColumnLayout extends ViewGroup {

    private int columnSpacing = 10;

    public ColumnLayout(Context context) {
        super(context);
    }

    public ColumnLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ColumnLayout);

        // Reads index 0 of the ColumnLayout styleable as an int and falls back to 10 when it is
        // absent. recycle hands the array back once the value is copied.
        columnSpacing = typedArray.getInt(0, 10);
        typedArray.recycle();
    }

    public ColumnLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ColumnLayout);

        columnSpacing = typedArray.getInt(0, 10);
        typedArray.recycle();
    }

    public int getColumnSpacing() {
        return columnSpacing;
    }

    public void setColumnSpacing(int columnSpacing) {
        this.columnSpacing = columnSpacing;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // nothing to lay out, and the column width would divide by zero
        if (getChildCount() == 0) {
            return;
        }

        // The gaps are subtracted before dividing, and integer division drops the remainder. For
        // example, width 320 with 3 children and spacing 10 gives (320 - 20) / 3 = 100. Width 321
        // also gives 100, leaving 1 pixel empty at the right.
        int columnWidth = (getWidth() - (getChildCount() - 1) * columnSpacing) / getChildCount();

        int widthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);

        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);

        int x = 0;
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            child.measure(widthSpec, heightSpec);
            child.layout(x, 0, x + columnWidth, getHeight());
            // Each column starts one column width plus one gap after the previous one: 0, 110, 220
            // in the example above.
            x += columnWidth + this.columnSpacing;
        }
    }
}
