/*
 * Builds a help list row from a pump icon and a text label. Subclasses supply configurePump, which
 * is called on each newly inflated icon.
 */
package com.ellanex.fieldnet.android.app.help;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.view.widget.PumpView;

public abstract class PumpCell implements HelpCell {

    private final String text;

    public PumpCell(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public View getCellView(Context context) {
        View row = View.inflate(context, R.layout.list_cell_help_pump, null);

        PumpView icon = (PumpView) row.findViewById(R.id.cellIcon);
        configurePump(icon);

        TextView label = (TextView) row.findViewById(R.id.cellTitle);
        label.setText(text);

        return row;
    }

    /**
     * Receives the icon of a new row before its label is set; the view is not reused between
     * calls.
     */
    public abstract void configurePump(PumpView pumpView);
}
