/*
 * Builds a help list row from a lateral icon and a text label. The subclass's configureLateral
 * sets up the freshly inflated icon on each getCellView call.
 */
package com.ellanex.fieldnet.android.app.help;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.view.widget.LateralView;

public abstract class LateralCell implements HelpCell {

	private final String text;

	protected LateralCell(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public View getCellView(Context context) {

		View row = View.inflate(context, R.layout.list_cell_help_lateral, null);

		LateralView icon = (LateralView) row.findViewById(R.id.cellIcon);
		configureLateral(icon);

		TextView label = (TextView) row.findViewById(R.id.cellTitle);
		label.setText(text);

		return row;
	}


	/**
	 * Receives the new row's icon view before the label is set; the view is not reused between
	 * calls.
	 */
	public abstract void configureLateral(LateralView lateralView);


}
