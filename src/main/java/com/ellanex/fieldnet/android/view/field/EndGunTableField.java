/*
 * Displays the name of an end gun's active table as a centred TextView, and while editing lets a
 * tap change it through a spinner dialog followed by a confirmation. setTableNo takes a one-based
 * table number and stores it zero-based in activeTableNo, which also seeds selctedTableNo, the
 * pending spinner choice. Done in the spinner dialog opens the confirmation. OK writes the pending
 * choice back to the EndGun as a one-based string and shows its name, while Cancel resets the
 * pending choice to activeTableNo. setEndGun must be called before a tap in edit mode, and
 * setEditing flips the view with a two-step 3D rotation that swaps its background halfway.
 */
package com.ellanex.fieldnet.android.view.field;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.EndGun;
import com.ellanex.fieldnet.android.view.TableSpinnerAdapter;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.animation.Flip3DAnimation;

public class EndGunTableField extends TextView implements View.OnClickListener
{

    /**
     * Field initialisers run after the TextView constructor returns, so getContext is already set
     * here.
     */
    private Drawable viewBackground = Theme.createGrayGradient(24, getContext());
    private Drawable editBackground = Theme.createEditableDrawable(24, getContext());
    private Drawable unavailableBackground = Theme.createGrayGradient(0, 179, getContext());
    private boolean isEditing;
    private Spinner mPlanSpinner;
    private EndGun endGun;
    private long eqipmentId;
    private Fragment fragment;
    private String[] tables;
    private Resources res;
    private int endGunNo;
    /**
     * Zero-based index into tables; -1 means no table, which shows a placeholder.
     */
    private int activeTableNo = 0;
    /**
     * Pending choice from the spinner; it only reaches the EndGun when the change is confirmed.
     */
    private int selctedTableNo;

    public EndGunTableField(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public EndGunTableField(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public EndGunTableField(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        res = getResources();
        // Table names come from a string array resource, indexed from zero.
        tables = res.getStringArray(R.array.tables);
        setBackgroundDrawable(viewBackground);
        setGravity(Gravity.CENTER);

        setOnClickListener(this);
    }

    public void setFragment(Fragment fragment, long equipmentId)
    {
        this.fragment = fragment;
        this.eqipmentId = equipmentId;
    }

    public void setEndGun(EndGun endGun)
    {
        this.endGun = endGun;
        endGunNo = endGun.getNumber();
    }

    public void setTableNo(String tableNo)
    {
        // Example: "3" gives index 2 and shows tables[2], while "0" gives -1 and shows the
        // placeholder. Text that is not an integer throws NumberFormatException.
        activeTableNo = Integer.parseInt(tableNo) - 1;

        selctedTableNo = activeTableNo;
        if (activeTableNo >= 0)
            setText(getTableName(activeTableNo));
        else
            setText("- - -");
    }

    private void setTableName(String name)
    {
        setText(name);
    }

    private String getTableName(int tableNo)
    {
        return tableNo >= 0 ? tables[tableNo] : "- - -";
    }

    public void setEditing(boolean isEditing)
    {
        this.isEditing = isEditing;
        applyRotation();
    }

    public void setCancel()
    {
        // Drops any pending spinner choice and shows the active table again.
        selctedTableNo = activeTableNo;
        setText(getTableName(activeTableNo));
    }

    @Override
    public void onClick(View v)
    {
        // Taps do nothing unless edit mode is on.
        if(isEditing)
            showTableDialog();
    }

    private void showTableDialog()
    {
        // With no active table, the spinner starts on the first entry.
        if (selctedTableNo < 0)
            selctedTableNo = 0;

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        mPlanSpinner = new Spinner(getContext());
        // Only the first getNoOfTables names are offered. The gun's table count must therefore not
        // exceed the resource array length, and selctedTableNo must be below that count.
        String[] newTables = new String[endGun.getNoOfTables()];
        for (int i = 0; i < endGun.getNoOfTables(); i++)
            newTables[i] = tables[i];

        TableSpinnerAdapter adapter = new TableSpinnerAdapter(getContext(), newTables, newTables[selctedTableNo]);
        mPlanSpinner.setAdapter(adapter);
        mPlanSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AndroidUtils.getInstance()
                .convertDpToPixel(50, getContext())));

        mPlanSpinner.setSelection(selctedTableNo);

        container.addView(mPlanSpinner);

        // Nothing is committed here; the pending choice is used only when the change is confirmed.
        mPlanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selctedTableNo = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        StringBuilder sb = new StringBuilder();
        // The title joins the select-table text, the end gun text and the gun number with spaces.
        sb.append(res.getString(R.string.sel_active_tbl)).append(" ").append(res.getString(R.string.end_gun)).append(" ").append(endGunNo);

        final AlertDialog dialog = createEditDialog(sb.toString(), container, getContext());
        dialog.show();

    }

