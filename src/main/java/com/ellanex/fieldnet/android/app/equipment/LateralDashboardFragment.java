/*
 * Shows one lateral's live status and editable options as the header of a two-section grouped
 * list, with its event history, paged in from the server, as the rows below. The header widgets
 * are built once in getHeaderView, filled from the locally stored equipment by
 * initializeFromEquipment, and then gated by the stored configuration in
 * initializeFromConfiguration. History arrives through a chain of queued operations: a network
 * request, a parser operation, then a main-queue step that requeries the local equipment_history
 * table and decides whether more pages exist; scrolling near the end starts the next page. Edit
 * and Save share one title bar button, each field is validated as the user moves between fields,
 * and a save posts all values in one options request whose result is then polled through the
 * dashboard header. Broadcast receivers registered between onResume and onPause reload, refresh or
 * close the screen when data changes.
 */
package com.ellanex.fieldnet.android.app.equipment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.ConfigurationDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.dao.EquipmentHistoryDAO;
import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.Plan;
import com.ellanex.fieldnet.android.model.equipment.DataField;
import com.ellanex.fieldnet.android.model.equipment.EquipmentHistory;
import com.ellanex.fieldnet.android.model.equipment.Lateral;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.net.EquipmentOperation;
import com.ellanex.fieldnet.android.operation.parser.EquipmentHistoryParser;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.field.DirectionSelectField;
import com.ellanex.fieldnet.android.view.field.EditableField;
import com.ellanex.fieldnet.android.view.field.InfoField;
import com.ellanex.fieldnet.android.view.field.NumberField;
import com.ellanex.fieldnet.android.view.field.PlanSelectField;
import com.ellanex.fieldnet.android.view.field.ServiceStopField;
import com.ellanex.fieldnet.android.view.field.SpeedDepthField;
import com.ellanex.fieldnet.android.view.field.ToggleField;
import com.ellanex.fieldnet.android.view.widget.DashboardHeader;
import com.ellanex.fieldnet.android.view.widget.EquipmentView;
import com.ellanex.fieldnet.android.view.widget.LateralView;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own grouped list data source and the listener for the header's poll button,
 * plan selection, field done and next keys, list scrolling and toggle changes. All of these
 * callbacks therefore land on this one instance and share its fields, chiefly isEditing, cursor
 * and the header field references.
 */
