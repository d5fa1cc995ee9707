/*
 * Shows a dashboard for one general I/O equipment record: it reads the record from the local
 * database, lists its data fields in a one-section grouped list, and lets the user switch the
 * device on or off by posting to the back end and then having the header poll for feedback. The
 * broadcast receivers are registered in onResume and unregistered in onPause, and they keep the
 * screen in step: detail updates reload the record, deletes pop the back stack, configuration
 * updates re-check the status button, and timer fires queue an EquipmentOperation refresh. The
 * flags isRunningRefresh and isUpdatingStatus, together with headerView.isPolling, keep refreshes
 * from starting during a status change, during polling, or while another refresh is still
 * outstanding.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.ellanex.fieldnet.android.model.ApiStatus;
import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.equipment.DataField;
import com.ellanex.fieldnet.android.model.equipment.GeneralIO;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.net.EquipmentOperation;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.widget.DashboardHeader;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralIODashboardFragment extends ListFragment implements GroupedListDataSource,
                                                                        DashboardHeader.PollListener, View.OnClickListener
{
    /**
     * Restored from saved state in onCreate; it stays 0 when the no-argument constructor is used
     * and there is no saved state.
     */
    private long equipmentId;
    private GeneralIO generalIO;
    private DashboardHeader headerView;
    /**
     * Set by the outcome of the last poll and passed to headerView.update, so that re-initializing
     * the header keeps showing a poll error.
     */
    private boolean isInPollError;
    /**
     * True while a queued EquipmentOperation is outstanding; cleared in that operation's finish,
     * so timer fires can't stack up refreshes.
     */
    private boolean isRunningRefresh;
    /**
     * True from the moment the user confirms a status change until its operation finishes; while
     * set, refresh, detail-update and configuration receivers do nothing.
     */
    private boolean isUpdatingStatus;
    private TextView titleView;
    /**
     * Right-hand title bar button; it stays invisible until initializeFromConfiguration finds that
     * the driver's configuration supports "enabled".
     */
    private Button changeStatusButton;

    public GeneralIODashboardFragment()
    {
        super();
    }

    @SuppressWarnings("unused")
    public GeneralIODashboardFragment(long equipmentId)
    {
        super();
        this.equipmentId = equipmentId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            equipmentId = savedInstanceState.getLong("equipmentId");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState != null)
            outState.putLong("equipmentId", equipmentId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.nav_list, container, false);

        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        // Starts empty and is filled with the equipment title in initializeFromEquipment.
        titleView = titleBar.setTitle("");
        changeStatusButton = titleBar.setRightButton(getString(R.string.turn_on), this);
        // Hidden until the configuration confirms that status can be changed.
        changeStatusButton.setVisibility(View.INVISIBLE);

        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        list.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Must run before the adapter is set, because the data source methods dereference
        // generalIO immediately.
        loadEquipment();

        // Reuses an existing adapter on resume, so the same GroupedListAdapter instance survives
        // pause/resume cycles.
        setListAdapter(getListAdapter() == null ? new GroupedListAdapter(this) : getListAdapter());
        getActivity().registerReceiver(equipmentDetailUpdate, new IntentFilter("EQUIPMENT_DETAIL_UPDATE"));
        getActivity().registerReceiver(equipmentDelete, new IntentFilter("EQUIPMENT_DELETE"));
        getActivity().registerReceiver(configurationUpdate, new IntentFilter("CONFIGURATION_UPDATE"));
        getActivity().registerReceiver(refreshData, new IntentFilter("REFRESH_TIMER_FIRE"));

        // Starts a refresh immediately instead of waiting for the first timer broadcast;
        // refreshData ignores the intent's contents, so an empty one is enough.
        refreshData.onReceive(getActivity(), new Intent());  // Simulate timer
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(equipmentDetailUpdate);
        getActivity().unregisterReceiver(equipmentDelete);
        getActivity().unregisterReceiver(configurationUpdate);
        getActivity().unregisterReceiver(refreshData);

        // headerView is null until the list header has been inflated, so polling is stopped only
        // if a header exists.
        if (headerView != null)
            headerView.stopPolling();
    }

    public void pollRequested()
    {
        // Called by the header when the user asks for a poll; the button is disabled and dimmed to
        // half alpha (128 of 255) so no status change can start while polling.
        isInPollError = false;
        headerView.pollEquipment(equipmentId, getActivity());
        changeStatusButton.setEnabled(false);
        changeStatusButton.setTextColor(AndroidUtils.getInstance().alpha(getResources().getColor(R.color.lightGray), 128));
    }

    public void pollComplete(boolean success)
    {
        // The poll may finish after the fragment has been detached, and getResources and
        // getActivity would then fail, so everything is skipped.
        if (isAdded())
        {
            isInPollError = !success;
            changeStatusButton.setEnabled(true);
            changeStatusButton.setTextColor(getResources().getColor(R.color.lightGray));
            // refreshData refuses to run while the header is polling, so the refresh that was held
            // back is triggered once polling ends.
            refreshData.onReceive(getActivity(), new Intent());
            if (!success)
                headerView.setPollError();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (!Connection.canSendMessages(getActivity()))
        {
            AlertUtils.showNotConnectedAlert(getActivity());
        }
        else
        {
            String subject, action;
            // The dialog offers the opposite of the current state: an enabled device gets "turn
            // off", a disabled one gets "turn on".
            if (generalIO.isEnabled())
            {
                subject = getString(R.string.turn_off_this_device);
                action = getString(R.string.turn_off);
            }
            else
            {
                subject = getString(R.string.turn_on_this_device);
                action = getString(R.string.turn_on);
            }

            final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
            alert.setMessage(subject);
            alert.setCancelable(true);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, action, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Set before any work is queued so that the receivers stop reloading or
                    // refreshing while the change is in flight.
                    GeneralIODashboardFragment.this.isUpdatingStatus = true;
                    final Dialog progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
                    progressDialog.show();

                    OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity())
                    {
                        public void main() throws OperationException
                        {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("id", String.valueOf(equipmentId));
                            // Sends the inverted state: currently enabled gives "0", currently
                            // disabled gives "1".
                            params.put("enabled", generalIO.isEnabled() ? "0" : "1");
                            final Response response;
                            try
                            {
                                // Send message to back-end
                                response = Connection.post("equipment/options", params, getContext());
                                // The response is handled on the main queue because it touches
                                // views and shows dialogs.
                                OperationQueue.getMainQueue().addOperation(new Operation(getActivity())
                                {
                                    public void main() throws OperationException
                                    {
                                        if (response != null && response.isSuccess())
                                        {
                                            // Start polling for feedback
                                            try
                                            {
                                                isInPollError = false;
                                                // The "function_id" from the response data
                                                // identifies the command whose feedback the header
                                                // then polls for; a malformed response is rethrown
                                                // as an OperationException.
                                                long feedbackId = ((JSONObject) response.getData()).getLong("function_id");
                                                headerView.requestFeedback(equipmentId, feedbackId, getContext());
                                                changeStatusButton.setEnabled(false);
                                                changeStatusButton.setTextColor(AndroidUtils.getInstance().alpha(getResources().getColor(R.color.lightGray), 128));
                                            }
                                            catch (JSONException e)
                                            {
                                                throw new OperationException(e);
                                            }
                                        }
                                        else if (response != null && response.isAuthenticationError())
                                        {
                                            AndroidUtils.getInstance().showLoginPage(true, getContext());
                                        }
                                        else
                                        {
                                            // Reached on failure or when response is null; in both
                                            // cases the response is passed to
                                            // showResponseErrorMessage along with a fallback
                                            // message.
                                            AlertUtils.showResponseErrorMessage(response, getString(R.string.there_was_an_error_saving_device_params), getContext());
                                        }
                                    }});
                            }
                            catch (MessagingException e)
                            {
                                // We had a problem communicating with the server
                                Log.e(getClass().getName(), e.getMessage(), e);
                                OperationQueue.getMainQueue().addOperation(new Operation(getActivity())
                                {
                                    public void main() throws OperationException
                                    {
                                        AlertUtils.showErrorMessage(getString(R.string.there_was_an_error_saving_device_params), getContext());
                                    }});
                            }
                        }

                        // Both outcomes end here: the progress dialog is dismissed and
                        // isUpdatingStatus is cleared on the main queue, which unblocks the
                        // receivers.
                        @Override
                        public void finish()
                        {
                            OperationQueue.getMainQueue().addOperation(new Operation(getActivity())
                            {
                                public void main() throws OperationException
                                {
                                    progressDialog.dismiss();
                                    isUpdatingStatus = false;
                                }
                            });
                        }
                    });
                }
            });
            // Cancel only closes the dialog; nothing is queued and isUpdatingStatus stays false.
            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            });
            alert.show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // MARK: GroupedListDataSource Methods

    public int getNumberOfSections()
    {
        // Everything sits under one header, which holds the DashboardHeader.
        return 1;
    }

    public int getNumberOfRows(int section)
    {
        // Reports at least one row so that an empty field list can still show the "No data"
        // placeholder, e.g. 0 fields gives 1 row and 3 fields give 3 rows.
        return generalIO.getDataFields().isEmpty() ? 1 : generalIO.getDataFields().size();
    }

    public View getHeaderView(int section, View convertView)
    {
        if (convertView == null)
        {
            // Inflation and initialization happen only when no recycled view is passed in, so
            // headerView is captured and wired to this listener once per fresh header view.
            convertView = View.inflate(getActivity(), R.layout.general_io_dashboard_header, null);

            headerView = (DashboardHeader) convertView.findViewById(R.id.dashboardHeaderView);
            // headerView must be assigned first, because initializeFromEquipment calls update and
            // setPollListener on it.
            initializeFromEquipment();

            ((ImageView) convertView.findViewById(R.id.gpioIcon)).setImageDrawable(generalIO.getIcon(getActivity()));
            ((TextView) convertView.findViewById(R.id.listHeaderText)).setText(generalIO.getSubtitle());
        }

        return convertView;
    }

    public int getItemViewType(int section)
    {
        // The header uses view type 0 and cells use view type 1, which matches the count of 2
        // returned by getViewTypeCount.
        return 0;
    }

    public int getItemViewType(int section, int row)
    {
        return 1;
    }

    public View getCellView(int section, int row, View convertView)
    {
        if (convertView == null)
            convertView = View.inflate(getActivity(), R.layout.list_cell_gpio, null);

        TextView titleView = (TextView) convertView.findViewById(R.id.gpioTitle);
        TextView valueView = (TextView) convertView.findViewById(R.id.gpioValue);

        // With no fields there is a single placeholder row, and getItem must not be called for it
        // because get(0) on an empty list would throw.
        if (generalIO.getDataFields().isEmpty())
        {
            // Show default 'No data' message
            titleView.setText(getString(R.string.no_data));
            valueView.setText("");
        }
        else
        {
            // Show field details
            DataField data = (DataField) getItem(section, row);
            titleView.setText(data.getName());
            if (data.getValue() == null)
                valueView.setText("");
            else
            {
                valueView.setText(data.getValue());
                // A value "12" with unit "V" is shown as "12 V"; without a unit only the value
                // appears.
                if (data.getUom() != null)
                    valueView.setText(String.format("%s %s", valueView.getText(), data.getUom()));
            }
        }

        return convertView;
    }

    public int getViewTypeCount()
    {
        return 2;
    }

    public Object getItem(int section, int row)
    {
        // The section is ignored because there is only one section; the row indexes the data
        // fields directly.
        return generalIO.getDataFields().get(row);
    }

    public long getItemId(int section, int row)
    {
        return 0;
    }

    public boolean hasStableIds()
    {
        return false;
    }

    public boolean isEnabled(int section, int row)
    {
        // Rows are display-only and can't be clicked or selected.
        return false;
    }

    public boolean isSelectable(int section, int row)
    {
        return false;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: Private Methods

    private BroadcastReceiver equipmentDetailUpdate = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isAdded() && getActivity() != null && !isUpdatingStatus)
            {
                // Arrays.binarySearch gives a reliable answer only if the broadcast's id array is
                // sorted ascending.
                long[] equipment = intent.getLongArrayExtra("equipment");
                // Updates are skipped while the header is polling, so incoming data does not
                // overwrite the feedback being shown.
                if (Arrays.binarySearch(equipment, equipmentId) >= 0 && (headerView == null || !headerView.isPolling()))
                {
                    // Setting the same adapter again makes the list rebuild its rows from the
                    // reloaded data.
                    setListAdapter(getListAdapter());
                    // initializeFromEquipment reloads the record and also updates the title,
                    // button and header; without a header only the record is reloaded, and the
                    // rest happens when the header is inflated.
                    if (headerView != null)
                        initializeFromEquipment();
                    else
                        loadEquipment();
                }
            }
        }
    };

    private BroadcastReceiver equipmentDelete = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!isAdded() || getActivity() == null)
                return;

            long[] equipment = intent.getLongArrayExtra("equipment");
            // The record for this screen was deleted, so the fragment removes itself by popping
            // the back stack.
            if (Arrays.binarySearch(equipment, equipmentId) >= 0)
                getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    private BroadcastReceiver configurationUpdate = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!isAdded() || getActivity() == null)
                return;

            // Skipped during a status change so the button label does not flip before the feedback
            // arrives.
            if (!isUpdatingStatus)
                initializeFromConfiguration();
        }
    };

    private final BroadcastReceiver refreshData = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Refreshes start only when none is outstanding, no status change is running and the
            // header is not polling.
            if (!isRunningRefresh && !isUpdatingStatus && (headerView == null || !headerView.isPolling()))
            {
                isRunningRefresh = true;
                // Fetching is delegated to EquipmentOperation; this receiver only tracks that one
                // is outstanding.
                OperationQueue.getNetworkQueue().addOperation(new EquipmentOperation(equipmentId, getActivity())
                {
                    @Override
                    public void finish()
                    {
                        // The flag is cleared after the base finish runs, allowing the next timer
                        // fire to queue a new refresh.
                        super.finish();
                        isRunningRefresh = false;
                    }
                });
            }
        }
    };

    private void loadEquipment()
    {
        SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
        // The result is cast to GeneralIO, so this screen assumes the id belongs to general I/O
        // equipment.
        generalIO = (GeneralIO) DAO.getInstance().getDAO(EquipmentDAO.class).read(equipmentId, db);
    }

    private void initializeFromEquipment()
    {
        // Reads the record again from the database, so the title and header reflect the latest
        // stored state; titleView and headerView must already exist.
        loadEquipment();

        titleView.setText(generalIO.getTitle());
        initializeFromConfiguration();
        // Populate header
        headerView.update(generalIO, isInPollError);
        headerView.setPollListener(this);
    }

    private void initializeFromConfiguration()
    {
        // Guards against a configuration broadcast that arrives before any record has been loaded.
        if (generalIO == null)
            return;

        Configuration configuration = null;
        SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
        // The configuration is looked up by the equipment's driver; with no driver it stays null
        // and the button is hidden.
        if (generalIO.getDriver() != null)
            configuration = DAO.getInstance().getDAO(ConfigurationDAO.class).read(generalIO.getDriver(), db);

        // The button appears only if the driver's configuration lists "enabled" and ApiStatus
        // reports active; its label offers the opposite of the current state.
        if (configuration != null && configuration.getAvailableFields().contains("enabled") && ApiStatus.getInstance().isActive())
        {
            changeStatusButton.setText(getString(generalIO.isEnabled() ? R.string.turn_off
                                                                       : R.string.turn_on));
            changeStatusButton.setVisibility(View.VISIBLE);
        }
        else
        {
            changeStatusButton.setVisibility(View.INVISIBLE);
        }
    }
}
