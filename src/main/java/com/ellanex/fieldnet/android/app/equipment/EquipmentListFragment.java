/*
 * Shows the equipment stored in the local SQLite "equipment" table as a one-section list, narrowed
 * by the chosen equipment group and by the text typed into the filter view, and opens a dashboard
 * fragment that matches the tapped row's type. The fragment is its own GroupedListDataSource, so
 * the shared cursor answers every count, id and cell request from the GroupedListAdapter. The
 * cursor lives only between onResume and onPause: it is queried on resume when absent and closed
 * on pause. The three broadcast receivers exist over the same span, for equipment updates, group
 * changes and refresh-timer ticks. A timer tick downloads groups and equipment on the network
 * queue and hands both to a parser on the parser queue.
 */
package com.ellanex.fieldnet.android.app.equipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.model.equipment.DripControll;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.model.equipment.GeneralIO;
import com.ellanex.fieldnet.android.model.equipment.Lateral;
import com.ellanex.fieldnet.android.model.equipment.Pivot;
import com.ellanex.fieldnet.android.model.equipment.PumpStation;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.parser.EquipmentParser;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.widget.EquipmentView;
import com.ellanex.fieldnet.android.view.widget.FilterView;
import com.ellanex.fieldnet.android.view.widget.GroupTitle;
import com.ellanex.fieldnet.android.view.widget.LateralView;
import com.ellanex.fieldnet.android.view.widget.PivotView;
import com.ellanex.fieldnet.android.view.widget.PumpStationView;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Both the list screen and the adapter's data source, so every data-source callback below reads
 * the same cursor field and expects it to be open.
 */
public class EquipmentListFragment extends ListFragment implements GroupedListDataSource, FilterView.FilterListener, View.OnClickListener {
    /**
     * Group whose equipment is listed; 0 or any value not above 0 means no group restriction. It
     * is set from the "groupId" extra of a group-change broadcast.
     */
    private long equipmentGroupId;

