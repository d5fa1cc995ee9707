/*
 * Help list entry contract: its label text and a freshly built row view for a given context.
 */
package com.ellanex.fieldnet.android.app.help;

import android.content.Context;
import android.view.View;

public interface HelpCell {

	public String getText();

	public View getCellView(Context context);

}
