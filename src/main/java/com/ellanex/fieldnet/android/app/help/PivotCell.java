/*
 * Builds a help list row from a pivot icon and a text label. The subclass's configurePivot
 * prepares the icon on each getCellView call.
 */
package com.ellanex.fieldnet.android.app.help;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.view.widget.PivotView;

public abstract class PivotCell implements HelpCell {

	private final String text;

	protected PivotCell(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public View getCellView(Context context) {

		View row = View.inflate(context, R.layout.list_cell_help_pivot, null);

		PivotView icon = (PivotView) row.findViewById(R.id.cellIcon);
		configurePivot(icon);

		TextView label = (TextView) row.findViewById(R.id.cellTitle);
		label.setText(text);

		return row;
	}


	/**
	 * Receives the icon view of a newly inflated row; it is not reused between calls.
	 */
	public abstract void configurePivot(PivotView pivotView);


}
