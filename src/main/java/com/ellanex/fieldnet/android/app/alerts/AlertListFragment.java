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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.Analytics;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.EquipmentGroupFragment;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.parser.AlertsParser;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.widget.FilterView;
import com.ellanex.fieldnet.android.view.widget.GroupTitle;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Lists one row per equipment that has alerts. Rows can be narrowed by equipment group and by a
 * text filter on equipment title or group name.
 */
public class AlertListFragment extends ListFragment implements GroupedListDataSource, FilterView.FilterListener,
        View.OnClickListener {
	private boolean isRunningRefresh;
	private GroupTitle groupTitle;
	private Timer refreshTimer;
	private String filter;
	private long equipmentGroupId;
	private Cursor cursor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nav_list, container, false);
		TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
		
		groupTitle = new GroupTitle(getActivity());
		titleBar.setCenterView(groupTitle);
		titleBar.setLeftButton(getString(R.string.groups), this);
		
		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		list.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		FilterView filterView = (FilterView) view.findViewById(R.id.filter);
		filterView.setListener(this);
		return view;
	}

	public void onClick(View view) {
		AndroidUtils.getInstance().pushFragment(getActivity().getSupportFragmentManager(), R.id.realtabcontent, this,
		    new EquipmentGroupFragment());

		Analytics.getAnalytics(getActivity()).trackPageView("/alerts_tab/equipment_group");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onPause closes and nulls the cursor, so each resume queries again.
		if (cursor == null)
			runQuery();
		
		getActivity().registerReceiver(alertsUpdate, new IntentFilter("ALERTS_UPDATE"));
		getActivity().registerReceiver(alertsUpdate, new IntentFilter("ALERT_STATUS_UPDATE"));
		getActivity().registerReceiver(groupChange, new IntentFilter("EQUIPMENT_GROUP_CHANGED"));
		
		if (refreshTimer != null) refreshTimer.cancel();
		
		refreshTimer = new Timer("GeneralIORefresh", true);
		// A delay of 0 refreshes at once, then every 30 s while resumed.
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				refreshData();
			}
		}, 0, 30 * 1000);
		
		Analytics.getAnalytics(getActivity()).trackPageView("/alerts_tab/equipment_group/alert_summary");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		getActivity().unregisterReceiver(alertsUpdate);
		getActivity().unregisterReceiver(groupChange);
		// The adapter is dropped before the cursor is closed so the list never reads a closed
		// cursor.
		setListAdapter(null);
		
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getWindow().getCurrentFocus();
		if (focus != null)
			mgr.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	private final BroadcastReceiver alertsUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The cursor is null while paused, so broadcasts received then are ignored. Setting
			// the same adapter again makes the list rebuild its rows.
			if (cursor != null) {
				cursor.requery();
				setListAdapter(getListAdapter());
			}
		}
	};
	
	private final BroadcastReceiver groupChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which runQuery treats as no group filter because only ids
			// above 0 are applied.
			equipmentGroupId = intent.getLongExtra("groupId", 0);
			groupTitle.setGroup(equipmentGroupId, getActivity());
			// Removes the EquipmentGroupFragment pushed by onClick.
			getActivity().getSupportFragmentManager().popBackStack(); //discard the EquipmentGroupFragment
			Analytics.getAnalytics(getActivity()).trackPageView("/alerts_tab/equipment_group/alert_summary");
			runQuery();
		}
	};
	
	public void onFilter(String filter) {
		this.filter = filter;
		
		// While paused, the filter is only stored. onResume applies it through runQuery.
		if (cursor != null)
			runQuery();
	}
	
	/**
	 * With group 7 and filter "ab", the selection becomes "equipment_id in (select identifier from
	 * equipment where identifier in (...group = ?) and  (upper(title) like upper(?) or ...))" with
	 * params ["7", "%ab%", "%ab%"]. With neither, it is "equipment_id in (select identifier from
	 * equipment)" with no params.
	 */
	private void runQuery() {
		if (cursor != null) cursor.close();
		
		StringBuilder query = new StringBuilder();
		List<String> queryParams = new ArrayList<String>(2);
		
		query.append("equipment_id in (select identifier from equipment");
		
		if (equipmentGroupId > 0 || (filter != null && filter.trim().length() > 0)) {
			if (equipmentGroupId > 0) {
				if (queryParams.isEmpty())
					query.append(" where ");
				
				query.append("identifier in (select equipment_id from equipment_equipment_groups where equipment_group_id = ?)");
				queryParams.add(String.valueOf(equipmentGroupId));
			}
			
			if (filter != null && filter.trim().length() > 0) {
				if (queryParams.isEmpty()) {
					query.append(" where ");
				} else if (equipmentGroupId > 0) {
					// "and" is written only when the group clause came first.
					query.append(" and ");
				}
				
				query.
				    append(" (upper(title) like upper(?) or identifier in (select equipment_id from equipment_equipment_groups where equipment_group_id in (select identifier from equipment_groups where upper(name) like upper(?))))");
				// The filter is wrapped untrimmed, and any % or _ typed by the user also acts as a
				// LIKE wildcard.
				queryParams.add("%" + filter + "%");
				queryParams.add("%" + filter + "%");
			}
		}
		
		query.append(")");
		
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		// Column indexes used below are 0 equipment_id, 1 title, 2 alert count, 3 min(viewed) (0
		// when any alert is unread), 4 newest date. Rows are newest first, with ties broken by the
		// highest alert identifier.
		cursor = db.query("alerts",
			new String[] { "equipment_id", "(select title from equipment where equipment.identifier = alerts.equipment_id)",
			        "count(*)", "min(viewed)", "max(date)" }, query.toString(), queryParams.toArray(new String[queryParams
			        .size()]), "equipment_id", null, "max(date) DESC, max(identifier) DESC");
		setListAdapter(getListAdapter() == null ? new GroupedListAdapter(this) : getListAdapter());
	}
	
	@Override
	public void onListItemClick(ListView l, View cell, int position, long id) {
		AndroidUtils.getInstance().pushFragment(getActivity().getSupportFragmentManager(), R.id.realtabcontent, this,
		    new EquipmentAlertsFragment(id));
		Analytics.getAnalytics(getActivity()).trackPageView("/alerts_tab/equipment_group/alert_summary/equipment_alerts");
	}
	
	/**
	 * isRunningRefresh keeps timer ticks from stacking requests. It is cleared when the parser
	 * finishes, the response is not a success or the request fails.
	 */
	private void refreshData() {
		if (!isRunningRefresh)
			OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity()) {
				public void main() throws OperationException {
					try {
						isRunningRefresh = true;
						Response response = Connection.get("alert", null, getContext());
						
						if (response != null && response.isSuccess())
							OperationQueue.getParserQueue().addOperation(new AlertsParser((JSONArray) response.getData(), getContext()) {
								@Override
								public void finish() {
									super.finish();
									
									isRunningRefresh = false;
								}
							});
						else
							isRunningRefresh = false;
					} catch (MessagingException ex) {
						isRunningRefresh = false;
						throw new OperationException(ex);
					}
				}
			});
	}

	public int getNumberOfSections() {
		// Zero sections when nothing matches, so not even the header shows.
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
		if (view == null) {
			view = View.inflate(getActivity(), R.layout.list_cell_alert, null);

			view.setMinimumHeight((int) AndroidUtils.getInstance().convertDpToPixel(54f, getActivity()));
		}

		cursor.moveToPosition(row);
		
		((TextView) view.findViewById(R.id.cellTitle)).setText(cursor.getString(1));
		((TextView) view.findViewById(R.id.cellSubtitle))
		    .setText(SimpleDateFormat.getDateTimeInstance().format(new Date(cursor.getLong(4))));

		// The count is shown only for equipment with more than one alert.
		if (cursor.getInt(2) > 1) {
			TextView alertCountView = (TextView) view.findViewById(R.id.alertCount);
			alertCountView.setText(cursor.getString(2));
			alertCountView.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.alertCount).setVisibility(View.GONE);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.cellIcon);

		// Blue when at least one alert for this equipment is unread.
		icon.setImageResource(cursor.getInt(3) == 0 ? R.drawable.blue_light : R.drawable.gray_light);

		return view;
	}

	/**
	 * View type 0 is the header and 1 is a cell, matching the count of 2 below.
	 */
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
		// The item is the equipment id from column 0.
		return getItemId(section, row);
	}

	public long getItemId(int section, int row) {
		cursor.moveToPosition(row);
		
		return cursor.getLong(0);
	}

	/**
	 * Ids are equipment ids, which the GROUP BY keeps unique per row.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isEnabled(int section, int row) {
		return true;
	}

	public boolean isSelectable(int section, int row) {
		return true;
	}
}
