/*
 * Builds a help list row that pairs a connection icon with a text label. The icon shows the given
 * communication status with a black accessory color. Each getCellView call inflates a new row, so
 * the cell holds no view state.
 */
package com.ellanex.fieldnet.android.app.help;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.CommStatus;
import com.ellanex.fieldnet.android.view.widget.ConnectionView;

public class ConnectionCell implements HelpCell {

	private final CommStatus commStatus;
	private final String text;

	public ConnectionCell(CommStatus commStatus, String text) {
		this.commStatus = commStatus;
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public View getCellView(Context context) {

		View row = View.inflate(context, R.layout.list_cell_help_connection,
				null);

		ConnectionView icon = (ConnectionView) row.findViewById(R.id.cellIcon);
		icon.setCommStatus(commStatus);
        icon.setAccessoryColor(context.getResources().getColor(android.R.color.black));

		TextView label = (TextView) row.findViewById(R.id.cellTitle);
		label.setText(text);

		return row;
	}

}
