/*
 * Embeds MapCreationActivity as the only tab of a TabHost, which is driven by a
 * LocalActivityManager, and forwards each fragment lifecycle step to that manager. While resumed,
 * the fragment listens on NotificationCenter and three broadcast receivers, all registered in
 * onResume and removed in onPause. Map taps push a dashboard fragment chosen by equipment type.
 * Equipment broadcasts are re-posted on the main queue under MAP_ names. Each refresh-timer fire
 * fetches groups, then equipment, on the network queue and hands both to an EquipmentParser, with
 * isRunningRefresh keeping one refresh in flight.
 */
package com.ellanex.fieldnet.android.app.map;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.pelsarix.android.os.Notification;
import com.pelsarix.android.os.NotificationCenter;
import com.pelsarix.android.os.NotificationListener;
import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.Analytics;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.EquipmentGroupFragment;
import com.ellanex.fieldnet.android.app.equipment.DripControllDashboardFragment;
import com.ellanex.fieldnet.android.app.equipment.GeneralIODashboardFragment;
import com.ellanex.fieldnet.android.app.equipment.LateralDashboardFragment;
import com.ellanex.fieldnet.android.app.equipment.PivotDashboardFragment;
import com.ellanex.fieldnet.android.app.equipment.PumpStationDashboardFragment;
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

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class MapFragment extends Fragment implements NotificationListener {

	/**
	 * The manager's own state is nested in the fragment's bundle under this key and read back in
	 * onCreate.
	 */
	private static final String KEY_STATE_BUNDLE = "localActivityManagerState";

	/**
	 * Built in onCreate before onCreateView runs, because TabHost.setup needs it. The true
	 * argument puts it in single mode, so only one embedded activity is active at a time.
	 */
	private LocalActivityManager mLocalActivityManager;

	private TabHost mTabHost;

	/**
	 * Set when a refresh starts and cleared by whichever step ends it: a failed fetch, this
	 * operation's finish, or the parser's finish. It is volatile so a clear made inside a queued
	 * operation is seen by the next timer fire.
	 */
	private volatile boolean isRunningRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a first creation there is no saved bundle, so dispatchCreate gets null and starts the
		// embedded activity fresh.
		Bundle manager = null;
		if (savedInstanceState != null) {
			manager = savedInstanceState.getBundle(KEY_STATE_BUNDLE);
		}

		mLocalActivityManager = new LocalActivityManager(getActivity(), true);
		mLocalActivityManager.dispatchCreate(manager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.map, container, false);

		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		// setup with the manager is required before addTab can take an Intent as tab content.
		mTabHost.setup(mLocalActivityManager);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBundle(KEY_STATE_BUNDLE,
				mLocalActivityManager.saveInstanceState());
	}

	@Override
	public void onResume() {
		super.onResume();

		// The tab is added on resume only when none exists. onStop clears all tabs, and a resume
		// after a pause without a stop keeps the existing tab.
		if (mTabHost.getTabWidget().getTabCount() == 0) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec("map").setIndicator("map")
					.setContent(new Intent(getActivity(), MapCreationActivity.class));
			mTabHost.addTab(tabSpec);
		}

		// The manager is resumed only after the tab exists, so a tab re-added after a stop is
		// resumed too.
		mLocalActivityManager.dispatchResume();
		// Every listener and receiver registered here is removed in onPause; the two lists must
		// stay paired or unregisterReceiver fails.
		NotificationCenter.getInstance().addListener(this);
		getActivity().registerReceiver(groupChange,
				new IntentFilter("EQUIPMENT_GROUP_CHANGED"));
		getActivity().registerReceiver(refreshData,
				new IntentFilter("REFRESH_TIMER_FIRE"));
		IntentFilter equipmentFilter = new IntentFilter(Equipment.EQUIPMENT_UPDATE);
		equipmentFilter.addAction(Equipment.EQUIPMENT_DETAIL_UPDATE);
		getActivity().registerReceiver(equipmentUpdate, equipmentFilter);

		Analytics.getAnalytics(getActivity()).trackPageView(
				"/map_tab/equipment_group/map");
	}

	@Override
	public void onPause() {
		super.onPause();
		// isFinishing tells the manager whether the embedded activity is being finished or only
		// paused.
		mLocalActivityManager.dispatchPause(getActivity().isFinishing());
		getActivity().unregisterReceiver(groupChange);
		getActivity().unregisterReceiver(refreshData);
		getActivity().unregisterReceiver(equipmentUpdate);
		NotificationCenter.getInstance().removeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		mLocalActivityManager.dispatchStop();
		// Clearing the tabs here is what lets onResume re-create the map tab after the fragment
		// was stopped.
		mTabHost.clearAllTabs();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
	}

	@Override
	public void onNotification(final Notification notification) {

		// Notifications can arrive after the fragment is detached, when getActivity and the
		// fragment manager are unusable.
		if (!isAdded()) return;

		if ("EQUIPMENT_ANNOTATION_CLICKED".equals(notification.getName())) {
			// The cast assumes the payload is Equipment; a type matching none of the five branches
			// is ignored.
			Equipment equipment = (Equipment) notification.getObject();
			if (equipment instanceof PumpStation) {
				// Each branch pushes a dashboard built from the equipment id into realtabcontent,
				// passing this fragment, then logs that dashboard's page.
				AndroidUtils.getInstance().pushFragment(
						getFragmentManager(),
						R.id.realtabcontent,
						this,
						new PumpStationDashboardFragment(equipment.getId()));
				Analytics.getAnalytics(getActivity()).trackPageView(
						"/map_tab/equipment_group/map/pump_dashboard");
			} else if (equipment instanceof Pivot) {
				AndroidUtils.getInstance().pushFragment(
						getFragmentManager(),
						R.id.realtabcontent,
						this,
						new PivotDashboardFragment(equipment.getId()));
				Analytics.getAnalytics(getActivity()).trackPageView(
						"/map_tab/equipment_group/map/pivot_dashboard");
			} else if (equipment instanceof GeneralIO) {
				AndroidUtils.getInstance()
						.pushFragment(
								getFragmentManager(),
								R.id.realtabcontent,
								this,
								new GeneralIODashboardFragment(equipment
										.getId()));
				Analytics.getAnalytics(getActivity()).trackPageView(
						"/map_tab/equipment_group/map/general_io_dashboard");
			} else if (equipment instanceof Lateral) {
				AndroidUtils.getInstance().pushFragment(
						getFragmentManager(),
						R.id.realtabcontent,
						this,
						new LateralDashboardFragment(equipment.getId()));
				Analytics.getAnalytics(getActivity()).trackPageView(
						"/map_tab/equipment_group/map/lateral_dashboard");
			} else if (equipment instanceof DripControll) {
				AndroidUtils.getInstance().pushFragment(
						getFragmentManager(),
						R.id.realtabcontent,
						this,
						new DripControllDashboardFragment(equipment.getId()));
				Analytics.getAnalytics(getActivity()).trackPageView(
						"/map_tab/equipment_group/map/drip_dashboard");
			}

		} else if ("MAP_GROUP_BUTTON_CLICKED".equals(notification.getName())) {
			// Unlike the dashboard branches, this one uses the activity's support fragment
			// manager.
			AndroidUtils.getInstance().pushFragment(
					getActivity().getSupportFragmentManager(),
					R.id.realtabcontent, this, new EquipmentGroupFragment());
			Analytics.getAnalytics(getActivity()).trackPageView(
					"/map_tab/equipment_group");
		} else if ("EQUIPMENT_UPDATE".equals(notification.getName())) {
			// The update is re-posted through the main queue under a MAP_ name; the notification
			// parameter is final so the anonymous operation can carry its payload.
			OperationQueue.getMainQueue().addOperation(
					new Operation(getActivity()) {

						@Override
						public void main() throws OperationException {
							NotificationCenter.getInstance().postNotification(
									new Notification("MAP_EQUIPMENT_LIST_UPDATE",
											notification.getObject()));
						}
					});

		} else if ("EQUIPMENT_DETAIL_UPDATE".equals(notification.getName())) {
			OperationQueue.getMainQueue().addOperation(
					new Operation(getActivity()) {

						@Override
						public void main() throws OperationException {
							NotificationCenter.getInstance().postNotification(
									new Notification("MAP_EQUIPMENT_DETAIL_UPDATE",
											notification.getObject()));
						}
					});

		}

	}

	/**
	 * The parsers announce equipment updates as broadcasts: they reach onNotification under the
	 * same names, the detail ids (long[] extra "equipment") as a collection.
	 */
	private final BroadcastReceiver equipmentUpdate = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields an empty list rather than null; for example an extra of {4,
			// 9} becomes [4, 9].
			List<Long> ids = new LinkedList<Long>();
			long[] extra = intent.getLongArrayExtra("equipment");
			for (int i = 0; extra != null && i < extra.length; i++) {
				ids.add(extra[i]);
			}
			// The intent action is used as the notification name, so these broadcasts take the
			// same branches in onNotification.
			onNotification(new Notification(intent.getAction(), ids));
		}

	};

	private final BroadcastReceiver groupChange = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// groupId falls back to 0 when the intent carries none.
			long groupId = intent.getLongExtra("groupId", 0);
			NotificationCenter.getInstance().postNotification(
					new Notification("MAP_GROUP_SELECTED", groupId));
			// After announcing the selection, the top back-stack entry is popped and the map page
			// view is logged again.
			getActivity().getSupportFragmentManager().popBackStack();
			Analytics.getAnalytics(getActivity()).trackPageView(
					"/map_tab/equipment_group/map");
		}

	};

	private final BroadcastReceiver refreshData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Timer fires that arrive while a refresh is pending are dropped rather than queued.
			if (!isRunningRefresh) {
				isRunningRefresh = true;
				OperationQueue.getNetworkQueue().addOperation(
						new Operation(getActivity()) {
							// Once true, clearing isRunningRefresh is left to the parser, so this
							// operation's finish must not clear it early.
							private boolean parserQueued;

							@Override
							public void main() throws OperationException {
								try {
									// Groups are fetched first; equipment is requested only after
									// the group call succeeds, since the parser needs both arrays.
									Response groupResponse = Connection.get("equipment-group",
											null, getContext());
									if (groupResponse != null && groupResponse.isSuccess()) {
										Response equipmentResponse = Connection.get("equipment",
												null, getContext());
										if (equipmentResponse != null
												&& equipmentResponse.isSuccess()) {
											// Set before the parser is queued, so this operation's
											// finish sees it and leaves the flag alone.
											parserQueued = true;
											OperationQueue.getParserQueue().addOperation(
													new EquipmentParser(
															(JSONArray) groupResponse.getData(),
															(JSONArray) equipmentResponse.getData(),
															getContext()) {
														@Override
														public void finish() {
															super.finish();
															// The parser ends the refresh cycle by clearing the
															// flag when it finishes.
															isRunningRefresh = false;
														}

													});
										} else {
											// Any failed response ends the refresh; only an
											// authentication error also shows the login page.
											if (equipmentResponse != null && equipmentResponse.isAuthenticationError()) {
												AndroidUtils.getInstance().showLoginPage(true,
														getContext());
											}
											isRunningRefresh = false;
										}
									} else {
										if (groupResponse != null && groupResponse.isAuthenticationError()) {
											AndroidUtils.getInstance().showLoginPage(true,
													getContext());
										}
										isRunningRefresh = false;
									}			
								} catch (MessagingException e) {
									// The exception is rethrown wrapped; finish below clears the
									// flag whenever no parser was queued.
									throw new OperationException(e);
								}
							}
							
							@Override
							public void finish() {
								super.finish();
								// A second clear after the failure paths above is harmless; what
								// matters is not clearing while the parser still runs.
								if (!parserQueued) {
									isRunningRefresh = false;
								}
							}
						});

			}

		}
	};

}
