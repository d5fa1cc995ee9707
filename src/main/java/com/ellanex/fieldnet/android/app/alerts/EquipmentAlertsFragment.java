package com.ellanex.fieldnet.android.app.alerts;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.AlertDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.model.Alert;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows all alerts for one equipment and marks the unread ones as viewed on display. Those alerts
 * keep a blue light for as long as this instance lives.
 */
public class EquipmentAlertsFragment extends ListFragment implements GroupedListDataSource {
	private Cursor cursor;
	private long equipmentId;
	private final List<Long> unreadIds = new LinkedList<Long>();
	
	public EquipmentAlertsFragment() {
		// no-op
	}
	
	/**
	 * On recreation the no-arg constructor is used instead, and onCreate rebuilds the cursor from
	 * the saved id.
	 */
	public EquipmentAlertsFragment(long equipmentId) {
		this.equipmentId = equipmentId;
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		// Newest first. At equal dates unread (viewed 0) come before viewed, then the highest
		// identifier first.
		cursor = db.query("alerts", new String[] { "identifier", "message", "date", "viewed" },
			"equipment_id = ?", new String[] { String.valueOf(equipmentId) }, null, null,
			"date DESC, viewed, identifier DESC");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			equipmentId = savedInstanceState.getLong("equipmentId");
			SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
			cursor = db.query("alerts", new String[] { "identifier", "message", "date", "viewed" },
				"equipment_id = ?", new String[] { String.valueOf(equipmentId) }, null, null,
				"date DESC, viewed, identifier DESC");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (outState != null)
			outState.putLong("equipmentId", equipmentId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nav_list, container, false);
		TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		// The equipment must exist, since its title is read without a null check.
		Equipment equipment = DAO.getInstance().getDAO(EquipmentDAO.class).read(equipmentId, db);
		
		titleBar.setTitle(equipment.getTitle());
		
		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		list.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setListAdapter(new GroupedListAdapter(this));
		
		getActivity().registerReceiver(alertsUpdate, new IntentFilter("ALERTS_UPDATE"));
		// Called after registering, so the status broadcast sent here reaches the badge in
		// TabsActivity and the summary list.
		sendNotifications();
	}
	
	private void sendNotifications() {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		AlertDAO dao = DAO.getInstance().getDAO(AlertDAO.class);
		boolean updatedAlerts = false;
		
		for (Alert alert : dao.readUnreadByEquipment(equipmentId, db)) {
			// The id is kept because the database now says viewed, yet the row should still show
			// as new during this visit.
			unreadIds.add(alert.getId());
			alert.setViewed(true);
			dao.update(alert, db);
			updatedAlerts = true;
		}
		
		// Broadcast only when something changed, to avoid needless re-queries elsewhere.
		if (updatedAlerts)
			getActivity().sendBroadcast(new Intent("ALERT_STATUS_UPDATE"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		setListAdapter(null);
		getActivity().unregisterReceiver(alertsUpdate);
	}
	
	private final BroadcastReceiver alertsUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cursor != null) {
				// Newly arrived alerts are marked and recorded before the cursor is requeried, so
				// they draw as unread.
				sendNotifications();
				cursor.requery();
				setListAdapter(getListAdapter());
			}
		}
	};
	
	public int getNumberOfSections() {
		return cursor.getCount() == 0 ? 0 : 1;
	}
	
	public int getNumberOfRows(int section) {
		return cursor.getCount();
	}
	
	public View getHeaderView(int section, View view) {
		if (view == null)
			view = View.inflate(getActivity(), R.layout.list_header, null);
		
		view.findViewById(R.id.listHeaderText).setVisibility(View.GONE);
		return view;
	}
	
	public View getCellView(int section, int row, View view) {
		if (view == null)
			view = View.inflate(getActivity(), R.layout.list_cell_alert_detail, null);
		
		cursor.moveToPosition(row);
		
		// Unread state comes from unreadIds, not the viewed column, which has already been set by
		// sendNotifications.
		boolean unread = unreadIds.contains(cursor.getLong(0));
		
		((TextView) view.findViewById(R.id.cellTitle)).setText(cursor.getString(1));
		
		((ImageView) view.findViewById(R.id.cellIcon)).
			setImageResource(unread ? R.drawable.blue_light : R.drawable.gray_light);
		
		((TextView) view.findViewById(R.id.alertDate)).
			setText(SimpleDateFormat.getDateTimeInstance().format(new Date(cursor.getLong(2))));
		
		return view;
	}
	
	public int getItemViewType(int section) {
		return 0;
	}
	
	public int getItemViewType(int section, int row) {
		return 1;
	}
	
	public int getViewTypeCount() {
		return 2;
	}
	
	public Object getItem(int section, int row) {
		return null;
	}
	
	public long getItemId(int section, int row) {
		cursor.moveToPosition(row);
		
		return cursor.getLong(0);
	}
	
	public boolean hasStableIds() {
		return false;
	}
	
	public boolean isEnabled(int section, int row) {
		// Rows are display only and cannot be clicked or selected.
		return false;
	}
	
	public boolean isSelectable(int section, int row) {
		return false;
	}
}
