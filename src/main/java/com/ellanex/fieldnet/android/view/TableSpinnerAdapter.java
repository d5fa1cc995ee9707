/*
 * Adapts an array of table names to an Android Spinner, showing each name as text and, in the
 * drop-down, an indicator beside it. The current table name given at construction is compared
 * case-insensitively with each entry to choose the indicator image. Rows are built fresh on each
 * call from the array held since construction, and getDropDownView wraps getView's text view in a
 * horizontal row with the indicator.
 */
package com.ellanex.fieldnet.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SpinnerAdapter;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.view.field.InfoField;

public class TableSpinnerAdapter implements SpinnerAdapter {

	private Context mContext;
	private String[] mTables;
	private String currentTable;
	
	public TableSpinnerAdapter(Context context, String[] plans, String currentTable) {
		this.mContext = context;
		this.mTables = plans;
		this.currentTable = currentTable;
	}

	
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	
	@Override
	public int getCount() {
		// A null array counts as zero entries.
		return this.mTables!= null ? this.mTables.length:0;
	}

	
	@Override
	public Object getItem(int position) {
		// Returns null for every position; the name is read only by index inside getView and
		// getDropDownView.
		return null;
	}

	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Indexes the array directly, so position must lie within 0 to length minus 1.
		String table = this.mTables[position];
		InfoField field = new InfoField(this.mContext);
		field.setText(table);
		return field;
	}

	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	
	@Override
	public boolean isEmpty() {
		return this.mTables.length == 0;
	}

	
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		LinearLayout vparent =  new LinearLayout(this.mContext);
		vparent.setOrientation(LinearLayout.HORIZONTAL);
		//Table name
		View topView = this.getView(position, null, null);
		// The text view fills the row with weight 10, leaving the indicator its fixed 20-by-20
		// size at the right.
		topView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int)AndroidUtils.getInstance().convertDpToPixel(50, this.mContext)));
		((LayoutParams)topView.getLayoutParams()).weight = 10;
		//Colocar la vista del texto
		vparent.addView(topView);
		//Ajustar tabla seleccionada
		ImageView seleccionado = new ImageView(this.mContext);
		
		// currentTable must be non-null, and the match ignores case, so a current table of
		// "Orders" marks the entry "orders" with blue_light.
		if(this.currentTable.equalsIgnoreCase(this.mTables[position]))
			seleccionado.setImageResource(R.drawable.blue_light);
		else
			seleccionado.setImageResource(R.drawable.gray_light);

		seleccionado.setLayoutParams(new LayoutParams((int)AndroidUtils.getInstance().convertDpToPixel(20, this.mContext), (int)AndroidUtils.getInstance().convertDpToPixel(20, this.mContext)));
		((LayoutParams)seleccionado.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
		((LayoutParams)seleccionado.getLayoutParams()).rightMargin = (int)AndroidUtils.getInstance().convertDpToPixel(15, this.mContext);
		//Colocar la vista del botón seleccionado
		vparent.addView(seleccionado);
		
		return vparent;
	}

}
