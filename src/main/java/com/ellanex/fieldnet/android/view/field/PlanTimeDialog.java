/*
 * A time picker dialog with Done and Next buttons. It is seeded from an optional "HH:mm..." start
 * time and reports the chosen time as a zero-padded 24-hour "HH:mm" string. Done goes to the
 * DonePlanFieldListener and Next to the NextPlanFieldListener, both set through
 * setDayPlanFieldListener. Each button copies the picker's values into the fields, dismisses the
 * dialog and then calls its listener.
 */
package com.ellanex.fieldnet.android.view.field;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.ellanex.fieldnet.android.R;

public class PlanTimeDialog extends Dialog {

  /**
   * Hour in 0..23 and minute; they stay 0 when no start time is given, so the picker then opens at
   * midnight.
   */
  private int mHourOfDay;
  private int mMinute;

  private DayPlanField.NextPlanFieldListener mNextPlanFieldListener;
  private DayPlanField.DonePlanFieldListener mDonePlanFieldListener;

  public PlanTimeDialog(Context context, String planStartTime) {
    super(context);
    if (planStartTime != null) {
      // Only the first five characters are parsed, e.g. "07:30:00" becomes "07:30", giving hour 7
      // and minute 30; the string needs at least five characters and a ':' between two numbers.
      setDefaultStartTime(planStartTime.substring(0, 5));
    }
    // init runs after parsing so the picker opens at the parsed time.
    init();
  }

  protected PlanTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
    init();
  }

  public PlanTimeDialog(Context context, int theme) {
    super(context, theme);
    init();
  }

  private void setDefaultStartTime(String planStartTime) {
    String[] strings = planStartTime.split(":");
    mHourOfDay = Integer.parseInt(strings[0]);
    mMinute = Integer.parseInt(strings[1]);

  }

  private boolean isTablet() {
    String value = getContext().getResources().getString(R.string.IsTablet);
    return Boolean.parseBoolean(value);
  }

  private void init() {
    // The IsTablet string resource is parsed as a boolean; on phones a touch outside the dialog
    // does not cancel it.
    if( !isTablet() ) {
      this.setCanceledOnTouchOutside(false);
    }
    this.setContentView(R.layout.custom_time_picker);
    this.setTitle(getContext().getResources().getString(R.string.select_time));
    final TimePicker picker = (TimePicker) this.findViewById(R.id.timeEdit);
    // The picker shows 12-hour mode, but getCurrentHour still returns 0..23, so the fields and the
    // result stay in 24-hour form.
    picker.setIs24HourView(false);
    picker.setCurrentHour(mHourOfDay);
    picker.setCurrentMinute(mMinute);
    Button button = (Button) this.findViewById(R.id.btDone);
    button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mHourOfDay = picker.getCurrentHour();
        mMinute = picker.getCurrentMinute();
        dismiss();
        // The listener is called with no null check, so setDayPlanFieldListener has to be called
        // before either button is pressed.
        mDonePlanFieldListener.onDoneTimeClicked(getSelectedTime());
      }
    });
    
    Button btNext = (Button)this.findViewById(R.id.btNext); 
    btNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mHourOfDay = picker.getCurrentHour();
        mMinute = picker.getCurrentMinute();
        dismiss();
        mNextPlanFieldListener.onNextTimeClicked(getSelectedTime());
      }
    });
  }

  public void setDayPlanFieldListener(DayPlanField.DonePlanFieldListener donePlanFieldListener,
      DayPlanField.NextPlanFieldListener nextPlanFieldListener) {
    mDonePlanFieldListener = donePlanFieldListener;
    mNextPlanFieldListener = nextPlanFieldListener;
  }

  /**
   * Pads single digits with a leading zero, e.g. hour 7 and minute 5 give "07:05", hour 14 and
   * minute 30 give "14:30".
   */
  private String getSelectedTime() {
    StringBuilder builder = new StringBuilder();
    String planStartTime = builder.append((mHourOfDay > 9 ? mHourOfDay : "0" + mHourOfDay))
        .append(":").append(mMinute > 9 ? mMinute : "0" + mMinute).toString();
    return planStartTime;
  }
}
