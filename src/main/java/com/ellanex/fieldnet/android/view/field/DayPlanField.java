/*
 * Shows one day of a schedule as a tappable cell: the plan name, its start time in 12-hour form
 * and its adjustment percentage, or an error line when the day has no plan or is disabled. Edits
 * are written straight into the Schedule object given to setSchedule, which must be set before any
 * click or dialog callback runs. Once setEditing(true) has flipped the cell into its editable
 * look, a click loads the plans stored for the equipment id and opens a chain of dialogs (plan,
 * then start time, then adjustment). In that chain, Next moves to the following step and Done
 * applies the current one through the two listener fields. An adjustment is capped at 250, checked
 * against the selected plan's maximum, and warned about when the run would pass midnight.
 */
package com.ellanex.fieldnet.android.view.field;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.SchedulePlanDAO;
import com.ellanex.fieldnet.android.model.Schedule;
import com.ellanex.fieldnet.android.model.SchedulePlan;
import com.ellanex.fieldnet.android.view.PlanSpinnerAdapter;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.animation.Flip3DAnimation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener, so a tap anywhere on the cell reaches onClick(), which does
 * nothing unless editing is on.
 */
public class DayPlanField extends LinearLayout implements View.OnClickListener {

	/**
	 * Bit flags combined by getPermissions and tested with a mask in isEditable.
	 */
	public static final int PERMISSIONS_AVAILABLE = 1;
	public static final int PERMISSIONS_EDITABLE = 2;
	
	/**
	 * The values row and the error row are shown one at a time: setPlanError shows only the error,
	 * and displayValueViews shows only the labels and values.
	 */
	private LinearLayout llValues;
	private LinearLayout llError;
	private Context mContext;

	private TextView mTvSelectedPlan; // plan value
	private TextView mTvTime;// start value
	private TextView mTvPercentage;// adjust value
	private LinearLayout llLabels;

	/**
	 * Holds the state before a change while applyRotation runs, because setEditing calls it before
	 * storing the new value.
	 */
	private boolean mIsEditing;
	/**
	 * Field initializers run after the LinearLayout constructor, so getContext() already returns
	 * the context passed to the constructor.
	 */
	private Drawable mBackground = Theme.createGrayGradient(0,
			getContext());
	private Drawable mEditBackground = Theme.createEditableDrawable(0,
			getContext());
	private String mTitle;

	/**
	 * Selects which stored plans onClick reads from the database.
	 */
	private long mEquipmentId;

	/**
	 * Reset to null on each click and filled by the spinner's selection listener; updatePlan, the
	 * adjustment checks and the over-maximum dialog all read it.
	 */
	private SchedulePlan mSelectedPlan;

	/**
	 * Treated as minutes by the end-of-day check, where the start time is in minutes and the limit
	 * is 24 * 60.
	 */
	private long mAdjustDuration;

	private TextView mTvError;

	/**
	 * Fills the first %s placeholder of the warning messages; stays empty until setWeekName is
	 * called.
	 */
	private String mWeekName = "";
	private TextView mTvLabelPlan;
	private TextView mTvLabelTime;
	private TextView mTvLabelPercentage;
	private Spinner mPlanSpinner;
	/**
	 * Shared with the dialogs and listeners, which change it in place; callers read the result
	 * back through getSchedule.
	 */
	private Schedule schedule;

	public DayPlanField(Context context) {
		super(context);
		addChildViews();
	}

	public DayPlanField(Context context, AttributeSet attrs) {
		super(context, attrs);
		addChildViews();
	}