public class LateralDashboardFragment extends ListFragment implements GroupedListDataSource,
		DashboardHeader.PollListener, PlanSelectField.PlanSelectListener,
		EditableField.EditableDoneFieldListener, EditableField.EditableNextFieldListener,
		AbsListView.OnScrollListener,
		ToggleField.ToggleFieldChangedListener {
	/**
	 * Title bar widgets. editButton doubles as the Save button while editing, and it is disabled
	 * and greyed out while a poll or save feedback request is running.
	 */
	private TextView titleView;
	private Button editButton;
	private Button cancelButton;

	/**
	 * Equipment row reread from the database by initializeFromEquipment. The configuration, plan
	 * selection and save code all dereference it, so it has to be loaded before any of them runs.
	 */
	private Lateral lateral;
	/**
	 * Last configuration read for the lateral's driver. It is only assigned when the lateral has
	 * both a driver and a plan id.
	 */
	private Configuration config;
	private EquipmentHistory equipmentHistory;
	/**
	 * Identifies the lateral. It is set by the constructor or restored from saved state in
	 * onCreate, and it is matched against the id arrays carried by the update and delete
	 * broadcasts.
	 */
	private long equipmentId;
	/**
	 * Passed to dashboardHeader.update so that a failed poll stays visible across reloads. It is
	 * cleared whenever a poll or a save starts.
	 */
	private boolean isInPollError;
	/**
	 * Guards refreshData so that at most one EquipmentOperation from this fragment is queued at a
	 * time. It is reset in that operation's finish.
	 */
	private boolean isRunningRefresh;
	/**
	 * True while fields are in edit mode. The update and configuration broadcasts and the timed
	 * refresh are ignored while it is set, so incoming data cannot overwrite unsaved input.
	 */
	private boolean isEditing;
	/**
	 * Cursor over the local equipment_history table, ordered by its order column. runQuery
	 * replaces it and onDestroy closes it. It stays null until the first history page has been
	 * parsed, which is why the list code checks it before use.
	 */
	private Cursor cursor;
	/**
	 * Filled once in getHeaderView, in the order plan, direction, water, speed/depth, service
	 * stop, chemigation, accessory 1, accessory 2. Next-field navigation and validation walk the
	 * fields in this order.
	 */
	private final List<EditableField> editableFields = new LinkedList<EditableField>();

	//header
	private DashboardHeader dashboardHeader;
	/**
	 * Inflated lazily on the first getHeaderView call for section 0. Its null check also keeps the
	 * field setup and the editableFields additions from running twice.
	 */
	private View headerView;
	private LateralView lateralView;
	private InfoField statusField;
	private InfoField positionField;
	private InfoField durationField;
	private PlanSelectField planField;
	private DirectionSelectField directionField;
	private SpeedDepthField speedDepthField;
	private ToggleField waterField;
    private ToggleField chemigationField;
    private ToggleField accessory1Field;
    private ToggleField accessory2Field;
	private NumberField pressureField;
	private NumberField flowField;
    private ServiceStopField serviceStopField;
	/**
	 * Plain text views for the voltage and temperature readings and their units. They are not
	 * editable, so they are not in editableFields.
	 */
	private TextView voltageValueField;
	private TextView temperatureValueField;
	private TextView voltageUOMField;
	private TextView temperatureUOMField;

    /**
     * Names of toggles that may only be on while water is on. The set stays empty until a
     * configuration is read, so no water dependency is enforced before then.
     */
    private Set<String> requiresWaterFields = Collections.emptySet();

    //history logging
    private boolean hasMoreHistory = true;
    /**
     * Switches on a verbose warning-level trace of the paging decisions in onScroll and
     * getHistoryRecords. It only adds log output and does not change which requests are made.
     */
    private boolean useHistoryLogging = false;
    /**
     * Set when a history request is queued. It is cleared on each exit of the chain: a failed
     * response, a messaging error, or the end of the main-queue step. Scroll events therefore
     * cannot queue overlapping page requests.
     */
    private boolean isFetching = false;
    /**
     * Sent as numRecords, so each page asks the server for 5 history records.
     */
    final int HISTORY_RECORDS_REQUEST_SIZE = 5;

	/**
	 * Reloads the header when a detail-update broadcast lists this lateral. The id array is
	 * searched with binarySearch, so a match is only found if the sender's array is sorted
	 * ascending. The reload is skipped while editing, and also while the header is polling.
	 */
	private final BroadcastReceiver equipmentUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded() && !isDetached() && !isEditing) {
				if (Arrays.binarySearch(intent.getLongArrayExtra("equipment"), equipmentId) >= 0) {
					if (dashboardHeader == null || !dashboardHeader.isPolling()) {
						// Reassigns the current adapter so that the list redraws before the header
						// fields are refilled from the database.
						setListAdapter(getListAdapter());
						initializeFromEquipment();
					}
				}
			}
		}
	};

	/**
	 * Pops this fragment off the back stack when a delete broadcast includes this lateral. It uses
	 * the same sorted-array search as equipmentUpdate and, unlike it, still acts while the user is
	 * editing.
	 */
	private final BroadcastReceiver equipmentDelete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded() && !isDetached()) {
				if (Arrays.binarySearch(intent.getLongArrayExtra("equipment"), equipmentId) >= 0) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		}
	};

	/**
	 * Reapplies plan permissions and field availability when configurations change. It is skipped
	 * while editing, because resetting permissions would change field states in the middle of an
	 * edit.
	 */
	private final BroadcastReceiver configurationUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded() && !isDetached()) {
				if (!isEditing) {
					initializeFromConfiguration();
				}
			}
		}
	};

	/**
	 * Queues a network EquipmentOperation for this lateral on each refresh-timer broadcast.
	 * onResume and pollComplete also call it directly with an empty intent, which works because
	 * the intent is never read.
	 */
	private final BroadcastReceiver refreshData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isRunningRefresh && !isEditing) {
				if (dashboardHeader == null || !dashboardHeader.isPolling()) {
					isRunningRefresh = true;
					OperationQueue.getNetworkQueue().addOperation(new EquipmentOperation(equipmentId, getActivity()) {
						@Override
						public void finish() {
							// super.finish runs first, and only then is the flag cleared, so the
							// next tick may queue another refresh.
							super.finish();
							isRunningRefresh = false;
						}
					});
				}
			}
		}
	};


	/**
	 * The framework re-creates fragments through this no-argument constructor. In that case
	 * equipmentId is restored from the saved state in onCreate.
	 */
	public LateralDashboardFragment() {
		super();
	}

	/**
	 * Used when opening the dashboard for a known lateral. The id is not placed in the fragment
	 * arguments, so onSaveInstanceState is what preserves it across re-creation.
	 */
	public LateralDashboardFragment(long equipmentId) {
		this.equipmentId = equipmentId;
	}

    /**
     * Requests the next history page once the last visible position reaches the second-to-last
     * item or beyond. Example: with 8 items in total, first visible 1 and 6 visible, 7 >= 7
     * triggers a fetch. The paging key is the event_id of the last cursor row. getHistoryRecords
     * itself drops the call while a fetch is running or when no more history exists, so repeated
     * scroll events do not queue duplicate requests.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if(useHistoryLogging) {
            Log.w(getClass().getName(),"==============================");
            Log.w(getClass().getName(), "total items: " + String.valueOf(totalItemCount));
            Log.w(getClass().getName(), "visible items: " + String.valueOf(visibleItemCount));
            Log.w(getClass().getName(), "first visible item: " + String.valueOf(firstVisibleItem));
            if(view.getAdapter() != null)
                Log.w(getClass().getName(), "adapter count: " + String.valueOf(view.getAdapter().getCount()));
        }

        int cntr;
        cntr = visibleItemCount + firstVisibleItem;
        if(cntr >= (totalItemCount - 1))
        {
            if(useHistoryLogging)
                Log.w(getClass().getName(),"hitting end of list");
            // With no cursor, or an empty one, there is no last event id to page from, so nothing
            // is requested here. The first page is requested by onCreateView instead.
            if(cursor != null && cursor.getCount() > 0) {

                // This moves the shared cursor. getCellView and getItemId reposition it with
                // moveToPosition before reading, so the position left here does not affect them.
                cursor.moveToLast();
                long addEventId = cursor.getLong(cursor.getColumnIndex("event_id"));
                if(useHistoryLogging)
                    Log.w(getClass().getName(), "calling to get additional history records with event_id: " + addEventId);
                getHistoryRecords(equipmentId, addEventId);
            } else if(useHistoryLogging)
                Log.w(getClass().getName(), "cursor is null or count is zero");
        } else if(useHistoryLogging)
            Log.w(getClass().getName(), "not at end of list");
    }

    /**
     * Required by OnScrollListener. Paging reacts only to the positions reported in onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

	/**
	 * Restores the lateral id after re-creation, when the no-argument constructor left it at zero.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			equipmentId = savedInstanceState.getLong("equipmentId");
		}
	}

	/**
	 * Saves the id so that onCreate can restore it, because it is not kept in the fragment
	 * arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putLong("equipmentId", equipmentId);
		}
	}

	/**
	 * Builds the list and the title bar, then clears the locally stored history and requests the
	 * first page. Each new view therefore starts from page one rather than from rows left by an
	 * earlier dashboard.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nav_list, container, false);

		ListView list = (ListView)view.findViewById(android.R.id.list);
		// Transparent cache colours let the list background show through while the list scrolls.
		list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		list.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));
        list.setOnScrollListener(this);

		//setup titlebar
		TitleBar titleBar = (TitleBar)view.findViewById(R.id.title_bar);

		// The title starts empty and is filled with the lateral's title by
		// initializeFromEquipment.
		titleView = titleBar.setTitle("");

		// One button serves as both Edit and Save. editOrSave decides which action to take from
		// isEditing.
		editButton = titleBar.setRightButton(getString(R.string.edit), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editOrSave();
			}
		});

		cancelButton = titleBar.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
			}
		});
		// Cancel stays hidden until editing starts. INVISIBLE keeps its space in the title bar, so
		// the title does not shift when it appears.
		cancelButton.setVisibility(View.INVISIBLE);

        //clear the stored history records
        SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
        EquipmentHistoryDAO ehd = new EquipmentHistoryDAO();

        ehd.delete(db);
        Log.i(getClass().getName(), "deleted history records");

        //load the first set of history records
        hasMoreHistory = true;
        // hasMoreHistory is reset just above so that the guard in getHistoryRecords lets this
        // request through. A startId of 0 marks the request as the first page.
        getHistoryRecords(equipmentId, 0);

		return view;
	}

    /**
     * Fetches one page of history through three queued stages. The network queue sends the
     * request, the parser queue handles the JSON, and the main queue requeries the cursor and
     * decides whether more pages exist. isFetching is set here and cleared by whichever stage ends
     * the chain, so at most one page is in flight at a time.
     */
    private void getHistoryRecords(final long equipId, final long startId)
    {

        if(hasMoreHistory && !isFetching)
        {
            isFetching = true;
            if(useHistoryLogging)
                Log.w(getClass().getName(),"fetching next set of history records");
            OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity()) {
                @Override
                public void main() throws OperationException {
                    Map<String, Object> params = new HashMap<String, Object>();

                    // All parameters are sent as strings. Example: a later page for lateral 42
                    // after event 900 sends id=42, numRecords=5 and startId=900, while the first
                    // page omits startId.
                    params.put("id", String.valueOf(equipId));
                    params.put("numRecords", String.valueOf(HISTORY_RECORDS_REQUEST_SIZE));
                    if (startId > 0) {//after the first call, the last event id must be supplied
                        params.put("startId", String.valueOf(startId));
                        if(useHistoryLogging)
                            Log.w(getClass().getName(), "getting additional history records starting after: " + startId);
                    }
                    else if(useHistoryLogging)
                        Log.w(getClass().getName(),"getting initial history records.");

                    try {
                        // This runs on the network queue, so the blocking GET does not hold up the
                        // UI.
                        final Response response = Connection.get("equipment/history", params, getActivity());
                        if (response != null && response.isSuccess()) {

                            // The parser is only queued for a successful response. Its finish hook
                            // chains the UI step, so the cursor is requeried only after parsing
                            // has completed.
                            OperationQueue.getParserQueue().addOperation(new EquipmentHistoryParser((JSONObject)response.getData(), getActivity()){
                                @Override
                                public void finish() {
                                    super.finish();
                                    OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {
                                        @Override
                                        public void main() throws OperationException {
                                            // Falls back to the old cursor size if the response
                                            // has no readable total. If rows are already loaded, a
                                            // missing total therefore reads as more records
                                            // remaining.
                                            int totalHistoryRecords = (cursor == null ? 0 : cursor.getCount());
                                            try
                                            {
                                                // Treated below as the number of records still left
                                                // on the server: any positive value keeps paging
                                                // enabled.
                                                totalHistoryRecords = JSONUtils.getInt((JSONObject)response.getData(), "total");
                                            }
                                            catch(Exception e)
                                            {
                                                Log.e(getClass().getName(), "Exception getting total history count: " + e.getMessage(), e);
                                            }
                                            Log.i(getClass().getName(), "parsed history data: " + response.getData());

                                            if(useHistoryLogging)
                                                Log.w(getClass().getName(),"total api history records: " + totalHistoryRecords);
                                            // runQuery replaces the cursor and adapter, so from
                                            // here on the cursor is non-null and counts every
                                            // stored row.
                                            runQuery();
                                            if(useHistoryLogging)
                                                Log.w(getClass().getName(),"total cursor history records: " + cursor.getCount());
                                            // On the first page an empty table ends paging
                                            // whatever the total says; on later pages only the
                                            // total decides. Example: a first call storing 5 rows
                                            // with total 12 keeps hasMoreHistory true, so the
                                            // spinner row is shown. A later call with total 0
                                            // replaces the spinner with nothing.
                                            if(startId == 0){ // first call
                                                if(cursor.getCount() == 0) {
                                                    if(useHistoryLogging)
                                                        Log.w(getClass().getName(),"first call, no records.");
                                                    hasMoreHistory = false;
                                                }
                                                else if(totalHistoryRecords > 0){
                                                    if(useHistoryLogging)
                                                        Log.w(getClass().getName(),"first call, records remaining: " + totalHistoryRecords);
                                                    hasMoreHistory = true;
                                                }
                                                else {
                                                    if(useHistoryLogging)
                                                        Log.w(getClass().getName(),"first call, no records remaining");
                                                    hasMoreHistory = false;
                                                }
                                            }
                                            else {//subsequent call
                                                if(totalHistoryRecords > 0) {
                                                    if(useHistoryLogging)
                                                        Log.w(getClass().getName(),"total records remaining: " + totalHistoryRecords);
                                                    hasMoreHistory = true;
                                                }
                                                else {
                                                    if(useHistoryLogging)
                                                        Log.w(getClass().getName(),"no records remaining");
                                                    hasMoreHistory = false;
                                                }
                                            }
                                            // Cleared only after the cursor and hasMoreHistory
                                            // have been updated, so the next scroll pages from the
                                            // new last row.
                                            isFetching = false;
                                        }
                                    });
                                }
                            });
                        } else {
                            // A null or failed response ends this fetch without changing
                            // hasMoreHistory, so a later scroll can try again.
                            isFetching = false;
                        }
                    } catch (MessagingException e) {
                        // A messaging error is logged and also releases the fetch flag, leaving
                        // paging available for a retry.
                        Log.e(getClass().getName(), "lateral dashboard exception getting history records: " + e.toString(), e);
                        isFetching = false;
                    }
                }

            });
        }
        else
        {
            if(useHistoryLogging)
                Log.w(getClass().getName(), "no more history or currently fetching");
        }
    }

	/**
	 * Switches the title bar and every field between view and edit mode. Entering edit mode only
	 * enables fields whose permissions allow editing; leaving it only touches fields that are
	 * currently editing. Polling is disabled while editing so that a poll refresh cannot replace
	 * the user's input.
	 */
	private void setEditing(boolean editing) {
		if (editing) {
			editButton.setText(getString(R.string.save));
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setText(getString(R.string.edit));
			cancelButton.setVisibility(View.INVISIBLE);
		}

		dashboardHeader.setPollEnabled(!editing);

		for (EditableField field : editableFields) {
			if (editing) {
				if (field.isEditable()) {
					field.setEditing(true);
				}
			} else {
				if (field.isEditing()) {
					field.setEditing(false);
				}
			}
		}
		// Set last, after the fields have changed. The broadcast receivers read this flag to
		// decide whether they may reload.
		isEditing = editing;
	}

	/**
	 * In view mode, starts editing. In edit mode, ends editing and posts all field values to
	 * equipment/options in one request. Without a connection it only shows the not-connected
	 * alert. A progress dialog covers the request and is dismissed on the main queue from finish.
	 */
	private void editOrSave() {
		if (!Connection.canSendMessages(getActivity())) {
			AlertUtils.showNotConnectedAlert(getActivity());

		} else if (isEditing) {
			// Edit mode ends before the request is sent, which also re-enables polling through
			// setEditing.
			setEditing(false);

			if (!Connection.canSendMessages(getActivity())) {
				AlertUtils.showNotConnectedAlert(getActivity());

			}
			final Dialog progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
			progressDialog.show();

			OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity()) {
				@Override
				public void main() throws OperationException {
					// Empty strings stand for an unset plan, plan step, rate or service stop.
					// Toggles are sent as 1 or 0 under each field's own name, so the names set in
					// getHeaderView are the request keys.
					Map<String, Object> params = new HashMap<String, Object>();

					params.put("id", String.valueOf(lateral.getId()));
					if (planField.getPlanId() == null) {
						params.put("planSelect", "");
					} else {
						params.put("planSelect", String.valueOf(planField.getPlanId().longValue()));
					}
					if (planField.getPlanStep() == null) {
						params.put("planStepSelect", "");
					} else {
						params.put("planStepSelect", planField.getPlanStep());
					}
					if (speedDepthField.getSpeedField().getValue() == null) {
						params.put("applicationRate", "");
					} else {
						params.put("applicationRate", String.valueOf(speedDepthField.getSpeedField().getValue().doubleValue()));
					}
					params.put("directionOption", directionField.getDirection());
					params.put(waterField.getName(), (waterField.isOn() ? "1" : "0"));
					params.put(serviceStopField.getAutoRepeatName(), (serviceStopField.isAutoRepeatOn() ? "1" : "0"));
					if (serviceStopField.getValue() == null) {
						params.put("serviceStop", "");
					} else {
						params.put("serviceStop", String.valueOf(serviceStopField.getValue().doubleValue()));
					}
					params.put(chemigationField.getName(), (chemigationField.isOn() ? "1" : "0"));
					params.put(accessory1Field.getName(), (accessory1Field.isOn() ? "1" : "0"));
					params.put(accessory2Field.getName(), (accessory2Field.isOn() ? "1" : "0"));

                    Log.w(getClass().getName(), "/options parameters: ");
                    for(Map.Entry<String, Object> e : params.entrySet())
                        Log.w(getClass().getName(), "Key: " + e.getKey() + "; Value: " + e.getValue());

					try {
						// The post runs on the network queue. Its result is handed to the main
						// queue because handling it touches views.
						final Response response = Connection.post("equipment/options", params, getContext());

						OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {
							@Override
							public void main() throws OperationException {
								try {
									if (response != null && response.isSuccess()) {
										// A successful save returns a function_id, and the header
										// requests feedback for it. As in pollRequested, Edit is
										// then disabled and greyed until pollComplete enables it
										// again.
										long functionId = ((JSONObject)response.getData()).getLong("function_id");
										Log.e(getClass().getName(), "requesting feedback");
										isInPollError = false;
										dashboardHeader.requestFeedback(equipmentId, functionId, getContext());

										setEditing(false);
										editButton.setEnabled(false);
										// The light gray is drawn at alpha 128, about half
										// opacity, to show that the button is disabled.
										editButton.setTextColor(AndroidUtils.getInstance().alpha(getResources().getColor(R.color.lightGray), 128));
									} else {
										// On failure the edits are reverted and the configuration
										// is reapplied. The user then sees the login page on an
										// authentication error, or an error message for anything
										// else, including a null response.
										LateralDashboardFragment.this.cancel();

										if (response != null && response.isAuthenticationError()) {
											AndroidUtils.getInstance().showLoginPage(true, getContext());
										} else {
											AlertUtils.showResponseErrorMessage(response, getString(R.string.there_was_an_error_saving_device_params), getContext());
										}
									}
								} catch (JSONException e) {
									// JSON errors are rethrown as OperationException, the only
									// checked exception main declares.
									throw new OperationException(e);
								}
							}
						});
					} catch (MessagingException e) {
						throw new OperationException(e);
					}
				}

				@Override
				public void finish() {
					OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
						@Override
						public void main() throws OperationException {
							progressDialog.dismiss();
						}
					});
				}
			});
		} else {
			setEditing(true);
		}
	}

	/**
	 * Reverts only the fields that are still editing, leaves edit mode, and then reapplies the
	 * configuration. The last step is needed because onPlanSelected may have changed field
	 * permissions during the edit.
	 */
	private void cancel() {
		for (EditableField field : editableFields) {
			if (field.isEditing()) {
				field.revert();
			}
		}
		setEditing(false);
		initializeFromConfiguration();
	}


	@Override
	public void pollRequested() {
		// Clears any earlier poll error before the header starts a new poll. Edit stays disabled
		// until pollComplete.
		isInPollError = false;
		dashboardHeader.pollEquipment(equipmentId, getActivity());
		editButton.setEnabled(false);
		editButton.setTextColor(AndroidUtils.getInstance().alpha(getResources().getColor(R.color.lightGray), 128));
	}

	/**
	 * Only touches views while the fragment is attached. A refresh is forced through refreshData
	 * so that the lateral is fetched again right after the poll, and the header's error marker is
	 * set afterwards when the poll failed.
	 */
	@Override
	public void pollComplete(boolean success) {
		if (isAdded()) {
			isInPollError = !success;

			editButton.setEnabled(true);
			editButton.setTextColor(getResources().getColor(android.R.color.white));

			// Calls the receiver directly with an empty intent. It still skips the refresh if one
			// is already running or the user is editing.
			refreshData.onReceive(getActivity(), new Intent());

			if (!success) {
				dashboardHeader.setPollError();
			}
		}
	}

	/**
	 * Runs when the user picks another plan in the middle of an edit. Permissions are recomputed
	 * from that plan's editable fields and the driver's available fields. Newly permitted fields
	 * enter edit mode, and fields no longer permitted lose their edits and leave it.
	 */
	@Override
	public void onPlanSelected(Plan plan) {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		// Reads the configuration into a local variable that shadows the config field, so the
		// field keeps its earlier value.
		Configuration config = DAO.getInstance().getDAO(ConfigurationDAO.class).read(lateral.getDriver(), db);

		for (EditableField field : editableFields) {
			field.setPermissions(plan.getEditableFields(), config.getAvailableFields());
			if (field.isEditable() && !field.isEditing()) {
				field.setEditing(true);
			} else if (!field.isEditable() && field.isEditing()) {
				field.revert();
				field.setEditing(false);
			}
		}
	}

    /**
     * The validation result is not used here. An invalid value only raises the alert, and focus
     * stays where it is.
     */
    @Override
    public void onDoneFieldClick(String name) {
        Log.i(getClass().getName(),
                "Values: onDoneFieldClick: name: " + name);
        validateField(name);
    }
	
	/**
	 * Moves to the next editable field only when the current one validates, by invoking that
	 * field's click handler.
	 */
	@Override
	public void onNextFieldClick(String name) {
		boolean isValid = validateField(name);
		if(isValid)
		{
			EditableField field = getNextAvailableField(name);
			if( field != null )
			{
				field.onClick(field);
			}
		}
	}

    /**
     * Only water changes do anything. The speed/depth field learns the new water state, and
     * turning water off switches off each available toggle that the configuration lists as
     * requiring water. Example: with chemigation in requiresWaterFields, turning water off also
     * turns chemigation off and redraws it.
     */
    @Override
    public void onToggleFieldChanged(ToggleField field)
    {
        if(field.getName() == waterField.getName())//field is the water field-check the dependencies
        {
            speedDepthField.setIsWaterOn(field.isOn());
            Log.w("OnToggleFieldChanged", "Field is water field: " + field.isOn());
            if(field.isOn() == false) //water is turned off
            {
                if(requiresWaterFields.contains(chemigationField.getName()) && chemigationField.isAvailable())
                {
                    Log.w("OnToggleFieldChanged", "changing chemigation to false");
                    chemigationField.setOn(false);
                    // invalidate makes the toggle redraw with its new off image.
                    chemigationField.invalidate();
                }

                if(requiresWaterFields.contains(accessory1Field.getName()) && accessory1Field.isAvailable())
                {
                    Log.w("OnToggleFieldChanged", "changing accessory 1 to false");
                    accessory1Field.setOn(false);
                    accessory1Field.invalidate();
                }

                if(requiresWaterFields.contains(accessory2Field.getName()) && accessory2Field.isAvailable())
                {
                    Log.w("OnToggleFieldChanged", "changing accessory 2 to false");
                    accessory2Field.setOn(false);
                    accessory2Field.invalidate();
                }
            }
        }
    }

	/**
	 * Scans editableFields for the named field and returns the first editable field after it,
	 * mapped back to the typed field reference by tag. Non-editable successors are skipped.
	 * Example: after waterField (tag 3), if speedDepthField is not editable but serviceStopField
	 * is, serviceStopField is returned. Null is returned when no editable field follows, for
	 * instance after accessory2Field, which is last in the list.
	 */
	private EditableField getNextAvailableField(String name)
	{
		boolean next = false;
		EditableField field;
        EditableField rtnField = null;
		Iterator<EditableField> iter = editableFields.iterator();
        EditableField firstField = null;
		while (iter.hasNext()) {
            field = iter.next();
            if(firstField == null)
                firstField = field;
			if (field.getName() == name) {
                if(next == false) {
				    next = true;
                }
                else
                    break;
			}
			else if (next == true) {
				if(field.isEditable())
				{
                    //the first field is never returned as the next one
                    if(field.getTag() != firstField.getTag()) {
                        if(field.getTag() == planField.getTag()) {
                            rtnField = planField;
                        }
                        else if(field.getTag() == directionField.getTag()) {
                            rtnField = directionField;
                        }
                        else if(field.getTag() == waterField.getTag()) {
                            rtnField = waterField;
                        }
                        else if(field.getTag() == speedDepthField.getTag()) {
                            rtnField = speedDepthField;
                        }
                        else if(field.getTag() == serviceStopField.getTag()) {
                            rtnField = serviceStopField;
                        }
                        else if(field.getTag() == chemigationField.getTag()) {
                            rtnField = chemigationField;
                        }
                        else if(field.getTag() == accessory1Field.getTag()) {
                            rtnField = accessory1Field;
                        }
                        else if(field.getTag() == accessory2Field.getTag()) {
                            rtnField = accessory2Field;
                        }
                    }
                    break;
				}
			}
		}
		return rtnField;
	}

	/**
	 * Finds the named editable field and checks it. Speed/depth and service stop use their own
	 * isValid. Chemigation and each accessory fail whenever the configuration says they require
	 * water and water is off. Unknown or non-editable names count as valid. Example: with water
	 * off and chemigation in requiresWaterFields, validating chemigation returns false and shows
	 * the chemigation message.
	 */
	private boolean validateField(String name)
	{
		boolean isValid = true;
		EditableField field;
		Iterator<EditableField> iter = editableFields.iterator();
		Log.i(getClass().getName(),
                "Values: validateField: name: " + name);
        EditableField firstField = null;
		String errorMsg = "";
		while (iter.hasNext()) {
			field = iter.next();
            if(firstField == null)
                firstField = field;
			if (field.getName() == name && field.isEditable()) {
                if(field.getTag() == firstField.getTag())//first is always plan name
                {
                }
                else if(field.getTag() == planField.getTag()) {
                    isValid = true;
                }
                else if(field.getTag() == directionField.getTag()) {
                    isValid = true;
                }
                else if(field.getTag() == waterField.getTag()) {
                    isValid = true;
                }
                else if(field.getTag() == speedDepthField.getTag()) {
                    isValid = speedDepthField.isValid();
                    // Segment 0 is speed and any other segment is depth. The message is chosen
                    // either way, but it is only shown when isValid is false.
                    if(speedDepthField.getSelectedSegementIndex() == 0)
                        errorMsg = getString(R.string.speed_value_invalid);
                    else
                        errorMsg = getString(R.string.depth_value_invalid);
                }
                else if(field.getTag() == serviceStopField.getTag()) {
                    isValid = serviceStopField.isValid();
                    errorMsg = getString(R.string.stop_position_value_invalid);
                }
                else if(field.getTag() == chemigationField.getTag()) {
                    if(requiresWaterFields.contains(chemigationField.getName()) )
                    {
                        if(!waterField.isOn()) {
                                isValid = false;
                                errorMsg = getString(R.string.water_must_be_on_to_turn_on_chemigation);
                        }
                    }
                    else
                    {
                        isValid = true;
                    }
                }
                else if(field.getTag() == accessory1Field.getTag()) {
                    if(requiresWaterFields.contains(accessory1Field.getName()))
                    {
                        if(!waterField.isOn()) {
                            isValid = false;
                            errorMsg = getString(R.string.water_must_be_on_to_turn_on_accessory1);
                        }
                    }
                    else
                    {
                        isValid = true;
                    }
                }
                else if(field.getTag() == accessory2Field.getTag()) {
                    if(requiresWaterFields.contains(accessory2Field.getName()))
                    {
                        if(!waterField.isOn()) {
                            isValid = false;
                            errorMsg = getString(R.string.water_must_be_on_to_turn_on_accessory2);
                        }
                    }
                    else
                    {
                        isValid = true;
                    }
                }
                else {
                    isValid = true;
                }
				break;
			}
		}
		// The alert appears only on failure. errorMsg is set by every branch that can return
		// false.
		if(!isValid)
			validationAlert(errorMsg);
		return isValid;
	}
	
	/**
	 * Shows a non-cancellable dialog whose only button, Ok, just closes it, so the user has to
	 * acknowledge the error.
	 */
	private void validationAlert(String msg)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setMessage(msg);
		ad.setCancelable(false);
		ad.setPositiveButton("Ok", null);
		ad.create();
		ad.show();
	}

	/**
	 * Makes sure an adapter exists and registers the four receivers for the resumed period. It
	 * then triggers an immediate refresh instead of waiting for the next timer broadcast.
	 */
	@Override
	public void onResume() {
		super.onResume();

		setListAdapter(getListAdapter() == null ? new GroupedListAdapter(this) : getListAdapter());

		getActivity().registerReceiver(equipmentUpdate, new IntentFilter("EQUIPMENT_DETAIL_UPDATE"));
		getActivity().registerReceiver(equipmentDelete, new IntentFilter("EQUIPMENT_DELETE"));
		getActivity().registerReceiver(configurationUpdate, new IntentFilter("CONFIGURATION_UPDATE"));
		getActivity().registerReceiver(refreshData, new IntentFilter("REFRESH_TIMER_FIRE"));
		refreshData.onReceive(getActivity(), new Intent());
	}

	/**
	 * Unregisters exactly the receivers registered in onResume, keeping the pairs balanced, and
	 * stops any header polling while the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		getActivity().unregisterReceiver(equipmentUpdate);
		getActivity().unregisterReceiver(equipmentDelete);
		getActivity().unregisterReceiver(configurationUpdate);
		getActivity().unregisterReceiver(refreshData);

		if (dashboardHeader != null) {
			dashboardHeader.stopPolling();
		}
	}

	/**
	 * Closes the history cursor and sets it to null, so later list callbacks treat history as
	 * absent.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}

	/**
	 * Only positive ids open the history detail. getItemId returns 0 for the spinner and
	 * no-records rows, so those rows do nothing.
	 */
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		if (id > 0)
			AndroidUtils.getInstance().pushFragment(getFragmentManager(),
                    R.id.realtabcontent, this, new EquipmentHistoryFragment(id, equipmentId, "lateral"));
	}


	/**
	 * Closes the previous cursor before opening a new one over the whole equipment_history table.
	 * The order column is quoted because ORDER is an SQL keyword. Setting the adapter afterwards
	 * makes the list pick up the new cursor.
	 */
	private void runQuery() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());

		cursor = db.query("equipment_history", null, null, null, null, null, "\"order\"");

		setListAdapter(getListAdapter() == null ? new GroupedListAdapter(this) : getListAdapter());
	}


	// Grouped List Adapter Data Source
	@Override
	public int getNumberOfSections() {
		// Section 0 holds the dashboard header and section 1 holds the history.
		return 2;
	}

	@Override
	public int getNumberOfRows(int section) {
		// Section 0 has one placeholder row. History shows a single row, either the spinner or the
		// no-records message, while nothing is loaded; otherwise it shows one row per record, plus
		// a trailing spinner while more pages exist. Example: 5 cursor rows with hasMoreHistory
		// true gives 6 rows.
		if (section == 0 || cursor == null || cursor.getCount() == 0){
			return 1;
		}
		else{ return cursor.getCount() + (hasMoreHistory ? 1 : 0); }
	}

	@Override
	public View getHeaderView(int section, View view) {
		// Section 0 builds the whole dashboard on the first call and returns the same view
		// afterwards. Section 1 reuses the view it is given or inflates the history heading.
		if (section == 0) {
			if (headerView == null) {
				headerView = View.inflate(getActivity(), R.layout.lateral_dashboard_header, null);
				dashboardHeader = (DashboardHeader)headerView.findViewById(R.id.dashboardHeaderView);
				dashboardHeader.setPollListener(this);
				lateralView = (LateralView)headerView.findViewById(R.id.lateral);

				statusField = (InfoField)headerView.findViewById(R.id.lateralStatusField);
				statusField.setBackgroundDrawable(Theme.createGrayGradient(4, getActivity()));

				positionField = (InfoField)headerView.findViewById(R.id.lateralPositionField);

				durationField = (InfoField)headerView.findViewById(R.id.lateralDurationField);
				durationField.setBackgroundDrawable(Theme.createGrayGradient(16, getActivity()));

				planField = (PlanSelectField)headerView.findViewById(R.id.lateralPlanField);
				planField.setName("planField");
				planField.setTitle(getString(R.string.select_a_plan));
				planField.setViewBackground(Theme.createGrayGradient(6, getActivity()));
				planField.setEditBackground(Theme.createEditableDrawable(6, getActivity()));
				planField.setListener(this);
                planField.setNextListener(this);

				directionField = (DirectionSelectField)headerView.findViewById(R.id.lateralDirectionField);
                directionField.setName("directionField");
				directionField.setTitle(getString(R.string.select_a_direction));
				directionField.setViewBackground(Theme.createBlackGradient(0, getActivity()));
				directionField.setUnavailableBackground(Theme.createBlackGradient(0, 179, getActivity()));
				directionField.setAsLateral();
                directionField.setNextListener(this);

				speedDepthField = (SpeedDepthField)headerView.findViewById(R.id.lateralSpeedDepthField);
				speedDepthField.setViewBackground(Theme.createGrayGradient(24, getActivity()));
				speedDepthField.setEditBackground(Theme.createEditableDrawable(24, getActivity()));
				speedDepthField.setUnavailableBackground(Theme.createGrayGradient(24, 179, getActivity()));
                speedDepthField.setDoneListener(this);
				speedDepthField.setNextListener(this);

				waterField = (ToggleField)headerView.findViewById(R.id.lateralWaterField);
                // This name is the request key for the water option in editOrSave and is what
                // requiresWaterFields is checked against, so changing it changes both.
                waterField.setName("waterCheckbox");
				waterField.setTitle(getString(R.string.water));
				waterField.setViewBackground(Theme.createBlackGradient(0, getActivity()));
				waterField.setUnavailableBackground(Theme.createBlackGradient(0, 179, getActivity()));
                waterField.setOnImage(R.drawable.flow_selected);
                waterField.setOffImage(R.drawable.flow);
                waterField.setToggleImage(R.drawable.flow_black);
				waterField.setNextListener(this);
                waterField.setChangeListener(this);

				pressureField = (NumberField)headerView.findViewById(R.id.lateralPresureField);
                pressureField.setName("pressureField");
				pressureField.setDecimalPlaces(2);
                pressureField.setDigits(10);
                pressureField.setUnavailableBackground(Theme.createGrayGradient(0, 179, getActivity()));
				pressureField.setPermissions(1);

				flowField = (NumberField)headerView.findViewById(R.id.lateralFlowField);
                flowField.setName("flowField");
				flowField.setViewBackground(Theme.createGrayGradient(24, getActivity()));
				flowField.setUnavailableBackground(Theme.createGrayGradient(24, 179, getActivity()));
				flowField.setDecimalPlaces(2);
				flowField.setDigits(10);
				flowField.setPermissions(1);

				// A display-only header for the service stop block. It uses the same image for on
				// and off and is never added to editableFields.
				ToggleField serviceStopHeader =(ToggleField)headerView.findViewById(R.id.lateralServiceStopHeader);
                serviceStopHeader.setName("serviceStopHeader");
				serviceStopHeader.setOn(false);
				serviceStopHeader.setOffImage(R.drawable.lateral_service_stop);
				serviceStopHeader.setOnImage(R.drawable.lateral_service_stop);
				serviceStopHeader.setBackgroundDrawable(Theme.createBlackGradient(0, getActivity()));
				serviceStopHeader.setPermissions(1);


				serviceStopField = (ServiceStopField)headerView.findViewById(R.id.lateralServiceStopField);
				serviceStopField.setUnavailableBackground(Theme.createGrayGradient(0, 179, getActivity()));
				serviceStopField.setDigits(5);
				serviceStopField.setDecimalPlaces(2);
                serviceStopField.setDoneListener(this);
				serviceStopField.setNextListener(this);

				//set the background for the accessory
				View bottomRightView = headerView.findViewById(R.id.lateralBottomRightView);
				bottomRightView.setBackgroundDrawable(Theme.createGrayGradient(24, getActivity()));


                chemigationField = (ToggleField)headerView.findViewById(R.id.accChemigation);
                // As with water, this name is both the chemigation request key and the entry
                // looked up in requiresWaterFields.
                chemigationField.setName("chemicalCheckbox");
                chemigationField.setTitle(getString(R.string.chemigation));
                chemigationField.setViewBackground(Theme.createBlackGradient(24, getActivity()));
                chemigationField.setUnavailableBackground(Theme.createBlackGradient(24, 179, getActivity()));
                chemigationField.setOnImage(R.drawable.chemigation_selected);
                chemigationField.setOffImage(R.drawable.chemigation);
                chemigationField.setToggleImage(R.drawable.chemigation_black);
                chemigationField.setNextListener(this);
                chemigationField.setDoneListener(this);
                chemigationField.setChangeListener(this);

                accessory1Field = (ToggleField)headerView.findViewById(R.id.accAccessory1);
                accessory1Field.setName("acc1Checkbox");
                accessory1Field.setTitle(getString(R.string.accessory_1));
                accessory1Field.setViewBackground(Theme.createBlackGradient(24, getActivity()));
                accessory1Field.setUnavailableBackground(Theme.createBlackGradient(24, 179, getActivity()));
                accessory1Field.setOnImage(R.drawable.accessory_one_selected);
                accessory1Field.setOffImage(R.drawable.accessory_one);
                accessory1Field.setToggleImage(R.drawable.accessory_one_black);
                accessory1Field.setNextListener(this);
                accessory1Field.setDoneListener(this);
                accessory1Field.setChangeListener(this);


                accessory2Field = (ToggleField)headerView.findViewById(R.id.accAccessory2);
                accessory2Field.setName("acc2Checkbox");
                accessory2Field.setTitle(getString(R.string.accessory_2));
                accessory2Field.setViewBackground(Theme.createBlackGradient(24, getActivity()));
                accessory2Field.setUnavailableBackground(Theme.createBlackGradient(24, 179, getActivity()));
                accessory2Field.setOnImage(R.drawable.accessory_two_selected);
                accessory2Field.setOffImage(R.drawable.accessory_two);
                accessory2Field.setToggleImage(R.drawable.accessory_two_black);
                accessory2Field.setNextListener(this);
                accessory2Field.setDoneListener(this);
                accessory2Field.setChangeListener(this);

				View voltageHeaderView = headerView.findViewById(R.id.voltageHeader);
				voltageHeaderView.setBackgroundDrawable(Theme.createBlackGradient(2, getActivity()));

				View temperatureHeaderView = headerView.findViewById(R.id.temperatureHeader);
				temperatureHeaderView.setBackgroundDrawable(Theme.createBlackGradient(4, getActivity()));

				View voltageDetailsView = headerView.findViewById(R.id.voltageDetailsLayout);
				voltageDetailsView.setBackgroundDrawable(Theme.createGrayGradient(10, getActivity()));

				voltageValueField = (TextView)headerView.findViewById(R.id.voltageValue);
				voltageUOMField = (TextView)headerView.findViewById(R.id.voltageUom);

				View temperatureDetailsView = headerView.findViewById(R.id.temperatureDetailsLayout);
				temperatureDetailsView.setBackgroundDrawable(Theme.createGrayGradient(20, getActivity()));

				temperatureValueField = (TextView)headerView.findViewById(R.id.temperatureValue);
				temperatureUOMField = (TextView)headerView.findViewById(R.id.temperatureUom);


				// Tags 1 to 8 follow the editableFields order. getNextAvailableField and
				// validateField use them to tell the fields apart.
				planField.setTag(Integer.valueOf(1));
				directionField.setTag(Integer.valueOf(2));
				waterField.setTag(Integer.valueOf(3));
				speedDepthField.setTag(Integer.valueOf(4));
				serviceStopField.setTag(Integer.valueOf(5));
				chemigationField.setTag(Integer.valueOf(6));
				accessory1Field.setTag(Integer.valueOf(7));
				accessory2Field.setTag(Integer.valueOf(8));

				editableFields.add(planField);
				editableFields.add(directionField);
				editableFields.add(waterField);
				editableFields.add(speedDepthField);
				editableFields.add(serviceStopField);
                editableFields.add(chemigationField);
                editableFields.add(accessory1Field);
                editableFields.add(accessory2Field);

				// Filled at once so that the header shows data the first time it appears. This
				// call also applies the configuration.
				initializeFromEquipment();
			}
			return headerView;
        }
		else {
			return (view == null ? View.inflate(getActivity(), R.layout.dashboard_history_header, null) : view);
        }
	}


	/**
	 * Reads the lateral from the database, pushes each value into the header widgets, and finishes
	 * by calling initializeFromConfiguration to set permissions. It needs the fields built by
	 * getHeaderView, because it dereferences all of them.
	 */
	private void initializeFromEquipment() {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());

		lateral = (Lateral)DAO.getInstance().getDAO(EquipmentDAO.class).read(equipmentId, db);

		lateralView.configureFromEquipment(lateral);
		lateralView.setDetailLevel(EquipmentView.EquipmentDetailLevel.DETAIL);
		lateralView.setBorderWidth(7);

		titleView.setText(lateral.getTitle());
		dashboardHeader.update(lateral, isInPollError);

		planField.setPlan(lateral.getDriver(), lateral.getPlanId(), lateral.getPlanStepValue());
		statusField.setText(lateral.getSubtitle());
		if (lateral.getPosition() == null) {
			positionField.setText("");
		} else {
			// The position shows at most one decimal and drops trailing zeros. Example: 12.34 with
			// a uom of ft appears as 12.3 ft, and 90.0 appears as 90 ft.
			NumberFormat angleFormat = new DecimalFormat();
			angleFormat.setMaximumFractionDigits(1);
			angleFormat.setMinimumFractionDigits(0);
			positionField.setText(String.format("%s %s", angleFormat.format(lateral.getPosition().doubleValue()), lateral.getPositionUom()));
		}
		durationField.setText(lateral.getDurationDescription(getActivity()));
		directionField.setDirection(lateral.getDirectionOption());
		speedDepthField.setSpeedTitle(getString(R.string.speed_percent));
		speedDepthField.setDepthTitle(String.format("%s (%s)", getString(R.string.depth_to_apply), lateral.getDepthUom()));
        // Depth is reset to 0 in the lateral's depth unit on every reload, while speed is loaded
        // from the lateral's rate and shown in percent.
        speedDepthField.getDepthField().setValue(Double.valueOf(0), lateral.getDepthUom());
        speedDepthField.setDepthConversionFactor(lateral.getDepthConversionFactor());
        speedDepthField.getSpeedField().setValue(lateral.getRate(), "%");
		speedDepthField.setSpeed(lateral.getRate());
		// isWater is a Boolean that may be null. In that case the speed/depth field keeps its
		// previous water state.
		if(lateral.isWater() != null) {
			speedDepthField.setIsWaterOn(lateral.isWater().booleanValue());
		}
        // Engine-driven pumps replace the water toggle's flow images with pump images before the
        // toggle state is set.
        if(lateral.isPumpTypeEngine()) {
            waterField.setOnImage(R.drawable.lateral_pump_selected);
            waterField.setOffImage(R.drawable.lateral_pump);
            waterField.setToggleImage(R.drawable.lateral_pump_black);
        }
		waterField.setOn(lateral.isWater());

		DecimalFormat numberFormat = new DecimalFormat();
		numberFormat.setMaximumFractionDigits(0);

		DataField pressure = lateral.getPressure();
		// Pressure and flow fall back to an empty value and unit when the lateral has no reading.
		if (pressure != null && pressure.getValue() != null) {
            pressureField.setValue(pressure.getValueAsNumber(), String.format(" %s", pressure.getUom()));
		} else {
			pressureField.setValue(null, null);
		}

		DataField flow = lateral.getFlow();
		if (flow != null && flow.getValue() != null) {
            flowField.setValue(flow.getValueAsNumber(), String.format(" %s", flow.getUom()));
		} else {
			flowField.setValue(null, null);
		}

		serviceStopField.setValue(lateral.getServicePosition(), lateral.getServicePositionUom());
		// The service stop field is capped at the lateral's width in meters.
		serviceStopField.setMaxValue((float)lateral.getWidthMeters());
		serviceStopField.setAutoRepeatOn(lateral.getRepeatServiceStop());


		// A missing accessory field shows the toggle as off instead of keeping the previous state.
		if (lateral.getAccessoryField("Chemigation") != null) {
			chemigationField.setOn(lateral.getAccessoryField("Chemigation").getValue());
		} else {
            chemigationField.setOn(false);
		}
        if (lateral.getAccessoryField("Accessory 1") != null) {
            accessory1Field.setOn(lateral.getAccessoryField("Accessory 1").getValue());
        } else {
            accessory1Field.setOn(false);
        }
        if (lateral.getAccessoryField("Accessory 2") != null) {
            accessory2Field.setOn(lateral.getAccessoryField("Accessory 2").getValue());
        } else {
            accessory2Field.setOn(false);
        }

		// A missing reading or value shows the "- - -" placeholder, and a missing unit shows
		// blank.
		if (lateral.getDataField("Voltage") != null) {
			if (lateral.getDataField("Voltage").getValue() != null) {
				voltageValueField.setText(lateral.getDataField("Voltage").getValue());
			} else {
				voltageValueField.setText("- - -");
			}

			if (lateral.getDataField("Voltage").getUom() != null) {
				voltageUOMField.setText(lateral.getDataField("Voltage").getUom());
			} else {
				voltageUOMField.setText("");
			}
		} else {
			voltageValueField.setText("- - -");
			voltageUOMField.setText("");
		}

		if (lateral.getDataField("Temperature") != null) {
			if (lateral.getDataField("Temperature").getValue() != null) {
				temperatureValueField.setText(lateral.getDataField("Temperature").getValue());
			} else {
				temperatureValueField.setText("- - -");
			}

			if (lateral.getDataField("Temperature").getUom() != null) {
				temperatureUOMField.setText(lateral.getDataField("Temperature").getUom());
			} else {
				temperatureUOMField.setText("");
			}
		} else {
			temperatureValueField.setText("- - -");
			temperatureUOMField.setText("");
		}

		// Permissions are applied after the values, so the backgrounds reflect the availability
		// for this lateral's plan.
		initializeFromConfiguration();
	}

	/**
	 * First resets the direction choices and permissions to empty. Only when the lateral has both
	 * a driver and a plan id, and a configuration exists for that driver, does it load the
	 * available directions, available fields and water dependencies. Edit is shown only if the
	 * plan is found in that configuration. Example: a lateral with no plan id ends with Edit
	 * hidden and empty permission sets on every field.
	 */
	private void initializeFromConfiguration() {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());

		directionField.setAvailableDirectionsNames(Collections.EMPTY_LIST);
		directionField.setAvailableDirectionsValues(Collections.EMPTY_LIST);

		Set<String> availableFieldNames = Collections.emptySet();
		Set<String> editableFieldNames = Collections.emptySet();
		boolean editable = false;

		if (lateral.getDriver() != null && lateral.getPlanId() != null) {
			config = DAO.getInstance().getDAO(ConfigurationDAO.class).read(lateral.getDriver(), db);
			if (config != null) {
				Plan plan = config.getPlan(lateral.getPlanId());
				if (plan != null) {
					editable = true;
					editableFieldNames = plan.getEditableFields();
				}

				directionField.setAvailableDirectionsNames(config.getAvailableDirectionsNames());
				directionField.setAvailableDirectionsValues(config.getAvailableDirectionsValues());

				availableFieldNames = config.getAvailableFields();
                // Replaced only when a configuration is found. Otherwise the set from the last
                // configuration, or the initial empty set, stays in force.
                requiresWaterFields = config.getRequiresWaterFields();

				// When the configuration turns a reading off, its value is overwritten with the
				// placeholder; the unit text stays as it was.
				if (!config.getDisplayVoltage()) {
					voltageValueField.setText("- - -");
				}

				if (!config.getDisplayTemperature()) {
					temperatureValueField.setText("- - -");
				}
			}
		}

		if (editable) {
			editButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.INVISIBLE);
		}

		EditableField field;
		Iterator<EditableField> iter = editableFields.iterator();
		while (iter.hasNext()) {
			field = iter.next();
			field.setPermissions(editableFieldNames, availableFieldNames);

			// Available fields use their normal background and unavailable ones their dimmed
			// background, as set up in getHeaderView.
			if (field.isAvailable()) {
				field.setBackgroundDrawable(field.getViewBackground());
			} else {
				field.setBackgroundDrawable(field.getUnavailableBackground());
			}
		}
	}

	/**
	 * Section 0's single row is an invisible placeholder, because the dashboard lives in the
	 * header. History rows are filled from the cursor row. Any row past the cursor is a spinner
	 * while more pages exist, or a no-records cell otherwise. A view passed in is reused without
	 * checking its layout, which relies on getItemViewType giving each kind of row its own type.
	 */
	@Override
	public View getCellView(int section, int row, View view) {
		if (section == 0) {
			view = View.inflate(getActivity(), R.layout.list_cell, null);
			view.setVisibility(View.GONE);

        } else if(cursor != null && row < cursor.getCount()) {
            if (view == null)
                view = View.inflate(getActivity(), R.layout.dashboard_history, null);
            cursor.moveToPosition(row);

            EquipmentHistory equipmentHistory = DAO.getInstance().getDAO(EquipmentHistoryDAO.class).load(cursor);

            // Date and time are formatted in the device locale's short style.
            DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            ((TextView)view.findViewById(R.id.historyDate)).setText(format.format(equipmentHistory.getDate()));
            ((TextView)view.findViewById(R.id.historyStatus)).setText(equipmentHistory.getStatusSummary());
            ((TextView)view.findViewById(R.id.historyDuration)).setText(equipmentHistory.getDurationDescription(getActivity()));
        }
        else {
            // The spinner row itself does not fetch anything; reaching it by scrolling triggers
            // onScroll, which requests the next page.
            if (hasMoreHistory) {
                if (view == null) {
                    view = View.inflate(getActivity(), R.layout.spinner, null);

                    ImageView spinnerView = (ImageView) view.findViewById(R.id.spinner);
                    spinnerView.setMaxWidth(25);
                    spinnerView.setMaxHeight(25);
                    spinnerView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
                }
            }
            else {
                if (view == null) {
                    view = View.inflate(getActivity(), R.layout.list_cell, null);
                    ((TextView) view.findViewById(R.id.cellTitle)).setText(getString(R.string.no_history_records));
                }
            }
        }

        return view;
	}

	@Override
	public int getItemViewType(int section) {
		// Header view types are 0 and 1, kept apart from the row types below.
		return (section == 0 ? 0 : 1);
	}

	@Override
	public int getItemViewType(int section, int row) {
		// Row types are 2 for the placeholder, 3 for a history record, 4 for the spinner and 5 for
		// the no-records cell. Together with the two header types, that makes the six counted by
		// getViewTypeCount.
		return (section == 0 ? 2 : (cursor == null || row >= cursor.getCount() ? (hasMoreHistory ? 4 : 5) : 3));
	}

	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public Object getItem(int section, int row) {
		return (section == 0 ? lateral : equipmentHistory);
	}

	/**
	 * History rows use their event_id, so a row keeps its id as later pages are appended, in line
	 * with hasStableIds. Rows without a record return 0, which onListItemClick ignores.
	 */
	@Override
	public long getItemId(int section, int row) {
		long id;
		if (section == 0) {
			id = equipmentId;
        } else if(cursor != null && row < cursor.getCount()) {
            cursor.moveToPosition(row);
			id = cursor.getLong(cursor.getColumnIndex("event_id"));
        }
        else {
            id = 0;
        }
		return id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEnabled(int section, int row) {
		return true;
	}

	@Override
	public boolean isSelectable(int section, int row) {
		// Only history rows are selectable, and only once at least one record has loaded. The
		// trailing spinner row counts as selectable too, but its id of 0 makes a click do nothing.
		return (section != 0 && cursor != null && cursor.getCount() != 0);

	}

}
