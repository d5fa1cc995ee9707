/*
 * Shows and edits a seven-day schedule for one drip-control equipment record, keyed by
 * mEquipmentId. On resume it first binds the schedules stored in the local SQLite database into
 * seven day fields. It then fetches the schedule from the server on the network queue, parses it
 * on the parser queue, and rebinds on the main queue. The Edit button toggles edit mode; pressing
 * it again validates the fields and posts all seven days. On success the sent values are written
 * to the database, then rebound. Background operations share mIsEditing, mDayPlanFields and
 * mSchedules with the UI code.
 */
package com.ellanex.fieldnet.android.app.equipment;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.dao.ManageScheduleDAO;
import com.ellanex.fieldnet.android.model.Schedule;
import com.ellanex.fieldnet.android.model.equipment.DripControll;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.parser.ManageScheduleParser;
import com.ellanex.fieldnet.android.view.AlertUtils;
import com.ellanex.fieldnet.android.view.field.DayPlanField;
import com.ellanex.fieldnet.android.view.widget.DashboardHeader;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ManageScheduleFragment extends Fragment implements DashboardHeader.PollListener {

	/**
	 * Keys the equipment read, both server requests, and every schedule read and write in the
	 * local database.
	 */
	private long mEquipmentId;
	private Button mBtnEdit;
	private Button mBtnCancel;
	/**
	 * True from the Edit press until Save or Cancel; the refresh step in getSchedule checks it so
	 * server data does not overwrite fields the user is changing.
	 */
	private boolean mIsEditing;
	private DashboardHeader mDashboardHeader;
	private DripControll mDripControll;
	/**
	 * One field per weekday: index 0 is Sunday and 6 is Saturday, as set in initControls.
	 * saveSchedule sends the days in this index order.
	 */
	private DayPlanField[] mDayPlanFields = new DayPlanField[7];
	/**
	 * Collects the schedules bound from the database; it is cleared before the rebinds that follow
	 * a save or a server refresh.
	 */
	private List<Schedule> mSchedules = new LinkedList<Schedule>();

	public ManageScheduleFragment() {
		super();
	}

	/**
	 * Only this constructor sets the equipment id. The no-argument one, used when the system
	 * recreates the fragment, gets it back from the saved state in onCreate.
	 */
	public ManageScheduleFragment(long equipmentId) {
		mEquipmentId = equipmentId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mEquipmentId = savedInstanceState.getLong("equipmentId");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("equipmentId", mEquipmentId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.manage_schedule, null);

		TitleBar titleBar = (TitleBar) root.findViewById(R.id.title_bar);

		mBtnEdit = titleBar.setRightButton(getString(R.string.edit),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						editOrSave();
					}
				});

		mBtnCancel = titleBar.setLeftButton(getString(R.string.cancel),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bindScheduleData();// cancel change left schedule to the
											// original data
						setEditing(false);
					}
				});
		// Cancel stays hidden until edit mode starts; INVISIBLE keeps its space in the title bar.
		mBtnCancel.setVisibility(View.INVISIBLE);
		mDashboardHeader = (DashboardHeader) root
				.findViewById(R.id.dashboardHeaderView);
		mDashboardHeader.setPollListener(this);
		// Polling starts disabled; when it runs, pollRequested and pollComplete are the callbacks
		// wired here.
		mDashboardHeader.setPollEnabled(false);

		SQLiteDatabase readableDb = DAO.getInstance().getDatabase(getActivity());

		// The cast requires the id to belong to a DripControll record, otherwise a
		// ClassCastException is thrown; the title and dashboard header both read from it.
		mDripControll = (DripControll) DAO.getInstance().getDAO(EquipmentDAO.class)
				.read(mEquipmentId, readableDb);

		titleBar.setTitle(mDripControll.getTitle());

		mDashboardHeader.update(mDripControll, false);

		initControls(root);

		return root;
	}

	@Override
	public void pollRequested() {
		// Download the status and update the dashboard header
		mDashboardHeader.pollEquipment(mEquipmentId, getActivity());
	}

	@Override
	public void pollComplete(boolean success) {
		// The error is shown only while the fragment is still attached, since the poll result can
		// arrive after it has left its activity.
		if (isAdded() && !success) {
			mDashboardHeader.setPollError();
		}
	}

	private void initControls(View v) {
		// Each layout field gets its weekday label and the equipment id; Sunday at index 0 fixes
		// the day order used when saving.
		mDayPlanFields[0] = (DayPlanField) v.findViewById(R.id.llDayFiled1);
		mDayPlanFields[0].setWeekName(getResources()
				.getString(R.string.sunday));
		mDayPlanFields[0].setEquipmentId(mEquipmentId);
		mDayPlanFields[1] = (DayPlanField) v.findViewById(R.id.llDayFiled2);
		mDayPlanFields[1].setWeekName(getResources().getString(
				R.string.monday));
		mDayPlanFields[1].setEquipmentId(mEquipmentId);
		mDayPlanFields[2] = (DayPlanField) v.findViewById(R.id.llDayFiled3);
		mDayPlanFields[2].setWeekName(getResources().getString(
				R.string.tuesday));
		mDayPlanFields[2].setEquipmentId(mEquipmentId);
		mDayPlanFields[3] = (DayPlanField) v.findViewById(R.id.llDayFiled4);
		mDayPlanFields[3].setWeekName(getResources().getString(
				R.string.wednesday));
		mDayPlanFields[3].setEquipmentId(mEquipmentId);
		mDayPlanFields[4] = (DayPlanField) v.findViewById(R.id.llDayFiled5);
		mDayPlanFields[4].setWeekName(getResources().getString(
				R.string.thursday));
		mDayPlanFields[4].setEquipmentId(mEquipmentId);
		mDayPlanFields[5] = (DayPlanField) v.findViewById(R.id.llDayFiled6);
		mDayPlanFields[5].setWeekName(getResources().getString(
				R.string.friday));
		mDayPlanFields[5].setEquipmentId(mEquipmentId);
		mDayPlanFields[6] = (DayPlanField) v.findViewById(R.id.llDayFiled7);
		mDayPlanFields[6].setWeekName(getResources().getString(
				R.string.saturday));
		mDayPlanFields[6].setEquipmentId(mEquipmentId);
	}

	private void editOrSave() {

		// Without connectivity neither mode changes. Otherwise the first press enters edit mode
		// and the second validates, leaves edit mode and saves. Edit mode ends before the save is
		// queued, so the fields stop being editable while the background operation reads them.
		if (!Connection.canSendMessages(getActivity())) {
			AlertUtils.showNotConnectedAlert(getActivity());
		} else {
			if (mIsEditing) {
				if (!checkSchedule())
					return;
				setEditing(false);
				saveSchedule();
			} else
				setEditing(true);
		}
	}

	/*
	 * if an enabled plan runs past the end of the day, show a dialog and
	 * return false.
	 */
	private boolean checkSchedule() {
		for (DayPlanField dayPlanField : mDayPlanFields) {
			// A day with no plan name, or with a disabled plan, is never checked. Only the first
			// offending day gets a dialog, since the loop returns there.
			if (dayPlanField.getSchedule().getPlanName() != null
					&& !dayPlanField.getSchedule().isDisabled()
					&& dayPlanField.isExceedsEndofDay()) {
				dayPlanField.showExceedsEndOfDayDialog();
				return false;
			}
		}

		return true;
	}

	private void saveSchedule() {
		// The dialog is dismissed on each failure path below, or by the main-queue step queued in
		// finish.
		final Dialog progressDialog = AndroidUtils.getInstance()
				.createProgressDialog(getActivity());
		progressDialog.show();

		OperationQueue.getNetworkQueue().addOperation(
				new Operation(getActivity()) {

					@Override
					public void main() throws OperationException {

						// The request body holds "id" plus a "schedule" array of seven maps, one
						// per weekday in field order.
						Map<String, Object> args = new HashMap<String, Object>();
						args.put("id", mEquipmentId);

						Map<String, Object>[] schedulesMap = new Map[7];

						for (int i = 0; i < 7; i++) {
							DayPlanField df = mDayPlanFields[i];
							Schedule schedule = df.getSchedule();

							// LinkedHashMap keeps the keys in insertion order: planId, startTime,
							// adjustment, disabled.
							Map<String, Object> oj = new LinkedHashMap<String, Object>();
							// A plan id of 0 is sent as an empty string; for example 0 becomes ""
							// while 12 stays 12. Disabled is sent as 1 or 0.
							oj.put("planId", schedule.getPlanId() == 0 ? ""
									: schedule.getPlanId());
							oj.put("startTime", schedule.getStartTime());
							oj.put("adjustment", schedule.getAdjustment());
							oj.put("disabled", schedule.isDisabled() ? 1 : 0);

							schedulesMap[i] = oj;
						}

						args.put("schedule", schedulesMap);

						try {
							Response response = Connection.postSchedule(
									"equipment/drip-schedule", args,
									getActivity());
							if (response != null && response.isSuccess()) {

								// On success the values just sent are written to the local
								// database, still on the network thread.
								updateSchedule();
							} else {
								// A null or unsuccessful response cancels the operation and
								// dismisses the dialog. The response, possibly null, is then
								// passed on for the error message.
								cancel();
								progressDialog.dismiss();
								showErrorMessage(response);

							}

						} catch (MessagingException ex) {
							progressDialog.dismiss();
							showErrorMessage(null);
						}
					}

					@Override
					public void finish() {
						// UI work is moved to the main queue, where mSchedules is cleared and the
						// fields are rebound from the database before the dialog closes.
						Operation operation = new Operation(getContext()) {

							@Override
							public void main() throws OperationException {

								mSchedules.clear();
								bindScheduleData();
								progressDialog.dismiss();
							}

						};
						OperationQueue.getMainQueue().addOperation(operation);
					}

				});

	}

	/**
	 * Posted to the main queue because it is called from the network operation. An authentication
	 * error opens the login page instead of an alert; a null response takes the alert path.
	 */
	private void showErrorMessage(final Response response) {
		OperationQueue.getMainQueue().addOperation(
				new Operation(getActivity()) {

					@Override
					public void main() throws OperationException {
                        if (response != null && response.isAuthenticationError()) {
							AndroidUtils.getInstance().showLoginPage(true, getContext());
						} else {
						AlertUtils.showResponseErrorMessage(response,
								getString(R.string.there_was_an_error_saving_device_params),
								getString(R.string.menu_manage_schedule),
								getContext());
						}

					}

				});
	}

	/**
	 * Writes each of the seven day schedules for this equipment through ManageScheduleDAO, one
	 * update call per field.
	 */
	private void updateSchedule() {

		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());

		ManageScheduleDAO scheduleDAO = new ManageScheduleDAO();

		for (DayPlanField dayPlanField : mDayPlanFields) {
			scheduleDAO.update(mEquipmentId, dayPlanField.getSchedule(), db);
		}

	}

	/**
	 * Sets the button labels, Cancel visibility and each day field's edit mode together, then
	 * records the mode in mIsEditing.
	 */
	private void setEditing(boolean editing) {
		if (editing) {
			mBtnEdit.setText(getString(R.string.save));
			mBtnCancel.setText(getString(R.string.cancel));
			mBtnCancel.setVisibility(View.VISIBLE);
		} else {
			mBtnEdit.setText(getString(R.string.edit));
			mBtnCancel.setVisibility(View.INVISIBLE);
		}

		for (DayPlanField dayPlanField : mDayPlanFields) {
			if (editing) {
				dayPlanField.setEditing(true);
			} else {
				dayPlanField.setEditing(false);
			}
		}
		mIsEditing = editing;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Stored data is shown immediately; the server refresh follows asynchronously.
		bindScheduleData();
		getSchedule();
	}

	private void getSchedule() {
		// Chains three queues: a network fetch, then parsing of the returned JSON, then a
		// main-queue rebind from the database. The rebind is skipped while editing. A null or
		// failed response leaves the fields as they are.
		OperationQueue.getNetworkQueue().addOperation(
				new Operation(getActivity()) {

					@Override
					public void main() throws OperationException {

						Map<String, Object> args = new HashMap<String, Object>();
						args.put("id", mEquipmentId);
						try {

							Response response = Connection.get(
									"equipment/drip-schedule", args,
									getContext());

							if (response != null && response.isSuccess()) {
								JSONObject content = (JSONObject) response
										.getData();
								OperationQueue.getParserQueue().addOperation(
										new ManageScheduleParser(
												getActivity(), content,
												mEquipmentId) {

											@Override
											public void main()
													throws OperationException {
												super.main();

											}

											@Override
											public void finish() {
												super.finish();

												Operation operation = new Operation(
														getActivity()) {
													@Override
													public void main()
															throws OperationException {
														if (!mIsEditing) {
															mSchedules.clear();
															bindScheduleData();
														}
													}
												};
												OperationQueue.getMainQueue()
														.addOperation(operation);
											}

										});
							}
						} catch (MessagingException ex) {
							// Connection failures surface as an OperationException from this
							// operation.
							throw new OperationException(ex);
						}
					}
				});
	}

	/**
	 * Binds the i-th stored schedule to field i and appends it to mSchedules, so at most seven
	 * schedules are expected. A null list leaves every field unchanged. This method does not clear
	 * mSchedules; callers clear it first.
	 */
	private void bindScheduleData() {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());

		ManageScheduleDAO scheduleDAO = new ManageScheduleDAO();

		List<Schedule> schedules = scheduleDAO.read(mEquipmentId, db);
		if (schedules != null) {
			for (int i = 0; i < schedules.size(); i++) {
				Schedule schedule = schedules.get(i);
				DayPlanField dayPlanField = mDayPlanFields[i];
				dayPlanField.setSchedule(schedule);
				mSchedules.add(schedule);
			}
		}
	}
}