	public DayPlanField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addChildViews();
	}

	/**
	 * Shared by all three constructors, so every instance gets the same inflated child views,
	 * background and click handling.
	 */
	private void addChildViews() {
		mContext = getContext();
		// Inflated without a parent, so the root's layout params are not applied; addView below
		// supplies full width and wrap-content height instead.
		View managedScheduleView = LayoutInflater.from(mContext).inflate(R.layout.managed_schedule_cell, null);
		
		llLabels = (LinearLayout) managedScheduleView.findViewById(R.id.llLabels);
		llValues = (LinearLayout) managedScheduleView.findViewById(R.id.llValues);
		llError = (LinearLayout) managedScheduleView.findViewById(R.id.llError);
		
		// plan value
		mTvSelectedPlan = (TextView) managedScheduleView.findViewById(R.id.tvPlanValue);
		// start value
		mTvTime = (TextView) managedScheduleView.findViewById(R.id.tvStratValue);
		// adjust value
		mTvPercentage = (TextView) managedScheduleView.findViewById(R.id.tvAdjustValue);
		// error text
		mTvError = (TextView) managedScheduleView.findViewById(R.id.tvError);
		mTvLabelPlan = (TextView) managedScheduleView.findViewById(R.id.tvPlan);
		mTvLabelTime = (TextView) managedScheduleView.findViewById(R.id.tvStrat);
		mTvLabelPercentage = (TextView) managedScheduleView.findViewById(R.id.tvAdjust);
		
		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(managedScheduleView, rlp);
		// Starts in the non-editing gray look; applyRotation later swaps between mBackground and
		// mEditBackground.
		setBackgroundDrawable(Theme.createGrayGradient(0, getContext()));
		setOnClickListener(this);
	}

	public long getAdjustDuration() {
		return mAdjustDuration;
	}

	public void setAdjustDuration(long adjustDuration) {
		this.mAdjustDuration = adjustDuration;
	}

	/**
	 * set name of the week
	 */
	public void setWeekName(String weekName) {
		this.mWeekName = weekName;
	}

	/**
	 * Hides the label and value rows so that only the message shows, for example for a day with no
	 * plan or a disabled day.
	 */
	private void setPlanError(String error) {
		mTvError.setText(error);
		llError.setVisibility(View.VISIBLE);
		llValues.setVisibility(View.GONE);
		llLabels.setVisibility(View.GONE);
	}

	/**
	 * Chooses the display in a fixed order: no plan name is checked first, so a disabled day
	 * without a plan shows the no-plan message.
	 */
	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
		if (schedule.getPlanName() == null) {
			setPlanError(getResources().getString(R.string.no_plan));
		} else if(schedule.isDisabled()){
			setPlanError(getResources().getString(R.string.disabled_plan));
		}else{
			displayValueViews();
			mTvSelectedPlan.setText(schedule.getPlanName());
			// Start times are expected as "HH:mm"; for example "13:05" is shown as 01:05 PM, with
			// the AM/PM marker taken from the default locale.
			mTvTime.setText(getFormatedTime(schedule.getStartTime()));
			mTvPercentage.setText(schedule.getAdjustment()+"%");
		}

	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setEquipmentId(long equipmentId) {
		this.mEquipmentId = equipmentId;
	}

	/**
	 * Applies one color to every value, label and error text; applyRotation uses black for the
	 * plain look and white for the editable look.
	 */
	private void setTextColors(int color) {
		mTvSelectedPlan.setTextColor(color);
		mTvTime.setTextColor(color);
		mTvPercentage.setTextColor(color);
		mTvLabelPlan.setTextColor(color);
		mTvLabelTime.setTextColor(color);
		mTvLabelPercentage.setTextColor(color);
		mTvError.setTextColor(color);
	}
	

	/**
	 * Parses the 24-hour text and formats it with a 12-hour pattern with an AM/PM marker; text
	 * that fails to parse gives an empty string.
	 */
	private String getFormatedTime(String time) {
		SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
		SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
		String _24HourTime = time;
		Date _24HourDt;
		String _12HourTimes = "";
		try {
			_24HourDt = _24HourSDF.parse(_24HourTime);

			_12HourTimes = _12HourSDF.format(_24HourDt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return _12HourTimes;
	}

	public boolean isEditing() {
		return mIsEditing;
	}

	/**
	 * Always returns both flags, so isEditable is always true.
	 */
	public int getPermissions() {
		return PERMISSIONS_AVAILABLE | PERMISSIONS_EDITABLE;
	}

	public boolean isEditable() {
		return (getPermissions() & PERMISSIONS_EDITABLE) == PERMISSIONS_EDITABLE;
	}

	/**
	 * Animates only on a real change; setting the same state again just updates focusability.
	 */
	public void setEditing(boolean editing) {
		if (editing != mIsEditing) {
			applyRotation();
		}
		mIsEditing = editing;
		setFocusable(mIsEditing);
	}
	
	public void onClick(View view){
		onClick();
	}

	/**
	 * Builds the plan-selection step, the first of the dialog chain; outside editing mode a click
	 * is ignored.
	 */
	public void onClick() {
		if (isEditing()) {
			mSelectedPlan = null;
			final LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			DAO dao = DAO.getInstance();
			SQLiteDatabase db = dao.getDatabase(mContext);
			SchedulePlanDAO scheduleDAO = new SchedulePlanDAO();
			List<SchedulePlan> schedulePlans = scheduleDAO.read(mEquipmentId,
					db);
			// With no stored plans for this equipment, only a short message appears and no dialog
			// opens.
			if (schedulePlans.size() > 0) {
				mPlanSpinner = new Spinner(getContext());
				mPlanSpinner.setAdapter(new PlanSpinnerAdapter(getContext(),schedule,schedulePlans));
				mPlanSpinner
						.setLayoutParams(new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, (int) AndroidUtils
										.getInstance().convertDpToPixel(
												50, getContext())));
				// Preselects the schedule's current plan by its id, using the index that the
				// adapter reports for it.
				mPlanSpinner
						.setSelection(((PlanSpinnerAdapter) mPlanSpinner
								.getAdapter()).getPlanIndex(schedule
								.getPlanId()));
				// A disabled day opens with the spinner locked; the disable toggle in
				// createEditDialog re-enables it.
				mPlanSpinner.setEnabled(!schedule.isDisabled());
				layout.addView(mPlanSpinner);
				mPlanSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(
									AdapterView<?> adapterView, View view,
									int position, long id) {
								// Each selection writes the plan id into the schedule at once and
								// takes the plan's adjust duration for the end-of-day check; the
								// plan name is stored only later by updatePlan.
								mSelectedPlan = (SchedulePlan) adapterView
										.getItemAtPosition(position);
								DayPlanField.this.schedule.setPlanId(mSelectedPlan.getId());
								DayPlanField.this
										.setAdjustDuration(mSelectedPlan
												.getAdjustDuration());
							}

							@Override
							public void onNothingSelected(
									AdapterView<?> arg0) {
							}
						});
				mTitle = getResources().getString(R.string.select_plan);
				AlertDialog alertDialog = createEditDialog(mTitle, layout,
						getContext());
				alertDialog.show();
			} else {
				Toast.makeText(getContext(), "No plans are available..", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns true when the value is acceptable. With no selected plan, or with an empty or null
	 * value, it returns false. A plan whose maximum is 0 accepts any value. Otherwise the value
	 * must not be above the maximum; with a maximum of 150, "160" gives false and "150" gives
	 * true.
	 */
	private boolean isExceedsAdjustment(String adjustValue) {
		boolean isDoesNotExceed = true;
		if (mSelectedPlan == null || mSelectedPlan.getAdjustMax() != 0) {
			if (adjustValue == null || adjustValue.length() <= 0
					|| mSelectedPlan == null) {
				isDoesNotExceed = false;
			} else {
				// A non-numeric value throws here; updateAdjustment catches it, so nothing
				// changes.
				long adjustment = Long.parseLong(adjustValue);
				if (adjustment > mSelectedPlan.getAdjustMax()) {
					isDoesNotExceed = false;
				}
			}
		}
		return isDoesNotExceed;
	}

	/**
	 * Uses the schedule's stored start time and adjustment with the duration last taken from a
	 * selected plan.
	 */
	public boolean isExceedsEndofDay() {
		return isExceedsEndoffDay(
				getStatrtTimeInMin(schedule.getStartTime()),
				getAdjustDuration(), schedule.getAdjustment());
	}

	/**
	 * Reads only the first five characters, so "07:30" and "07:30:00" both give 7 * 60 + 30 = 450;
	 * shorter text throws.
	 */
	private int getStatrtTimeInMin(String strtTime) {
		String[] timeArray = strtTime.substring(0, 5).split(":");
		int hours = Integer.parseInt(timeArray[0]);
		int minutes = Integer.parseInt(timeArray[1]);
		return hours * 60 + minutes;
	}

	/**
	 * The run length is the adjustment percent of the duration, rounded up to a whole minute and
	 * added to the start. For example, start 23:00 (1380), duration 60 and adjustment 150 give 90,
	 * and 1470 > 1440 means it passes midnight.
	 */
	private boolean isExceedsEndoffDay(int startTime, long mAdjustDuration,
			int adjustValue) {
		double exactValue = (adjustValue * mAdjustDuration) / 100.0;
		return (Math.ceil(exactValue) + startTime) > 24 * 60;
	}

	/**
	 * Strips a "%" sign, caps the value at 250 and otherwise rounds to the nearest integer, so
	 * "112.6%" becomes 113 and "300" becomes 250.
	 */
	private void updateAdjustment(String adjustment) {
		try {
			double maxAdjustment = 250;
			if (adjustment != null && adjustment.length() > 0) {
				adjustment = adjustment
						.replace("%", "");
				int intAdjustment = (Double.parseDouble(adjustment) > maxAdjustment) ? (int) maxAdjustment
						: (int) Math.round(Double.parseDouble(adjustment));// rounding
																			// off
																			// to
																			// nearest
																			// integer
				if (isExceedsAdjustment(intAdjustment + "")) {
					// A run past midnight only shows a warning; the value below is stored anyway.
					if (isExceedsEndoffDay(getStatrtTimeInMin(schedule.getStartTime()),
							getAdjustDuration(), intAdjustment)) {
						showExceedsEndOfDayDialog();
					}
					mTvPercentage.setText(intAdjustment + "%");
					schedule.setAdjustment(intAdjustment);
				} else {
					// A value above the plan maximum is not stored here; the dialog's buttons
					// choose between the capped and the entered value.
					showExceedsMaxRunTimeDialog(intAdjustment);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A null time, for example from a dialog that returned nothing, leaves both the display and
	 * the schedule unchanged.
	 */
	private void updateTime(String startTime) {
		if (startTime != null) {
			mTvTime.setText(getFormatedTime(startTime));
			schedule.setStartTime(startTime);
		}
	}

	/**
	 * Acts only when the spinner has set mSelectedPlan, and stores the name and id from the
	 * argument.
	 */
	private void updatePlan(SchedulePlan planName) {
		if (mSelectedPlan != null) {
			// A day that had no plan gets the full value display, because setSchedule showed only
			// the error line for it.
			if (schedule.getPlanName() == null) {
				mTvSelectedPlan.setText(planName.getName());
				// A day without an adjustment or start time gets the defaults, shown and stored.
				if (schedule.getAdjustment() == null)
					schedule.setAdjustment(Integer.parseInt(DEFAULT_ADJUSTMENT));
				if (schedule.getStartTime() == null)
					schedule.setStartTime(DEFAULT_TIME);
				mTvPercentage.setText(schedule.getAdjustment()+"%");
				mTvTime.setText(getFormatedTime(schedule.getStartTime()));
			}else if(!schedule.isDisabled()){
				mTvSelectedPlan.setText(planName.getName());
			}
			// Stored even for a disabled day, whose cell keeps showing the disabled message.
			schedule.setPlanName(planName.getName());
			schedule.setPlanId(planName.getId());
		}
	}

	/**
	 * Fills only the first placeholder of the message with the week name; OK just closes the
	 * dialog.
	 */
	public void showExceedsEndOfDayDialog() {
		String message = getResources().getString(
				R.string.exceeds_end_of_day_message);
		String title = getResources().getString(R.string.exceeds_end_of_day_title);
		message = message.replaceFirst("%s", mWeekName);
		AlertDialog alertDialog = AndroidUtils.getInstance().createDialog(getContext(), title,
				message);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Fills the first placeholder with the week name and the second with the plan's maximum
	 * followed by "%".
	 */
	private void showExceedsMaxRunTimeDialog(int adjustValue) {
		String message = getResources().getString(
				R.string.exceeds_max_run_time_message);
		String title = getResources().getString(R.string.exceeds_max_run_time_title);
		message = message.replaceFirst("%s", mWeekName);
		message = message.replaceFirst("%s", mSelectedPlan.getAdjustMax()
				+ "%");
		AlertDialog alertDialog = AndroidUtils.getInstance().createDialog(getContext(), title,
				message);
		// OK and Cancel share one listener class, which tells them apart by the button constant
		// and carries the value that was entered.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new onClickListener(
				adjustValue));
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new onClickListener(
				adjustValue));
		alertDialog.show();
	}

	/**
	 * The last step of the chain; it starts from the schedule's current adjustment.
	 */
	private void showAdjustPlanDialog() {
		int adjust = schedule.getAdjustment();
		PlanAdjustMentDialog dialog = new PlanAdjustMentDialog(getContext(),(double) adjust);
		dialog.setDayPlanFieldListener(donePlanFieldListener,
				nextPlanFieldListener);
		dialog.show();
	}

	/**
	 * The middle step of the chain; both listeners are handed over so the dialog's Done and Next
	 * buttons lead back into this class.
	 */
	private void showTimePickerDialog() {
		PlanTimeDialog planTimeDialog = new PlanTimeDialog(getContext(),schedule.getStartTime());
		planTimeDialog.setDayPlanFieldListener(donePlanFieldListener,
				nextPlanFieldListener);
		planTimeDialog.show();
	}

	/**
	 * Wraps the given view with a disable toggle and Done and Next buttons inside a scroll view.
	 * It uses the schedule and, through the toggle, the mPlanSpinner field that onClick sets.
	 */
	public AlertDialog createEditDialog(String title, View view,
			Context context) {
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin = 10;
		((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin = 10;
		layout.addView(view);

		RelativeLayout tvDisabledLayout = new RelativeLayout(context);
		TextView tvDisablePlan = new TextView(context);
		tvDisablePlan.setText(getResources().getString(
				R.string.disable_plan));
		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
		tvParams.setMargins(10, 20, 10, 10);
		tvDisablePlan.setLayoutParams(tvParams);
		tvDisabledLayout.addView(tvDisablePlan);
		ToggleButton btnToggle = new ToggleButton(context);
		RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		toggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		toggleParams.setMargins(10, 20, 10, 10);
		btnToggle.setLayoutParams(toggleParams);
		// The toggle starts from the schedule's disabled flag, and the Next button just below is
		// locked for a disabled day.
		btnToggle.setChecked(schedule.isDisabled());
		tvDisabledLayout.addView(btnToggle);

		layout.addView(tvDisabledLayout);
		RelativeLayout buttonLayout = new RelativeLayout(context);
		final Button nextButton = new Button(context);
		nextButton.setText(getResources().getString(R.string.next));
		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextParams.setMargins(10, 20, 10, 10);
		nextButton.setLayoutParams(nextParams);
		nextButton.setEnabled(!schedule.isDisabled());
		buttonLayout.addView(nextButton);
		Button doneButton = new Button(context);
		doneButton.setText(getResources().getString(R.string.done));
		RelativeLayout.LayoutParams donParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		donParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		donParams.setMargins(10, 20, 10, 10);
		doneButton.setLayoutParams(donParams);
		buttonLayout.addView(doneButton);
		layout.addView(buttonLayout);

		ScrollView sv = new ScrollView(getContext());
		sv.addView(layout);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		if (title != null) {
			alert.setTitle(title);
		}
		alert.setView(sv);
		// Switching the toggle takes effect at once, before Done is pressed. It writes the
		// disabled flag to the schedule and locks or unlocks Next and the spinner. It also redraws
		// the cell either as the disabled message or as the stored values.
		btnToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
							schedule.setDisabled(isChecked);
							nextButton.setEnabled(!isChecked);
							mPlanSpinner.setEnabled(!isChecked);
							if (isChecked) {
								setPlanError(getResources().getString(
										R.string.disabled_plan));
							} else {
								displayValueViews();
								mTvSelectedPlan.setText(schedule.getPlanName());
								mTvPercentage.setText(schedule.getAdjustment()+"%");
								mTvTime.setText(getFormatedTime(schedule.getStartTime()));
							}
					}
				});
		// Created before the button listeners are attached, because each listener dismisses this
		// instance.
		final AlertDialog dialog = alert.create();
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				// Done applies the plan step and ends the chain; Next also stores the plan and
				// then opens the time picker.
				donePlanFieldListener.onDonePlanClicked(mSelectedPlan);
			}
		});
		
		
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				nextPlanFieldListener.onNextPlanClicked(mSelectedPlan);
			}
		});
		
		return dialog;
	}
	
	/**
	 * Answers the over-maximum dialog. Both buttons first repeat the end-of-day check with the
	 * entered value and the selected plan's duration. Then OK stores the plan maximum, and Cancel
	 * stores the entered value even though it is above the maximum.
	 */
	public class onClickListener implements DialogInterface.OnClickListener{

		int adjustValue;
		
		public onClickListener(int adjustValue){
			this.adjustValue = adjustValue;
		}
		
		
		@Override
		public void onClick(DialogInterface dialog,
				int which) {

			if (isExceedsEndoffDay(
					getStatrtTimeInMin(schedule.getStartTime()),
					mSelectedPlan.getAdjustDuration(), adjustValue)) {
				showExceedsEndOfDayDialog();
			}
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// This local float hides the field of the same name, so the display rounds the
				// plan maximum while the entered value stays unused on this branch.
				float adjustValue = (float) mSelectedPlan
						.getAdjustMax();
				mTvPercentage.setText(String.valueOf(Math
						.round(adjustValue))
						+ "%");
				schedule.setAdjustment((int) mSelectedPlan.getAdjustMax());
			} else {
				mTvPercentage.setText(adjustValue + "%");
				schedule.setAdjustment(adjustValue);
			}
		}
		
	}

	/**
	 * Handles the Done button of each step: it shows the value rows and applies only that step's
	 * result.
	 */
	DonePlanFieldListener donePlanFieldListener = new DonePlanFieldListener() {

		@Override
		public boolean onDoneAdjustmentClicked(String adjustValue) {
			displayValueViews();
			updateAdjustment(adjustValue);
			return false;
		}

		@Override
		public void onDonePlanClicked(SchedulePlan planName) {
			// The disabled message stays in place when the day is disabled; the plan itself is
			// still stored.
			if(!schedule.isDisabled()){
				displayValueViews();
			}
			updatePlan(planName);
		}

		@Override
		public void onDoneTimeClicked(String time) {
			displayValueViews();
			updateTime(time);
		}

	};
	public static interface DonePlanFieldListener {

		public boolean onDoneAdjustmentClicked(String adjustValue);

		public void onDonePlanClicked(SchedulePlan planName);

		void onDoneTimeClicked(String time);

	}

	/**
	 * Handles each step's Next button by applying its result and opening the following dialog; the
	 * adjustment step has no further step, so its handler does nothing.
	 */
	NextPlanFieldListener nextPlanFieldListener = new NextPlanFieldListener() {

		@Override
		public boolean onNextAdjustmentClicked(String adjustValue) {
			return false;
		}

		@Override
		public void onNextPlanClicked(SchedulePlan planName) {
			updatePlan(planName);
			showTimePickerDialog();
		}

		@Override
		public void onNextTimeClicked(String time) {
			updateTime(time);
			showAdjustPlanDialog();
		}

	};

	public static interface NextPlanFieldListener {

		public boolean onNextAdjustmentClicked(String adjustValue);

		public void onNextPlanClicked(SchedulePlan planName);

		void onNextTimeClicked(String time);

	}

	/**
	 * Defaults that updatePlan uses when a day gets its first plan; the adjustment is parsed to an
	 * int there.
	 */
	private final String DEFAULT_TIME = "00:00";
	private final String DEFAULT_ADJUSTMENT = "100";
	public void displayValueViews() {
		llError.setVisibility(View.GONE);
		llLabels.setVisibility(View.VISIBLE);
		llValues.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs the first half of a flip, 0 to 90 degrees around the center with acceleration;
	 * DisplayNextBackground runs the second half. mIsEditing still holds the old state at this
	 * point, so leaving editing brings back the gray look with black text, and entering it uses
	 * the editable look with white text.
	 */
	private void applyRotation() {
		final float centerX = getWidth() / 2.0f;
		final float centerY = getHeight() / 2.0f;

		final Flip3DAnimation rotation = new Flip3DAnimation(0, 90, centerX,
				centerY);
		rotation.setDuration(250);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());

		if (mIsEditing) {
			rotation.setAnimationListener(new DisplayNextBackground(
					mBackground));

			setTextColors(getResources().getColor(R.color.black));

			startAnimation(rotation);
		} else {
			rotation.setAnimationListener(new DisplayNextBackground(
					mEditBackground));

			setTextColors(getResources().getColor(android.R.color.white));

			startAnimation(rotation);
		}

	}

	/**
	 * Second half of the flip: when the first half ends, it swaps the background at the edge-on
	 * point and rotates from -90 back to 0 degrees while slowing down.
	 */
	private class DisplayNextBackground implements
			Animation.AnimationListener, Runnable {

		private Drawable newBackground;

		private DisplayNextBackground(ColorDrawable newBackground) {
			this.newBackground = newBackground;
		}

		private DisplayNextBackground(Drawable newBackground) {
			this.newBackground = newBackground;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posts itself to the view's message queue, so the swap and the next animation start
			// after this callback returns rather than inside it.
			post(this);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		/**
		 * Reads the size again, because the view may have been resized since the first half began.
		 */
		public void run() {
			final float centerX = getWidth() / 2.0f;
			final float centerY = getHeight() / 2.0f;

			setBackgroundDrawable(newBackground);

			final Flip3DAnimation rotation = new Flip3DAnimation(-90, 0,
					centerX, centerY);
			rotation.setDuration(250);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			DayPlanField.this.startAnimation(rotation);
		}
	}
}
