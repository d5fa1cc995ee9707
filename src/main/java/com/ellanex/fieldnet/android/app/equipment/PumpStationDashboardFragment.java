/*
 * Shows a live dashboard for one pump station as a two-section grouped list: section 0 holds a
 * header with pressure, flow and optional power gauges plus a values cell, and section 1 lists the
 * station's pumps. initializeFromEquipment loads the station, its gauges and its pumps from the
 * local database and writes them into views. It first runs when getHeaderView builds the section 0
 * header, and again on detail-update broadcasts. Refresh timers, onResume and finished polls queue
 * a network EquipmentOperation through refreshData. isRunningRefresh, isUpdatingStatus and the
 * header's polling state decide whether a refresh or reload may start. The title-bar button posts
 * an enable/disable change, then hands the returned function id to the header for feedback.
 */
package com.ellanex.fieldnet.android.app.equipment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.ConfigurationDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.dao.GaugeDAO;
import com.ellanex.fieldnet.android.dao.PumpDAO;
import com.ellanex.fieldnet.android.model.ApiStatus;
import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.Gauge;
import com.ellanex.fieldnet.android.model.equipment.DataField;
import com.ellanex.fieldnet.android.model.equipment.Pump;
import com.ellanex.fieldnet.android.model.equipment.PumpStation;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.net.EquipmentOperation;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.widget.DashboardHeader;
import com.ellanex.fieldnet.android.view.widget.GaugeView;
import com.ellanex.fieldnet.android.view.widget.PumpStationView;
import com.ellanex.fieldnet.android.view.widget.PumpView;
import com.ellanex.fieldnet.android.view.widget.SegmentedLayout;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list data source, as click listener for the title-bar button, and as poll
 * listener for the dashboard header.
 */
public class PumpStationDashboardFragment extends ListFragment implements GroupedListDataSource, View.OnClickListener, DashboardHeader.PollListener {

    /**
     * Gauges keyed by title; lookups use "pressureData", "flowData" and "powerData", and a later
     * gauge with a repeated title replaces the earlier one.
     */
    private   final   Map<String, Gauge> gauges = new HashMap<String, Gauge>();
    /**
     * Pumps in the order PumpDAO returns them; row N of section 1 shows element N.
     */
    private   final   List<Pump>         pumps  = new LinkedList<Pump>();

    /**
     * Title bar views are built in onCreateView and filled by initializeFromEquipment.
     */
    private   TextView              titleView;
    private   PumpStationView       titleIcon;

    /**
     * Null until getHeaderView inflates the section 0 header, so refreshData,
     * equipmentDetailUpdate and onPause check it before use.
     */
    private   DashboardHeader       headerView;
    /**
     * Parent of dashboardFieldTitle; the title is removed from it or re-inserted depending on
     * whether the station has a dashboard field.
     */
    private   SegmentedLayout       measurementsTitleView;
    private   TextView              pressureValue;
    private   TextView              pressureUom;
    private   GaugeView             pressureView;
    private   TextView              flowValue;
    private   TextView              flowUom;
    private   GaugeView             flowView;
    private   TextView              powerValue;
    private   TextView              powerUom;
    private   GaugeView             powerView;
    private   View                  powerContainer;
    private   TextView              dashboardFieldTitle;

    /**
     * Set by the id constructor and restored in onCreate from the "equipmentId" key written by
     * onSaveInstanceState.
     */
    private   long                  equipmentId;
    /**
     * Null until the first initializeFromEquipment; onClick, getCellView and getItem read it
     * afterwards.
     */
    private   PumpStation           pumpStation;

    /**
     * True from the moment the change is confirmed until the operation's finish step runs on the
     * main queue; while set, refreshes, detail reloads and configuration updates are skipped.
     */
    private   boolean               isUpdatingStatus;
    /**
     * Keeps a second EquipmentOperation from being queued while one is still pending.
     */
    private   boolean               isRunningRefresh;

    private   Button                changeStatusButton;

    /**
     * Set by pollComplete to the inverse of its result, cleared when a poll starts or a status
     * change succeeds, and passed to headerView.update on each reload.
     */
    private   boolean               isInPollError;

