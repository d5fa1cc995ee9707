/*
 * Shows a confirmation dialog containing legal text and an agree checkbox, then reports whether
 * the user accepted through a listener. The constructor inflates the layout, and init() wires the
 * views and builds the AlertDialog once; later calls reuse that same dialog. The OK button is
 * enabled only while the checkbox is ticked. Pressing OK or Cancel stores "true" or "false" in
 * accepted and passes that same string to the listener.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;

public class ManualAlignment {
	
	static class Accepted {
		public static final String EMPTY = "";
		public static final String OK = "true";
		public static final String CANCEL = "false";
	}
	
	public static class LegalKey {
		public static final String ENG = "LEGAL_ENG";
	}
	
	private Context context;
	private View rootView;
	private CheckBox cbAgree;
	private ScrollView scLegal;
	private TextView tvLegal;
	private AlertDialog dialog;
	/**
	 * Stays EMPTY until a dialog button is pressed, and clear() puts it back, so EMPTY means no
	 * choice has been made yet.
	 */
	private String accepted = Accepted.EMPTY;
	private boolean isChecked = false;
	private MASelectionListener listener;

	public ManualAlignment(Context context, MASelectionListener listener) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(R.layout.manual_alignment, null);
		this.listener = listener;
		init();
	}
	
	private void init() {
		cbAgree = (CheckBox) rootView.findViewById(R.id.cbAgree);
		scLegal = (ScrollView) rootView.findViewById(R.id.scLegal);
		tvLegal = (TextView) rootView.findViewById(R.id.tvLegalDesc);
		
		// Gives the legal text's scroll area a fixed height of 200 dp, so long text scrolls inside
		// the dialog.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				(int) AndroidUtils.getInstance().convertDpToPixel(200, this.context));
		scLegal.setLayoutParams(lp);
	
		cbAgree.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps the OK button in step with the checkbox, so OK is enabled only while the
				// user agrees.
				dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(isChecked);
				ManualAlignment.this.isChecked = isChecked;
			}
		});
		
		tvLegal.setText(getLegalString());
		createEditDialog();
	}
	
	public String getAccepted() {
		return accepted;
	}
	
	public void showDialog() {
		// The dialog is shown before its positive button is fetched, because AlertDialog creates
		// its buttons when it is first shown.
		dialog.show();
		isChecked = false;
		cbAgree.setChecked(isChecked);
		// Needed because setChecked(false) on an already unchecked box fires no change event, so
		// the listener would not disable OK.
		dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(isChecked);
	}
	
	public void clear() {
		isChecked = false;
		accepted = Accepted.EMPTY;
	}
	
	private void createEditDialog() {
		Resources res = context.getResources();
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setView(rootView);
		b.setTitle(res.getString(R.string.manual_alignment));
		b.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				accepted = Accepted.OK;
				listener.onManualSelected(accepted);
			}
		});
		b.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				accepted = Accepted.CANCEL;
				listener.onManualSelected(accepted);
			}
		});
		dialog = b.create();
		// Taps outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIcon(R.drawable.ma_alert);
	}
	
	private String getLegalString() {
		// The text comes from the preference stored under the LEGAL_ENG key.
		String value = AndroidUtils.getInstance().getPreference(this.context, LegalKey.ENG);
		return value;
	}
	
	public interface MASelectionListener {
		public void onManualSelected(String accepted);
	}
}
