/*
 * Builds a help list row with an image and a text label. The image comes either from a resource id
 * or from a Drawable, depending on the constructor. An optional scale type is applied only when it
 * is set; otherwise the layout's default is used.
 */
package com.ellanex.fieldnet.android.app.help;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellanex.fieldnet.android.R;

public class ImageCell implements HelpCell {

	private final int image;
	private final Drawable icon;
	private String text;
	private ImageView.ScaleType scaleType = null;


	public ImageCell(int icon, String text) {
		this.image = icon;
		this.icon = null;
		this.text = text;
        scaleType = null;
	}


    public ImageCell(int icon, String text, ImageView.ScaleType scaleType) {
        this.image = icon;
        this.icon = null;
        this.text = text;
        this.scaleType = scaleType;
    }

	public ImageCell(Drawable icon, String text) {
		// -1 marks that no resource id was given; getCellView uses the drawable instead whenever
		// it is non-null.
		this.image = -1;
		this.icon = icon;
		this.text = text;
		this.scaleType = null;
	}


    public ImageCell(Drawable icon, String text, ImageView.ScaleType scaleType) {
        this.image = -1;
        this.icon = icon;
        this.text = text;
        this.scaleType = scaleType;
    }
	@Override
	public String getText() {
		return text;
	}

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

	@Override
	public View getCellView(Context context) {

		View row = View.inflate(context, R.layout.list_cell_help_icon, null);

		ImageView icon = (ImageView) row.findViewById(R.id.cellIcon);
		// A null drawable means the resource-id constructors were used, so the stored resource id
		// is loaded instead.
		if (this.icon == null)
			icon.setImageResource(image);
		else
			icon.setImageDrawable(this.icon);

        // Null leaves the ImageView's scale type as inflated from the layout.
        if (scaleType != null) {
            icon.setScaleType(scaleType);
        }
		TextView label = (TextView) row.findViewById(R.id.cellTitle);
		label.setText(text);

		return row;
	}

}