    /**
     * No-argument form used when the framework recreates the fragment; equipmentId then comes from
     * the saved state in onCreate.
     */
    public PumpStationDashboardFragment() {
        super();
    }

    /**
     * The id is kept only in a field, not in the arguments bundle, so it survives recreation
     * through onSaveInstanceState alone.
     */
    public PumpStationDashboardFragment(final long equipmentId) {
        super();
        this.equipmentId = equipmentId;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation there is no saved state and the constructor's id is kept.
        if (savedInstanceState != null) {
            this.equipmentId = savedInstanceState.getLong("equipmentId");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putLong("equipmentId", this.equipmentId);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Builds the title bar: a 32dp square station icon with an 8dp right margin, followed by
        // the station title in white.
        final View v = inflater.inflate(R.layout.nav_list, container, false);

        final TitleBar titleBar = (TitleBar)v.findViewById(R.id.title_bar);

        final LinearLayout titleLayout = new LinearLayout(getActivity());
        titleLayout.setLayoutParams(titleBar.newLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, Gravity.CENTER));

        this.titleIcon = new PumpStationView(getActivity());
        this.titleIcon.setLayoutParams(new LinearLayout.LayoutParams((int)AndroidUtils.getInstance().convertDpToPixel(32.0f, getActivity()),
                                                                     (int)AndroidUtils.getInstance().convertDpToPixel(32.0f, getActivity())));
        ((LinearLayout.LayoutParams)this.titleIcon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        ((LinearLayout.LayoutParams)this.titleIcon.getLayoutParams()).rightMargin = (int)AndroidUtils.getInstance().convertDpToPixel(8.0f, getActivity());
        titleLayout.addView(this.titleIcon);

        this.titleView = new TextView(getActivity());
        this.titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        ((LinearLayout.LayoutParams)this.titleView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        this.titleView.setGravity(Gravity.CENTER_VERTICAL);
        this.titleView.setTextColor(getResources().getColor(android.R.color.white));
        titleLayout.addView(this.titleView);

        titleBar.setCenterView(titleLayout);

        // The button stays invisible until initializeFromConfiguration decides to show it and sets
        // its real label.
        this.changeStatusButton = titleBar.setRightButton(getString(R.string.enable), this);
        this.changeStatusButton.setVisibility(View.INVISIBLE);

        final ListView list = (ListView)v.findViewById(android.R.id.list);
        // Transparent cache colour hints let the list background show through while scrolling.
        list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        list.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Creates the adapter only once, so resuming reuses it instead of replacing it.
        setListAdapter(getListAdapter() == null ? new GroupedListAdapter(this) : getListAdapter());

        // Each receiver registered here is unregistered in onPause; the two lists must stay
        // paired.
        getActivity().registerReceiver(this.equipmentDetailUpdate, new IntentFilter("EQUIPMENT_DETAIL_UPDATE"));
        getActivity().registerReceiver(this.equipmentDelete, new IntentFilter("EQUIPMENT_DELETE"));
        getActivity().registerReceiver(this.configurationUpdate, new IntentFilter("CONFIGURATION_UPDATE"));
        getActivity().registerReceiver(this.refreshData, new IntentFilter("REFRESH_TIMER_FIRE"));

        // Runs an immediate refresh on resume; the empty intent is enough because refreshData
        // reads no extras.
        this.refreshData.onReceive(getActivity(), new Intent());
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(this.equipmentDetailUpdate);
        getActivity().unregisterReceiver(this.equipmentDelete);
        getActivity().unregisterReceiver(this.configurationUpdate);
        getActivity().unregisterReceiver(this.refreshData);

        // The header may never have been built if section 0 was not displayed.
        if (this.headerView != null) {
            this.headerView.stopPolling();
        }
    }

    /**
     * Called by the header when a poll is requested; greys the status button to half alpha so no
     * status change starts during the poll.
     */
    @Override
    public void pollRequested() {
        this.isInPollError = false;
        this.headerView.pollEquipment(this.equipmentId, getActivity());
        this.changeStatusButton.setEnabled(false);
        this.changeStatusButton.setTextColor(AndroidUtils.getInstance().alpha(getResources().getColor(R.color.lightGray), 128));
    }

    @Override
    public void pollComplete(final boolean success) {
        // The poll may end after the fragment has been detached, when resources and the activity
        // are no longer available.
        if (isAdded()) {
            this.isInPollError = !success;
            this.changeStatusButton.setEnabled(true);
            this.changeStatusButton.setTextColor(getResources().getColor(R.color.lightGray));
            // A refresh is requested after every poll, whether it succeeded or failed.
            this.refreshData.onReceive(getActivity(), new Intent());

            if (!success) {
                this.headerView.setPollError();
            }
        }
    }

    /**
     * The only view using this listener is changeStatusButton; without a connection it shows an
     * alert instead of the confirmation dialog.
     */
    @Override
    public void onClick(final View view) {
        //	display not connected alert
        if (!Connection.canSendMessages(getActivity())) {
            AlertUtils.showNotConnectedAlert(getActivity());
        }
        else {
            final String message;
            final String action;
            // The dialog offers the opposite of the current state: an enabled station is offered
            // "disable", a disabled one "enable".
            if (this.pumpStation.isEnabled()) {
                message = getString(R.string.disable_this_device);
                action = getString(R.string.disable);
            }
            else {
                message = getString(R.string.enable_this_device);
                action = getString(R.string.enable);
            }

            final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
            alert.setMessage(message);
            alert.setCancelable(true);

            // Confirming blocks refreshes through isUpdatingStatus, shows a progress dialog and
            // queues the post on the network queue.
            alert.setButton(AlertDialog.BUTTON_POSITIVE, action, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // update the device
                    PumpStationDashboardFragment.this.isUpdatingStatus = true;

                    final Dialog progressDialog = AndroidUtils.getInstance().createProgressDialog(PumpStationDashboardFragment.this.getActivity());
                    progressDialog.show();

                    OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity()) {
                        @Override
                        public void main() throws OperationException {
                            final Map<String, Object> params = new HashMap<String, Object>();
                            params.put("id", String.valueOf(PumpStationDashboardFragment.this.equipmentId));
                            // Sends the inverse of the current state, read when the operation
                            // runs: an enabled station sends "0", a disabled one "1".
                            params.put("enabled", (PumpStationDashboardFragment.this.pumpStation.isEnabled() ? "0" : "1"));

                            try {
                                final Response response = Connection.post("equipment/options", params, getContext());

                                // The response is handled on the main queue because it touches
                                // views and shows dialogs.
                                OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                                    @Override
                                    public void main() throws OperationException {
                                        if ((response != null) && response.isSuccess()) {
                                            try {
                                                PumpStationDashboardFragment.this.isInPollError = false;
                                                // The response data must be a JSON object carrying
                                                // "function_id"; a missing key raises JSONException,
                                                // which is rethrown as OperationException.
                                                final long functionId = ((JSONObject)response.getData()).getLong("function_id");
                                                // The header tracks the change through this function
                                                // id; the button stays greyed out until pollComplete
                                                // re-enables it.
                                                PumpStationDashboardFragment.this.headerView.requestFeedback(PumpStationDashboardFragment.this.equipmentId, functionId, getContext());
                                                PumpStationDashboardFragment.this.changeStatusButton.setEnabled(false);
                                                PumpStationDashboardFragment.this.changeStatusButton.setTextColor(AndroidUtils.getInstance().alpha(getResources().getColor(R.color.lightGray), 128));
                                            }
                                            catch (final JSONException e) {
                                                throw new OperationException(e);
                                            }
                                        }
                                        else if ((response != null) && response.isAuthenticationError()) {
                                            AndroidUtils.getInstance().showLoginPage(true, getContext());
                                        }
                                        else {
                                            AlertUtils.showResponseErrorMessage(response, getString(R.string.there_was_an_error_saving_device_params), getContext());
                                        }
                                    }
                                });
                            }
                            catch (final MessagingException e) {
                                // Messaging failures are logged here and reported to the user on
                                // the main queue.
                                Log.e(getClass().getName(), e.getMessage(), e);

                                OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                                    @Override
                                    public void main() throws OperationException {
                                        AlertUtils.showErrorMessage(getString(R.string.there_was_an_error_saving_device_params), getContext());
                                    }
                                });
                            }
                        }

                        @Override
                        public void finish() {
                            OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {
                                @Override
                                public void main() throws OperationException {
                                    progressDialog.dismiss();
                                    PumpStationDashboardFragment.this.isUpdatingStatus = false;
                                }
                            });
                        }
                    });
                }
            });
            // Cancel does nothing beyond the dialog's own dismissal.
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });
            alert.show();
        }
    }

    /**
     * Needs every header view field to be assigned first, which getHeaderView does before calling
     * it. Reads the station, then its gauges and pumps by the station id, and writes title,
     * button, header, gauges and values.
     */
    private void initializeFromEquipment() {
        final SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());

        // Assumes the equipment stored under this id is a PumpStation; the cast fails otherwise.
        this.pumpStation = (PumpStation)DAO.getInstance().getDAO(EquipmentDAO.class).read(this.equipmentId, db);

        // Clearing before refilling keeps gauges and pumps of an earlier load from lingering.
        this.gauges.clear();
        for (final Gauge gauge : DAO.getInstance().getDAO(GaugeDAO.class).read(this.pumpStation.getId(), db)) {
            this.gauges.put(gauge.getTitle(), gauge);
        }

        this.pumps.clear();
        this.pumps.addAll(DAO.getInstance().getDAO(PumpDAO.class).read(this.pumpStation.getId(), db));

        this.titleIcon.configureFromEquipment(this.pumpStation);
        this.titleView.setText(this.pumpStation.getTitle());

        initializeFromConfiguration();

        // An integer format allowed up to two fraction digits, so 12.5 shows as "12.5" and 40.0 as
        // "40".
        final NumberFormat format = DecimalFormat.getIntegerInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);

        this.headerView.update(this.pumpStation, this.isInPollError);

        // A gauge is configured only when its title exists; otherwise the view keeps its previous
        // configuration.
        if (this.gauges.containsKey("pressureData")) {
            this.pressureView.configureFromGauge(this.gauges.get("pressureData"));
        }

        final DataField pressure = this.pumpStation.getPressure();
        if (pressure == null) {
            this.pressureValue.setText("");
            this.pressureUom.setText("");
        }
        else {
            // A null value shows empty text; otherwise the number is formatted, and the unit is
            // shown beside it.
            this.pressureValue.setText(pressure.getValue() == null ? "" : format.format(pressure.getValueAsNumber().doubleValue()));
            this.pressureUom.setText(pressure.getUom());
        }

        if (this.gauges.containsKey("flowData")) {
            this.flowView.configureFromGauge(this.gauges.get("flowData"));
        }

        final DataField flow = this.pumpStation.getFlow();
        if (flow == null) {
            this.flowValue.setText("");
            this.flowUom.setText("");
        }
        else {
            this.flowValue.setText(flow.getValue() == null ? "" : format.format(flow.getValueAsNumber().doubleValue()));
            this.flowUom.setText(flow.getUom());
        }

        // Power is shown only when a "powerData" gauge exists. The last visible gauge's parent
        // gets the gradient with argument 24 and the flow parent gets 0 when power follows it;
        // when power is hidden, the flow parent takes the 24 gradient.
        if (this.gauges.containsKey("powerData")) {
            this.powerView.configureFromGauge(this.gauges.get("powerData"));
            this.powerContainer.setVisibility(View.VISIBLE);
            ((View)this.powerView.getParent()).setBackgroundDrawable(Theme.createGrayGradient(24, getActivity()));
            ((View)this.flowView.getParent()).setBackgroundDrawable(Theme.createGrayGradient(0, getActivity()));
        }
        else {
            this.powerContainer.setVisibility(View.GONE);
            ((View)this.flowView.getParent()).setBackgroundDrawable(Theme.createGrayGradient(24, getActivity()));
        }

        final DataField power = this.pumpStation.getPower();
        if (power == null) {
            this.powerValue.setText("");
            this.powerUom.setText("");
        }
        else {
            this.powerValue.setText(power.getValue() == null ? "" : format.format(power.getValueAsNumber().doubleValue()));
            this.powerUom.setText(power.getUom());
        }

        // The title is removed only while attached and re-inserted at index 0 only while detached,
        // so repeated reloads never add it twice.
        if (this.pumpStation.getDashboardFieldName() == null) {
            if (this.dashboardFieldTitle.getParent() != null) {
                this.measurementsTitleView.removeView(this.dashboardFieldTitle);
            }
        }
        else {
            if (this.dashboardFieldTitle.getParent() == null) {
                this.measurementsTitleView.addView(this.dashboardFieldTitle, 0);
            }

            // The field name becomes a string resource name, e.g. "Inlet Pressure" becomes
            // "inlet_pressure", which is then looked up in the app package.
            final String stringName = this.pumpStation.getDashboardFieldName().replace(" ", "_").toLowerCase();
            this.dashboardFieldTitle.setText(getResources().getIdentifier(stringName, "string", getActivity().getPackageName()));
        }
    }

    /**
     * Shows the status button only when the station's driver configuration lists an "enabled"
     * field and ApiStatus is active; the label names the action a click would take.
     */
    private void initializeFromConfiguration() {
        // configurationUpdate can call this before the first load, when no station is known yet.
        if (this.pumpStation != null) {
            final SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());

            Configuration config = null;
            // A station without a driver has no configuration, so the button is hidden.
            if (this.pumpStation.getDriver() != null) {
                config = DAO.getInstance().getDAO(ConfigurationDAO.class).read(this.pumpStation.getDriver(), db);
            }

            if (config != null && config.getAvailableFields().contains("enabled") && ApiStatus.getInstance().isActive()) {
                this.changeStatusButton.setText(getString(this.pumpStation.isEnabled() ? R.string.disable : R.string.enable));
                this.changeStatusButton.setVisibility(View.VISIBLE);
            }
            else {
                this.changeStatusButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Section 0 is the station summary and section 1 the pump list.
     */
    public int getNumberOfSections() {
        return 2;
    }

    public int getNumberOfRows(final int section) {
        // The summary section always has exactly one row, the values cell.
        return (section == 0) ? 1 : this.pumps.size();
    }

    /**
     * Views are built only when no convertView is given; the section 0 branch is also where every
     * gauge and header field gets assigned.
     */
    public View getHeaderView(final int section, final View convertView) {
        View view = convertView;
        if (view == null) {
            if (section == 0) {
                view = View.inflate(getActivity(), R.layout.pump_station_dashboard_header, null);

                this.headerView = (DashboardHeader)view.findViewById(R.id.dashboardHeaderView);
                this.headerView.setPollListener(this);

                // Each gauge is its own inflation of the gauge layout, titled here; pressure, flow
                // and power differ only in title and gradient values.
                final View pView = View.inflate(getActivity(), R.layout.gauge, null);
                ((TextView)pView.findViewById(R.id.gaugeTitle)).setText(getString(R.string.pressure));
                this.pressureView = (GaugeView)pView.findViewById(R.id.gauge);
                ((View)this.pressureView.getParent()).setBackgroundDrawable(Theme.createGrayGradient(6, getActivity()));
                this.pressureValue = (TextView)pView.findViewById(R.id.gaugeValue);
                this.pressureUom = (TextView)pView.findViewById(R.id.gaugeUom);
                ((View)this.pressureValue.getParent()).setBackgroundDrawable(Theme.createBlackGradient(20, getActivity()));

                final View fView = View.inflate(getActivity(), R.layout.gauge, null);
                ((TextView)fView.findViewById(R.id.gaugeTitle)).setText(getString(R.string.flow));
                this.flowView = (GaugeView)fView.findViewById(R.id.gauge);
                this.flowValue = (TextView)fView.findViewById(R.id.gaugeValue);
                this.flowUom = (TextView)fView.findViewById(R.id.gaugeUom);
                ((View)this.flowValue.getParent()).setBackgroundDrawable(Theme.createBlackGradient(20, getActivity()));

                this.powerContainer = View.inflate(getActivity(), R.layout.gauge, null);
                ((TextView)this.powerContainer.findViewById(R.id.gaugeTitle)).setText(getString(R.string.power));
                this.powerView = (GaugeView)this.powerContainer.findViewById(R.id.gauge);
                ((View)this.powerView.getParent()).setBackgroundDrawable(Theme.createGrayGradient(24, getActivity()));
                this.powerValue = (TextView)this.powerContainer.findViewById(R.id.gaugeValue);
                this.powerUom = (TextView)this.powerContainer.findViewById(R.id.gaugeUom);
                ((View)this.powerValue.getParent()).setBackgroundDrawable(Theme.createBlackGradient(20, getActivity()));

                ((ViewGroup)view.findViewById(R.id.gaugeContainer)).addView(pView);
                ((ViewGroup)view.findViewById(R.id.gaugeContainer)).addView(fView);
                ((ViewGroup)view.findViewById(R.id.gaugeContainer)).addView(this.powerContainer);

                // The header's listHeaderText is the dashboard field title, and its parent is the
                // segmented measurements row it can be removed from.
                this.dashboardFieldTitle = (TextView)view.findViewById(R.id.listHeaderText);
                this.measurementsTitleView = (SegmentedLayout)this.dashboardFieldTitle.getParent();
                this.measurementsTitleView.setBorderColor(getResources().getColor(android.R.color.transparent));

                // The first load runs only after all views used by initializeFromEquipment are
                // assigned.
                initializeFromEquipment();
            }
            else {
                // The pumps section header is just a titled list header.
                view = View.inflate(getActivity(), R.layout.list_header, null);
                ((TextView)view.findViewById(R.id.listHeaderText)).setText(getString(R.string.pumps));
            }
        }

        return view;
    }

    /**
     * Always inflates a fresh view, ignoring convertView, so each call reflects current station
     * and pump data.
     */
    public View getCellView(final int section, final int row, final View convertView) {
        View view = null;

        if (section == 0) {
            final NumberFormat format = DecimalFormat.getIntegerInstance();

            view = View.inflate(getActivity(), R.layout.list_cell_pump_station_values, null);

            final TextView inletPressureValue = (TextView)view.findViewById(R.id.inletPressureValue);
            final TextView inletPressureUom = (TextView)view.findViewById(R.id.inletPressureUom);

            // Without a dashboard field the whole segment holding that value is removed from its
            // SegmentedLayout.
            if (this.pumpStation.getDashboardFieldName() == null) {
                ((SegmentedLayout)inletPressureValue.getParent().getParent()).removeView((View)inletPressureValue.getParent());
            }
            else {
                // The dashboard field is read by name and shown with exactly two fraction digits,
                // e.g. 3.5 as "3.50".
                final DataField inletPressure = this.pumpStation.getDataField(this.pumpStation.getDashboardFieldName());
                if (inletPressure == null) {
                    inletPressureValue.setText("");
                    inletPressureUom.setText("");
                }
                else {
                    format.setMaximumFractionDigits(2);
                    format.setMinimumFractionDigits(2);

                    inletPressureValue.setText(inletPressure.getValue() == null ? "" : format.format(inletPressure.getValueAsNumber().doubleValue()));
                    inletPressureUom.setText(inletPressure.getUom());
                }
            }

            final TextView currentDemandValue = (TextView)view.findViewById(R.id.currentDemandValue);
            final TextView currentDemandUom = (TextView)view.findViewById(R.id.currentDemandUom);

            final DataField currentDemand = this.pumpStation.getCurrentDemand();
            if (currentDemand == null) {
                currentDemandValue.setText("");
                currentDemandUom.setText("");
            }
            else {
                // Demand and remaining capacity are shown as whole numbers, e.g. 41.6 as "42"; the
                // shared format is reset before each use.
                format.setMaximumFractionDigits(0);
                format.setMinimumFractionDigits(0);

                currentDemandValue.setText(currentDemand.getValue() == null ? "" : format.format(currentDemand.getValueAsNumber().doubleValue()));
                currentDemandUom.setText(currentDemand.getUom());
            }

            final TextView remainingCapacityValue = (TextView)view.findViewById(R.id.remainingCapacityValue);
            final TextView remainingCapacityUom = (TextView)view.findViewById(R.id.remainingCapacityUom);

            final DataField remainingCapacity = this.pumpStation.getRemainingCapacity();
            if (remainingCapacity == null) {
                remainingCapacityValue.setText("");
                remainingCapacityUom.setText("");
            }
            else {
                format.setMaximumFractionDigits(0);
                format.setMinimumFractionDigits(0);

                remainingCapacityValue.setText(remainingCapacity.getValue() == null ? "" : format.format(remainingCapacity.getValueAsNumber().doubleValue()));
                remainingCapacityUom.setText(remainingCapacity.getUom());
            }
        }
        else {
            // Row indexes directly into pumps, whose size getNumberOfRows reports for this
            // section.
            final Pump pump = this.pumps.get(row);

            view = View.inflate(getActivity(), R.layout.list_cell_pump, null);
            ((PumpView)view.findViewById(R.id.pumpIcon)).configureFromPump(pump);
            ((TextView)view.findViewById(R.id.cellTitle)).setText(pump.getName());
            ((TextView)view.findViewById(R.id.pumpEnabled)).setText(getString(pump.isEnabled() ? R.string.enabled : R.string.disabled));
            ((TextView)view.findViewById(R.id.pumpHoa)).setText(pump.getHoa());
        }

        return view;
    }

    /**
     * Header types 0 and 1 and cell type 2 make three view types, matching getViewTypeCount.
     */
    public int getItemViewType(final int section) {
        return section == 0 ? 0 : 1;
    }

    public int getItemViewType(final int section, final int row) {
        return 2;
    }

    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Every row maps to the station itself, and every item id below is 0.
     */
    public Object getItem(final int section, final int row) {
        return this.pumpStation;
    }

    public long getItemId(final int section, final int row) {
        return 0;
    }

    /**
     * Rows are neither selectable nor disabled, so isEnabled returns true for every row.
     */
    public boolean isSelectable(final int section, final int row) {
        //	always not selectable
        return false;
    }

    public boolean isEnabled(final int section, final int row) {
        return true;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Reloads only while attached, with no status change in progress and no poll running, and only
     * when the broadcast's "equipment" id array contains this station. Arrays.binarySearch needs
     * that array sorted ascending; a result of zero or more means the id was found.
     */
    private final BroadcastReceiver equipmentDetailUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // make sure we're still attached to the activity & equipment list data has changed
            if (isAdded() && (getActivity() != null) && !PumpStationDashboardFragment.this.isUpdatingStatus &&
                    (Arrays.binarySearch(intent.getLongArrayExtra("equipment"), PumpStationDashboardFragment.this.equipmentId) >= 0) &&
                    ((PumpStationDashboardFragment.this.headerView == null) || !PumpStationDashboardFragment.this.headerView.isPolling())) {
                // Re-sets the same adapter before reloading the station data into the views.
                setListAdapter(getListAdapter());
                initializeFromEquipment();
            }
        }
    };

    /**
     * Leaves the dashboard by popping the back stack when this station's id is in the deleted
     * "equipment" array, found with the same sorted binary search.
     */
    private final BroadcastReceiver equipmentDelete = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // kick out to list if the equipment was deleted
            if (isAdded() && (getActivity() != null) && (Arrays.binarySearch(intent.getLongArrayExtra("equipment"), PumpStationDashboardFragment.this.equipmentId) >= 0)) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };

    /**
     * Only re-evaluates the status button; station data and views stay as they are.
     */
    private final BroadcastReceiver configurationUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // if the possible configurations have changed and we're not updating status, then update
            if (isAdded() && (getActivity() != null) && !PumpStationDashboardFragment.this.isUpdatingStatus) {
                initializeFromConfiguration();
            }
        }
    };

    /**
     * Reached from the refresh timer broadcast, from onResume and from pollComplete. Queues one
     * EquipmentOperation for this station unless a refresh is pending, a status change is running
     * or the header is polling.
     */
    private final BroadcastReceiver refreshData = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!PumpStationDashboardFragment.this.isRunningRefresh && !PumpStationDashboardFragment.this.isUpdatingStatus &&
                ((PumpStationDashboardFragment.this.headerView == null) || !PumpStationDashboardFragment.this.headerView.isPolling())) {
                PumpStationDashboardFragment.this.isRunningRefresh = true;
                OperationQueue.getNetworkQueue().addOperation(new EquipmentOperation(PumpStationDashboardFragment.this.equipmentId, getActivity()) {
                    @Override
                    public void finish() {
                        // Clears the pending flag once the operation finishes, allowing the next
                        // refresh to be queued.
                        super.finish();
                        PumpStationDashboardFragment.this.isRunningRefresh = false;
                    }
                });
            }
        }
    };
}
