/*
 * Shows the area rows of one end gun's tables for a pivot, lets the user edit one table, then
 * sends the change to the server and copies it into the local database. onCreateView builds the
 * list, the dashboard header and the right slide menu, and onResume reads the run table and, on
 * the first resume, binds it to an EndGunTableAdapter. Picking a menu entry sets currentTable,
 * reloads that table's stored areas and enters edit mode. Save opens a dialog whose OK calls save,
 * which posts every table of the end gun on the network queue and then, on the main queue, either
 * rewrites the local table or reverts to the stored rows. activeTable, currentTable and tableAreas
 * are shared by all these steps, and changeTable, cancel and save rely on the adapter that
 * onResume sets.
 */
package com.ellanex.fieldnet.android.app.equipment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.pelsarix.android.widget.ListView;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EndGunDAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.model.EndGun;
import com.ellanex.fieldnet.android.model.EndGunTable;
import com.ellanex.fieldnet.android.model.EndGunTableArea;
import com.ellanex.fieldnet.android.model.equipment.Pivot;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.EndGunTableAdapter;
import com.ellanex.fieldnet.android.view.SlideHolder;
import com.ellanex.fieldnet.android.view.widget.DashboardHeader;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageEndGunTable extends ListFragment implements DashboardHeader.PollListener {

	/**
	 * Intent action broadcast after a save that changes the run table; its "equipment" extra holds
	 * the pivot's id in a one-element long array.
	 */
	public static final String END_GUN_UPDATE = "endgunupdate";

	private EndGunTableAdapter adapter;
	private ListView lvEndGun;
	private DashboardHeader mDashboardHeader;

	private SlideHolder mSlideHolder;
	/**
	 * Share of the screen width given to the slide menu; onCreateView lowers it to 0.7 on tablets.
	 */
	private double mSlidingRatio = 0.8;
	/**
	 * The constructor sets this to say whether the menu may be used at all, and setEdit later
	 * reuses it as the flag for whether a table is being edited.
	 */
	private boolean mEditMode;

	private TitleBar titleBar;
	private Button mBtnCancel;
	private Button mRightButton;
	private ImageView mRightMenu;

	private long eqipmentId;
	private int endGunNo;
	/**
	 * activeTable is the run table stored for the end gun; currentTable is the table on screen,
	 * "1" to "4" once picked from the menu. Both go straight into titles and request values as
	 * text.
	 */
	private String activeTable, currentTable;
	/**
	 * Table count read together with the run table; only the value 1 changes the menu.
	 */
	private int noOfTables;
	/**
	 * Area rows shown by the adapter; save sends this same list, and updateEndGunTable writes it
	 * back.
	 */
	private List<EndGunTableArea> tableAreas;

	private TextView tvEditEndGun1;
	private TextView tvEditEndGun2;
	private TextView tvEditEndGun3;
	private TextView tvEditEndGun4;
	private View separator1;
	private View separator2;
	private View separator3;

	public ManageEndGunTable() {
		super();
	}

	/**
	 * Used when the caller opens a given end gun; editMode false hides the table menu, so the
	 * screen is read-only.
	 */
	public ManageEndGunTable(long eqipmentId, int endGunNo, boolean editMode) {
		this.eqipmentId = eqipmentId;
		this.endGunNo = endGunNo;
		this.mEditMode = editMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragments are recreated through the no-argument constructor, so the fields set by the
		// other constructor come back from the saved state.
		if (savedInstanceState != null) {
			eqipmentId = savedInstanceState.getLong("equipmentId");
			endGunNo = savedInstanceState.getInt("endGunNo");
			mEditMode = savedInstanceState.getBoolean("editMode");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putLong("equipmentId", eqipmentId);
		outState.putInt("endGunNo", endGunNo);
		outState.putBoolean("editMode", mEditMode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.manage_endgun_table, null);

		lvEndGun = (ListView) view.findViewById(android.R.id.list);
		lvEndGun.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		lvEndGun.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));
		lvEndGun.setDividerHeight(0);
		lvEndGun.setDivider(null);

		// initialize dashboard header view, add it to the list view as the
		// header
		View headerView = inflater.inflate(R.layout.endgun_dashboard_header, null);
		lvEndGun.addHeaderView(headerView);

		LinearLayout llMenu = (LinearLayout) view.findViewById(R.id.llMenu);

		// resize menu width
		if (isTablet()) {
			mSlidingRatio = 0.7;
		}

		// Menu width is the screen width times the ratio, truncated: a 1080-pixel-wide phone gives
		// 864 pixels, and a 1600-pixel tablet gives 1120.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (AndroidUtils.getInstance().getScreenWidth(
				getActivity()) * mSlidingRatio), ViewGroup.LayoutParams.WRAP_CONTENT);
		llMenu.setLayoutParams(params);

		// initialize slide menu on right
		mSlideHolder = (SlideHolder) view.findViewById(R.id.slideHolder);
		mSlideHolder.setDirection(-1);

		titleBar = (TitleBar) view.findViewById(R.id.title_bar);

		// create a custom right button
		RelativeLayout rlRightMenu = titleBar.setEditMenu(getResources().getString(R.string.save));
		// The code relies on the child order of the layout from setEditMenu: the menu icon is
		// first and the Save text button second.
		mRightMenu = (ImageView) rlRightMenu.getChildAt(0);
		mRightMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggle the slide menu
				mSlideHolder.toggle();
			}
		});
		mRightButton = (Button) rlRightMenu.getChildAt(1);
		mRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showChangeDialog();
			}
		});
		// Save stays hidden until setEdit(true) shows it.
		mRightButton.setVisibility(View.GONE);

		mBtnCancel = titleBar.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
				// A menu pick disabled the slide holder, so leaving edit mode has to enable it
				// again.
				enableRightMenu();
			}
		});
		// INVISIBLE rather than GONE keeps the button's space in the title bar while it is hidden.
		mBtnCancel.setVisibility(View.INVISIBLE);

		mDashboardHeader = (DashboardHeader) headerView.findViewById(R.id.dashboardHeaderView);
		// disable polling and update DashboardHeader with pivot
		mDashboardHeader.setPollEnabled(false);
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		// The cast means the equipment id must belong to a pivot; the header is filled once here
		// and never polled.
		Pivot pivot = (Pivot) DAO.getInstance().getDAO(EquipmentDAO.class).read(eqipmentId, db);
		mDashboardHeader.update(pivot, false);

		// initialize the slide menu entries
		initMenu(view);

		// A read-only screen hides the menu icon and disables the slide holder, so no table can be
		// picked for editing.
		if (!mEditMode) {
			disableRightMenu();
		}

		return view;
	}

	private void initMenu(View view) {
		tvEditEndGun1 = (TextView) view.findViewById(R.id.tvEditEndGun1);
		tvEditEndGun2 = (TextView) view.findViewById(R.id.tvEditEndGun2);
		tvEditEndGun3 = (TextView) view.findViewById(R.id.tvEditEndGun3);
		tvEditEndGun4 = (TextView) view.findViewById(R.id.tvEditEndGun4);

		separator1 = view.findViewById(R.id.view1);
		separator2 = view.findViewById(R.id.view2);
		separator3 = view.findViewById(R.id.view3);

		tvEditEndGun1.setOnClickListener(new MenuClickListener());
		tvEditEndGun2.setOnClickListener(new MenuClickListener());
		tvEditEndGun3.setOnClickListener(new MenuClickListener());
		tvEditEndGun4.setOnClickListener(new MenuClickListener());
	}

	private boolean isTablet() {
		// parseBoolean gives true only for the text "true" in any case; anything else counts as a
		// phone.
		return Boolean.parseBoolean(getResources().getString(R.string.IsTablet));
	}

	private List<EndGunTableArea> getCurrentTableAreas() {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		EndGunDAO endGunDAO = DAO.getInstance().getDAO(EndGunDAO.class);
		// Reads the stored rows of currentTable, so unsaved edits in tableAreas are not part of
		// the result.
		return endGunDAO.readTable(eqipmentId, endGunNo, currentTable, db);
	}

	private EndGunTable getActiveTable() {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		EndGunDAO endGunDAO = DAO.getInstance().getDAO(EndGunDAO.class);
		EndGunTable table;

		// The code treats the first entry of getTables as the run table. A null end gun leaves
		// activeTable and noOfTables as they were.
		EndGun endGun = endGunDAO.readRunTable(eqipmentId, endGunNo, db);
		if (endGun != null) {
			activeTable = endGun.getRunTable();
			noOfTables = endGun.getNoOfTables();
			// The first resume points the edited table at the run table; later resumes keep the
			// table on screen.
			if (currentTable == null) {
				currentTable = activeTable;
			}
			table = (EndGunTable) endGun.getTables().get(0);

		} else {
			table = null;
		}

		return table;
	}

	private void showNoOfTables() {
		// Only a count of exactly one hides entries 2 to 4 and their separators. Any other count
		// leaves all four visible, and nothing shows them again once they are hidden.
		if (noOfTables == 1) {
			tvEditEndGun2.setVisibility(View.GONE);
			tvEditEndGun3.setVisibility(View.GONE);
			tvEditEndGun4.setVisibility(View.GONE);

			separator1.setVisibility(View.GONE);
			separator2.setVisibility(View.GONE);
			separator3.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getActiveTable must run first, because it sets noOfTables for showNoOfTables and
		// activeTable for the title.
		EndGunTable table = getActiveTable();
		showNoOfTables();
		// Only the first resume shows the run table; later resumes keep the one already set, with
		// its edits.
		if (table != null && getListAdapter() == null) {
			setTitle(activeTable);
			tableAreas = table.getTableAreas();
			adapter = new EndGunTableAdapter(getActivity(), tableAreas);
			setListAdapter(adapter);
		}

	}

	private void setTitle(String tableNo) {
		// For end gun 2 and table "3", the title is the end_gun string, " 2, ", the table string
		// and " 3".
		titleBar.setTitle(getResources().getString(R.string.end_gun) + " " + endGunNo + ", "
				+ getResources().getString(R.string.table) + " " + tableNo);
	}

	private void changeTable() {
		// Runs after the menu has set currentTable; the adapter must already exist from onResume.
		setTitle(currentTable);
		setEdit(true);
		tableAreas = getCurrentTableAreas();
		adapter = (EndGunTableAdapter) getListAdapter();
		// Refreshing with true shows the freshly read rows of the picked table in edit mode.
		// clearDeletedAteas follows each reload here, in cancel and in save.
		adapter.refresh(true, tableAreas);

		adapter.clearDeletedAteas();
	}

	private void cancel() {
		setEdit(false);
		adapter = (EndGunTableAdapter) getListAdapter();
		// Discards edits by leaving edit mode and reloading currentTable from the database; the
		// failed-save path uses this too.
		adapter.refresh(false, getCurrentTableAreas());
		adapter.clearDeletedAteas();
	}

	private void showDashboardNormalMode() {
		setEdit(false);
		adapter = (EndGunTableAdapter) getListAdapter();
		// Passes null instead of a list, so unlike cancel it does no database read before the
		// request goes out.
		adapter.refresh(false, null);

	}

	private void setEdit(boolean editing) {
		// From here on mEditMode tracks this state. Editing shows Cancel and Save and hides the
		// menu icon, and leaving edit mode does the reverse.
		this.mEditMode = editing;
		if (editing == true) {
			mBtnCancel.setVisibility(View.VISIBLE);
			mRightButton.setVisibility(View.VISIBLE);
			mRightMenu.setVisibility(View.GONE);

		} else {
			mBtnCancel.setVisibility(View.INVISIBLE);
			mRightButton.setVisibility(View.GONE);
			mRightMenu.setVisibility(View.VISIBLE);
		}
	}

	private void disableRightMenu() {
		// Besides hiding and disabling the icon, this disables the slide holder as well.
		mRightMenu.setVisibility(View.GONE);
		mRightMenu.setEnabled(false);
		mSlideHolder.setEnabled(false);
	}

	private void enableRightMenu() {
		mRightMenu.setVisibility(View.VISIBLE);
		mRightMenu.setEnabled(true);
		mSlideHolder.setEnabled(true);
	}

	private void showChangeDialog() {
		final View alertView = LayoutInflater.from(getActivity()).inflate(R.layout.end_gun_alert, null);
		// When the edited table is already the run table there is nothing to switch, so the
		// checkbox row is hidden.
		if (activeTable.equalsIgnoreCase(currentTable)) {
			alertView.findViewById(R.id.rlActive).setVisibility(View.GONE);
		} else {
			TextView tvTable = (TextView) alertView.findViewById(R.id.tvSetTable);
			// set_table_active is a format string; for table "2" it receives "2" as its argument.
			tvTable.setText(String.format(getString(R.string.set_table_active), currentTable));
		}

		final CheckBox cbActive = (CheckBox) alertView.findViewById(R.id.cbActive);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(alertView);
		alert.setCancelable(true);
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The checkbox state decides whether the edited table also becomes the run table.
				save(cbActive.isChecked());

			}
		});
		// Cancel only closes the dialog; edit mode and the unsaved rows stay on screen.
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alert.show();
	}

	private void save(final boolean changedActiveTable) {
		// When messages can't be sent, nothing else changes: edit mode and the edits stay on
		// screen.
		if (!Connection.canSendMessages(getActivity())) {
			AlertUtils.showNotConnectedAlert(getActivity());
		} else {
			// dismiss save button
			showDashboardNormalMode();
			// The menu stays blocked until the response handler or finish runs enableRightMenu on
			// the main queue.
			disableRightMenu();

			// create and show a progress dialog
			final Dialog progressDialog = AndroidUtils.getInstance().createProgressDialog(getActivity());
			progressDialog.show();

			// run the operation on a separate thread
			OperationQueue.getNetworkQueue().addOperation(new Operation(getActivity()) {

				@Override
				public void main() throws OperationException {
					try {
						Map<String, Object> params = new HashMap<String, Object>();
						// The id goes into the request as a string; addEndgunParams adds the other
						// keys.
						params.put("id", String.valueOf(eqipmentId));

						// add endgun param
						addEndgunParams(params, changedActiveTable ? currentTable : activeTable);

						adapter.clearDeletedAteas();

						// This blocking call runs on the network queue's thread, and the result
						// goes to the main queue because the handler touches views and the
						// database.
						final Response response = Connection.post("equipment/endguns", params, getContext());

						OperationQueue.getMainQueue().addOperation(new Operation(ManageEndGunTable.this.getActivity()) {

							@Override
							public void main() throws OperationException {
								try {
									enableRightMenu();

									// A null response counts as a failure and takes the error
									// branch.
									if (response != null && response.isSuccess()) {
										// the response must carry a function id
										JSONObject data = (JSONObject)response.getData();
										// The value is discarded. getLong throws JSONException
										// when the id is missing, which skips the local update and
										// surfaces as an OperationException.
										data.getLong("function_id");
										// Runs only after the server has accepted the change.
										updateEndGunTable(changedActiveTable);
										Log.w(getClass().getName(), "requesting feedback");

									} else {
										// Every failure first reverts the screen to the stored
										// rows of currentTable, then shows the error.
										ManageEndGunTable.this.cancel();
										// server returned error
										if (response != null && response.isAuthenticationError()) {
											// auth error, log out from server
											AndroidUtils.getInstance().showLoginPage(true, getContext());
										} else {
											// show the error message
											AlertUtils.showResponseErrorMessage(response, ManageEndGunTable.this.getString(R.string.there_was_an_error_saving_device_params), getContext());
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									throw new OperationException(e);
								}
							}
						});
					} catch (MessagingException e) {
						e.printStackTrace();
						throw new OperationException(e);
					}
				}

				@Override
				public void finish() {

					// The dialog and the menu icon are views, so they are handled on the main
					// queue, where the progress dialog shown before the request is dismissed.
					OperationQueue.getMainQueue().addOperation(new Operation(getContext()) {

						@Override
						public void main() throws OperationException {
							// dismiss the progress dialog
							enableRightMenu();
							progressDialog.dismiss();
						}
					});
				}
			});
		}
	}

	/**
	 * The parameter shadows the activeTable field: save passes currentTable when the checkbox was
	 * ticked and activeTable otherwise.
	 */
	private void addEndgunParams(Map<String, Object> params, String activeTable) {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		EndGunDAO endGunDAO = DAO.getInstance().getDAO(EndGunDAO.class);
		// The request carries every stored table of the end gun, not just the edited one.
		EndGun endGun = endGunDAO.readEndGunTables(eqipmentId, endGunNo, db);
		if (endGunNo == 1) {
			// Any end gun number other than 1 is sent under the second end gun's key.
			params.put("endGun1RunTable", activeTable);
		} else {
			params.put("endGun2RunTable", activeTable);
		}

		for (EndGunTable table : endGun.getTables()) {
			// The edited table's stored rows are swapped for the in-memory tableAreas, so unsaved
			// edits go into the request; currentTable must hold a number for parseInt.
			if (table.getTableNumber() == Integer.parseInt(currentTable)) {
				table.setTableAreas(tableAreas);
			}
			for (EndGunTableArea area : table.getTableAreas()) {
				// Example: end gun number 1, table 2, area 3 with start "45.5" and stop "120"
				// gives the key "1_2_3" and the value "45.5_120".
				String key = String.format("%s_%s_%s", endGun.getNumber(), table.getTableNumber(), area.getAreaNumber());
				String value = "null";
				// An area is sent as the text "null" when either position is missing or reads
				// "null", or when both parse to 0.0. Start 0 with stop 90 is still sent as "0_90".
				if (area.getStartPosition() != null && area.getStartPosition().equalsIgnoreCase("null") == false
						&& area.getStopPosition() != null && area.getStopPosition().equalsIgnoreCase("null") == false
						&& (Double.parseDouble(area.getStartPosition()) != 0.0 || Double.parseDouble(area.getStopPosition()) != 0.0)) {
					value = String.format("%s_%s", area.getStartPosition(), area.getStopPosition());
				}
				params.put(key, value);
			}
		}
	}

	private void updateEndGunTable(boolean changedActiveTable) {
		// update the tables
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
		EndGunDAO endGunDAO = DAO.getInstance().getDAO(EndGunDAO.class);

		// Deleting and then recreating currentTable's rows from tableAreas makes the local copy
		// match what the server accepted.
		endGunDAO.deleteTable(eqipmentId, endGunNo, currentTable, db);
		endGunDAO.createEndGunTable(eqipmentId, endGunNo, currentTable, tableAreas, db);

		// update the activetable
		if (changedActiveTable) {
			activeTable = currentTable;
			// Both the field and the stored run table change, so later dialogs compare against the
			// new run table.
			endGunDAO.update(eqipmentId, endGunNo, activeTable, db);

			// update dashboard
			Intent intent = new Intent(END_GUN_UPDATE);
			intent.putExtra("equipment", new long[] { eqipmentId });
			// Lets other screens refresh their dashboard for this pivot.
			getActivity().sendBroadcast(intent);
		}

	}

	/****************************************************************************
	 * OnClickListener
	 * 
	 ****************************************************************************/
	private class MenuClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Closes the menu and disables the slide holder while a table is edited; Cancel or the
			// save handlers enable it again.
			mSlideHolder.toggle();
			mSlideHolder.setEnabled(false);
			switch (v.getId()) {
			// Each entry maps to a table from "1" to "4". An unknown id leaves currentTable as it
			// was, but that table is still reloaded.
			case R.id.tvEditEndGun1:
				currentTable = "1";
				break;
			case R.id.tvEditEndGun2:
				currentTable = "2";
				break;
			case R.id.tvEditEndGun3:
				currentTable = "3";
				break;
			case R.id.tvEditEndGun4:
				currentTable = "4";
				break;
			}
			changeTable();
		}

	}

	@Override
	public void pollRequested() {

	}

	@Override
	public void pollComplete(boolean success) {

	}
}
