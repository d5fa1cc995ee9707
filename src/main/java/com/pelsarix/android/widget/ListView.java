package com.pelsarix.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/** A plain android.widget.ListView that layouts can name. */
public class ListView extends android.widget.ListView {

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
