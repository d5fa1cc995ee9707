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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.AndroidLog;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.ConfigurationDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EndGunDAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.dao.EquipmentHistoryDAO;
import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.EndGun;
import com.ellanex.fieldnet.android.model.Plan;
import com.ellanex.fieldnet.android.model.equipment.DataField;
import com.ellanex.fieldnet.android.model.equipment.EquipmentHistory;
import com.ellanex.fieldnet.android.model.equipment.Pivot;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.net.EquipmentOperation;
import com.ellanex.fieldnet.android.operation.parser.EquipmentHistoryParser;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.SlideHolder;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.field.DirectionSelectField;
import com.ellanex.fieldnet.android.view.field.EditableField;
import com.ellanex.fieldnet.android.view.field.EndGunTableField;
import com.ellanex.fieldnet.android.view.field.InfoField;
import com.ellanex.fieldnet.android.view.field.NumberField;
import com.ellanex.fieldnet.android.view.field.PlanSelectField;
import com.ellanex.fieldnet.android.view.field.ServiceStopField;
import com.ellanex.fieldnet.android.view.field.SpeedDepthField;
import com.ellanex.fieldnet.android.view.field.ToggleField;
import com.ellanex.fieldnet.android.view.widget.ColumnLayout;
import com.ellanex.fieldnet.android.view.widget.DashboardHeader;
import com.ellanex.fieldnet.android.view.widget.EquipmentView;
import com.ellanex.fieldnet.android.view.widget.ManualAlignment;
import com.ellanex.fieldnet.android.view.widget.PivotView;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard for one pivot. The list header (section 0) holds the live status and the editable
 * controls, and section 1 lists history rows read from the local equipment_history table. More
 * history is paged in from the server as the list reaches its end.
 */
