/*
 * Lists the equipment groups from the local database in a single-section grouped list, with an
 * extra "all equipment" row on top, and broadcasts EQUIPMENT_GROUP_CHANGED with the tapped row's
 * id. The cursor is opened in onResume and closed in onPause, and the data-source callbacks read
 * it, so they depend on it being open while the fragment is resumed. A "GROUP_UPDATE" broadcast,
 * registered for the same resumed span, requeries the cursor and sets a fresh adapter.
 */
package com.ellanex.fieldnet.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;

public class EquipmentGroupFragment extends ListFragment implements GroupedListDataSource {
	
	public static final String EQUIPMENT_GROUP_CHANGED = "EQUIPMENT_GROUP_CHANGED";
	public static final String EQUIPMENT_GROUP_ID_EXTRA_PARAM = "groupId";
	
	/**
	 * Null while paused. List row r maps to cursor position r-1, where column 0 is the identifier
	 * and column 1 is the name.
	 */
	private Cursor cursor;
	
	private final BroadcastReceiver groupUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the refresh when the fragment is detached or the cursor has been closed and
			// cleared.
			if(EquipmentGroupFragment.this.isAdded() && EquipmentGroupFragment.this.cursor != null) {
				EquipmentGroupFragment.this.cursor.requery();
				EquipmentGroupFragment.this.setListAdapter(new GroupedListAdapter(EquipmentGroupFragment.this));
			}
		}
	};
	
	@Override
	public void onListItemClick(android.widget.ListView l, View v, int position, long id) {
		Intent equipmentGroupChanged = new Intent(EQUIPMENT_GROUP_CHANGED);
		equipmentGroupChanged.putExtra(EQUIPMENT_GROUP_ID_EXTRA_PARAM, id);
		getActivity().sendBroadcast(equipmentGroupChanged);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, container, false);  
		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		list.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(cursor == null) {
			SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
			// The column order (identifier, name) is what getItemId and getCellView rely on.
			// Sorting on upper(name) makes the order case-insensitive.
			cursor = db.query("equipment_groups", new String[]{ "identifier", "name" }, null, null, null, null, "upper(name)", null);
			setListAdapter(new GroupedListAdapter(this));
		}
		getActivity().registerReceiver(groupUpdate, new IntentFilter("GROUP_UPDATE")); 		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The receiver is unregistered and the adapter cleared before the cursor closes, so
		// neither a refresh nor the list reads a closed cursor.
		getActivity().unregisterReceiver(groupUpdate);
		setListAdapter(null);
		if(cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
	
	@Override
	public int getNumberOfSections() {
		return 1;
	}
	
	@Override
	public int getNumberOfRows(int section) {
		// The extra row is "all equipment" at row 0. With 3 groups, rows run from 0 to 3.
		return cursor.getCount() + 1;
	}
	
	@Override
	public View getHeaderView(int section, View convertView) {
		if(convertView == null) {
			convertView = View.inflate(getActivity(), R.layout.list_header, null);    	    	
		}
	    // Hide text
		convertView.findViewById(R.id.listHeaderText).setVisibility(View.GONE);
	    return convertView;
	}
	
	@Override
	public View getCellView(int section, int row, View convertView) {
		if(convertView == null) {
    	    convertView = View.inflate(getActivity(), R.layout.list_cell, null);    	    	
        }    	    
        TextView title = (TextView)convertView.findViewById(R.id.cellTitle);
        if(row == 0) {
        	title.setText(R.string.all_equipment);
        } else {
        	// Shifted by one for the top row: row 2 reads cursor position 1.
        	cursor.moveToPosition(row - 1);
        	title.setText(cursor.getString(1));
        }    	    
        // Converts 64 dp to pixels for the device's screen density.
        convertView.setMinimumHeight((int)AndroidUtils.getInstance().convertDpToPixel(64, getActivity()));
        return convertView;
	}
	
	@Override
	public boolean isEnabled(int section, int row) {
		return true;
	}
	
	@Override
	public boolean isSelectable(int section, int row) {
		return true;
	}
	
	@Override
	public int getItemViewType(int section) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int section, int row) {
		return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		// There are two types: 0 for the section header and 1 for every cell, matching the two
		// getItemViewType overloads.
		return 2;
	}
	
	@Override
	public Object getItem(int section, int row) {
		String title = null;
	    if(row != 0) {
	    	cursor.moveToPosition(row - 1);
	    	title = cursor.getString(1);
	    }    		
		return title;
	}
	
	@Override
	public long getItemId(int section, int row) {
		long id = 0L;
	    if(row != 0) {
	    	cursor.moveToPosition(row - 1);
	    	// Row 0 reports id 0L. Other rows report the group's identifier column.
	    	id = cursor.getLong(0);
	    }    		
		return id;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
}
