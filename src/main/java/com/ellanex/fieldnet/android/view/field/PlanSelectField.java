/*
 * A plan picker field: it draws a plan icon and a "plan : step" label, and while editing opens a
 * dialog with two spinners to change the plan and step. setPlan loads the current driver's
 * Configuration to resolve icon and label for a plan id and step value. The plan and step
 * spinners' selection listeners write planId, planStep and label directly, notify the
 * PlanSelectListener and redraw. setEditing snapshots the selection on entering edit mode so that
 * revert can restore it through setPlan. draw paints the icon and label itself on top of the base
 * field.
 */
package com.ellanex.fieldnet.android.view.field;

import android.content.Context;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.ConfigurationDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.Plan;
import com.ellanex.fieldnet.android.model.PlanStep;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PlanSelectField extends EditableField {
  /**
   * Drawn at the left of the field; setPlan and the plan spinner replace it, and null means no
   * icon is drawn.
   */
  private Drawable icon = getResources().getDrawable(R.drawable.plan);
  private String label = "";
  private PlanSelectListener listener;
  /**
   * Key for reading the Configuration that lists the plans; onClick opens no dialog while it is
   * null.
   */
  private String driver;
  private Long planId;
  /**
   * Holds a step's value, not its display name; the step adapter's indicator and Plan.getPlanStep
   * both match on this value.
   */
  private String planStep;
  /**
   * Snapshot set by setEditing and restored by revert; a null id here means no snapshot is held.
   */
  private Long planIdBeforeEditing;
  private String planStepBeforeEditing;

  public PlanSelectField(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public PlanSelectField(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PlanSelectField(Context context) {
    super(context);
  }

  public PlanSelectListener getListener() {
    return listener;
  }

  public void setListener(PlanSelectListener listener) {
    this.listener = listener;
  }

  @Override public int getPermissions() {
    return 3;
  }

  /**
   * Lists the plans of the driver's Configuration for the plan spinner in the edit dialog.
   */
  private class PlanSpinnerAdapter implements SpinnerAdapter {
    private final List<Plan> plans;

    private PlanSpinnerAdapter() {
      // Reads the configuration when the adapter is built, so each onClick sees the current plans;
      // a missing configuration yields an empty list and thus an empty spinner.
      Configuration config = DAO.getInstance().getDAO(ConfigurationDAO.class).read(driver, DAO.getInstance().getDatabase(getContext()));
      this.plans = config != null ? config.getPlans() : Collections.<Plan>emptyList();
    }

    /**
     * Position of the plan with the given id, or 0 when the id is null or no plan matches, so the
     * spinner falls back to the first plan.
     */
    public int getPlanIndex(Long planId) {
      if (planId == null) {
        return 0;
      }
      for (int i = 0; i < plans.size(); i++) {
        Plan plan = plans.get(i);
        if (plan.getId() == planId) {
          return i;
        }
      }
      return 0;
    }

    /**
     * Builds a fresh row on every call and ignores the recycled view: the plan view is 50dp tall
     * with weight 10, followed by a 20dp indicator with a 15dp right margin that is blue only for
     * the row whose id equals planId.
     */
    @Override public View getDropDownView(int i, View view, ViewGroup viewGroup) {
      LinearLayout layout = new LinearLayout(getContext());
      layout.setOrientation(LinearLayout.HORIZONTAL);

      View v = getView(i, null, null);
      v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AndroidUtils.getInstance().convertDpToPixel(50, getContext())));
      ((LinearLayout.LayoutParams) v.getLayoutParams()).weight = 10;
      layout.addView(v);

      ImageView icon = new ImageView(getContext());
      if (planId != null && planId == getItemId(i)) {
        icon.setImageResource(R.drawable.blue_light);
      }
      else {
        icon.setImageResource(R.drawable.gray_light);
      }
      icon.setLayoutParams(new LinearLayout.LayoutParams((int) AndroidUtils.getInstance().convertDpToPixel(20, getContext()), (int) AndroidUtils.getInstance().convertDpToPixel(20, getContext())));
      ((LinearLayout.LayoutParams) icon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
      ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = (int) AndroidUtils.getInstance().convertDpToPixel(15, getContext());
      layout.addView(icon);

      return layout;
    }

    /**
     * Observers are never called; when the step list changes, onClick installs a new
     * StepSpinnerAdapter instead of notifying.
     */
    @Override public void registerDataSetObserver(DataSetObserver dataSetObserver) {
      // Nothing to do.
    }

    @Override public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
      // Nothing to do.
    }

    @Override public int getCount() {
      return plans.size();
    }

    @Override public Object getItem(int i) {
      return plans.get(i);
    }

    @Override public long getItemId(int i) {
      // Uses the plan id as the row id, and 0 when there are no plans.
      return !plans.isEmpty() ? ((Plan) getItem(i)).getId() : 0L;
    }

    @Override public boolean hasStableIds() {
      return true;
    }

    @Override public View getView(int i, View view, ViewGroup viewGroup) {
      Plan plan = (Plan) getItem(i);
      InfoField v = new InfoField(getContext());
      v.setIcon(plan.getIcon(getContext()));
      v.setText(plan.getName());
      return v;
    }

    @Override public int getItemViewType(int i) {
      return 0;
    }

    @Override public int getViewTypeCount() {
      return 1;
    }

    @Override public boolean isEmpty() {
      return plans.isEmpty();
    }
  }

  /**
   * Lists the steps of one plan for the step spinner; its rows show step names while selection
   * works on step values.
   */
  private class StepSpinnerAdapter implements SpinnerAdapter {
    private final java.util.List<PlanStep> steps = new LinkedList<PlanStep>();

    private StepSpinnerAdapter(List<PlanStep> steps) {
      // addAll copies the entries, so later changes to the plan's list do not alter this adapter's
      // rows.
      this.steps.addAll(steps);
    }

    @Override public View getDropDownView(int i, View view, ViewGroup viewGroup) {
      LinearLayout layout = new LinearLayout(getContext());
      layout.setOrientation(LinearLayout.HORIZONTAL);

      View v = getView(i, null, null);
      v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AndroidUtils.getInstance().convertDpToPixel(50, getContext())));
      ((LinearLayout.LayoutParams) v.getLayoutParams()).weight = 10;
      layout.addView(v);

      PlanStep step = steps.get(i);
      ImageView icon = new ImageView(getContext());
      // Marks the row whose step value equals the current planStep with the blue indicator; all
      // other rows get the gray one.
      if (planStep != null && step != null && step.getValue().equals(planStep)) {
        icon.setImageResource(R.drawable.blue_light);
      }
      else {
        icon.setImageResource(R.drawable.gray_light);
      }
      icon.setLayoutParams(new LinearLayout.LayoutParams((int) AndroidUtils.getInstance().convertDpToPixel(20, getContext()), (int) AndroidUtils.getInstance().convertDpToPixel(20, getContext())));
      ((LinearLayout.LayoutParams) icon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
      ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = (int) AndroidUtils.getInstance().convertDpToPixel(15, getContext());
      layout.addView(icon);

      return layout;
    }

    @Override public void registerDataSetObserver(DataSetObserver dataSetObserver) {
      // Nothing to do.
    }

    @Override public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
      // Nothing to do.
    }

    @Override public int getCount() {
      return steps.size();
    }

    @Override public Object getItem(int i) {
      return steps.get(i);
    }

    @Override public long getItemId(int i) {
      // The position serves as the id; the list is never changed after construction, so ids stay
      // stable.
      return i;
    }

    @Override public boolean hasStableIds() {
      return true;
    }

    @Override public View getView(int i, View view, ViewGroup viewGroup) {
      PlanStep step = steps.get(i);
      TextView textView = new TextView(getContext());
      textView.setGravity(Gravity.CENTER_VERTICAL);
      textView.setTextColor(getContext().getResources().getColor(android.R.color.black));
      textView.setPadding((int) AndroidUtils.getInstance().convertDpToPixel(15, getContext()), 0, (int) AndroidUtils.getInstance().convertDpToPixel(15, getContext()), 0);
      textView.setText(step.getName());
      return textView;
    }

    @Override public int getItemViewType(int i) {
      return 0;
    }

    @Override public int getViewTypeCount() {
      return 1;
    }

    @Override public boolean isEmpty() {
      return steps.isEmpty();
    }
  }

  public Long getPlanId() {
    return planId;
  }

  public String getPlanStep() {
    return planStep;
  }

  /**
   * Stores the selection, then resolves icon and label from the driver's Configuration and
   * redraws; it is also the path revert uses to restore a snapshot.
   */
  public void setPlan(String driver, Long planId, String planStep) {
    this.driver = driver;
    this.planId = planId;
    this.planStep = planStep;

    SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
    // Reads the configuration only when both driver and planId are set; otherwise the else branch
    // clears icon and label.
    Configuration config = driver != null && planId != null ? DAO.getInstance().getDAO(ConfigurationDAO.class).read(driver, db) : null;
    if (config != null) {
      Plan plan = config.getPlan(planId);
      if (plan != null) {
        icon = plan.getIcon(getContext());
        label = plan.getName();
        // For plan "Wheat" and a matching step "Stage 1" the label becomes "Wheat : Stage 1"; with
        // no steps or no matching step it stays "Wheat".
        if (plan.getSteps().size() > 0) {
          PlanStep step = plan.getPlanStep(planStep);
          if (step != null) {
            this.label = String.format("%s : %s", label, step.getName());
          }
        }
      }
      else {
        // Plan id unknown in this configuration: nothing is drawn and the ids are logged.
        icon = null;
        this.label = null;
        Log.e(getClass().getName(), String.format("Plan not found for driver: %s and plan ID: %s", driver, String.valueOf(planId)));
      }
    }
    else {
      // No driver, no plan id or no stored configuration: the field draws nothing, without
      // logging.
      icon = null;
      this.label = null;
    }
    this.invalidate();
  }

  @Override
  public void setEditing(boolean editing) {
    super.setEditing(editing);

    // The snapshot is taken only on a setEditing(true) while none is held, so repeated calls keep
    // the values from the start of the edit; setEditing(false) drops it.
    if (editing && planIdBeforeEditing == null) {
      planIdBeforeEditing = planId;
      planStepBeforeEditing = planStep;
    }
    else if (editing == false) {
      planIdBeforeEditing = null;
      planStepBeforeEditing = null;
    }
  }

  @Override
  public void revert() {
    // Goes through setPlan so that icon and label are rebuilt from the snapshot and not only the
    // ids.
    setPlan(driver, planIdBeforeEditing, planStepBeforeEditing);
  }

  @SuppressWarnings("ConstantConditions")
  @Override public void onClick(View view) {
    // The dialog needs edit mode and a driver to read the plans for.
    if (isEditing() == false || driver == null) {
      return;
    }
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);

    final Spinner planSpinner = new Spinner(getContext());
    planSpinner.setAdapter(new PlanSpinnerAdapter());
    planSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AndroidUtils.getInstance().convertDpToPixel(50, getContext())));
    // Preselects the current plan, or the first plan when planId is null or not listed.
    planSpinner.setSelection(((PlanSpinnerAdapter) planSpinner.getAdapter()).getPlanIndex(planId));
    layout.addView(planSpinner);

    // With no plans the spinner has no selected item and the method returns before any dialog is
    // built or shown.
    Plan plan = (Plan) planSpinner.getSelectedItem();
    if (plan == null) {
      return;
    }

    final Spinner stepSpinner = new Spinner(getContext());
    stepSpinner.setAdapter(new StepSpinnerAdapter(plan.getSteps()));
    stepSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AndroidUtils.getInstance().convertDpToPixel(50, getContext())));
    // A plan without steps leaves the step spinner disabled and empty.
    stepSpinner.setEnabled(plan.getSteps().size() > 0);
    if (plan.getSteps().size() > 0 && planStep != null) {
      PlanStep step = plan.getPlanStep(planStep);
      // Selects the stored step's position, falling back to the first step when planStep names no
      // step of this plan.
      stepSpinner.setSelection(step != null ? plan.getSteps().indexOf(step) : 0);
    }
    layout.addView(stepSpinner);

    planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
        Plan plan = (Plan) adapterView.getItemAtPosition(position);
        // On a change of plan the old step no longer applies, so planStep is reset and a new step
        // adapter is installed for the chosen plan's steps.
        if (planId == null || planId != plan.getId()) {
          planId = plan.getId();
          planStep = null;

          stepSpinner.setAdapter(new StepSpinnerAdapter(plan.getSteps()));
          stepSpinner.setEnabled(plan.getSteps().size() > 0);

          icon = plan.getIcon(getContext());
          label = plan.getName();
          if (plan.getSteps().size() > 0) {
            // Defaults to the plan's first step, e.g. plan "Wheat" with first step "Stage 1" gives
            // planStep = that step's value and label "Wheat : Stage 1".
            PlanStep step = plan.getSteps().get(0);
            planStep = step.getValue();
            label = String.format("%s : %s", label, step.getName());
          }
          PlanSelectField.this.invalidate();

          // The listener is notified only on this change branch, after the field has been updated
          // and invalidated.
          if (listener != null) {
            listener.onPlanSelected(plan);
          }
        }
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {
        // Nothing to do.
      }
    });

    stepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
        PlanStep step = (PlanStep) adapterView.getItemAtPosition(position);
        // Stores the value, while the label gets the step's display name.
        planStep = step.getValue();
        // Keeps the label up to and including its last ':' and appends the new step name, e.g.
        // "Wheat : Stage 1" becomes "Wheat : Stage 2". With no ':' present, " :" is first appended
        // to the plan name, so "Wheat" becomes "Wheat : Stage 2".
        StringBuilder sb = new StringBuilder(label);
        if (sb.lastIndexOf(":") < 0) {
          sb.append(" :");
        }
        sb.delete(sb.lastIndexOf(":") + 1, sb.length());
        label = String.format("%s %s", sb, step.getName());
        invalidate();
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {
        // Nothing to do.
      }
    });

    // Selections are written into the field as they happen, so the dialog only hosts the spinners;
    // revert restores the values from before editing.
    createEditDialog(getTitle(), layout, getContext()).show();
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    // An unavailable field shows only what the base class draws.
    if (isAvailable() == false) {
      return;
    }

    int labelOffset = 0;
    if (icon != null) {
      int iconPadding = (int) AndroidUtils.getInstance().convertDpToPixel(10, getContext());
      int iconSize = (int) AndroidUtils.getInstance().convertDpToPixel(20, getContext());
      // The icon is a 20dp square 10dp from the left edge and centered vertically, e.g. a 60px
      // tall field with a 20px icon gives top 20 and bottom 40.
      Rect iconRect = new Rect(iconPadding, (int) ((getHeight() - iconSize) / (float) 2), iconPadding + iconSize,
        (int) ((getHeight() - iconSize) / (float) 2) + iconSize);
      icon.setBounds(iconRect);
      icon.draw(canvas);
      // The label starts 10dp past the icon's right edge, or 10dp from the left when there is no
      // icon.
      labelOffset = iconRect.right;
    }

    if (label != null) {
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      // White text while editing, black otherwise.
      paint.setColor(getResources().getColor(isEditing() ? android.R.color.white : android.R.color.black));
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setTextSize(AndroidUtils.getInstance().convertDpToPixel(14, getContext()));
      Rect textRect = new Rect();
      paint.getTextBounds(label, 0, label.length(), textRect);
      // The baseline is the text height plus half of the free height, which centers the text
      // bounds, e.g. height 60 and text height 14 give a baseline at 14 + 23 = 37.
      canvas.drawText(label, labelOffset + AndroidUtils.getInstance().convertDpToPixel(10, getContext()), textRect.height() + (getHeight() - textRect.height()) / 2, paint);
    }
  }

  /**
   * Receives the plan newly chosen in the edit dialog.
   */
  public interface PlanSelectListener {
    void onPlanSelected(Plan plan);
  }
}
