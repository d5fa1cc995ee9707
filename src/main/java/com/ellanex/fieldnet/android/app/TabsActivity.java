package com.ellanex.fieldnet.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.Analytics;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.alerts.AlertListFragment;
import com.ellanex.fieldnet.android.app.equipment.EquipmentListFragment;
import com.ellanex.fieldnet.android.app.help.HelpFragment;
import com.ellanex.fieldnet.android.app.map.MapFragment;
import com.ellanex.fieldnet.android.app.settings.SettingsFragment;
import com.ellanex.fieldnet.android.dao.AlertDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.model.ApiStatus;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.net.DataLoadOperation;
import com.ellanex.fieldnet.android.operation.parser.AlertsParser;
import com.ellanex.fieldnet.android.view.TabManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Hosts the five tabs. It also counts running network operations to drive the title-bar spinner
 * and broadcasts a periodic refresh tick that other screens can listen for.
 */
public class TabsActivity extends FragmentActivity implements OperationQueue.ActivityIndicatorHandler {
	private int runningOperationsCount;
	private Timer refreshTimer;
	private TabManager tabManager;
	private TabHost tabHost;
	
	public static final String BACK_PRESSED = "BACK_PRESSED";
	public static final String REFRESH_TIMER_FIRE = "REFRESH_TIMER_FIRE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.tabs);
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found with findViewById needs setup() before any tab is added.
		tabHost.setup();
		tabManager = new TabManager(this, tabHost, R.id.realtabcontent);
		tabManager.addTab("equipment_list", EquipmentListFragment.class, R.drawable.list_tab_selector);
		tabManager.addTab("map", MapFragment.class, R.drawable.map_tab_selector);
		tabManager.addTab("alerts", AlertListFragment.class, R.drawable.alert_tab_selector);
		tabManager.addTab("settings", SettingsFragment.class, R.drawable.settings_tab_selector);
		tabManager.addTab("help", HelpFragment.class, R.drawable.help_tab_selector);
		
		// The saved value must match one of the tags passed to addTab above.
		if (savedInstanceState != null)
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		
		// This activity is the queue's activity indicator handler. The queue is destroyed in
		// onDestroy.
		OperationQueue.createQueue(this, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", tabHost.getCurrentTabTag());
	}

	@Override
	protected void onResume() {
		super.onResume();
		OperationQueue.getNetworkQueue().addOperation(new DataLoadOperation(this));
		AndroidUtils.getInstance().registerForPushNotifications(this);
		registerReceiver(alertsUpdate, new IntentFilter("ALERTS_UPDATE"));
		// The same receiver is registered under two filters. The single unregisterReceiver call in
		// onPause removes both.
		registerReceiver(alertsUpdate, new IntentFilter("ALERT_STATUS_UPDATE"));
		registerReceiver(alertNotification, new IntentFilter("ALERT_NOTIFICATION"));
		
		// The spinner count restarts on each resume. stopNetworkActivity clamps at zero, so stops
		// from operations begun earlier cannot drive it negative.
		runningOperationsCount = 0;
		updateAlertBadge();
		
		// Any non-zero API status prompts the user on every resume.
		if (ApiStatus.getInstance().getStatus() != 0)
			ApiStatus.getInstance().prompt(this);
		
		// Cancel any earlier timer so only one ever ticks.
		if (refreshTimer != null) refreshTimer.cancel();
		
		// Daemon timer, so it never keeps the process alive. The first tick comes after 60 s, then
		// every 30 s. At a fixed rate, delayed ticks are run in a burst to catch up.
		refreshTimer = new Timer("PumpStationRefresh", true);
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				TabsActivity.this.sendBroadcast(new Intent(REFRESH_TIMER_FIRE));
			}
		}, 60 * 1000, 30 * 1000);
	}
	
	/**
	 * Hides the badge at zero unread alerts and otherwise shows the count. It reads the database
	 * on the calling thread.
	 */
	private void updateAlertBadge() {
		TextView badge = (TextView) tabManager.getTab("alerts").findViewById(R.id.badge);
		int unreadAlerts = DAO.getInstance().getDAO(AlertDAO.class).readUnreadCount(DAO.getInstance().getDatabase(this));
		
		if (unreadAlerts == 0) {
			badge.setVisibility(View.GONE);
		} else {
			badge.setText(String.valueOf(unreadAlerts));
			badge.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(alertsUpdate);
		unregisterReceiver(alertNotification);
		tabManager.setTabChangeListener(null);
		
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		OperationQueue.destroyQueue(this);
		Analytics.stopAnalytics(this);
	}
	
	private final BroadcastReceiver alertsUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAlertBadge();
		}
	};
	
	/**
	 * On a push notification, fetches alerts on the network queue and hands parsing to the parser
	 * queue.
	 */
	private final BroadcastReceiver alertNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			OperationQueue.getNetworkQueue().addOperation(new Operation(TabsActivity.this) {
				public void main() throws OperationException {
					try {
						Response response = Connection.get("alert", null, TabsActivity.this);
						
						if (response != null && response.isSuccess())
							OperationQueue.getParserQueue().addOperation(new AlertsParser((JSONArray) response.getData(), getContext()));
					} catch (MessagingException ex) {
						throw new OperationException(ex);
					}
				}
			});
		}
	};

	/**
	 * Only the 0 to 1 transition shows the spinner. The UI change is posted to the main queue, so
	 * callers need not be on the UI thread.
	 */
	public void startNetworkActivity() {
		runningOperationsCount++;
		
		if (runningOperationsCount == 1) {
			OperationQueue.getMainQueue().addOperation(new Operation(this) {
				public void main() throws OperationException {
					setProgressBarIndeterminate(true);
					setProgressBarIndeterminateVisibility(true);
				}
			});
		}
	}

	public void stopNetworkActivity() {
		runningOperationsCount--;
		
		if (runningOperationsCount < 0)
			runningOperationsCount = 0;
		
		// Only the transition back to 0 hides the spinner.
		if (runningOperationsCount == 0) {
			OperationQueue.getMainQueue().addOperation(new Operation(this) {
				public void main() throws OperationException {
					setProgressBarIndeterminate(false);
					setProgressBarIndeterminateVisibility(false);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Sent before the default back handling runs, so listeners get it even when the activity
		// then finishes.
		sendBroadcast(new Intent(BACK_PRESSED));
		
		super.onBackPressed();
	}
}