    public AlertDialog createEditDialog(String title, final View view, final Context context)
    {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin = 10;
        ((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin = 10;

        container.addView(view);
        RelativeLayout buttonLayout = new RelativeLayout(context);

        Button doneButton = new Button(context);
        doneButton.setText(getResources().getString(R.string.done));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(10, 20, 10, 10);

        doneButton.setLayoutParams(params);

        buttonLayout.addView(doneButton);

        container.addView(buttonLayout);

        ScrollView sv = new ScrollView(getContext());
        sv.addView(container);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setView(sv);

        final AlertDialog dialog = builder.create();

        // Done does not close this dialog; it hands the dialog to the confirmation, whose buttons
        // dismiss it.
        doneButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChangeDialog(dialog);

            }
        });

        return dialog;
    }

    private void showChangeDialog(final AlertDialog alertDialog)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(res.getString(R.string.change_active_table));
        alert.setMessage(res.getString(R.string.change_active_end_gun_table));
        // Cancelling with back closes only the confirmation, leaving the spinner dialog open with
        // its pending choice.
        alert.setCancelable(true);
        alert.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                alertDialog.dismiss();
                dialog.dismiss();
                // Example: pending index 1 shows tables[1] and sets the run table to "2".
                // activeTableNo keeps its value, so a later setCancel shows the table last passed
                // to setTableNo.
                setTableName(tables[selctedTableNo]);
                endGun.setRunTable(String.valueOf(selctedTableNo + 1));
            }
        });

        alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel discards the pending choice and closes the spinner dialog as well.
                selctedTableNo = activeTableNo;
                alertDialog.dismiss();
            }
        });

        alert.show();
    }

    private void applyRotation()
    {
        // The pivot is the view centre at the time of the call; before layout, both values are
        // zero.
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;

        // The first half of the flip turns from 0 to 90 degrees over 250 ms and ends edge-on.
        // fillAfter holds it there until the listener swaps the background.
        Flip3DAnimation rotation = new Flip3DAnimation(0, 90, centerX, centerY);
        rotation.setDuration(250);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());

        if (isEditing) {
            rotation.setAnimationListener(new DisplayNextBackground(editBackground));
            // The text colour changes at once; only the background waits for the half turn.
            setTextColor(getResources().getColor(R.color.white));
            startAnimation(rotation);
        } else {
            setTextColor(getResources().getColor(R.color.black));
            rotation.setAnimationListener(new DisplayNextBackground(viewBackground));
            startAnimation(rotation);
        }
    }

    /**
     * Listens for the end of the first half turn, then runs itself on the view's queue to swap the
     * background and play the second half.
     */
    private class DisplayNextBackground implements Animation.AnimationListener, Runnable
    {
        private Drawable newBackground;

        private DisplayNextBackground(ColorDrawable newBackground)
        {
            this.newBackground = newBackground;
        }

        private DisplayNextBackground(Drawable newBackground)
        {
            this.newBackground = newBackground;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Posting defers the swap and the new animation until after the current animation
            // callback has returned.
            post(this);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void run() {
            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;

            setBackgroundDrawable(newBackground);

            // The second half turns from -90 to 0 degrees, decelerating, so the full flip takes
            // 500 ms and ends with the new background facing front.
            Flip3DAnimation rotation = new Flip3DAnimation(-90, 0, centerX, centerY);
            rotation.setDuration(250);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            startAnimation(rotation);
        }
    }
}