    /**
     * Latest text from the filter view; null or blank adds no text condition to the query.
     */
    private String filter;
    /**
     * Open result of the last runQuery, ordered by upper-cased title; null while paused. The
     * data-source methods move its position before reading a row.
     */
    private Cursor cursor;
    private GroupTitle groupTitle;
    /**
     * True from a timer tick until its refresh ends, so later ticks are ignored meanwhile.
     */
    private boolean isRunningRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The nav_list layout has to contain the title bar, the android.R.id.list ListView and the
        // filter view looked up below.
        View view = inflater.inflate(R.layout.nav_list, container, false);
        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);

        // The group title is centre view; the left button goes back to the group list through
        // onClick.
        groupTitle = new GroupTitle(getActivity());
        titleBar.setCenterView(groupTitle);
        titleBar.setLeftButton(getString(R.string.groups), this);

        // keep the list background transparent while scrolling
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        list.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));

        ((FilterView) view.findViewById(R.id.filter)).setListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cursor is null on first show and after onPause, so the list is rebuilt with the
        // current group and filter; otherwise the open cursor is kept.
        if (cursor == null) {
            runQuery();
        }

        // Registered here and unregistered in onPause, so broadcasts reach this fragment only
        // while it is resumed and the cursor is open.
        getActivity().registerReceiver(equipmentUpdateReceiver, new IntentFilter("EQUIPMENT_UPDATE"));
        getActivity().registerReceiver(groupChange, new IntentFilter("EQUIPMENT_GROUP_CHANGED"));
        getActivity().registerReceiver(refreshData, new IntentFilter("REFRESH_TIMER_FIRE"));

        Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list");
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(equipmentUpdateReceiver);
        getActivity().unregisterReceiver(groupChange);
        getActivity().unregisterReceiver(refreshData);

        // The adapter is dropped before the cursor is closed, so the list does not ask the data
        // source for rows from a closed cursor.
        setListAdapter(null);

        // close the cursor, it is queried again on resume
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        // Hides the soft keyboard, which the filter field may have opened, when leaving the
        // screen.
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getWindow().getCurrentFocus();
        if (focus != null) {
            mgr.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View view) {
        AndroidUtils.getInstance().pushFragment(getActivity().getSupportFragmentManager(),
                R.id.realtabcontent, this, new EquipmentGroupFragment());

        Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group");
    }

    @Override
    public void onFilter(String filter) {
        // The filter is always stored, but the query runs again only while resumed; when paused,
        // the next onResume query picks the stored filter up.
        this.filter = filter;
        if (cursor != null) {
            runQuery();
        }
    }

    /**
     * Closes any previous cursor and builds the selection from the group and filter, so only one
     * cursor is open at a time. Example: group 7 and filter "pump" give the group clause, " and ",
     * then the title-or-group-name clause, with arguments "7", "%pump%", "%pump%".
     */
    private void runQuery() {
        if (cursor != null) {
            cursor.close();
        }

        StringBuilder query = new StringBuilder();
        List<String> queryParams = new ArrayList<String>(2);

        // The subquery keeps only equipment linked to the group in equipment_equipment_groups.
        if (equipmentGroupId > 0) {
            query.append("identifier in (select equipment_id from equipment_equipment_groups where equipment_group_id = ?)");
            queryParams.add(String.valueOf(equipmentGroupId));
        }

        // The trim is only an emptiness check; the untrimmed text goes into the pattern, so "
        // pump" becomes "% pump%". The clause matches a title, or the name of any group the
        // equipment belongs to, both case-insensitively.
        if (filter != null && filter.trim().length() > 0) {
            if (query.length() > 0) {
                query.append(" and ");
            }
            query.append(" (upper(title) like upper(?) or identifier in (select equipment_id from equipment_equipment_groups where equipment_group_id in (select identifier from equipment_groups where upper(name) like upper(?))))");
            // One argument per ? in the clause: once for the title test and once for the
            // group-name test.
            queryParams.add("%" + filter + "%");
            queryParams.add("%" + filter + "%");
        }

        // With no conditions both selection and arguments are passed as null, so every equipment
        // row is returned.
        SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
        cursor = db.query("equipment", null,
                query.length() == 0 ? null : query.toString(),
                query.length() == 0 ? null : queryParams.toArray(new String[queryParams.size()]),
                null, null, "upper(title)");
        // The adapter is made once and reused; setting it again makes the ListView drop its old
        // rows and ask the data source for counts and cells from the new cursor.
        setListAdapter(getListAdapter() == null ? new GroupedListAdapter(this) : getListAdapter());
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The "_type" column holds the fully qualified model class name, compared with each
        // class's getName(); a type that matches none of the five opens nothing.
        String type = cursor.getString(cursor.getColumnIndex("_type"));
        if (PumpStation.class.getName().equals(type)) {
            AndroidUtils.getInstance().pushFragment(getFragmentManager(), R.id.realtabcontent, this,
                    new PumpStationDashboardFragment(id));

            Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list/pump_dashboard");
        } else if (Pivot.class.getName().equals(type)) {
            AndroidUtils.getInstance().pushFragment(getFragmentManager(), R.id.realtabcontent, this,
                    new PivotDashboardFragment(id));

            Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list/pivot_dashboard");
        } else if (Lateral.class.getName().equals(type)) {
            AndroidUtils.getInstance().pushFragment(getFragmentManager(), R.id.realtabcontent, this, new LateralDashboardFragment(id));

            Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list/lateral_dashboard");
        } else if (GeneralIO.class.getName().equals(type)) {
            AndroidUtils.getInstance().pushFragment(getFragmentManager(), R.id.realtabcontent, this, new GeneralIODashboardFragment(id));

            Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list/general_io_dashboard");
        } else if (DripControll.class.getName().equals(type)) {
            AndroidUtils.getInstance().pushFragment(getFragmentManager(), R.id.realtabcontent, this, new DripControllDashboardFragment(id));

            Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list/drip_dashboard");
        }
    }

    //
    // Grouped list data source
    //
    @Override
    public int getNumberOfSections() {
        // An empty result has no section, so no header is drawn; otherwise all rows are in section
        // 0.
        return cursor.getCount() == 0 ? 0 : 1;
    }

    @Override
    public int getNumberOfRows(int section) {
        // Only section 0 exists, so the section argument is ignored and the row index equals the
        // cursor position.
        return cursor.getCount();
    }

    @Override
    public View getHeaderView(int section, View cellView) {
        // The header cell is inflated once and reused; its text is hidden, so the header shows as
        // a blank row.
        if (cellView == null) {
            cellView = View.inflate(getActivity(), R.layout.list_header, null);
        }

        // hide the header
        cellView.findViewById(R.id.listHeaderText).setVisibility(View.GONE);

        return cellView;
    }

    @Override
    public View getCellView(int section, int row, View cellView) {
        if (cellView == null) {
            cellView = View.inflate(getActivity(), R.layout.list_cell_subtitle, null);
            // 75 dp minimum height leaves room for the 50 dp icon plus its margins.
            cellView.setMinimumHeight((int) AndroidUtils.getInstance().convertDpToPixel(75, getActivity()));
        }

        // Positions the shared cursor so the EquipmentDAO load below reads this row; the loaded
        // model's class picks the icon view.
        cursor.moveToPosition(row);

        // see if we have the render view already
        ViewGroup iconPlaceholder = (ViewGroup) cellView;
        View iconCell = cellView.findViewById(R.id.cellIcon);
        Equipment equipment = DAO.getInstance().getDAO(EquipmentDAO.class).load(cursor);
        if (equipment instanceof Pivot) {
            // A recycled cell may already carry an icon with id cellIcon; it is reused when of the
            // right class, or else removed and replaced, and a new view has no parent and is added
            // below.
            if (iconCell == null) {
                iconCell = new PivotView(cellView.getContext());
            } else {
                if (!(iconCell instanceof PivotView)) {
                    // the recycled cell holds an icon of another type
                    Log.e(getClass().getName(), "got wrong view for pivot");
                    iconPlaceholder.removeView(iconCell);
                    iconCell = new PivotView(cellView.getContext());
                }
            }
            PivotView pivotView = (PivotView) iconCell;
            pivotView.configureFromEquipment(equipment);
            pivotView.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        } else if (equipment instanceof Lateral) {
            if (iconCell == null) {
                iconCell = new LateralView(cellView.getContext());
            } else {
                if (!(iconCell instanceof LateralView)) {
                    // the recycled cell holds an icon of another type
                    Log.e(getClass().getName(), "got wrong view for lateral");
                    iconPlaceholder.removeView(iconCell);
                    iconCell = new LateralView(cellView.getContext());
                }
            }
            LateralView lateralView = (LateralView) iconCell;
            lateralView.configureFromEquipment(equipment);
            lateralView.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        } else if (equipment instanceof PumpStation) {
            if (iconCell == null) {
                iconCell = new PumpStationView(cellView.getContext());
            } else {
                if (!(iconCell instanceof PumpStationView)) {
                    // the recycled cell holds an icon of another type
                    Log.e(getClass().getName(), "got wrong view for pump");
                    iconPlaceholder.removeView(iconCell);
                    iconCell = new PumpStationView(cellView.getContext());
                }
            }
            PumpStationView pumpView = (PumpStationView) iconCell;
            pumpView.configureFromEquipment(equipment);
            pumpView.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        } else if (equipment instanceof DripControll) {
            if (iconCell == null) {
                iconCell = new ImageView(cellView.getContext());
            }
            ImageView imageView = (ImageView) iconCell;
            imageView.setImageDrawable(((DripControll) equipment).getDripControll(getActivity(),equipment));
        } else {
            if (iconCell == null) {
                iconCell = new ImageView(cellView.getContext());
            } else {
                if (!(iconCell instanceof ImageView)) {
                    // the recycled cell holds an icon of another type
                    Log.e(getClass().getName(), "got wrong view for gpio");
                    iconPlaceholder.removeView(iconCell);
                    iconCell = new ImageView(cellView.getContext());
                }
            }
            ImageView imageView = (ImageView) iconCell;
            imageView.setImageDrawable(((GeneralIO) equipment).getIcon(getActivity()));
        }

        // Only a new icon view has no parent, so layout, id and padding are applied once per icon:
        // 50 by 50 dp, centred vertically, 10 dp left and 15 dp right margins, placed at index 0
        // before the title.
        if (iconCell.getParent() == null) {
            // add it to the view
            iconCell.setId(R.id.cellIcon);
            iconCell.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) AndroidUtils.getInstance().convertDpToPixel(50, getActivity()),
                    (int) AndroidUtils.getInstance().convertDpToPixel(50, getActivity())));
            ((LinearLayout.LayoutParams) iconCell.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            ((LinearLayout.LayoutParams) iconCell.getLayoutParams()).leftMargin = (int) AndroidUtils.getInstance().convertDpToPixel(10, getActivity());
            ((LinearLayout.LayoutParams) iconCell.getLayoutParams()).rightMargin = (int) AndroidUtils.getInstance().convertDpToPixel(15, getActivity());

            // add view on index 0, needs to be first and before the title view
            iconPlaceholder.addView(iconCell, 0);
            // add the left padding to the cell
            cellView.setPadding((int) AndroidUtils.getInstance().convertDpToPixel(10, getActivity()),
                    cellView.getPaddingTop(), cellView.getPaddingRight(), cellView.getPaddingBottom());
        }

        // update equipment title
        ((TextView) cellView.findViewById(R.id.cellTitle)).setText(equipment.getTitle());
        // update desc
        ((TextView) cellView.findViewById(R.id.cellSubtitle)).setText(equipment.getSubtitle());

        return cellView;
    }

    @Override
    public int getItemViewType(int section) {
        // Header cells use view type 0, as set out in getViewTypeCount.
        return 0;
    }

    @Override
    public int getItemViewType(int section, int row) {
        // Row types follow the stored class name: Pivot 1, PumpStation 2, Lateral 3, and any other
        // class, GeneralIO and DripControll among them, 4. The list then recycles cells only
        // between rows of the same icon kind.
        cursor.moveToPosition(row);

        String className = cursor.getString(cursor.getColumnIndex("_type"));
        return Pivot.class.getName().equals(className) ? 1 :
            PumpStation.class.getName().equals(className) ? 2 :
                Lateral.class.getName().equals(className) ? 3 :
                    4;
    }

    @Override
    public int getViewTypeCount() {
        // header 0, pivot 1, pump 2, lateral 3, other 4
        return 5;
    }

    @Override
    public Object getItem(int section, int row) {
        // The item is the row's identifier, boxed as a Long, not a loaded model.
        return getItemId(section, row);
    }

    @Override
    public long getItemId(int section, int row) {
        cursor.moveToPosition(row);
        // The row id is the equipment's "identifier" column, which the dashboard fragments receive
        // on a click.
        return cursor.getLong(cursor.getColumnIndex("identifier"));
    }

    @Override
    public boolean hasStableIds() {
        // True because ids come from the table's identifier column and not from row positions.
        return true;
    }

    @Override
    public boolean isEnabled(int section, int row) {
        return true;
    }

    @Override
    public boolean isSelectable(int section, int row) {
        return true;
    }


    //
    // Broadcast receiver
    //
    private BroadcastReceiver equipmentUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive once the fragment is no longer added or after its cursor was
            // closed; both cases are skipped.
            if (isAdded() && cursor != null) {
                // requery everything and refresh the list
                cursor.requery();
                setListAdapter(getListAdapter());
            }
        }
    };

    private final BroadcastReceiver groupChange = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0, which lists all equipment.
            equipmentGroupId = intent.getLongExtra("groupId", 0);
            groupTitle.setGroup(equipmentGroupId, getActivity());

            // pop back to this
            getActivity().getSupportFragmentManager().popBackStack();

            Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list");

            // Runs the query again with the new group and the current filter, closing the old
            // cursor.
            runQuery();
        }
    };

    private final BroadcastReceiver refreshData = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag keeps timer ticks from starting a second refresh while one is queued or
            // running. Every path clears it: each failed branch, the network operation's finish
            // when no parse was queued, and the parser's finish.
            if (!isRunningRefresh) {
                isRunningRefresh = true;
                // The network calls run on the network queue, off the receiver thread; the fields
                // and flag of the fragment are reached through the enclosing instance.
                OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity()) {
                    // Set once the parser is queued, so this operation's finish leaves the flag
                    // for the parser's finish to clear.
                    private boolean parserQueued;

                    @Override
                    public void main() throws OperationException {
                        try {
                            // Groups are fetched first and equipment only if groups succeed, so
                            // the parser always gets both arrays from one refresh.
                            Response groups = Connection.get("equipment-group", null, getContext());
                            if (groups != null && groups.isSuccess()) {
                                Response equipment = Connection.get("equipment", null, getContext());
                                if (equipment != null && equipment.isSuccess()) {
                                    // Parsing runs on the separate parser queue; its finish clears
                                    // the flag once the parsed data has been handled.
                                    OperationQueue.getParserQueue().addOperation(new EquipmentParser((JSONArray) groups.getData(), (JSONArray) equipment.getData(),
                                            getContext()) {

                                        @Override
                                        public void finish() {
                                            super.finish();
                                            isRunningRefresh = false;
                                        }
                                    });
                                    parserQueued = true;
                                } else {
                                    // An authentication failure on either request opens the login
                                    // page; other failures are dropped until the next tick.
                                    if (equipment != null && equipment.isAuthenticationError()) {
                                        AndroidUtils.getInstance().showLoginPage(true, getContext());
                                    }
                                    isRunningRefresh = false;
                                }
                            } else {
                                if (groups != null && groups.isAuthenticationError()) {
                                    AndroidUtils.getInstance().showLoginPage(true, getContext());
                                }
                                isRunningRefresh = false;
                            }
                        } catch (MessagingException e) {
                            // A messaging failure is rethrown as an OperationException, which the
                            // operation queue handles.
                            throw new OperationException(e);
                        }
                    }

                    @Override
                    public void finish() {
                        super.finish();
                        // Clears the flag on paths that did not hand work to the parser.
                        if (!parserQueued) {
                            isRunningRefresh = false;
                        }
                    }
                });
            }
        }
    };
}
