/*
 * Shows the dashboard for one drip-controller equipment record: a header with pressure and flow
 * gauges, plan progress and run, pause and stop controls, then optional sensor and plan-step
 * sections and a paged event-history list. Record, gauge, sensor, plan, step and zone data are
 * read from the local database in initilizeDripControllData. History is requested from
 * "equipment/history" five records at a time, and the equipment_history table is re-queried into
 * mCursor after each parse. The fragment is the data source for a grouped list adapter: section 0
 * is the header, and sections 1 to 3 shift depending on whether sensors and plan steps exist. A
 * plan-state change posts to "equipment/options", then "equipment/feedback", then polls through
 * DashboardHeader, with network work on the network queue and view updates posted to the main
 * queue.
 */
package com.ellanex.fieldnet.android.app.equipment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.ellanex.fieldnet.android.Analytics;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.DripPlanDAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.dao.EquipmentHistoryDAO;
import com.ellanex.fieldnet.android.dao.GaugeDAO;
import com.ellanex.fieldnet.android.dao.PlanStepDAO;
import com.ellanex.fieldnet.android.dao.PlanStepZoneDAO;
import com.ellanex.fieldnet.android.dao.SensorDAO;
import com.ellanex.fieldnet.android.model.DripPlan;
import com.ellanex.fieldnet.android.model.DripPlanStep;
import com.ellanex.fieldnet.android.model.DripPlanStepZone;
import com.ellanex.fieldnet.android.model.Gauge;
import com.ellanex.fieldnet.android.model.Sensor;
import com.ellanex.fieldnet.android.model.equipment.DataField;
import com.ellanex.fieldnet.android.model.equipment.DripControll;
import com.ellanex.fieldnet.android.model.equipment.EquipmentHistory;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.net.EquipmentOperation;
import com.ellanex.fieldnet.android.operation.net.FilterFlushOperation;
import com.ellanex.fieldnet.android.operation.net.TempProtectionOperation;
import com.ellanex.fieldnet.android.operation.parser.EquipmentHistoryParser;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.DripGroupedListAdapter;
import com.ellanex.fieldnet.android.view.DripGroupedListDataSource;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.SlideHolder;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.field.PauseButton;
import com.ellanex.fieldnet.android.view.field.StopButton;
import com.ellanex.fieldnet.android.view.widget.DashboardHeader;
import com.ellanex.fieldnet.android.view.widget.GaugeView;
import com.ellanex.fieldnet.android.view.widget.ProgressView;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as data source, poll listener and scroll listener at once, so the adapter, the header and
 * the ListView all call back into the shared fields below.
 */
public class DripControllDashboardFragment extends ListFragment implements DripGroupedListDataSource, DashboardHeader.PollListener ,AbsListView.OnScrollListener {
	/**
	 * Sent as "numRecords" on every history request, so each page asks for five records.
	 */
	private final int HISTORY_RECORDS_REQUEST_SIZE = 5; 
	
    /**
     * Cursor over every row of equipment_history ordered by "order". History cells, row ids and
     * the paging start id are all read from it by position; runQuery replaces it and onDestroy
     * closes it.
     */
    private Cursor mCursor;
    /**
     * Gauges keyed by their title; the pressure and flow gauges look up the keys "systemPressure"
     * and "systemFlow". When two stored gauges share a title, the one read later replaces the
     * earlier.
     */
    private final Map<String, Gauge> mGauges = new HashMap<String, Gauge>();
    /**
     * Reloaded from EquipmentDAO on each initilizeDripControllData call, and cast to DripControll,
     * so the stored record for mEquipmentId must be of that type.
     */
    private DripControll mDripControll;
    /**
     * Stays null until the adapter asks for the section 0 header view; receivers and
     * hideShowCaseView check for null, but the save and poll paths call it directly.
     */
    private DashboardHeader mDashboardHeader;
    private EquipmentHistory mEquipmentHistory;
    private StopButton mStopButton;
    private PauseButton mPauseButton;
    /**
     * Null when no plan is stored for this equipment; every plan display falls back to
     * placeholders in that case.
     */
    private DripPlan mDripPlan;
    private ListView list;
    /**
     * HTML text listing the zones of the current plan step, rendered with Html.fromHtml in the
     * header.
     */
    private StringBuilder mPlanZones;
    /**
     * True only when the plan has a name and at least one stored step; a true value adds a
     * plan-steps section.
     */
    private boolean mHasPlanSteps;
    private String mDepthUom;
    private SlideHolder mSlideHolder;
    private TextView mTvMenuRFF, mTvMenuRTPP;
    private View mSeparatorRFF, mSeparatorRTPP;
    /**
     * Set when the last poll failed and passed to DashboardHeader.update on each header rebuild or
     * data reload.
     */
    private boolean mIsInPollError;
    /**
     * A non-empty list adds a sensors section, which always comes first after the header.
     */
    private List<Sensor> mSensors = new ArrayList<Sensor>();
    /**
     * Overlay shown on the first visit, with a message and an OK button that dismisses it.
     */
    private RelativeLayout llDripHelper;
    private Button btnHelpOk;
    private TextView tvHelpMsg;
    
    // History fields
    private boolean mHasMoreHistory = true;
    /**
     * Gates the verbose Log.w output in onScroll; paging itself runs the same either way.
     */
    private boolean mUseHistoryLogging = false;
    /**
     * Keeps at most one history request in flight: set before the request is queued, and cleared
     * on the main queue after the query or the failure handling.
     */
    private boolean mIsFetching = false; 
   
    /**
     * Fraction of the screen width given to the slide-out menu, lowered to 0.7 on tablets.
     */
    private double mSlidingRatio = 0.8d;
    

    /**
     * Formats gauge readings. onResume allows up to two fraction digits, so 12.5 prints as "12.5"
     * and 3.0 as "3".
     */
    private NumberFormat mNumberFormat = DecimalFormat.getIntegerInstance();

    /**
     * Prevents a second EquipmentOperation from being queued while one is running; cleared in that
     * operation's finish.
     */
    private boolean mIsRunningRefresh;

    /**
     * True from the moment a run, pause or stop dialog opens until it is cancelled, a save fails,
     * or a poll completes; refresh and detail-update broadcasts are ignored meanwhile.
     */
    private boolean mIsEditMode = false;
    
    /**
     * Plan state codes, also sent as the "planState" request parameter and parsed from the stored
     * plan's state string.
     */
    public static final int PLAN_STOP= 0;
    public static final int PLAN_RUN = 1;
    public static final int PLAN_PAUSE = 2;
    
    /**
     * Current plan state code; it becomes PLAN_PAUSE whenever there is no plan, no plan name or no
     * stored state.
     */
    private int mDripPlanState;
    /**
     * First child of the title bar's right-menu layout; tapping it opens or closes the slide-out
     * menu.
     */
    private ImageView mRightMenu;

    /**
     * Saved to and restored from instance state under "equipmentId", since it is not kept in the
     * fragment's arguments.
     */
    private long mEquipmentId;

    
    /**
     * Used when the framework recreates the fragment; the equipment id is then restored in
     * onCreate from the saved state.
     */
    public DripControllDashboardFragment() {

    }
    
    /**
     * Stores the id of the equipment this dashboard shows; every DAO read and request below uses
     * it.
     */
    public DripControllDashboardFragment(final long equipmentId) {

        this.mEquipmentId = equipmentId;
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // A saved state exists only on recreation; a fresh instance keeps the id given to the
	    // constructor.
	    if (savedInstanceState != null) {
	        this.mEquipmentId = savedInstanceState.getLong("equipmentId");
	    }
	}


	@Override
	public void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Uses the same key that onCreate reads back.
	    if(outState != null) {
	        outState.putLong("equipmentId", this.mEquipmentId);
	    } 
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
	    final View view = inflater.inflate(R.layout.drip_controll_dashboard, container, false);
	    this.list = (ListView) view.findViewById(android.R.id.list);
	    // A transparent cache hint and drawing-cache color keep the list background from being
	    // painted a solid color while scrolling.
	    this.list.setCacheColorHint(this.getResources().getColor(android.R.color.transparent));
	    this.list.setDrawingCacheBackgroundColor(this.getResources().getColor(android.R.color.transparent));
	     