public class PivotDashboardFragment extends ListFragment implements GroupedListDataSource, DashboardHeader.PollListener,
		PlanSelectField.PlanSelectListener, EditableField.EditableDoneFieldListener, EditableField.EditableNextFieldListener, AbsListView.OnScrollListener, ToggleField.ToggleFieldChangedListener, ManualAlignment.MASelectionListener {

	private Cursor cursor;
	private Pivot pivot;

	private List<EndGun> endGuns;
	private EndGunTableField tableField1;
	private EndGunTableField tableField2;

	
	private DashboardHeader dashboardHeader;
	private PivotView pivotView;
	private InfoField statusField;
	private InfoField positionField;
	private InfoField durationField;
	private PlanSelectField planField;
	private DirectionSelectField directionField;
	private SpeedDepthField speedDepthField;
	private ToggleField waterField;
	private NumberField pressureField;
	private NumberField flowField;
	private ServiceStopField serviceStopField;
	private ToggleField accessory1Field;
	private ToggleField accessory2Field;
	private ToggleField chemigationField;
	private final List<EditableField> editableFields = new LinkedList<EditableField>();
	private TextView voltageValueField;
	private TextView temperatureValueField;
	private ImageView ivEndgun1;
	private View headerView;
	/**
	 * Empty until a configuration is loaded. Until then, no field depends on water.
	 */
	private Set<String> requiresWaterFields = Collections.emptySet();

	private long equipmentId;

	private boolean isEditing;

	private boolean isRunningRefresh;

	private boolean isInPollError;

	private EquipmentHistory equipmentHistory;

	private ManualAlignment manualAlignment;

	private TextView voltageUOMField;

	private TextView temperatureUOMField;

	private Configuration config;

	private SlideHolder mSlideHolder;

	private Button mRightButton;

	private Button cancelButton;

	private TextView tvEditMenu;

	private TextView tvManageEndGun1;

	private TextView tvManageEndGun2;

	private ImageView ivEndgun2;

	private TextView titleView;

	private ImageView mRightMenu;

	private RelativeLayout llDripHelper;

	private TextView tvHelpMsg;

	private Button btnHelpOk;

	private TextView tvEndGunHelp;

	private LinearLayout llEndGunOne;

	private ColumnLayout llEndGunTwo;

	private EndGunTableField tableFieldOne;

	private ImageView ivEndgunOne;

	private ListView list;

	private AndroidUtils androidUtils;

    private View seperator1;

    private View seperator2;

    private boolean hasMoreHistory = true;

    private boolean useHistoryLogging = false;

    private AndroidLog log;

    private boolean isFetching = false;

    /**
     * Page size sent as numRecords with every history request.
     */
    final int HISTORY_RECORDS_REQUEST_SIZE = 5;

    // share of the screen width taken by the slide-out menu
    private double mSlidingRatio = 0.8;

	/**
	 * Used when the framework recreates the fragment. equipmentId is then restored in onCreate.
	 */
	public PivotDashboardFragment() {
		super();
	}
	
	public PivotDashboardFragment(long equipmentId) {
		super();

		this.equipmentId = equipmentId;
	}
	
	private final BroadcastReceiver equipmentUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PivotDashboardFragment.this.isAdded() && !PivotDashboardFragment.this.isDetached()) {
				updateDashboard(intent);
			}
		}
	};

	private final BroadcastReceiver endGunUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PivotDashboardFragment.this.isAdded() && !PivotDashboardFragment.this.isDetached()) {
				updateDashboard(intent);
			}
		}
	};

	private final BroadcastReceiver equipmentDelete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PivotDashboardFragment.this.isAdded() && !PivotDashboardFragment.this.isDetached()) {
				// Arrays.binarySearch requires the "equipment" array to be sorted ascending. Any
				// index of 0 or more means this pivot is in it.
				if (Arrays.binarySearch(intent.getLongArrayExtra("equipment"), equipmentId) >= 0) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		}
	};
	
	private final BroadcastReceiver configurationUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PivotDashboardFragment.this.isAdded() && !PivotDashboardFragment.this.isDetached()) {
				// Skipped while editing, since reinitializing would overwrite unsaved values.
				if (!isEditing) {
					initDashBoard();
					initializeFromConfiguration();
				}
			}
		}
	};

	/**
	 * Also invoked directly from onResume and pollComplete with an empty intent. isRunningRefresh
	 * allows one refresh at a time and is cleared in finish.
	 */
	private final BroadcastReceiver refreshData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isRunningRefresh && !isEditing) {
				// No refresh while the header is polling.
				if (dashboardHeader == null || !dashboardHeader.isPolling()) {
					isRunningRefresh = true;

					OperationQueue.getNetworkQueue().addOperation(new EquipmentOperation(equipmentId, getActivity()) {
						@Override
						public void finish() {
							super.finish();

							isRunningRefresh = false;
						}
					});
				}
			}
		}
	};

    private void updateDashboard(Intent intent) {
        // Same sorted-array rule as for deletes. Refreshes are skipped while editing or polling.
        if (!isEditing && Arrays.binarySearch(intent.getLongArrayExtra("equipment"), equipmentId) >= 0) {
            if (dashboardHeader == null || !dashboardHeader.isPolling()) {
                initDashBoard();
                initializeFromEquipment();
                setListAdapter(getListAdapter());
            }
        }
    }

    @Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        log.w("==============================");
        log.w("total items: " + String.valueOf(totalItemCount));
        log.w("visible items: " + String.valueOf(visibleItemCount));
        log.w("first visible item: " + String.valueOf(firstVisibleItem));

        if (view.getAdapter() != null) {
            log.w("adapter count: " + String.valueOf(view.getAdapter().getCount()));
        }
        // if we're at the bottom or one from the bottom, load the next set of records
        int cntr = visibleItemCount + firstVisibleItem;
        // Fires when the last visible row is the final row or the one before it. For example,
        // first 3 and visible 5 give 8, which triggers at total 9. This runs on every scroll
        // callback, so the isFetching guard in getHistoryRecords keeps it to one request at a
        // time.
        if (cntr >= totalItemCount - 1) {
            if (this.useHistoryLogging) {
                Log.w(this.getClass().getName(), "hitting end of list");
            }

            // grab the last event_id in the table and make the next api call

            if (this.cursor != null && this.cursor.getCount() > 0) {
                // The cursor is sorted by "order", so its last row is the oldest loaded event, and
                // that event_id becomes startId for the next page.
                this.cursor.moveToLast();
                long addEventId = this.cursor.getLong(this.cursor.getColumnIndex("event_id"));

                log.w("calling to get additional history records with event_id: " + addEventId);
                this.getHistoryRecords(this.equipmentId, addEventId);
            } else {
                log.w("cursor is null or count is zero");
            }
        } else {
            log.w("not at end of list");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // not used
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Restores the id saved in onSaveInstanceState. The no-argument constructor leaves it at
		// 0.
		if (savedInstanceState != null) {
			equipmentId = savedInstanceState.getLong("equipmentId");
		}

        this.log = AndroidLog.getInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putLong("equipmentId", equipmentId);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pivot_dashboard, container, false);
		list = (ListView) view.findViewById(android.R.id.list);
		list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		list.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));
        list.setOnScrollListener(this);

		 LinearLayout llMenu = (LinearLayout) view.findViewById(R.id.llMenu);

		    if (isTablet()) {
		        mSlidingRatio = 0.7;
            }
            // The menu width is the screen width times the ratio. For example, 1080 px times 0.8
            // gives 864 px on a phone, and 1600 px times 0.7 gives 1120 px on a tablet.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (AndroidUtils.getInstance().getScreenWidth(getActivity()) * mSlidingRatio),
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            llMenu.setLayoutParams(params);

	        mSlideHolder = (SlideHolder) view.findViewById(R.id.slideHolder);
	        mSlideHolder.setDirection(-1);
	        initMenu(view);
	        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
	        RelativeLayout rlRightMenu = titleBar.setEditMenu(getResources().getString(
	                R.string.save));

	        titleView = titleBar.setTitle("");

	        mRightMenu = (ImageView) rlRightMenu.getChildAt(0);
	        mRightMenu.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
					// The slide menu opens only once hasEndGunsVisited is true. hideShowCaseView
					// stores the END_GUNS preference.
					if (AndroidUtils.getInstance().hasEndGunsVisited(getActivity()))
						mSlideHolder.toggle();
				}
	        });
	        mRightButton = (Button) rlRightMenu.getChildAt(1);
	        mRightButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					save();
				}
			});
	        mRightButton.setVisibility(View.GONE);
	        cancelButton = titleBar.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					cancel();
				}
			});
	        cancelButton.setVisibility(View.INVISIBLE);
	        
	        llDripHelper = (RelativeLayout) view.findViewById(R.id.llDripHelper);
	        tvHelpMsg = (TextView) view.findViewById(R.id.tvHelpMsg);
			btnHelpOk = (Button) view.findViewById(R.id.btnHelpOk);
			tvEndGunHelp = (TextView) view.findViewById(R.id.tvEndGunsHelp);
			btnHelpOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideShowCaseView();
				}
			});
			
			androidUtils = AndroidUtils.getInstance();
			if (!androidUtils.hasEndGunsVisited(getActivity())) {
				displayShowCaseView();
			} else {
				hideShowCaseView();
			}

			// make sure to clear out the equipment history table
			SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
            final EquipmentHistoryDAO ehd = new EquipmentHistoryDAO();
            ehd.delete(db);

			initDashBoard();

            // we'll call out via the API and load up the first n records
            this.hasMoreHistory = true; // default to true for first call
            // startId 0 sends no startId parameter, which requests the first page.
            getHistoryRecords(this.equipmentId, 0);

		return view;
	}

	private void displayShowCaseView() {
		// Position the help overlay for tablet or phone layouts
		if (isTablet()) {

			FrameLayout.LayoutParams rlparams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			rlparams.setMargins(
					0,
					0,
					(int) AndroidUtils.getInstance().convertPixelsToDp(-40,
							getActivity()), 0);
			llDripHelper.setLayoutParams(rlparams);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, 0, (int) AndroidUtils.getInstance().convertPixelsToDp(100, getActivity()), 0);
			btnHelpOk.setLayoutParams(params);
			
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.RIGHT_OF, R.id.view);
			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params1.setMargins(0, 0, 0, (int) AndroidUtils.getInstance().convertPixelsToDp(100, getActivity()));
			tvEndGunHelp.setLayoutParams(params1);
			
			RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param1.addRule(RelativeLayout.ABOVE, R.id.view);
			param1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.view);
			param1.setMargins(0, 0, (int) AndroidUtils.getInstance().convertPixelsToDp(60, getActivity()), (int) AndroidUtils.getInstance().convertPixelsToDp(200 , getActivity()));
			tvHelpMsg.setLayoutParams(param1);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, (int) AndroidUtils.getInstance().convertPixelsToDp(20, getActivity()), (int) AndroidUtils.getInstance().convertPixelsToDp(320 , getActivity()));
			params.addRule(RelativeLayout.ABOVE, R.id.view);
			params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.view);
			tvHelpMsg.setLayoutParams(params);
		}
		llDripHelper.setVisibility(View.VISIBLE);
		// Stops the slide holder from taking touches while the overlay is visible.
		mSlideHolder.setAllowInterceptTouch(false);
		setListScroll(true);
	}
	
	private void hideShowCaseView() {
		// Records that the overlay was seen, so later visits skip it and the menu can open.
		androidUtils.savePreferences(getActivity(), "END_GUNS", true);
		mSlideHolder.setAllowInterceptTouch(true);
		setListScroll(false);
		llDripHelper.setVisibility(View.GONE);
		// dashboardHeader is null until getHeaderView has first run.
		if (null != dashboardHeader)
			dashboardHeader.setPollClickable(true);
	}

	/**
	 * Returning true from onTouch consumes the event. The list therefore cannot scroll while the
	 * help overlay is up, and false lets touches through again.
	 */
	private void setListScroll(final boolean scroll) {
		list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return scroll;
			}
		});
	}

	/**
	 * Reloads the pivot and its end guns from the database. It needs the menu views from initMenu,
	 * so onCreateView calls initMenu first. The menu shows one "manage" entry per end gun, for 0,
	 * 1 or 2 guns. A new ManualAlignment replaces any previous one.
	 */
	private void initDashBoard() {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
        pivot = (Pivot) DAO.getInstance().getDAO(EquipmentDAO.class).read(equipmentId, db);
        
        final EndGunDAO endGunDAO = DAO.getInstance().getDAO(EndGunDAO.class);
        endGuns = endGunDAO.getEndGuns(equipmentId, db);
        
        titleView.setText(pivot.getTitle());
        if (pivot.getEndGunCount() == 2) {
        	tvManageEndGun1.setVisibility(View.VISIBLE);
        	tvManageEndGun2.setVisibility(View.VISIBLE);
        	seperator1.setVisibility(View.VISIBLE);
        	seperator2.setVisibility(View.VISIBLE);
        } else if (pivot.getEndGunCount() == 1) {
        	tvManageEndGun1.setVisibility(View.VISIBLE);
        	seperator1.setVisibility(View.VISIBLE);
        	tvManageEndGun2.setVisibility(View.GONE);
        	seperator2.setVisibility(View.GONE);
        } else {
        	tvManageEndGun1.setVisibility(View.GONE);
        	tvManageEndGun2.setVisibility(View.GONE);
        	seperator1.setVisibility(View.GONE);
        	seperator2.setVisibility(View.GONE);
        }
        
        manualAlignment = new ManualAlignment(getActivity(), this);
	}

	private void initMenu(View view) {
		tvEditMenu = (TextView) view.findViewById(R.id.tvMenuEdit);
		tvManageEndGun1 = (TextView) view.findViewById(R.id.tvManageEndGun1);
		tvManageEndGun2 = (TextView) view.findViewById(R.id.tvManageEndGun2);
        seperator1 = view.findViewById(R.id.separator1);
        seperator2 = view.findViewById(R.id.separator2);
		
		tvEditMenu.setOnClickListener(menuClickListener);
		tvManageEndGun1.setOnClickListener(menuClickListener);
		tvManageEndGun2.setOnClickListener(menuClickListener);
	}
	
	View.OnClickListener menuClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mSlideHolder.toggle();
			switch (v.getId()) {
			// The slide holder stays disabled through editing until cancel re-enables it via
			// enableRightMenu.
			case R.id.tvMenuEdit:
				mSlideHolder.setEnabled(false);
				setEditing(true);
				break;
			case R.id.tvManageEndGun1:
				showEndGunTables(1);
				break;
			case R.id.tvManageEndGun2:
				showEndGunTables(2);
				break;
			default:
				break;
			}
			
		}
	};
	
	private void showEndGunTables(int endgunNo) {
		androidUtils.pushFragment(getFragmentManager(), R.id.realtabcontent, this, new ManageEndGunTable(equipmentId, endgunNo, true));
	}
	
	/**
	 * The answer comes from a string resource, so resource qualifiers choose the layout.
	 * parseBoolean gives false for anything other than "true", ignoring case.
	 */
	private boolean isTablet() {
		return Boolean.parseBoolean(getResources().getString(
				R.string.IsTablet));
	}

    /**
     * Parameters are sent as strings. The parsed page is stored on the parser queue, and the list
     * is then requeried and the paging flags updated on the main queue.
     */
    private void getHistoryRecords(final long equipId, final long startId) {

        if (this.hasMoreHistory && !this.isFetching) {

            this.isFetching  = true;

            log.w("fetching next set of history records");

            OperationQueue.getNetworkQueue().addOperation(new Operation(this.getActivity()) {
                @Override
                public void main() throws OperationException {

                    final Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", String.valueOf(equipId));
                    params.put("numRecords", String.valueOf(HISTORY_RECORDS_REQUEST_SIZE));

                    if (startId > 0) {
                        params.put("startId", String.valueOf(startId));

                        PivotDashboardFragment.this.log.w("getting additional history records starting after: " + startId);
                    } else {
                        PivotDashboardFragment.this.log.w("getting initial history records.");
                    }

                    try {
                        final Response response = Connection.get("equipment/history", params, getActivity());

                        if (response != null && response.isSuccess()) {

                            OperationQueue.getParserQueue().addOperation(new EquipmentHistoryParser((JSONObject) response.getData(), getActivity()) {
                                @Override
                                public void finish() {
                                    super.finish();

                                    // set hasMoreHistory depending on the remaining total history records in the response...

                                    OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {
                                        @Override
                                        public void main() throws OperationException {

                                            // Starts as the row count of the cursor from before
                                            // this page was stored (0 on the very first call), and
                                            // is only kept if the response has no readable
                                            // "total".
                                            int totalHistoryRecords    = (cursor == null) ? 0 : cursor.getCount();

                                            try {
                                                totalHistoryRecords = JSONUtils.getInt((JSONObject) response.getData(), "total");
                                            } catch (Exception e) {
                                                Log.e(this.getClass().getName(), "Exception getting total history count: " + e.getMessage(), e);
                                            }


                                            Log.i(this.getClass().getName(), "parsed history data: " + response.getData());

                                            if (useHistoryLogging) {
                                                Log.w(this.getClass().getName(), "total api history records: " + totalHistoryRecords);
                                            }

                                            // now run the query to see if there are any records

                                            runQuery();

                                            if (useHistoryLogging) {
                                                Log.w(this.getClass().getName(), "total cursor history records: " + cursor.getCount());
                                            }

                                            // startId 0 marks the first page. With an empty table,
                                            // paging stops whatever "total" says; after that,
                                            // paging goes on only while "total" is above zero.
                                            if (startId == 0) {
                                                // This is the first call made.
                                                if (cursor.getCount() == 0) {
                                                    if (useHistoryLogging) {
                                                        Log.w(this.getClass().getName(), "first call, no records.");
                                                    }

                                                    // first call and no records - set hasMoreHistory = false
                                                    hasMoreHistory = false;
                                                } else if (totalHistoryRecords > 0) {
                                                    // first call with records and a remaining count > 0 - set hasMoreHistory = true
                                                    if (useHistoryLogging) {
                                                        Log.w(this.getClass().getName(), "first call, records remaining: " + totalHistoryRecords);
                                                    }

                                                    hasMoreHistory = true;
                                                } else {
                                                    if (useHistoryLogging) {
                                                        Log.w(this.getClass().getName(), "first call, no records remaining");
                                                    }

                                                    // first call with records and NO remaining count - set hasMoreHistory = false
                                                    hasMoreHistory = false;
                                                }
                                            } else {
                                                // this is a subsequent call, only hasMoreHistory if there was something to return.
                                                if (totalHistoryRecords > 0) {
                                                    if (useHistoryLogging) {
                                                        Log.w(this.getClass().getName(), "total records remaining: " + totalHistoryRecords);
                                                    }

                                                    hasMoreHistory = true;
                                                } else {
                                                    if (useHistoryLogging) {
                                                        Log.w(this.getClass().getName(), "no records remaining");
                                                    }

                                                    hasMoreHistory = false;
                                                }
                                            }

                                            if (useHistoryLogging) {
                                                Log.w(this.getClass().getName(), "Setting fetching flag back to false.");
                                            }
                                            // Cleared only here, after a page has been parsed and
                                            // requeried. Until then, every further call to
                                            // getHistoryRecords returns early.
                                            isFetching = false;
                                        }
                                    });
                                }
                            });
                        } else {
                            isFetching = false;
                        }
                    } catch (MessagingException e) {
                        Log.e(this.getClass().getName(), "pivot dashboard exception getting history records: " + e.toString(), e);
                        isFetching = false;
                    }
                }
            });
        } else {
            log.w("no more history or currently fetching");
        }
	}
	
	/**
	 * Only editable fields enter edit mode, and only fields already editing leave it. Polling is
	 * off while editing. isEditing is set last, and the broadcast receivers check it to avoid
	 * reloading over unsaved edits.
	 */
	private void setEditing(boolean editing) {
		if (editing) {
			cancelButton.setVisibility(View.VISIBLE);
			mRightButton.setVisibility(View.VISIBLE);
			mRightMenu.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.INVISIBLE);
			mRightButton.setVisibility(View.GONE);
			mRightMenu.setVisibility(View.VISIBLE);
		}
		dashboardHeader.setPollEnabled(!editing);
		
		tableField1.setEditing(editing);
		tableField2.setEditing(editing);
		tableFieldOne.setEditing(editing);
		
		for (EditableField field : editableFields) {
			if (editing) {
				if (field.isEditable()) {
					field.setEditing(true);
				}
			} else if (field.isEditing()) {
				field.setEditing(false);
			}
		}

		isEditing = editing;
	}
	
	@Override
	public void onManualSelected(final String accepted) {
		saveManualAlignment(accepted);
	}
	
	private void saveManualAlignment(final String accepted) {
		// When offline, only the alert is shown; no dialog and no request.
		if (!Connection.canSendMessages(getActivity())) {
			AlertUtils.showNotConnectedAlert(getActivity());
			return;
		}
		
		final Dialog progressDialog = androidUtils.createProgressDialog(getActivity());
		progressDialog.show();
		final OperationQueue netQueue = OperationQueue.getNetworkQueue();
		final OperationQueue mainQueue = OperationQueue.getMainQueue();
		netQueue.addOperation(new Operation(getActivity()) {
			
			@Override
			public void main() throws OperationException {
				
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("id", String.valueOf(pivot.getId()));
				params.put("accepted", accepted);
				// A network error leaves the response null, which is reported like a failed reply.
				Response posted = null;
				try {
					posted = Connection.post("equipment/manual-alignment", params, getContext());
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				final Response response = posted;
				mainQueue.addOperation(new Operation(getActivity()) {
					@Override
					public void main() throws OperationException {
						if (response != null && response.isSuccess()) {
							PivotDashboardFragment.this.log.w("Manual Alignment success...");
							
						} else {
							// A failed manual alignment reverts all pending edits before
							// reporting the error.
							PivotDashboardFragment.this.cancel();
							onServiceError(response);
						}
					}
					
					@Override
					public void finish() {
						dismessDialog(progressDialog);
					}
				});
			}
		});
			

	}

	private void onServiceError(final Response response) {
		if (response != null && response.isAuthenticationError()) {
			androidUtils.showLoginPage(true, getActivity());
		} else {
			AlertUtils.showResponseErrorMessage(response, getString(R.string.there_was_an_error_saving_device_params),
					getActivity());
		}
	}

	private void dismessDialog(final Dialog progressDialog) {
		OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {
			@Override
			public void main() throws OperationException {
				progressDialog.dismiss();
			}
		});
	}
	
	private void save() {
		if (!Connection.canSendMessages(getActivity())) {
			AlertUtils.showNotConnectedAlert(getActivity());
		} else {
			
			// Leaves edit mode before the values are read and posted.
			setEditing(false);
			
			if (!Connection.canSendMessages(getActivity())) {
				AlertUtils.showNotConnectedAlert(getActivity());
			}

            final Dialog progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
            progressDialog.show();

            OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity()) {
                @Override
                public void main() throws OperationException {

                    final Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", String.valueOf(pivot.getId()));
                    // A missing value is sent as an empty string, and toggles are sent as "1" or
                    // "0".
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

                    params.put(waterField.getName(), waterField.isOn() ? "1" : "0");

                    params.put(serviceStopField.getAutoRepeatName(), serviceStopField.isAutoRepeatOn() ? "1" : "0");

                    if (serviceStopField.getValue() == null) {
                        params.put("serviceStop", "");
                    } else {
                        params.put("serviceStop", String.valueOf(serviceStopField.getValue().doubleValue()));
                    }

                    params.put(chemigationField.getName(), chemigationField.isOn() ? "1" : "0");
                    params.put(accessory1Field.getName(), accessory1Field.isOn() ? "1" : "0");
                    params.put(accessory2Field.getName(), accessory2Field.isOn() ? "1" : "0");

                    addEndgunParams(params);

                    params.put("accepted", manualAlignment.getAccepted());

                    Log.w(this.getClass().getSimpleName(), "/options parameters: ");
                    for (Map.Entry<String, Object> e : params.entrySet()) {
                        Log.w(this.getClass().getSimpleName(), "Key: " + e.getKey() + "; Value: " + e.getValue());
                    }

                    try {
                        final Response response = Connection.post("equipment/options", params, getContext());
                        OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {
                            @Override
                            public void main() throws OperationException {

                                try {
                                    if (response != null && response.isSuccess()) {
                                        // The returned function_id is handed to the header to
                                        // follow the command's feedback. Controls stay disabled
                                        // meanwhile.
                                        long functionId = ((JSONObject) response.getData()).getLong("function_id");

                                        Log.w(this.getClass().getName(), "requesting feedback");
                                        PivotDashboardFragment.this.isInPollError = false;
                                        dashboardHeader.requestFeedback(PivotDashboardFragment.this.equipmentId, functionId, getContext());
                                        PivotDashboardFragment.this.setUserInteracion(false);

                                    } else {
                                        // On failure, edits are reverted first. An authentication
                                        // error then opens the login page; anything else shows the
                                        // server's error message.
                                        PivotDashboardFragment.this.cancel();
                                        if (response != null && response.isAuthenticationError()) {
                                            AndroidUtils.getInstance().showLoginPage(true, getContext());
                                        } else {
                                            AlertUtils.showResponseErrorMessage(response, PivotDashboardFragment.this.getString(R.string.there_was_an_error_saving_device_params), getContext());
                                        }
                                    }
                                } catch (JSONException e) {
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
                    // The dialog is dismissed from finish, on the main queue, like every other UI
                    // change here.
                    OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                        @Override
                        public void main() throws OperationException {
                            progressDialog.dismiss();
                        }
                    });
                }
            });
        }
	}
	
	/**
	 * Expects at least as many entries in endGuns as getEndGunCount. Index 0 is end gun 1.
	 */
	private void addEndgunParams(Map<String, Object> params) {
		if (pivot.getEndGunCount() == 2) {
			params.put("endGun1RunTable", endGuns.get(0).getRunTable());
			params.put("endGun2RunTable", endGuns.get(1).getRunTable());
		} else if (pivot.getEndGunCount() == 1) {
			params.put("endGun1RunTable", endGuns.get(0).getRunTable());
		}
	}

	private void cancel() {
		// Must run before setEditing(false). That call stops the fields editing, after which the
		// isEditing() check here would skip them.
		for (final EditableField field : editableFields) {
			if (field.isEditing()) {
				field.revert();
			}
		}

		// Puts the end gun tables back on the stored end guns, so unsaved table edits are dropped.
		if (pivot.getEndGunCount() == 2) {
			tableField1.setCancel();
			tableField2.setCancel();

			tableField1.setEndGun(endGuns.get(0));
			tableField2.setEndGun(endGuns.get(1));
		} else if (pivot.getEndGunCount() == 1) {
			tableFieldOne.setCancel();
			tableFieldOne.setEndGun(endGuns.get(0));
		}
		manualAlignment.clear();

		setEditing(false);
		 enableRightMenu();
		// Reapplies the plan permissions and backgrounds, which onPlanSelected may have changed
		// during editing.
		initializeFromConfiguration();
	}
	
	private void enableRightMenu() {
		mRightMenu.setEnabled(true);
		mSlideHolder.setEnabled(true);
	}

	@Override
	public void pollRequested() {
		Log.w(this.getClass().getName(), "Poll requested");
		
		// Clears the previous poll error. Interaction stays disabled until pollComplete re-enables
		// it.
		isInPollError = false;

		setUserInteracion(false);
		
		dashboardHeader.pollEquipment(equipmentId, getActivity());
	}

	@Override
	public void pollComplete(boolean success) {

		// isEditing is forced false so the refresh below is not skipped. isInPollError is read by
		// dashboardHeader.update during the next initializeFromEquipment.
		if (isAdded()) {
			isInPollError = !success;
			isEditing = false;
			refreshData.onReceive(getActivity(), new Intent());
			
			setUserInteracion(true);

			if (!success) {
				dashboardHeader.setPollError();
			}
		}
	}
	
	private void setUserInteracion(boolean enable) {
		mRightMenu.setEnabled(enable);
		mSlideHolder.setEnabled(enable);
		tableField1.setEnabled(enable);
		tableField2.setEnabled(enable);
		tableFieldOne.setEnabled(enable);

	}

	/**
	 * Applies the newly chosen plan's permissions immediately. A field that stops being editable
	 * is reverted before it leaves edit mode.
	 */
	@Override
	public void onPlanSelected(Plan plan) {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());

		final Configuration config = DAO.getInstance().getDAO(ConfigurationDAO.class).read(pivot.getDriver(), db);

		for (final EditableField field : editableFields) {
			field.setPermissions(plan.getEditableFields(), config.getAvailableFields());

			if (field.isEditable()) {
				if (!field.isEditing()) {
					field.setEditing(true);
				}
			} else if (field.isEditing()) {
				field.revert();
				field.setEditing(false);
			}
		}
	}

	@Override
	public void onDoneFieldClick(String name) {
		Log.i(getClass().getName(), "Values: onDoneFieldClick: name: " + name);
		validateField(name);

        // if we're on the drop down for direction, we need to check and show the manual alignment dialog here...

        showManualAlignment(name);
	}

    private void showManualAlignment(String name) {
        // The dialog opens only when the direction field finishes with a direction named "Manual
        // Alignment", matched ignoring case.
        if ("directionField".equalsIgnoreCase(name) && "Manual Alignment".equalsIgnoreCase(directionField.getDirection())) {
            manualAlignment.showDialog();
        }
    }

    @Override
	public void onNextFieldClick(String name) {
		// Focus moves on only when the current field is valid. The next field is opened by
		// simulating its click.
		boolean isValid = validateField(name);
		if(isValid){
			final EditableField field = getNextAvailableField(name);
			if (field != null) 
				field.onClick(field);
		}
	}
	
	@Override
	public void onToggleFieldChanged(ToggleField field) {
		if (field.getName() == waterField.getName()) {
			speedDepthField.setIsWaterOn(field.isOn());
			Log.w("OnToggleFieldChanged", "Field is water field: " + field.isOn());
			// Switching water off also switches off every available field that requires water.
			// This matches the rule validateField enforces when those fields are edited.
			if (!field.isOn()) {
				if (requiresWaterFields.contains(chemigationField.getName()) && chemigationField.isAvailable()) {
					Log.w("OnToggleFieldChanged", "changing chemigation to false");
					chemigationField.setOn(false);
					chemigationField.invalidate();
				}
				if (requiresWaterFields.contains(accessory1Field.getName()) && accessory1Field.isAvailable()) {
					Log.w("OnToggleFieldChanged", "changing accessory 1 to false");
					accessory1Field.setOn(false);
					accessory1Field.invalidate();
				}
				if (requiresWaterFields.contains(accessory2Field.getName()) && accessory2Field.isAvailable()) {
					Log.w("OnToggleFieldChanged", "changing accessory 2 to false");
					accessory2Field.setOn(false);
					accessory2Field.invalidate();
				}
			}
		}
	}

	/**
	 * Finds the named field, then returns the first editable field after it. Non-editable fields
	 * are skipped. The result is null when the named field is absent or last, when no editable
	 * field follows, or when the next editable field is the first field in the list.
	 */
	private EditableField getNextAvailableField(final String name) {
		boolean next = false;
		EditableField rtnField = null;
		EditableField firstField = null;
		for (EditableField field : editableFields) {
			if (firstField == null)
				firstField = field;
			if (field.getName() == name) {
				if (!next) {
					next = true;
					continue;
				} else {
					break;
				}
			} else if (next) {
				if (field.isEditable()) {
					if (field.getTag() == firstField.getTag())
						break;
					else if (field.getTag() == planField.getTag()) {
						rtnField = planField;
						break;
					} else if (field.getTag() == directionField.getTag()) {
						rtnField = directionField;
						break;
					} else if (field.getTag() == waterField.getTag()) {
						rtnField = waterField;
						break;
					} else if (field.getTag() == speedDepthField.getTag()) {
						rtnField = speedDepthField;
						break;
					} else if (field.getTag() == serviceStopField.getTag()) {
						rtnField = serviceStopField;
						break;
					} else if (field.getTag() == chemigationField.getTag()) {
						rtnField = chemigationField;
						break;
					} else if (field.getTag() == accessory1Field.getTag()) {
						rtnField = accessory1Field;
						break;
					} else if (field.getTag() == accessory2Field.getTag()) {
						rtnField = accessory2Field;
						break;
					} else {
						break;
					}
				} else {
					continue;
				}
			} else {
				continue;
			}
		}
		return rtnField;
	}

	/**
	 * Checks only the named field, and only if it is editable. The first field in the list and
	 * fields with no rule count as valid. A field listed in requiresWaterFields is invalid while
	 * water is off. An invalid result also shows an alert.
	 */
	private boolean validateField(final String name) {
		boolean isValid = true;
		EditableField firstField = null;
		Log.i(getClass().getName(), "Values: validateField: name: " + name);
		String errorMsg = "";
		for (EditableField field : editableFields) {
			if (firstField == null)
				firstField = field;
			if (field.getName() == name) {
				if (field.isEditable()) {
					if (field.getTag() == firstField.getTag()) {
						break;
					} else if (field.getTag() == planField.getTag()) {

						isValid = true;

					} else if (field.getTag() == directionField.getTag()) {
						isValid = true;
					} else if (field.getTag() == waterField.getTag()) {
						isValid = true;
					} else if (field.getTag() == speedDepthField.getTag()) {
						isValid = speedDepthField.isValid();
						// Segment 0 is speed and any other segment is depth; the choice only picks
						// the error text.
						if (speedDepthField.getSelectedSegementIndex() == 0)
							errorMsg = getString(R.string.speed_value_invalid);
						else
							errorMsg = getString(R.string.depth_value_invalid);
					} else if (field.getTag() == serviceStopField.getTag()) {
						isValid = serviceStopField.isValid();
						errorMsg = getString(R.string.stop_position_value_invalid);
					} else if (field.getTag() == chemigationField.getTag()) {
						if (requiresWaterFields.contains(chemigationField.getName())) {
							if (!waterField.isOn()) {
								isValid = false;
								errorMsg = getString(R.string.water_must_be_on_to_turn_on_chemigation);
							}
						} else {
							isValid = true;
						}
					} else if (field.getTag() == accessory1Field.getTag()) {
						if (requiresWaterFields.contains(accessory1Field.getName())) {
							if (!waterField.isOn()) {
								isValid = false;
								errorMsg = getString(R.string.water_must_be_on_to_turn_on_accessory1);
							}
						} else {
							isValid = true;
						}
					} else if (field.getTag() == accessory2Field.getTag()) {
						if (requiresWaterFields.contains(accessory2Field.getName())) {
							if (!waterField.isOn()) {
								isValid = false;
								errorMsg = getString(R.string.water_must_be_on_to_turn_on_accessory2);
							}
						} else {
							isValid = true;
						}
					} else {
						isValid = true;
					}
					break;
				} else {
					continue;
				}
			} else {
				continue;
			}
		}
		if (!isValid)
			validationAlert(errorMsg);
		return isValid;
	}

	private void validationAlert(String msg) {
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setMessage(msg);
		ad.setCancelable(false);
		ad.setPositiveButton("Ok", null);
		ad.create();
		ad.show();
	}

    @Override
	public void onResume() {
		super.onResume();

        // Keeps an existing adapter, so scroll position and loaded rows survive a pause.
        setListAdapter(getListAdapter() == null ? new GroupedListAdapter(this) : getListAdapter());

		getActivity().registerReceiver(equipmentUpdate, new IntentFilter("EQUIPMENT_DETAIL_UPDATE"));
		getActivity().registerReceiver(equipmentDelete, new IntentFilter("EQUIPMENT_DELETE"));
		getActivity().registerReceiver(configurationUpdate, new IntentFilter("CONFIGURATION_UPDATE"));
		getActivity().registerReceiver(refreshData, new IntentFilter("REFRESH_TIMER_FIRE"));
		getActivity().registerReceiver(endGunUpdate, new IntentFilter("endgunupdate"));
		
		// Starts a refresh at once instead of waiting for the next timer broadcast.
		refreshData.onReceive(getActivity(), new Intent());
	}

	@Override
	public void onPause() {
		super.onPause();

		getActivity().unregisterReceiver(equipmentUpdate);
		getActivity().unregisterReceiver(equipmentDelete);
		getActivity().unregisterReceiver(configurationUpdate);
		getActivity().unregisterReceiver(refreshData);
		
		if (dashboardHeader != null) {
			// Stops polling while the fragment is not in the foreground.
			dashboardHeader.stopPolling();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		getActivity().unregisterReceiver(endGunUpdate);

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		if (id > 0)
			AndroidUtils.getInstance().pushFragment(getFragmentManager(), R.id.realtabcontent, this,
					new EquipmentHistoryFragment(id, equipmentId, "pivot"));
	}

	private void runQuery() {

		// Releases the previous result before replacing it. getCellView and getItemId read this
		// field directly.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		// There is no equipment filter. The table holds whatever the history parser stored after
		// onCreateView called delete on it. "order" is quoted because ORDER is an SQL keyword.
		cursor = db.query("equipment_history", null, null, null, null, null, "\"order\"");

		setListAdapter(getListAdapter() == null ? new GroupedListAdapter(this) : getListAdapter());
	}

	@Override
	public int getNumberOfSections() {
		return 2;
	}

	@Override
	public int getNumberOfRows(int section) {

		if (section == 0 || cursor == null || cursor.getCount() == 0) {
			return 1;
		} else {
			// The extra row is the loading spinner while more history is expected. For example, 5
			// rows with more pending gives 6. An empty cursor always yields one row: the spinner
			// or the no-history cell.
			return cursor.getCount() + (hasMoreHistory ? 1 : 0);
		}
	}

	@Override
	public View getHeaderView(int section, View view) {
		if (section == 0) {
			// The header is built once and cached. Fields are added to editableFields only here,
			// so the list is never filled twice. All wiring must precede initializeFromEquipment,
			// which reads these fields.
			if (headerView == null) {
				headerView = View.inflate(getActivity(), R.layout.pivot_dashboard_header, null);
				
				dashboardHeader = (DashboardHeader) headerView.findViewById(R.id.dashboardHeaderView);
				dashboardHeader.setPollListener(this);
				
				pivotView = (PivotView) headerView.findViewById(R.id.pivot);
                
				statusField = (InfoField) headerView.findViewById(R.id.pivotStatusField);
				statusField.setBackgroundDrawable(Theme.createGrayGradient(4, getActivity()));
				
				positionField = (InfoField) headerView.findViewById(R.id.pivotPositionField);
				
				durationField = (InfoField) headerView.findViewById(R.id.pivotDurationField);
				durationField.setBackgroundDrawable(Theme.createGrayGradient(16, getActivity()));
				
				planField = (PlanSelectField) headerView.findViewById(R.id.pivotPlanField);
				planField.setName("planField");
				planField.setTitle(getString(R.string.select_a_plan));
				planField.setViewBackground(Theme.createGrayGradient(6, getActivity()));
				planField.setEditBackground(Theme.createEditableDrawable(6, getActivity()));
				planField.setListener(this);
				planField.setNextListener(this);

				directionField =  (DirectionSelectField) headerView.findViewById(R.id.pivotDirectionField);
				directionField.setName("directionField");
				directionField.setTitle(getString(R.string.select_a_direction));
				directionField.setViewBackground(Theme.createBlackGradient(0, getActivity()));
				directionField.setUnavailableBackground(Theme.createBlackGradient(0, (short) 179, getActivity()));
				directionField.setNextListener(this);
				directionField.setDoneListener(this);
				
				speedDepthField = (SpeedDepthField) headerView.findViewById(R.id.pivotSpeedDepthField);
				speedDepthField.setViewBackground(Theme.createGrayGradient(24, getActivity()));
				speedDepthField.setEditBackground(Theme.createEditableDrawable(24, getActivity()));
				speedDepthField.setUnavailableBackground(Theme.createGrayGradient(24, (short) 179, getActivity()));
				speedDepthField.setDoneListener(this);
				speedDepthField.setNextListener(this);
				
				waterField = (ToggleField) headerView.findViewById(R.id.pivotWaterField);
				waterField.setName("waterCheckbox");
				waterField.setTitle(getString(R.string.water));
				waterField.setViewBackground(Theme.createBlackGradient(0, getActivity()));
				waterField.setUnavailableBackground(Theme.createBlackGradient(0, (short) 179, getActivity()));
				waterField.setOnImage(R.drawable.flow_selected);
				waterField.setOffImage(R.drawable.flow);
				waterField.setToggleImage(R.drawable.flow_black);
				waterField.setNextListener(this);
				waterField.setChangeListener(this);
				
				pressureField = (NumberField) headerView.findViewById(R.id.pivotPresureField);
				pressureField.setName("pressureField");
				pressureField.setDecimalPlaces(2);
				pressureField.setDigits(10);
				pressureField.setUnavailableBackground(Theme.createGrayGradient(0, (short) 179, getActivity()));
				pressureField.setPermissions(1);
				
				flowField = (NumberField) headerView.findViewById(R.id.pivotFlowField);
				flowField.setName("flowField");
				flowField.setViewBackground(Theme.createGrayGradient(24, getActivity()));
				flowField.setUnavailableBackground(Theme.createGrayGradient(24, (short) 179, getActivity()));
				flowField.setDecimalPlaces(2);
				flowField.setDigits(10);
				flowField.setPermissions(1);
				
				ToggleField serviceStopHeader = (ToggleField) headerView.findViewById(R.id.pivotServiceStopHeader);
				serviceStopHeader.setName("serviceStopHeader");
                serviceStopHeader.setOn(false);
				serviceStopHeader.setOffImage(R.drawable.direction);
				serviceStopHeader.setOnImage(R.drawable.direction);
				serviceStopHeader.setBackgroundDrawable(Theme.createBlackGradient(0, getActivity()));
				serviceStopHeader.setPermissions(1);
				
				serviceStopField = (ServiceStopField) headerView.findViewById(R.id.pivotServiceStopField);
				serviceStopField.setUnavailableBackground(Theme.createGrayGradient(0, (short) 179, getActivity()));
				serviceStopField.setDoneListener(this);
				serviceStopField.setNextListener(this);
				
				View bottomRightView = headerView.findViewById(R.id.pivotBottomRightView);
				bottomRightView.setBackgroundDrawable(Theme.createGrayGradient(24, getActivity()));
				
				chemigationField = (ToggleField) headerView.findViewById(R.id.accChemigation);
				chemigationField.setName("chemicalCheckbox");
				chemigationField.setTitle(getString(R.string.chemigation));
				chemigationField.setViewBackground(Theme.createBlackGradient(24, getActivity()));
				chemigationField.setUnavailableBackground(Theme.createBlackGradient(24, (short) 179, getActivity()));
				chemigationField.setOnImage(R.drawable.chemigation_selected);
				chemigationField.setOffImage(R.drawable.chemigation);
				chemigationField.setToggleImage(R.drawable.chemigation_black);
				chemigationField.setNextListener(this);
				chemigationField.setDoneListener(this);
				chemigationField.setChangeListener(this);
				
				accessory1Field = (ToggleField) headerView.findViewById(R.id.accAccessory1);
				accessory1Field.setName("acc1Checkbox");
				accessory1Field.setTitle(getString(R.string.accessory_1));
				accessory1Field.setViewBackground(Theme.createBlackGradient(24, getActivity()));
				accessory1Field.setUnavailableBackground(Theme.createBlackGradient(24, (short) 179, getActivity()));
				accessory1Field.setOnImage(R.drawable.accessory_one_selected);
				accessory1Field.setOffImage(R.drawable.accessory_one);
				accessory1Field.setToggleImage(R.drawable.accessory_one_black);
				accessory1Field.setNextListener(this);
				accessory1Field.setDoneListener(this);
				accessory1Field.setChangeListener(this);
				
				accessory2Field = (ToggleField) headerView.findViewById(R.id.accAccessory2);
				accessory2Field.setName("acc2Checkbox");
				accessory2Field.setTitle(getString(R.string.accessory_2));
				accessory2Field.setViewBackground(Theme.createBlackGradient(24, getActivity()));
				accessory2Field.setUnavailableBackground(Theme.createBlackGradient(24, (short) 179, getActivity()));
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

                voltageValueField = (TextView) headerView.findViewById(R.id.voltageValue);
                voltageUOMField = (TextView) headerView.findViewById(R.id.voltageUom);

                View temperatureDetailsView = headerView.findViewById(R.id.temperatureDetailsLayout);
				temperatureDetailsView.setBackgroundDrawable(Theme.createGrayGradient(20, getActivity()));
                
                temperatureValueField = (TextView) headerView.findViewById(R.id.temperatureValue);
                temperatureUOMField = (TextView) headerView.findViewById(R.id.temperatureUom);
                
                // These tags identify fields in getNextAvailableField and validateField, which
                // compare getTag() with ==. setTag(int) autoboxes through Integer.valueOf, and 1
                // to 8 fall in the Integer cache, so equal numbers are the same object.
                planField.setTag(1);
                directionField.setTag(2);
                waterField.setTag(3);
                speedDepthField.setTag(4);
                serviceStopField.setTag(5);
                chemigationField.setTag(6);
                accessory1Field.setTag(7);
                accessory2Field.setTag(8);

				
				// Insertion order is the "Next" order: plan, direction, water, speed/depth,
				// service stop, chemigation, accessory 1, accessory 2.
				editableFields.add(planField);
				editableFields.add(directionField);
				editableFields.add(waterField);
				editableFields.add(speedDepthField);
				editableFields.add(serviceStopField);
				editableFields.add(chemigationField);
				editableFields.add(accessory1Field);
				editableFields.add(accessory2Field);

				initEndguns();
                
				initializeFromEquipment();
			}
			
			return headerView;
		} else {
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.dashboard_history_header, null);
			}
			return view;
		}
	}
	
	
	/**
	 * Half the screen width, less convertPixelsToDp(50), centred. This is the width of the single
	 * end gun block.
	 */
	private LinearLayout.LayoutParams getParams(){
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	            (int)(AndroidUtils.getInstance().getScreenWidth(getActivity()) / 2 - AndroidUtils.getInstance().convertPixelsToDp(50, getActivity())), LinearLayout.LayoutParams.WRAP_CONTENT);
	    params.gravity = Gravity.CENTER_HORIZONTAL;
	    return  params;
	}
	
	private void initEndguns() {
		llEndGunOne = (LinearLayout) headerView.findViewById(R.id.llEndGunOne);
		llEndGunTwo = (ColumnLayout) headerView.findViewById(R.id.llEndGunTwo);
		llEndGunOne.setLayoutParams(getParams());
		tableFieldOne = (EndGunTableField) headerView.findViewById(R.id.endgunOneTable);
		tableField1 = (EndGunTableField) headerView.findViewById(R.id.endgun1Table);
		tableField2 = (EndGunTableField) headerView.findViewById(R.id.endgun2Table);
		ivEndgunOne = (ImageView) headerView.findViewById(R.id.endgunOne);
		ivEndgun1 = (ImageView) headerView.findViewById(R.id.endgun1);
		ivEndgun2 = (ImageView) headerView.findViewById(R.id.endgun2);

		tableFieldOne.setFragment(this, equipmentId);
		tableFieldOne.setEditing(isEditing);
		tableField1.setFragment(this, equipmentId);
		tableField1.setEditing(isEditing);
		tableField2.setFragment(this, equipmentId);
		tableField2.setEditing(isEditing);
	}

	
	private void initializeFromEquipment() {
		dashboardHeader.update(pivot, isInPollError);
		pivotView.configureFromEquipment(pivot);
		pivotView.setDetailLevel(EquipmentView.EquipmentDetailLevel.DETAIL);
		pivotView.setBorderWidth(7);
		planField.setPlan(pivot.getDriver(), pivot.getPlanId(), pivot.getPlanStepValue());

		statusField.setText(pivot.getSubtitle());
		statusField.invalidate();

		if (pivot.getPosition() == null) {
			positionField.setText("");
		} else {
			// At most one fractional digit and none forced. For example, 90.0 shows as "90" and
			// 12.3 as "12.3", followed by the position unit.
			final NumberFormat angleFormat = new DecimalFormat();
			angleFormat.setMaximumFractionDigits(1);
			angleFormat.setMinimumFractionDigits(0);

			positionField.setText(String.format("%s%s", angleFormat.format(pivot.getPosition().doubleValue()), pivot.getPositionUom()));
		}
		positionField.invalidate();

		durationField.setText(pivot.getDurationDescription(getActivity()));
		durationField.invalidate();

		directionField.setDirection(pivot.getDirectionOption());
		speedDepthField.setSpeedTitle(getString(R.string.speed_percent));
		speedDepthField.setDepthTitle(String.format("%s (%s)", getString(R.string.depth_to_apply), pivot.getDepthUom()));
		// Depth is reset to 0 on every load; only speed comes from the pivot's rate.
		speedDepthField.getDepthField().setValue(0d, pivot.getDepthUom());
		speedDepthField.setDepthConversionFactor(pivot.getDepthConversionFactor());
		speedDepthField.getSpeedField().setValue(pivot.getRate(), "%");
		speedDepthField.setSpeed(pivot.getRate());
		// A null water state counts as off.
		speedDepthField.setIsWaterOn((pivot.isWater() != null && pivot.isWater()) ? true : false);
		speedDepthField.invalidate();
		waterField.setOn(pivot.isWater());
		
		NumberFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(0);

		DataField pressure = pivot.getPressure();
		if (pressure != null && pressure.getValue() != null) {
			pressureField.setValue(pressure.getValueAsNumber(), String.format("%s", pressure.getUom()));
		} else {
			pressureField.setValue(null, null);
		}
		
		DataField flow = pivot.getFlow();
		if (flow != null && flow.getValue() != null) {
			// Only the flow unit gets a leading space.
			flowField.setValue(flow.getValueAsNumber(), String.format(" %s", flow.getUom()));
		} else {
			flowField.setValue(null, null);
		}

		serviceStopField.setValue(pivot.getServicePosition(), pivot.getServicePositionUom());
		serviceStopField.setAutoRepeatOn(pivot.getRepeatServiceStop());

		if (pivot.getAccessoryField("Chemigation") != null) {
			chemigationField.setOn(pivot.getAccessoryField("Chemigation").getValue());
		} else {
			chemigationField.setOn(false);
		}

		if (pivot.getAccessoryField("Accessory 1") != null) {
			accessory1Field.setOn(pivot.getAccessoryField("Accessory 1").getValue());
		} else {
			accessory1Field.setOn(false);
		}

		if (pivot.getAccessoryField("Accessory 2") != null) {
			accessory2Field.setOn(pivot.getAccessoryField("Accessory 2").getValue());
		} else {
			accessory2Field.setOn(false);
		}
		
		if (pivot.getDataField("Voltage") != null) {
			if (pivot.getDataField("Voltage").getValue() != null) {
				voltageValueField.setText(pivot.getDataField("Voltage").getValue());
			} else {
				voltageValueField.setText("- - -");
			}
			
			if (pivot.getDataField("Voltage").getUom() != null) {
				voltageUOMField.setText(pivot.getDataField("Voltage").getUom());
			} else {
				voltageUOMField.setText("");
			}
		} else {
			voltageValueField.setText("- - -");
			voltageUOMField.setText("");
		}
		
		if (pivot.getDataField("Temperature") != null) {
			if (pivot.getDataField("Temperature").getValue() != null) {
				temperatureValueField.setText(pivot.getDataField("Temperature").getValue());
			} else {
				temperatureValueField.setText("- - -");
			}
			
			if (pivot.getDataField("Temperature").getUom() != null) {
				temperatureUOMField.setText(pivot.getDataField("Temperature").getUom());
			} else {
				temperatureUOMField.setText("");
			}
		} else {
			temperatureValueField.setText("- - -");
			temperatureUOMField.setText("");
		}

		if (pivot.getEndGunCount() == 2) {

			headerView.findViewById(R.id.endGunsHeader).setVisibility(View.VISIBLE);
			llEndGunTwo.setVisibility(View.VISIBLE);

			if (endGuns != null && endGuns.size() > 1) {
				final EndGun endGun1 = endGuns.get(0);
				final EndGun endGun2 = endGuns.get(1);

				tableField1.setEndGun(endGun1);
				tableField2.setEndGun(endGun2);
				
				tableField1.setTableNo(endGun1.getRunTable());
				tableField2.setTableNo(endGun2.getRunTable());

				// Only a status of "off", ignoring case, shows the normal image. Any other status,
				// including null, shows the blue one.
				if ("off".equalsIgnoreCase(endGun1.getStatus())) {
					ivEndgun1.setBackgroundResource(R.drawable.end_gun1_normal);
				} else {
					ivEndgun1.setBackgroundResource(R.drawable.end_gun1_blue);
				}

				if ("off".equalsIgnoreCase(endGun2.getStatus())) {
					ivEndgun2.setBackgroundResource(R.drawable.end_gun2_normal);
				} else {
					ivEndgun2.setBackgroundResource(R.drawable.end_gun2_blue);
				}
			}
		} else if (pivot.getEndGunCount() == 1) {
			tvManageEndGun1.setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.endGunsHeader).setVisibility(View.VISIBLE);
			llEndGunOne.setVisibility(View.VISIBLE);
			if (endGuns != null && endGuns.size() > 0) {
				final EndGun endGun1 = endGuns.get(0);
				tableFieldOne.setTableNo(endGun1.getRunTable());
				tableFieldOne.setEndGun(endGun1);
				if ("off".equalsIgnoreCase(endGun1.getStatus())) {
					ivEndgunOne.setBackgroundResource(R.drawable.end_gun1_normal);
				} else {
					ivEndgunOne.setBackgroundResource(R.drawable.end_gun1_blue);
				}
			}
		} else {
			headerView.findViewById(R.id.endGunsHeader).setVisibility(View.GONE);
		}

		initializeFromConfiguration();
	}

	private void initializeFromConfiguration() {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		
		// Reset first, so that a missing driver, plan id or configuration leaves no directions
		// from an earlier load.
		directionField.setAvailableDirectionsNames(Collections.<String> emptyList());
		directionField.setAvailableDirectionsValues(Collections.<String> emptyList());
		
		// Without a driver, a plan id and a stored configuration, both sets stay empty. Every
		// field then gets no permissions.
		Set<String> availableFieldNames = Collections.emptySet();
		Set<String> editableFieldNames = Collections.emptySet();
		
		if (pivot.getDriver() != null && pivot.getPlanId() != null) {			
			config = DAO.getInstance().getDAO(ConfigurationDAO.class).read(pivot.getDriver(), db);
	
			if (config != null) {
				Plan plan = config.getPlan(pivot.getPlanId());
	
				if (plan != null) {
					editableFieldNames = plan.getEditableFields();
				}
	
				// The manual alignment label and value are appended together, so the name and
				// value lists stay index-aligned for directionField.
				if(null != pivot.getMaLabel() && !pivot.getMaLabel().equalsIgnoreCase("")) {
					config.getAvailableDirectionsNames().add(pivot.getMaLabel());
					config.getAvailableDirectionsValues().add(pivot.getMaValue());
				}
				
				directionField.setAvailableDirectionsNames(config.getAvailableDirectionsNames());
				directionField.setAvailableDirectionsValues(config.getAvailableDirectionsValues());
				directionField.setManualAlignment(pivot.getManualAlignmentDisabled());
	
				availableFieldNames = config.getAvailableFields();
				requiresWaterFields = config.getRequiresWaterFields();
	
				// This runs after initializeFromEquipment has written the readings, so the
				// configuration can blank them.
				if (!config.getDisplayVoltage()) {
					voltageValueField.setText("- - -");
				}
	
				if (!config.getDisplayTemperature()) {
					temperatureValueField.setText("- - -");
				}
			}
		}
		
		if (planField != null && pivot != null)
			planField.setPlan(pivot.getDriver(), pivot.getPlanId(), pivot.getPlanStepValue());

		for (final EditableField field : editableFields) {
			field.setPermissions(editableFieldNames, availableFieldNames);

			// Availability comes from the permissions just set and decides which background the
			// field shows.
			if (field.isAvailable()) {
				field.setBackgroundDrawable(field.getViewBackground());
			} else {
				field.setBackgroundDrawable(field.getUnavailableBackground());
			}
		}
	}

	@Override
	public View getCellView(int section, int row, View view) {
		if (section == 0) {
			// Section 0 has a single empty, hidden row. Its visible content is the section header
			// built in getHeaderView.
			view = View.inflate(getActivity(), R.layout.list_cell, null);
			view.setVisibility(View.GONE);
		} else {
			// Rows past the cursor are the spinner while hasMoreHistory holds, otherwise the "no
			// history" cell. Each has its own type in getItemViewType, so a passed-in view already
			// has the matching layout.
			if (cursor != null && row < cursor.getCount()) {
				
				if (view == null) {
					view = View.inflate(getActivity(), R.layout.dashboard_history, null);
				}

				cursor.moveToPosition(row);
				final EquipmentHistory equipmentHistory = DAO.getInstance().getDAO(
						EquipmentHistoryDAO.class).load(cursor);
				final DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
						SimpleDateFormat.SHORT);
				
				((TextView) view.findViewById(R.id.historyDate)).setText(format.format(equipmentHistory.getDate()));
				((TextView) view.findViewById(R.id.historyStatus)).setText(equipmentHistory.getStatusSummary());
				((TextView) view.findViewById(R.id.historyDuration)).setText(equipmentHistory
						.getDurationDescription(getActivity()));
			} else if (hasMoreHistory) {

				if (view == null) {
					view = View.inflate(getActivity(), R.layout.spinner, null);
				
					ImageView spinnerView = (ImageView) view.findViewById(R.id.spinner);
					
					spinnerView.setMaxWidth(25);
					spinnerView.setMaxHeight(25);
					
					spinnerView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
				}
			} else {
				if (view == null) {
					view = View.inflate(getActivity(), R.layout.list_cell, null);
					
					TextView cellTitle = (TextView) view.findViewById(R.id.cellTitle);

					cellTitle.setText(getString(R.string.no_history_records));
				}
			}
		}

		return view;
	}

	@Override
	public int getItemViewType(int section) {
		return section == 0 ? 0 : 1;
	}

	@Override
	public int getItemViewType(int section, int row) {
		// 2 is the hidden header-section cell, 3 a history row, 4 the spinner and 5 the no-history
		// cell. 0 and 1 are the section headers, so every value must stay below getViewTypeCount.
		return section == 0 ? 2 : (cursor != null && row < cursor.getCount() ? 3 : (hasMoreHistory ? 4 : 5));
	}

	@Override
	public int getViewTypeCount() {
		// Covers types 0 to 5 from both getItemViewType overloads. Raise it when adding a type.
		return 6;
	}

	@Override
	public Object getItem(int section, int row) {
		return section == 0 ? pivot : equipmentHistory;
	}

	@Override
	public long getItemId(int section, int row) {
		if (section == 0) {
			return pivot.getId();
		} else {
			if (cursor != null && row < cursor.getCount()) {
				cursor.moveToPosition(row);
				return cursor.getLong(cursor.getColumnIndex("event_id"));
			} else {
				// Spinner and no-history rows report id 0, and onListItemClick ignores ids of 0 or
				// less.
				return 0;
			}
		}
	}

	@Override
	public boolean hasStableIds() {
		// Ids are event_ids from the history table, or the pivot id for the header row.
		return true;
	}

	@Override
	public boolean isEnabled(int section, int row) {
		return true;
	}

	@Override
	public boolean isSelectable(int section, int row) {
		// The header row is never selectable. History rows are selectable only when the cursor has
		// rows.
		return section == 0 ? false : (cursor != null && cursor.getCount() != 0);
	}
}