	    // Scroll events drive history paging through onScroll.
	    this.list.setOnScrollListener(this);
	    LinearLayout llMenu = (LinearLayout)view.findViewById(R.id.llMenu);
	    if(isTablet()){
	    	mSlidingRatio = 0.7d;
	    }
	     // The menu width is the screen width times the ratio, e.g. 1080 px × 0.8 = 864 px on a
	     // phone.
	     FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(AndroidUtils.getInstance().getScreenWidth(getActivity()) * mSlidingRatio),LayoutParams.WRAP_CONTENT);
	    
	     llMenu.setLayoutParams(params);
	    
	    mSlideHolder = (SlideHolder) view.findViewById(R.id.slideHolder);
	    mSlideHolder.setDirection(-1);
	    TextView tvMenuManageSchedule = (TextView) view.findViewById(R.id.tvMenuManageSchedule);
	    mTvMenuRFF = (TextView) view.findViewById(R.id.tvMenuRFF);
	    mTvMenuRTPP = (TextView) view.findViewById(R.id.tvMenuRTPP);
	    
	    this.mSeparatorRFF = (View) view.findViewById(R.id.separatorMenuRFF);
	    this.mSeparatorRTPP =(View) view.findViewById(R.id.separatorMenuRTPP);
	    if(isTablet()){
	    	// Tablets show the temperature-protection label on one line by turning its line breaks
	    	// into spaces.
	    	String rtpp = getResources().getString(R.string.menu_rtpp).replace ("\n"," ");
	    	mTvMenuRTPP.setText(rtpp);
	    }
	    // One listener class serves all three menu items and dispatches by view id.
	    tvMenuManageSchedule.setOnClickListener(new MenuClickListener());
	    mTvMenuRFF.setOnClickListener(new MenuClickListener());
	    mTvMenuRTPP.setOnClickListener(new MenuClickListener());
	    
	    TitleBar titleBar=  (TitleBar) view.findViewById(R.id.title_bar);
	    // setRightMenu returns the layout whose first child becomes mRightMenu below.
	    RelativeLayout rlRightMenu = titleBar.setRightMenu(getResources().getString(R.string.save));
	    llDripHelper = (RelativeLayout)view.findViewById(R.id.llDripHelper);
	    tvHelpMsg = (TextView)view.findViewById(R.id.tvHelpMsg);
	    btnHelpOk = (Button)view.findViewById(R.id.btnHelpOk);
	    btnHelpOk.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hideShowCaseView();
			}
		});
	    this.mRightMenu = (ImageView) rlRightMenu.getChildAt(0);
	    // Until the first-visit check passes, the help overlay is shown and the list and menu are
	    // blocked.
	    if (!AndroidUtils.getInstance().hasDripVisited(getActivity())) {
		    displayShowCaseView();
		}else{
			hideShowCaseView();
		}
	    mRightMenu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// While the first-visit check is still false the tap does nothing, so the menu
				// cannot open over the help overlay.
				if (AndroidUtils.getInstance().hasDripVisited(getActivity())) {
					mSlideHolder.toggle();
				}
				
			}
		});
	    
	    
	    // The record is read here for the title, and read again inside initilizeDripControllData.
	    final SQLiteDatabase db = DAO.getInstance().getDatabase(this.getActivity());
	    this.mDripControll = (DripControll) DAO.getInstance().getDAO(EquipmentDAO.class).read(this.mEquipmentId, db);
	    titleBar.setTitle(this.mDripControll.getTitle());
	    
	    // Must run after the menu text views and separators are found above, because it sets their
	    // visibility from the record's flags.
	    initilizeDripControllData();    
	    
	    // Clear out any history records already stored off
	    final EquipmentHistoryDAO ehd = new EquipmentHistoryDAO();
	    // Clears every stored history row so the cursor holds only the pages fetched from now on.
	    ehd.delete(db);
	    
	    // Get new history records
	    this.mHasMoreHistory = true;
	    // A start id of 0 requests the first page, and no "startId" parameter is sent for it.
	    getHistoryRecords(this.mEquipmentId, 0 );	    
        
	    return view;
	}
	
	/**
	 * Lays out the help overlay with tablet or phone margins, then blocks the slide holder from
	 * intercepting touches and stops the list from scrolling until OK is pressed.
	 */
	private void displayShowCaseView() {
		if (isTablet()) {
			FrameLayout.LayoutParams rlparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			rlparams.setMargins(0, 0, (int)AndroidUtils.getInstance().convertPixelsToDp(-40, getActivity()), 0);
			llDripHelper.setLayoutParams(rlparams);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			btnHelpOk.setLayoutParams(params);
			
			RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param1.addRule(RelativeLayout.ABOVE, R.id.btnHelpOk);
			param1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.btnHelpOk);
			param1.setMargins(0, 0,(int)AndroidUtils.getInstance().convertPixelsToDp(-80, getActivity()),(int)AndroidUtils.getInstance().convertPixelsToDp(150, getActivity()));
			tvHelpMsg.setLayoutParams(param1);
		}else{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0,(int)AndroidUtils.getInstance().convertPixelsToDp(-40, getActivity()),(int)AndroidUtils.getInstance().convertPixelsToDp(400, getActivity()));
			params.addRule(RelativeLayout.ABOVE, R.id.btnHelpOk);
			params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.btnHelpOk);
			tvHelpMsg.setLayoutParams(params);
		}
		
		llDripHelper.setVisibility(View.VISIBLE);
		mSlideHolder.setAllowInterceptTouch(false);
		// Passing true installs a touch listener that consumes every touch on the list.
		setListScroll(true);
	}
	
	/**
	 * Records the first visit under "DRIP_VISIT", then unblocks the menu and the list. The header
	 * controls may not exist yet, hence the null checks; getHeaderView makes them unclickable
	 * itself while the first-visit check is still false.
	 */
	private void hideShowCaseView() {
		AndroidUtils.getInstance().savePreferences(getActivity(), "DRIP_VISIT", true);
		mSlideHolder.setAllowInterceptTouch(true);
		setListScroll(false);
		llDripHelper.setVisibility(View.GONE);
		if (mDashboardHeader != null) {
			mDashboardHeader.setPollClickable(true);
		}
		
		if (mStopButton != null) {
			mStopButton.setClickable(true);
		}
		
		if (mPauseButton != null) {
			mPauseButton.setClickable(true);	
		}
	}
	
	/**
	 * The listener returns the given flag from onTouch: true consumes each event so the list
	 * cannot scroll, false lets the list handle it.
	 */
	private void setListScroll(final boolean scroll) {
		 this.list.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					return scroll;
				}
			});
	}
	
	/**
	 * Runs on every rebuild of the section 0 header, so poll and stop-button edit styling are
	 * reapplied each time.
	 */
	private void displayDashboardInEditmode() {
		this.mDashboardHeader.setPollEnabled(true);
		this.mStopButton.setEditModeBackground(true);
		this.mRightMenu.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Pushes the schedule screen for the same equipment id into the tab container and records the
	 * page view.
	 */
	private void showManageSchedule() {
		AndroidUtils.getInstance().pushFragment(getFragmentManager(), R.id.realtabcontent, this, new ManageScheduleFragment(mEquipmentId));
		Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list/drip_dashboard/manage_schedule");
	}
	
	/**
	 * Needs a connection to send messages; otherwise it shows the not-connected alert and changes
	 * nothing. The stop and pause buttons are turned off here, and pollComplete is where
	 * setButtonClick(true) is called.
	 */
	private void runFilterFlush() {
		if (!Connection.canSendMessages(this.getActivity())) {
        	AlertUtils.showNotConnectedAlert(getActivity());
        	return;
        }
		
		final Dialog  progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
		progressDialog.show();
		this.setButtonClick(false);
		
		Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list/drip_dashboard/run_filter");
		final FilterFlushOperation operation = new FilterFlushOperation(this.mEquipmentId, this.getActivity(), this) {
			@Override
			public void finish() {
				// The dismissal goes through the main queue so the dialog is touched only from
				// main-queue work.
				Operation mainOperation = new Operation(getContext()) {
					
					@Override
					public void main() throws OperationException {
						progressDialog.dismiss();
					}
				};
				
				OperationQueue.getMainQueue().addOperation(mainOperation);
			}
		};
		OperationQueue.getNetworkQueue().addOperation(operation);
	}
	
	/**
	 * Follows the same steps as runFilterFlush, but queues a temperature-protection operation and
	 * records a different page view.
	 */
	private void runTemperaturProtection() {
		if (!Connection.canSendMessages(this.getActivity())) {
        	AlertUtils.showNotConnectedAlert(getActivity());
        	return;
        }
		
		final Dialog  progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
		progressDialog.show();
		this.setButtonClick(false);
		
		Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list/drip_dashboard/run_tpp");
		final TempProtectionOperation operation = new TempProtectionOperation(this.mEquipmentId, this.getActivity(), this) {
			@Override
			public void finish() {
				Operation mainOperation = new Operation(getContext()) {
					
					@Override
					public void main() throws OperationException {
						progressDialog.dismiss();
					}
				};
				
				OperationQueue.getMainQueue().addOperation(mainOperation);
			}
		};
		OperationQueue.getNetworkQueue().addOperation(operation);
	}

	/**
	 * Each tap first closes or opens the slide menu via toggle, then starts the action for the
	 * tapped item; ids not listed only toggle the menu.
	 */
	private class MenuClickListener  implements OnClickListener{

		@Override
		public void onClick(View view) {
			mSlideHolder.toggle();
			switch (view.getId()) {
				case R.id.tvMenuManageSchedule:{
					showManageSchedule();
					break;
				}
				case R.id.tvMenuRFF:{
					runFilterFlush();
					break;
				}
				case R.id.tvMenuRTPP:{
					runTemperaturProtection();
					break;
				}
			}
			
		}
		
	}
	
	@Override
    public void onResume() {
        super.onResume();

        // Fraction digits are set on each resume, before any gauge formats a value.
        this.mNumberFormat.setMinimumFractionDigits(0);
        this.mNumberFormat.setMaximumFractionDigits(2);

        // Keeps an existing adapter, so returning to this fragment does not replace the list's
        // adapter.
        this.setListAdapter(this.getListAdapter() == null ? new DripGroupedListAdapter(this) : this.getListAdapter());
        
        // All three receivers are unregistered in onPause, so registration and removal stay
        // paired.
        this.getActivity().registerReceiver(this.equipmentDetailUpdate, new IntentFilter("EQUIPMENT_DETAIL_UPDATE"));
        this.getActivity().registerReceiver(this.equipmentDelete, new IntentFilter("EQUIPMENT_DELETE"));
        this.getActivity().registerReceiver(this.refreshData, new IntentFilter("REFRESH_TIMER_FIRE"));
        // Calling the receiver directly triggers an immediate refresh; refreshData ignores the
        // intent's contents.
        this.refreshData.onReceive(this.getActivity(), new Intent());
    }
	
	@Override
    public void onPause() {
        super.onPause();

        this.getActivity().unregisterReceiver(this.equipmentDetailUpdate);
        this.getActivity().unregisterReceiver(this.equipmentDelete);
        this.getActivity().unregisterReceiver(this.refreshData);
        
        // Polling stops while the fragment is paused, because the header is not null once section
        // 0 has been built.
        if (this.mDashboardHeader != null) {
            this.mDashboardHeader.stopPolling();
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor may already have been closed by runQuery's replacement, hence the isClosed
		// check.
		if (this.mCursor != null && !this.mCursor.isClosed()) {
			this.mCursor.close();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	   // Only history rows return a positive id (their event_id) from getItemId; plan-step, sensor
	   // and spinner rows return 0, so taps on them are ignored.
	   if(id > 0l) {
		    AndroidUtils.getInstance().pushFragment(getFragmentManager(), R.id.realtabcontent, this, new EquipmentHistoryFragment(id, this.mEquipmentId, "drip"));
	    	Analytics.getAnalytics(getActivity()).trackPageView("/equipment_tab/equipment_group/equipment_list/drip_dashboard/history_detail");
	   }
	}
	
	/**
	 * Closes the previous cursor before replacing it so only one stays open.
	 */
	private void runQuery() {
		if (this.mCursor != null && !this.mCursor.isClosed()) {        		
			this.mCursor.close();
        }
		
		final SQLiteDatabase db = DAO.getInstance().getDatabase(this.getActivity());
	  	// All columns of every row are read; the column name is quoted because order is an SQL
	  	// keyword.
	  	this.mCursor = db.query("equipment_history", null, null, null, null, null, "\"order\"");
	  	// Passing the current adapter back to setListAdapter makes the list re-read its counts
	  	// from this data source after the cursor changes.
	  	this.setListAdapter(this.getListAdapter() == null ? new GroupedListAdapter(this) : this.getListAdapter());
	}
	
	/**
	 * Highlights the stop button and, if the pause button was highlighted, flips it back so only
	 * stop stays highlighted. Cancelling the dialog removes the stop highlight again; confirming
	 * saves PLAN_STOP through onDialogRunClick.
	 */
	private void onStopButtonClick(){
		mStopButton.changeViewState();
		if(mPauseButton.isHighLited()){
			if(mDripPlanState == PLAN_RUN)
				mPauseButton.changePauseViewState();
			else
				mPauseButton.changeRunViewState();
		}
		
		mIsEditMode = true;
		AlertUtils.showDripDialog(PLAN_STOP, getActivity(),new IDripDialog() {	
			@Override
			public void onSuccess(int id) {
				onDialogRunClick();
			}
			
			@Override
			public void onCancel(int id) {
				mIsEditMode = false;
				mStopButton.changeViewState();
			}
		});
	}
	
	/**
	 * The dialog id is the target state: a running plan asks to pause (PLAN_PAUSE); a paused or
	 * stopped plan asks to run (PLAN_RUN). Any stop highlight is cleared first, and cancel
	 * restores the pause button's look for the current state.
	 */
	private void onRunOrPauseButtonClick(){
		
		if(mDripPlanState == PLAN_RUN){
			mPauseButton.changePauseViewState();
		}else{
			mPauseButton.changeRunViewState();
		}
		
		if(mStopButton.isHighLited()){
			mStopButton.changeViewState();
		}
		mIsEditMode  = true;
		int id =   (mDripPlanState == PLAN_RUN) ? PLAN_PAUSE : PLAN_RUN ;
		AlertUtils.showDripDialog(id , getActivity(), new IDripDialog() {
			
			@Override
			public void onSuccess(int id) {
				onDialogRunClick();
			}
			
			@Override
			public void onCancel(int id) {
				mIsEditMode = false;
				if(mDripPlanState == PLAN_RUN){
					mPauseButton.changePauseViewState();
				}else{
					mPauseButton.changeRunViewState();
				}
			}
		});
	}
	
	/**
	 * Picks the state to save from whichever button is highlighted. E.g. with mDripPlanState
	 * PLAN_RUN and pause highlighted, PLAN_PAUSE is sent; with neither highlighted the current
	 * state is sent again.
	 */
	private void onDialogRunClick(){
		disableRightMenu();
		setButtonClick(false);
		if(mStopButton.isHighLited()){
			saveDripPlan(PLAN_STOP,null);
		}else if(mPauseButton.isHighLited()){
			int planState = (mDripPlanState == PLAN_RUN ? PLAN_PAUSE : PLAN_RUN );
			saveDripPlan(planState,null);
		}else{
			saveDripPlan(mDripPlanState,null);
		}
	}
	
	/**
	 * Requires the header buttons to exist, i.e. the section 0 header must have been built.
	 */
	public void setButtonClick(final boolean clickble){
		mStopButton.setClickable(clickble);
		mPauseButton.setClickable(clickble);
	}
	
	/**
	 * Callback for the run, pause and stop dialog; both methods receive the dialog's id.
	 */
	public static interface IDripDialog{
		void onSuccess(int id);
	
		void onCancel(int id);
	}

	/**
	 * Section layout: with sensors and steps, 1 is sensors, 2 is steps and 3 is history; with only
	 * one of them, it takes section 1 and history is 2; with neither, history is section 1.
	 * Section 0 re-inflates the whole header on every call and rebinds mDashboardHeader and the
	 * buttons to the new views.
	 */
	@Override
	public View getHeaderView(final int section, View view) {
		if(section == 0) {
			view = View.inflate(this.getActivity(), R.layout.drip_controll_dashboard_header, null);
			mDashboardHeader = (DashboardHeader) view.findViewById(R.id.dashboardHeaderView);
			mDashboardHeader.setDripDashBoard(true);
			mDashboardHeader.setPollListener(this);
			mStopButton = (StopButton) view.findViewById(R.id.playView);
			mPauseButton = (PauseButton) view.findViewById(R.id.pauseView);
			// Sets the pause or run look of the pause button from the stored plan state before any
			// click.
			showDripPlanRunPauseView(mDripPlanState);
			mStopButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onStopButtonClick();
				}
			});
			mPauseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onRunOrPauseButtonClick();
				}
			});
			
			// On a first visit the header controls stay unclickable until hideShowCaseView turns
			// them back on.
			if(!AndroidUtils.getInstance().hasDripVisited(getActivity())){
				mDashboardHeader.setPollClickable(false);
				mStopButton.setClickable(false);
				mPauseButton.setClickable(false);
			}
			
			int corners = 0;
			LinearLayout llComponent = (LinearLayout)view.findViewById(R.id.llComponent);
			LinearLayout llCompleted = (LinearLayout)view.findViewById(R.id.llCompleted);
			LinearLayout llRemaining = (LinearLayout)view.findViewById(R.id.llRemaining);
			llComponent.setBackgroundDrawable(Theme.createGrayGradient(corners, view.getContext()));
			corners |= 0x18;
			llCompleted.setBackgroundDrawable(Theme.createBlackGradient(corners, view.getContext()));
			llRemaining.setBackgroundDrawable(Theme.createBlackGradient(corners, view.getContext()));
			// These calls must follow the assignments above: dripCurrentStatus and
			// displayDashboardInEditmode use mDashboardHeader and the buttons.
			displayDashboardInEditmode();
			addPressureGuage(view);
			addFlowGuage(view);
			dripCurrentStatus(view);
			bindSecondarySensorData(view);
			
		}else if(section == 1){
			if(hasDripSensors()){
				view = getSensorsHeaderView();
			}else if(hasDripPlansteps()){
				view = getPlanStepsHeaderView();
			}else{
				view = getHistoryHeaderView();
			}
			
		}else if(section == 2){
			if(hasDripPlansteps() && hasDripSensors()){
				view = getPlanStepsHeaderView();
			}else{
				view = getHistoryHeaderView();
			}
		}else if(section == 3){
			view = getHistoryHeaderView();
		}
		
		return view;
	}


	/**
	 * Uses the same section mapping as getHeaderView and getNumberOfRows; the final branch covers
	 * section 3 and above, which is always history. The passed view is never reused; every cell is
	 * freshly inflated.
	 */
	@Override
	public View getCellView(final int section, final int row, final View view) {
		
		View view1 ;
		 if (section == 0) {
			 view1 = View.inflate(this.getActivity(), R.layout.list_cell, null);
			 // Section 0 has no rows of its own, so any cell requested for it is hidden.
			 view1.setVisibility(View.GONE);
	  	 }else if (section == 1) {
	         if(hasDripSensors()){
	        	 view1 = bindSensorData(view, row);
	         }else if(hasDripPlansteps()){
	        	 view1 = bindPlanStepsData(view, row);
	         }else{
	        	 view1 = bindDashBoardHistory(view, row);
	         }
	      }else if(section == 2) {	
	         if(hasDripPlansteps() && hasDripSensors()){
	         	 view1 = bindPlanStepsData(view, row);
		     }else{
		    	 view1 = bindDashBoardHistory(view, row);
		     }
	      }else {		  		 
	    	 view1 = bindDashBoardHistory(view, row);
	     } 
		 
        return view1;
	}
	
	
	/**
	 * Header shown above the history rows, in whichever section history falls.
	 */
	private View getHistoryHeaderView(){
		final View view = View.inflate(this.getActivity(), R.layout.dripcontrol_history_header, null);
		return view;
	}
	
	/**
	 * Header for the plan-steps section; text size is scaled from 28 through convertPixelsToDp.
	 */
	private View getPlanStepsHeaderView(){
		View view =  View.inflate(this.getActivity(), R.layout.list_header, null);
		TextView textView= (TextView)  view.findViewById(R.id.listHeaderText);
		textView.setText(getString(R.string.plan_steps));
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(getResources().getColor(R.color.lightGray));
		textView.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(28, getActivity()));
		return view;
	}
	
	/**
	 * Header for the sensors section, styled the same way as the plan-steps header.
	 */
	private View getSensorsHeaderView(){
		View view =  View.inflate(this.getActivity(), R.layout.list_header, null);
		TextView textView= (TextView)  view.findViewById(R.id.listHeaderText);
		textView.setText(getString(R.string.sensors));
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(getResources().getColor(R.color.lightGray));
		textView.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(28, getActivity()));
		return view;
	}
	
	/**
	 * A running plan shows the pause control; paused or stopped shows the run control; any other
	 * code leaves the button as it is.
	 */
	private void showDripPlanRunPauseView(final int mode){
		if (mode == PLAN_RUN) {
			mPauseButton.setPauseView(true);
		}else if(mode == PLAN_PAUSE || mode == PLAN_STOP){
			mPauseButton.setRunView(true);
		}
	}
	
	/**
	 * Fills the current-demand and remaining-capacity values and units straight from the loaded
	 * record.
	 */
	private void bindSecondarySensorData(View view){
		int corners = 0;
		corners |= 1;
		LinearLayout llSecondarySensorData = (LinearLayout)view.findViewById(R.id.llSecondarySensorData);
		llSecondarySensorData.setBackgroundDrawable(Theme.createGrayGradient(corners, view.getContext()));
		TextView tvcurrentDemand = (TextView)view.findViewById(R.id.tvcurrentDemand);
		TextView tvcurrentDemandUom = (TextView)view.findViewById(R.id.tvcurrentDemandUom);
		TextView tvCapacityRemaing = (TextView)view.findViewById(R.id.tvCapacityRemaing);
		TextView tvCapacityRemaingUom = (TextView)view.findViewById(R.id.tvCapacityRemaingUom);
		
		
		tvcurrentDemand.setText(mDripControll.getCurrentDemand());
		tvCapacityRemaing.setText(mDripControll.getCapacityRemaining());
		tvcurrentDemandUom.setText(mDripControll.getCurrentDemandUOM());
		tvCapacityRemaingUom.setText(mDripControll.getCapacityRemainingUOM());
	}
	
	/**
	 * Builds the pressure gauge, shaped by the stored "systemPressure" gauge when present. With no
	 * pressure field both texts are empty; a null value gives an empty reading, otherwise the
	 * number is formatted with mNumberFormat.
	 */
	private void addPressureGuage(final View view) {
		View pressureContainer = View.inflate(this.getActivity(), R.layout.gauge, null);
		TextView guageTitle = ((TextView) pressureContainer.findViewById(R.id.gaugeTitle));
		guageTitle.setText(getString(R.string.pressure));
		guageTitle.setTextColor(getResources().getColor(R.color.black));
		guageTitle.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(28, getActivity()));
		GaugeView mPressureView = (GaugeView) pressureContainer.findViewById(R.id.gauge);
		((View) mPressureView.getParent()).setBackgroundDrawable(Theme.createGrayGradient(6, this.getActivity()));
		final TextView mPressureValue = (TextView) pressureContainer.findViewById(R.id.gaugeValue);
		final TextView mPressureUom = (TextView) pressureContainer.findViewById(R.id.gaugeUom);
		((View) mPressureValue.getParent()).setBackgroundDrawable(Theme.createBlackGradient(20, this.getActivity()));
		((ViewGroup) view.findViewById(R.id.gaugeContainer)).addView(pressureContainer);
		mPressureValue.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(48, getActivity()));
		mPressureUom.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(18, getActivity()));
		mPressureView.addTickers(false);
		
		if (this.mGauges.containsKey("systemPressure")) {
			mPressureView.configureFromGauge(this.mGauges.get("systemPressure"));
		}

		final DataField pressure = this.mDripControll.getSystemPressure();
        if (pressure == null) {
        	mPressureValue.setText("");
        	mPressureUom.setText("");
        }
        else {
        	if(isTablet()){
        		setTabletGauge((LinearLayout)mPressureValue.getParent());
        	}
        	mPressureValue.setText(pressure.getValue() == null ? "" : this.mNumberFormat.format(pressure.getValueAsNumber().doubleValue()));
        	mPressureUom.setText(pressure.getUom());
        }
	}
	
	/**
	 * Builds the flow gauge the same way from "systemFlow", below the pressure gauge with a 10 px
	 * top margin.
	 */
	private void addFlowGuage(final View view) {
		View flowContainer = View.inflate(this.getActivity(), R.layout.gauge, null);
		LinearLayout llGuage = (LinearLayout)flowContainer.findViewById(R.id.llGauge);
		LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = 10;
		llGuage.setLayoutParams(params);
		
		TextView guageTitle = ((TextView) flowContainer.findViewById(R.id.gaugeTitle));
		guageTitle.setText(getString(R.string.flow));
		guageTitle.setTextColor(getResources().getColor(R.color.black));
		guageTitle.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(28, getActivity()));
		GaugeView mFlowView = (GaugeView) flowContainer.findViewById(R.id.gauge);
		mFlowView.addTickers(false);
		final TextView mFlowValue = (TextView) flowContainer.findViewById(R.id.gaugeValue);
		final TextView mFlowUom = (TextView) flowContainer.findViewById(R.id.gaugeUom);
		((View) mFlowValue.getParent()).setBackgroundDrawable(Theme.createBlackGradient(20, this.getActivity()));
		((ViewGroup) view.findViewById(R.id.gaugeContainer)).addView(flowContainer);
		mFlowValue.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(48, getActivity()));
		mFlowUom.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(18, getActivity()));
		
		if (this.mGauges.containsKey("systemFlow")) {
			mFlowView.configureFromGauge(this.mGauges.get("systemFlow"));
		}

		final DataField flow = this.mDripControll.getSystemFlow();
		
		if(isTablet()){
    		setTabletGauge((LinearLayout)mFlowValue.getParent());
    	}
        if (flow == null) {
        	mFlowValue.setText("");
        	mFlowUom.setText("");
        }
        else {
        	mFlowValue.setText(flow.getValue() == null ? "" : this.mNumberFormat.format(flow.getValueAsNumber().doubleValue()));
            mFlowUom.setText(flow.getUom());
        }
	}
 	
	
	/**
	 * The IsTablet string resource is parsed with Boolean.parseBoolean, so any text other than
	 * "true" (in any case) means phone.
	 */
	private boolean isTablet(){
		return Boolean.parseBoolean(getResources().getString(R.string.IsTablet));
	}
	
	/**
	 * Gives the value box a fixed 130 px width, centered, with 15 px padding above and below.
	 */
	private void setTabletGauge(final LinearLayout layout){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(130, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		layout.setPadding(0, 15, 0, 15);
		layout.setLayoutParams(params);
	}
	
	/**
	 * Fills the plan panel. Without a plan every field is blanked and the percent and time show "-
	 * - -" and "- - : - -"; with a plan each null field falls back the same way.
	 */
	private void dripCurrentStatus(View view) {
		
		TextView tvSubTitle = ((TextView)view.findViewById(R.id.tvSubTitle));
		tvSubTitle.setText(this.mDripControll.getSubtitle());
		this.mDashboardHeader.update(this.mDripControll, this.mIsInPollError);
		
		ImageView ivDripControll = ((ImageView)view.findViewById(R.id.dripControll));
		ivDripControll.setImageDrawable(this.mDripControll.getDripControll(getActivity(), this.mDripControll));
		
		TextView tvComPercentage = ((TextView)view.findViewById(R.id.tvComPercentage));
		TextView tvRemingTime = ((TextView)view.findViewById(R.id.tvRemingTime));
		TextView tvPlanName = ((TextView)view.findViewById(R.id.tvPlanName));
		TextView tvPlanStartTime = ((TextView)view.findViewById(R.id.tvPlanStartTime));
		TextView tvPlanStep = ((TextView)view.findViewById(R.id.tvPlanStep));
		TextView tvPlanZones = ((TextView)view.findViewById(R.id.tvPlanZones));
		
		ProgressView progress = ((ProgressView)view.findViewById(R.id.planProgress));
		
		if(mDripPlan!= null){
			tvPlanName.setText(mDripPlan.getPlanName() == null ? "" : mDripPlan.getPlanName());
			if (mDripPlan.getPlanStarted()) {
				// The label says the plan started or will start, depending on getPlanStarted,
				// followed by the time only.
				tvPlanStartTime.setText(mDripPlan.getPlanStart() == null ? "" : (getResources().getString(R.string.plan_started) +" "+ getPlanStart(mDripPlan.getPlanStart())));
			}else{
				tvPlanStartTime.setText(mDripPlan.getPlanStart() == null ? "" : (getResources().getString(R.string.plan_will_start) +" "+ getPlanStart(mDripPlan.getPlanStart())));
			}
			tvComPercentage.setText(mDripPlan.getPercentComplete() == null ? "- - -" : mDripPlan.getPercentComplete()+"%");
			tvRemingTime.setText(mDripPlan.getRemainingTime() == null ? "- - : - -" : mDripPlan.getRemainingTime());
			tvPlanStep.setText(mDripPlan.getPlanStep() == null ? "" : mDripPlan.getPlanStep());
			tvPlanZones.setText(mPlanZones == null ? "" : Html.fromHtml(mPlanZones.toString()));
			if(mDripPlan.getPercentComplete() != null){
				// The percent string must hold an integer, e.g. "45" sets the progress bar to 45.
				progress.setCompleted(Integer.parseInt(mDripPlan.getPercentComplete()));
			}
		}else{
			tvPlanName.setText("");
			tvPlanStartTime.setText("");
			tvComPercentage.setText("- - -");
			tvRemingTime.setText("- - : - -");
			tvPlanStep.setText("");
			tvPlanZones.setText("");
		}
	}
	
	/**
	 * Reformats a "yyyy-MM-dd HH:mm" timestamp to just the 12-hour time, e.g. 14:30 becomes "02:30
	 * PM" in an English locale; unparseable input returns "".
	 */
	private String getPlanStart(final String planStart){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a");
		String time="";
		try {
			time = sdf2.format(sdf.parse(planStart));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Reloads everything the dashboard shows from the database: the record, the menu-item
	 * visibility, gauges by title, sensors, depth unit and the plan. Steps and their zones are
	 * loaded only when the plan has a name, and the current step's zone text is rebuilt
	 * afterwards.
	 */
	private void initilizeDripControllData(){
		final SQLiteDatabase db = DAO.getInstance().getDatabase(this.getActivity());
	    this.mDripControll = (DripControll) DAO.getInstance().getDAO(EquipmentDAO.class).read(this.mEquipmentId, db);
	    // The header exists only after section 0 has been built, so an early call skips this
	    // update.
	    if(this.mDashboardHeader != null) {
	        this.mDashboardHeader.update(this.mDripControll, this.mIsInPollError);
	    }
	    
	    if(this.mDripControll.isRunFilter()){
	    	mTvMenuRFF.setVisibility(View.VISIBLE);
	    	mSeparatorRFF.setVisibility(View.VISIBLE);
	    }else{
	    	mTvMenuRFF.setVisibility(View.GONE);
	    	mSeparatorRFF.setVisibility(View.GONE);
	    }
	    
	    if(this.mDripControll.isRunTPP()){
	    	mTvMenuRTPP.setVisibility(View.VISIBLE);
	    	mSeparatorRTPP.setVisibility(View.VISIBLE);
	    }else{
	    	mTvMenuRTPP.setVisibility(View.GONE);
	    	mSeparatorRTPP.setVisibility(View.GONE);
	    }

	    // Clearing first means gauges removed from storage disappear from the map on reload.
	    this.mGauges.clear();

	    final List<Gauge> gauges = DAO.getInstance().getDAO(GaugeDAO.class).read(this.mDripControll.getId(), db);

	    for (final Gauge g: gauges) {
	        this.mGauges.put(g.getTitle(), g);
	    }
	    
	    // Reset before the plan is read, so a reload that finds no named plan or no steps drops
	    // the plan-steps section.
	    this.mHasPlanSteps = false;
	    this.mSensors = DAO.getInstance().getDAO(SensorDAO.class).read(mEquipmentId,db);
	    
	    this.mDepthUom = this.mDripControll.getDepthUom();
	    
	    final DripPlanDAO dripPlanDAO = DAO.getInstance().getDAO(DripPlanDAO.class);
	    this.mDripPlan = dripPlanDAO.read(this.mEquipmentId, db);

        if (this.mDripPlan != null) {
            // A null state defaults to PLAN_PAUSE; otherwise the stored string is parsed, e.g. "1"
            // gives PLAN_RUN.
            this.mDripPlanState =(this.mDripPlan.getPlanState() == null ? PLAN_PAUSE : Integer.parseInt(this.mDripPlan.getPlanState()));
        	if(this.mDripPlan.getPlanName() != null){
        		final PlanStepDAO planStepDao = DAO.getInstance().getDAO(PlanStepDAO.class);
        		this.mDripPlan.setDripPlanSteps(planStepDao.read(this.mEquipmentId, db));
        		
        		final PlanStepZoneDAO stepZoneDAO = DAO.getInstance().getDAO(PlanStepZoneDAO.class);
        		final List<DripPlanStep> planSteps = this.mDripPlan.getDripPlanSteps();
        		this.mHasPlanSteps =  planSteps.size() ==0 ? false : true;
        		for(final DripPlanStep planStep:planSteps){
        			// Zones are read per step id, so each step carries only its own zones.
        			planStep.setPlanStepZones( stepZoneDAO.read(mEquipmentId, planStep.getId(), db));
                }
        		this.computeCurrentPlanZones();
        	}else{
        		this.mDripPlanState = PLAN_PAUSE;
        	}
        	
        }else{
        	this.mDripPlanState = PLAN_PAUSE;
        }
	}
	
	/**
	 * Finds the step whose id equals the plan's current step id and joins its zone short names
	 * with commas. Disabled zones are wrapped in a gray font tag for Html.fromHtml, e.g. zones A,
	 * B (disabled), C give "A,<font color=#A29E9E>B</font>,C"; no matching step leaves the text
	 * empty.
	 */
	private void computeCurrentPlanZones(){
		this.mPlanZones = new StringBuilder();
		
		for(DripPlanStep planStep : this.mDripPlan.getDripPlanSteps()){
			if(planStep.getId() == mDripPlan.getPlanStepId()){
				List<DripPlanStepZone> zones = planStep.getPlanStepZones();
				if(zones != null){
					for (int i =0; i< zones.size(); i++){
						DripPlanStepZone stepZone = zones.get(i);
						if(i > 0){
							this.mPlanZones.append(",");
						}
						if(stepZone.isDisabled()){
							this.mPlanZones.append("<font color=#A29E9E>"+stepZone.getShortName()+"</font>");
						}else{
							this.mPlanZones.append(stepZone.getShortName());
						}
						
					}
				}	
			}
		}
	}
	
	/**
	 * Rows below the cursor count show a stored record. The one extra row beyond them shows a
	 * spinning indicator while more history is expected, or the "no history" message once paging
	 * has stopped.
	 */
	private View bindDashBoardHistory(final View view, final int row) {
		 View view1;
		 if (this.mCursor != null && row < this.mCursor.getCount()) {
			 view1 = View.inflate(this.getActivity(), R.layout.drip_dashboard_history, null);

	            this.mCursor.moveToPosition(row);

	            final EquipmentHistory equipmentHistory = DAO.getInstance().getDAO(EquipmentHistoryDAO.class).load(this.mCursor);
	            
	            // Dates use the default locale's short date and time format.
	            final DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);

	            if(equipmentHistory != null){
	            	((TextView) view1.findViewById(R.id.historyStatus)).setText(equipmentHistory.getStatusSummary());
		            ((TextView) view1.findViewById(R.id.historyDuration)).setText(equipmentHistory.getDurationDescription(getActivity()));
		            if (equipmentHistory.getDate() != null) {
		                ((TextView) view1.findViewById(R.id.historyDate)).setText(format.format(equipmentHistory.getDate()));
		            } 
	            }
		 }else {
			 if (this.mHasMoreHistory) {
				 view1 = View.inflate(this.getActivity(), R.layout.spinner, null);
	             final ImageView spinnerView = (ImageView)view1.findViewById(R.id.spinner);
	             spinnerView.setMaxWidth(25);
	             spinnerView.setMaxHeight(25);
	             spinnerView.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), R.anim.rotate));
	         } else {
	        	 view1 = View.inflate(this.getActivity(), R.layout.list_cell, null);
	        	 ((TextView) view1.findViewById(R.id.cellTitle)).setText(this.getString(R.string.no_history_records));
	         }
		 }
		 return view1;
	}
	
	/**
	 * The row indexes straight into the plan's step list, so the row count must come from
	 * getPlaStepRows. Wait steps hide the plan layout, show the wait layout and blank the depth
	 * value and unit.
	 */
	private View bindPlanStepsData(final View view,final int row){
		View view1 =  View.inflate(this.getActivity(), R.layout.list_cell_plan_steps, null);
		TextView tvPlanStepName = (TextView)view1.findViewById(R.id.tvPlanStepName);
		TextView tvPlanZones = (TextView)view1.findViewById(R.id.tvPlanZones);
		TextView tvPlanDepthValue = (TextView)view1.findViewById(R.id.tvPlanDepthValue);
		TextView tvPlanDepthUom = (TextView)view1.findViewById(R.id.tvPlanDepthUom);
		TextView tvPlanDuration = (TextView)view1.findViewById(R.id.tvPlanDuration);
		ImageView ivRunState = (ImageView)view1.findViewById(R.id.ivRunState);
		LinearLayout llPlan = (LinearLayout)view1.findViewById(R.id.llPlan);
		LinearLayout llWiat = (LinearLayout)view1.findViewById(R.id.llWiat);
		ivRunState.setVisibility(View.INVISIBLE);
		llWiat.setVisibility(View.GONE);
		
		if(mDripPlan!= null && mDripPlan.getDripPlanSteps() != null){
			DripPlanStep planStep = this.mDripPlan.getDripPlanSteps().get(row);
			tvPlanStepName.setText(planStep.getName());
			List<DripPlanStepZone> stepZones = planStep.getPlanStepZones();
			if(stepZones != null){
				StringBuilder strb =new StringBuilder();
    			for (int i =0; i< stepZones.size(); i++){
    				DripPlanStepZone stepZone = stepZones.get(i);
					if(i > 0){
						strb.append(",");
					}
					if(stepZone.isDisabled()){
						strb.append("<font color=#A29E9E>"+stepZone.getShortName()+"</font>");
					}else{
						strb.append(stepZone.getShortName());
					}
        		}
    			
    			tvPlanZones.setText(Html.fromHtml(strb.toString()));
			}
			tvPlanDepthValue.setText(planStep.getDepth());
			tvPlanDepthUom.setText(this.mDepthUom);
			tvPlanDuration.setText(planStep.getDuration());
			
			// Depth, unit and duration are filled first and then cleared for wait steps, so a wait
			// row never shows a depth.
			if(planStep.isWait()){
				llWiat.setVisibility(View.VISIBLE);
				llPlan.setVisibility(View.GONE);
				tvPlanDepthValue.setText("");
				tvPlanDepthUom.setText("");
			}
		}
		return view1;
	}
	
	/**
	 * The row indexes straight into mSensors; the value and unit are joined with a space, e.g. 12
	 * and "psi" give "12 psi".
	 */
	private View bindSensorData(final View view,final int row){
		View view1 =  View.inflate(this.getActivity(), R.layout.list_cell_gpio, null);
		TextView titleView = (TextView) view1.findViewById(R.id.gpioTitle);
		TextView valueView = (TextView) view1.findViewById(R.id.gpioValue);
		
		Sensor sensor = this.mSensors.get(row);
		
		titleView.setText(sensor.getName());
		titleView.setTextColor(getResources().getColor(R.color.darkGray));
		titleView.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(22, getActivity()));
		
		valueView.setText(sensor.getValue() + " " + sensor.getUom());
		valueView.setTextColor(getResources().getColor(R.color.black));
		valueView.setTextSize(AndroidUtils.getInstance().convertPixelsToDp(22, getActivity()));
		return view1;
	}
	
	private boolean hasDripPlansteps(){
		return this.mHasPlanSteps;
	}
	
	private boolean hasDripSensors(){
		// An empty or null list counts as having no sensors.
		return (this.mSensors != null && this.mSensors.size() > 0) ? true : false;
	}

	@Override
	public int getNumberOfSections() {
		// The header and history sections are always present, and sensors and plan steps each add
		// one: both gives 4, neither gives 2, one of them gives 3.
		return (this.hasDripPlansteps() && this.hasDripSensors()) ? 4 : (!hasDripPlansteps() && !hasDripSensors()) ? 2 : 3;
	}

	/**
	 * Uses the same section mapping as getHeaderView; section 0 falls to the default case and has
	 * no rows.
	 */
	@Override
	public int getNumberOfRows(final int section) {
        int rows = 0;
        switch (section) {
	        case 1:
	        	if(hasDripSensors()){
	        		rows = getSensorsRows();
	        	}else if(hasDripPlansteps()){
	        		rows =  getPlaStepRows();
	        	}else{
	        		rows =  getHistoryRows();
	        	}
	        	break;
	        case 2:
	        	if(hasDripPlansteps() && hasDripSensors()){
	        		return getPlaStepRows();
	        	}else{
	        		rows =  getHistoryRows();
	        	}
	            break;
	        case 3:
	        	rows =  getHistoryRows();
	        	break;
	        default :
	           break;
        }  
        return rows;
	}

	
	private int getSensorsRows(){
		return this.mSensors.size();
	}
	
	/**
	 * Zero when there is no plan or its steps were never loaded.
	 */
	private int getPlaStepRows(){
		return (this.mDripPlan != null && this.mDripPlan.getDripPlanSteps() != null) ? this.mDripPlan.getDripPlanSteps().size() : 0;
	}
	
	/**
	 * With five stored records and more expected this returns 6, the last row being the spinner;
	 * once paging stops it returns 5.
	 */
	private int getHistoryRows(){
		// With no stored records there is still one cell: the spinner or the "no history" message
		return (this.mCursor == null || this.mCursor.getCount() == 0) ? 1 : this.mCursor.getCount() + (this.mHasMoreHistory ? 1 : 0) ;
	}
	
	/**
	 * Only history rows get a nonzero id, read from the row's event_id column. A section holding
	 * sensors or plan steps returns 0, which onListItemClick ignores.
	 */
	@Override
	public long getItemId(final int section, final int row) {
		long rowId = 0l;
		
		switch (section) {
	        case 1:
	        	 if(!hasDripPlansteps() && !hasDripSensors()){
	        		 rowId = this.getHistoryRowId(row);
	    	     }
	        	break;
	        case 2:
	            if(hasDripPlansteps() && hasDripSensors()){
	            	return rowId;
	            }  
	            rowId = this.getHistoryRowId(row);
	            break;
	        case 3:
	        	rowId = this.getHistoryRowId(row);
	        	break;
	        default :
	           break;
        }  
		return rowId;
	}

	/**
	 * Mirrors getItemId: only history rows can be selected, and only once the cursor holds at
	 * least one record.
	 */
	@Override
	public boolean isSelectable(final int section, final int row) {
		boolean selectable = false;
		
		switch (section) {
	        case 1:
	        	 if(!hasDripPlansteps() && !hasDripSensors()){
	        		 selectable = this.isHistoryCellSelectable();
	    	     }
	        	break;
	        case 2:
	            if(hasDripPlansteps() && hasDripSensors()){
	            	return selectable;
	            }  
	            selectable = this.isHistoryCellSelectable();
	            break;
	        case 3:
	        	selectable = this.isHistoryCellSelectable();
	        	break;
	        default :
	           break;
       }
		return selectable;
	}
	
	private boolean isHistoryCellSelectable(){
		// True only when a cursor exists and holds at least one row.
		return this.mCursor == null || (this.mCursor != null && this.mCursor.getCount() == 0) ? false : true;
	}
	
	/**
	 * True for the row of the current step, in whichever section holds the plan steps: section 1
	 * when there are no sensors, section 2 when there are. Sensor and history rows are never
	 * marked running.
	 */
	@Override
	public boolean getPlanRunning(int section, int row) {
		switch (section) {
			case 1:
	    		if(!hasDripSensors() && hasDripPlansteps()){
	    			if(row == this.getRunningStepIndex()){
	    				return true;
	    			} 
	    		}
	        	break;
	        case 2:
	        	if(hasDripPlansteps() && hasDripSensors()){
	        		if(section == 2){
	        			if(row == this.getRunningStepIndex()){
	        				return true;
	        			} 
	        		}
        		}
	        	break;
			default :
				break;
		}
		return false;
	}

	
	@Override
    public int getItemViewType(final int section) {
        // Section headers use type 0 for the dashboard header and 1 for the others; every cell
        // uses type 2, which keeps the total within the three types reported below.
        return (section == 0) ? 0 : 1;
    }
	@Override
    public int getItemViewType(final int section, final int row) {
        return 2;
    }
	
	@Override
    public int getViewTypeCount() {
        return 3;
    }
	
	@Override
	public Object getItem(final int section, final int row) {
		// Section 3 returns mEquipmentHistory; every other section returns the controller record.
		return (section == 3) ? this.mEquipmentHistory : this.mDripControll;
	}
	
	/**
	 * Moves the shared cursor to the row; rows at or past the cursor count, such as the spinner
	 * row, give 0.
	 */
	private long getHistoryRowId(int row) {
		long rowId = 0l;
		
		if(this.mCursor != null && row < this.mCursor.getCount()) {
			this.mCursor.moveToPosition(row);
			
			rowId = this.mCursor.getLong(this.mCursor.getColumnIndex("event_id"));
		}
		
		return rowId;
	}
	
	@Override
	public int isPlanRunning() {
		// Returns the plan state code (PLAN_STOP, PLAN_RUN or PLAN_PAUSE), not a boolean.
		return mDripPlanState;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
    public boolean isEnabled(final int section, final int row) {
        return true;
    }
	
	/**
	 * Index of the step whose id equals the plan's current step id, or -1 when there is none,
	 * which matches no row.
	 */
	private int getRunningStepIndex(){
		if (this.mDripPlan != null && this.mDripPlan.getDripPlanSteps() != null) {
			for (DripPlanStep planStep : this.mDripPlan.getDripPlanSteps()) {
				if (planStep.getId() == this.mDripPlan.getPlanStepId()) {
					return this.mDripPlan.getDripPlanSteps().indexOf(planStep);
				}
			} 
		}
		return -1;
	}
	
	/**
	 * Sends the chosen plan state. With no connection it shows the alert and restores the menu and
	 * buttons through leaveEditMode. Otherwise it shows a progress dialog and starts header
	 * polling, so refresh and detail-update broadcasts are skipped. It then posts id and planState
	 * to "equipment/options" on the network queue, and the result is handled on the main queue.
	 */
	private void saveDripPlan(final int planState,final View v){

		if (!Connection.canSendMessages(this.getActivity())) {
        	AlertUtils.showNotConnectedAlert(getActivity());
        	enableRightMenu();
        	leaveEditMode();
        	return;
        }
		
		final Dialog  progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
		progressDialog.show();
		
		mDashboardHeader.startPolling();

		Operation networkOperation = new Operation(getActivity()) {
			
			@Override
			public void main() throws OperationException {
				final Map<String,Object> params = new HashMap<String, Object>();
		        // Both values are sent as strings, e.g. planState PLAN_PAUSE is sent as "2".
		        params.put("id",String.valueOf(mEquipmentId));
		        params.put("planState",String.valueOf(planState));

	            try {
	            	final Response response = Connection.post("equipment/options",params,getContext());
	            	Operation mainOperation = new Operation(getActivity()) {
						
						@Override
						public void main() throws OperationException {
							
							try {
								if(response != null && response.isSuccess() ) {
									// The success response must carry a "function_id"; it
									// identifies the request that the feedback call checks next.
									final long functionId = ((JSONObject)response.getData()).getLong("function_id");
									requestFeedBack(functionId,v,planState,progressDialog);
								}
								else {
									// A rejected request stops polling, closes the dialog,
									// re-enables the menu, rebuilds the list, and shows the
									// server's error or the login page.
									cancel();
									mDashboardHeader.stopPolling();
									progressDialog.dismiss();
									enableRightMenu();
									leaveEditMode();
									showErrorMessage(response);
									
								}
							} catch (JSONException e) {
								// A missing or unreadable "function_id" is rethrown as an
								// OperationException.
								throw new OperationException(e);
							}
							
						}
					};
					OperationQueue.getMainQueue().addOperation(mainOperation);
					
				} catch (MessagingException e) {
					// A messaging failure undoes the same UI state as a rejected response, but
					// shows no error message.
					e.printStackTrace();
					OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {
						@Override
						public void main() throws OperationException {
							mDashboardHeader.stopPolling();
							progressDialog.dismiss();
							enableRightMenu();
							leaveEditMode();
						}
					});
				}
				
			}
		};
		
		OperationQueue.getNetworkQueue().addOperation(networkOperation);
	}
	
	/**
	 * Posts the function id to "equipment/feedback". On success it restarts the header's poll
	 * through pollRequested, and pollComplete later re-enables the buttons and menu. On failure it
	 * rolls back as in saveDripPlan.
	 */
	private void requestFeedBack(final long functionId,final View v,final int planState,final Dialog progressDialog) {
		Operation feedBackOperation = new Operation(getActivity()) {
			
			@Override
			public void main() throws OperationException {
				final Map<String,Object> params = new HashMap<String, Object>();
		        params.put("id",String.valueOf(mEquipmentId));
		        params.put("function_id",String.valueOf(functionId));
				
		        try {
		            final Response response = Connection.post("equipment/feedback", params, getContext());
		            
		            Operation mainOperation = new Operation(getActivity()) {
						
						@Override
						public void main() throws OperationException {
							
							if(response != null && response.isSuccess()){
			            		// Posting again defers stopPolling and pollRequested to a later
			            		// main-queue operation rather than running them inside this one.
			            		Operation mainOperation = new Operation(getContext()) {
									
									@Override
									public void main() throws OperationException {
										mDashboardHeader.stopPolling();
										pollRequested();
									}
								};
								OperationQueue.getMainQueue().addOperation(mainOperation);
							
			            	}else{
			            		cancel();
			            		mDashboardHeader.stopPolling();
			            		progressDialog.dismiss();
			            		enableRightMenu();
			            		leaveEditMode();
			            		showErrorMessage(response);
			            	}
							
						}
					};
					OperationQueue.getMainQueue().addOperation(mainOperation);
		            
				} catch (MessagingException e) {
					e.printStackTrace();
					OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {
						@Override
						public void main() throws OperationException {
							enableRightMenu();
							leaveEditMode();
						}
					});
				}
						
			}

			// The progress dialog from saveDripPlan is dismissed here, after the feedback
			// operation ends.
			@Override
			public void finish() {
				Operation mainOperation = new Operation(getContext()) {
					
					@Override
					public void main() throws OperationException {
						mDashboardHeader.stopPolling();
						progressDialog.dismiss();
					}
				};
				
				OperationQueue.getMainQueue().addOperation(mainOperation);
			}
		};
		
		OperationQueue.getNetworkQueue().addOperation(feedBackOperation);
	}
	
	/**
	 * An authentication error opens the login page; any other failure, including a null response,
	 * shows an alert with the server's message or the default save-error text.
	 */
	private void showErrorMessage(final Response response) {
				OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {

			        @Override
			        public void main() throws OperationException {
			            if (response != null && response.isAuthenticationError()) {
			                AndroidUtils.getInstance().showLoginPage(true, this.getContext());
			            }
			            else {
			            	AlertUtils.showResponseErrorMessage(response, getString(R.string.there_was_an_error_saving_device_params), getString(R.string.menu_edit), this.getContext());
			            }
			        }
			    });
	}
	
	/**
	 * A failed save leaves edit mode. The new adapter rebuilds the header, so its buttons are
	 * clickable again and none stays highlighted from the dialog.
	 */
	private void leaveEditMode() {
		mIsEditMode = false;
		setListAdapter(new DripGroupedListAdapter(this));
	}
	
	/**
	 * The menu icon and the slide holder are enabled together, so the menu cannot be opened by tap
	 * or by swipe while they are disabled.
	 */
	private void enableRightMenu(){
		mRightMenu.setEnabled(true);
		mSlideHolder.setEnabled(true);
	}
	
	/**
	 * Called before a plan save and at the start of each poll, and undone by enableRightMenu.
	 */
	private void disableRightMenu(){
		mRightMenu.setEnabled(false);
		mSlideHolder.setEnabled(false);
	}
	
    /**
     * Reloads this dashboard when the broadcast's "equipment" ids include this one, unless the
     * fragment is detached, a plan change is in progress, or the header is polling.
     * Arrays.binarySearch requires the id array to be sorted ascending; otherwise a matching id
     * may be missed.
     */
    private final BroadcastReceiver equipmentDetailUpdate = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, final Intent data) {
            if(isAdded() && getActivity() != null && !mIsEditMode) {
                final long[] equipment = data.getLongArrayExtra("equipment");

                if(Arrays.binarySearch(equipment, DripControllDashboardFragment.this.mEquipmentId) >= 0) {
                	if(mDashboardHeader == null || !mDashboardHeader.isPolling()){
                		initilizeDripControllData();
                        // A new adapter rebuilds the header, so gauges and plan texts show the
                        // reloaded data.
                        setListAdapter(new DripGroupedListAdapter(DripControllDashboardFragment.this));
                	}
                	
                }
            }
        }
    };

    /**
     * Leaves the dashboard by popping the back stack when the deleted ids include this equipment;
     * the same sorted-array rule applies to the ids.
     */
    private final BroadcastReceiver equipmentDelete = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, final Intent data) {
            if(DripControllDashboardFragment.this.isAdded() && DripControllDashboardFragment.this.getActivity() != null) {
                final long[] equipment = data.getLongArrayExtra("equipment");

                if(Arrays.binarySearch(equipment, DripControllDashboardFragment.this.mEquipmentId) >= 0) {
                	getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
    };
    /**
     * Queues one equipment refresh at a time, and only when no plan change is being edited and the
     * header is not polling. The intent's contents are never read, so direct calls with an empty
     * intent work too.
     */
    private final BroadcastReceiver refreshData = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, final Intent data) {
            if(!DripControllDashboardFragment.this.mIsRunningRefresh && !mIsEditMode && (mDashboardHeader == null || !mDashboardHeader.isPolling())) {
                DripControllDashboardFragment.this.mIsRunningRefresh = true;
                OperationQueue.getNetworkQueue().addOperation(new EquipmentOperation(DripControllDashboardFragment.this.mEquipmentId, DripControllDashboardFragment.this.getActivity()) {
                    @Override
                    public void finish() {
                        super.finish();
                        DripControllDashboardFragment.this.mIsRunningRefresh = false;
                    }
                });
            }
        }
    };

    /**
     * Called by DashboardHeader as its poll listener, and after a successful feedback request. It
     * clears the error flag and keeps the menu disabled until pollComplete.
     */
    @Override
    public void pollRequested() {
    	mIsInPollError = false;
    	disableRightMenu();
    	mDashboardHeader.pollEquipment(mEquipmentId, getActivity());
    }
    
    /**
     * Ignored once the fragment is detached. Otherwise it records whether the poll failed, ends
     * edit mode, re-enables the menu and buttons, and requests a fresh equipment refresh.
     */
    @Override
    public void pollComplete(final boolean success) {
    	if(isAdded()) {
    		mIsInPollError = !success;
    		enableRightMenu();
    		mIsEditMode = false;
    		setButtonClick(true);
    		if(!success) {
    			mDashboardHeader.setPollError();
    		}
    		refreshData.onReceive(DripControllDashboardFragment.this.getActivity(), new Intent());
    	}
    }
    
	/**
	 * Fetches one page of history starting after startId, which is 0 for the first page, and does
	 * nothing while a fetch is running or paging has stopped. The parser runs on the parser queue;
	 * its finish then re-queries the table and decides on the main queue whether more pages
	 * remain.
	 */
	private void getHistoryRecords(final long equipId, final long startId) {
		if(this.mHasMoreHistory && !mIsFetching) {
			mIsFetching = true;
			OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity()) {
				@Override
		        public void main() throws OperationException {
					final Map<String, Object> params = new HashMap<String, Object>();
			        params.put("id", String.valueOf(equipId));
			        params.put("numRecords", String.valueOf(HISTORY_RECORDS_REQUEST_SIZE));
			        // Later pages send the event_id of the last stored row as "startId".
			        if(startId > 0l) {
			        	params.put("startId", String.valueOf(startId));
			        }
			
			        try {
			            final Response response = Connection.get("equipment/history", params, getActivity());
			
			            if(response != null && response.isSuccess()) {
			            	OperationQueue.getParserQueue().addOperation(new EquipmentHistoryParser((JSONObject)response.getData(), getActivity()) {
			            		@Override
			                    public void finish() {
			            			super.finish();
				            		OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {		
				            			@Override
				            		    public void main() throws OperationException {
				            				// If reading "total" throws, the cursor's row count
				            				// from before this runQuery stays as the total.
				            				int historyTotal;
				            				if(mCursor == null) { 
				            					historyTotal = 0;
				            				}
				            				else {
				            					historyTotal = mCursor.getCount();
				            				}
				            				// Use the total reported by the history response when available
				            				try {
				            					historyTotal = JSONUtils.getInt((JSONObject)response.getData(), "total");
				            				}
				            				catch(Exception e) {
				            					Log.e(this.getClass().getName(), "Exception getting total history count: " + e.getMessage(), e);
				            				}
				            				Log.i(this.getClass().getName(), "parsed history data: " + response.getData());
				            				runQuery();
				            				// If this is the initial call to get history records...
				            				if(startId == 0l)  {
				            					// If there are history records stored off, we'll need to check to see if there any additional history
				            					// records to retrieve
				            					if(mCursor.getCount() == 0){
				            						mHasMoreHistory = false;
				            					}
				            					else {
				            						if(historyTotal > 0) {
				            							mHasMoreHistory = true;
				            						}
				            						else {
				            							mHasMoreHistory = false;
				            						}
				            					}
				            				}
				            				else {
				            					if(historyTotal > 0) {
				            						mHasMoreHistory = true;
				            					}
				            					else {
				            						mHasMoreHistory = false;
				            					}
				            				}
				            				// Finished fetching history records
				            				mIsFetching = false;
				            			}
				            		});
			            		}
			            	});
			            }
			            else {
			            	historyFetchFailed();
			            }
			        }
		        	catch(MessagingException e) {
			            Log.e(this.getClass().getName(), "lateral dashboard exception getting history records: " + e.toString(), e);
			            historyFetchFailed();
			        }
		    	}
		    });
		}
	}
	
	/**
	 * Stops paging and re-queries on the main queue, so the list shows whatever is stored with no
	 * spinner row.
	 */
	private void historyFetchFailed() {
		OperationQueue.getMainQueue().addOperation(new Operation(getActivity()) {
			@Override
			public void main() throws OperationException {
				mHasMoreHistory = false;
				runQuery();
				mIsFetching = false;
			}
		});
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Loads the next page when the last visible row reaches the end, e.g. 12 first visible + 7
	 * visible = 19 ≥ 20 total − 1. This fires on many scroll events, but getHistoryRecords ignores
	 * calls while a fetch is running or after paging has stopped.
	 */
	@Override
	public void onScroll(final AbsListView view,
	        final int firstVisibleItem, final int visibleItemCount,
	        final int totalItemCount) {
		
		if(mUseHistoryLogging) {		
			Log.w(this.getClass().getName(), "==============================");
			Log.w(this.getClass().getName(), "total items: " + String.valueOf(totalItemCount));
			Log.w(this.getClass().getName(), "visible items: " + String.valueOf(visibleItemCount));
			Log.w(this.getClass().getName(), "first visible item: " + String.valueOf(firstVisibleItem));
			if(view.getAdapter() != null) {
				Log.w(this.getClass().getName(), "adapter count: " + String.valueOf(view.getAdapter().getCount()));
			}
		}
	
		int cntr = 0;
		cntr += visibleItemCount+firstVisibleItem;
		if(cntr >= totalItemCount-1) {
			if(mUseHistoryLogging) {
				Log.w(this.getClass().getName(), "hitting end of list");
			}
			if(this.mCursor != null && this.mCursor.getCount() > 0) {
				// The cursor's last row holds the newest start point for the next page because the
				// table is read ordered by "order".
				this.mCursor.moveToLast();
				final long addEventId = this.mCursor.getLong(this.mCursor.getColumnIndex("event_id"));
				if(mUseHistoryLogging) {
					Log.w(this.getClass().getName(), "calling to get additional history records with event_id: " + addEventId);
				}
				getHistoryRecords(this.mEquipmentId, addEventId);
			}
			else {
				if(mUseHistoryLogging) {
					Log.w(this.getClass().getName(), "cursor is null or count is zero");
				}
			}
		}	
		else {
			if(mUseHistoryLogging) {
				Log.w(this.getClass().getName(), "not at end of list");
			}
		}
	}

	
}
