package com.ellanex.fieldnet.android.view.field;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.EndGunTableArea;
import com.ellanex.fieldnet.android.view.EndGunTableAdapter;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.animation.Flip3DAnimation;

/**
 * Row of the end gun table showing a start and an end angle. In edit mode a click opens the start
 * keypad, its Next opens the end keypad, and accepted values are written into the row's
 * EndGunTableArea.
 */
public class EndGunAreaField extends RelativeLayout implements View.OnClickListener {

    /* view and edit backgrounds */
    private Drawable mBackground = Theme.createGrayGradient(0, getContext());
    /**
     * Field initializers run after the RelativeLayout constructor, so getContext() is already set
     * here.
     */
    private Drawable mEditBackground = Theme.createEditableDrawable(0, getContext());
    /* start and end labels and values */
    private TextView tvStart, tvEnd, tvStartVal, tvEndVal;
    /* Flag to check the editing mode */
    private boolean mIsEditing;
    /* Objects to call for show the start dialog and delete row table */
    private EndGunStartDialog gunStartDialog;
    /* Row to be deleted and adapter to remove row */
    private EndGunTableArea tableArea;
    private EndGunTableAdapter adapter;
    /* units to be displayed */
    private char tmp = (char) 176;
    /**
     * This is a single character, so each "length() - mUnits.length()" below strips exactly one
     * trailing character.
     */
    private String mUnits = "" + tmp;
    private int position;

    public EndGunAreaField(Context context) {
        super(context);
        init();
    }

    public EndGunAreaField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EndGunAreaField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundDrawable(Theme.createGrayGradient(0, getContext()));
        setOnClickListener(this);
    }

    /* setTextColors */
    private void setTextColors(int color) {
        /* Initialize values */
        tvStart = (TextView) findViewById(R.id.tvStart);
        // The four labels are looked up on every call and must exist in this layout. A missing id
        // leaves a null and the color calls below throw.
        tvStartVal = (TextView) findViewById(R.id.tvStartVal);
        tvEnd = (TextView) findViewById(R.id.tvEnd);
        tvEndVal = (TextView) findViewById(R.id.tvEndVal);

        /* Set the text Color */
        tvStart.setTextColor(color);
        tvStartVal.setTextColor(color);
        tvEnd.setTextColor(color);
        tvEndVal.setTextColor(color);
    }

    /* Set the start value */
    private void setStart(String value) {
        // Non-empty values carry the unit suffix, which is stripped before storing, e.g. 270 plus
        // the unit stores "270". Empty input shows a placeholder and stores the literal string
        // "null", which the dialog openers test for. setTableArea must have been called first.
        if (value.length() > 0) {
            tvStartVal.setText(value);
            tableArea.setStartPosition(value.substring(0, value.length() - mUnits.length()));
        } else {
            tvStartVal.setText("- - - ");
            tableArea.setStartPosition("null");
        }
    }

    /* Set the end value */
    private void setEnd(String value) {
        if (value.length() > 0) {
            tvEndVal.setText(value);
            tableArea.setStopPosition(value.substring(0, value.length() - mUnits.length()));
        } else {
            tvEndVal.setText("- - - ");
            tableArea.setStopPosition("null");
        }
    }

    public boolean isEditing() {
        return mIsEditing;
    }

    /**
     * As in EditableField, applyRotation reads the old mIsEditing, so it must run before the field
     * is updated.
     */
    public void setEditing(boolean editing) {
        if (editing != mIsEditing) applyRotation();
        mIsEditing = editing;
        setFocusable(mIsEditing);
    }

    /* set the corresponding table area to get the value */
    public void setTableArea(EndGunTableArea tableArea) {
        this.tableArea = tableArea;
    }

    /* set the position index of the row */
    public void setPosition(int position) {
        // Index handed to adapter.removeRow on delete, so it has to stay in step with the row's
        // place in the adapter.
        this.position = position;
    }

    public void setAdapter(EndGunTableAdapter adapter) {
        this.adapter = adapter;
    }

    /* On click listener */
    public void onClick(View v) {
        // Clicks outside edit mode are ignored.
        if (mIsEditing) showEndGunStartDialog();
    }

    /* show the start dialog with the stored start position */
    private void showEndGunStartDialog() {
        /* Start the Gun Dialog */
        gunStartDialog = new EndGunStartDialog(endGunDialoListener);
        // The dialog is kept in a field because showChangeDialog dismisses and re-shows this same
        // instance. A null or "null" (any case) position gives no default; anything else must
        // parse as a number.
        if (tableArea.getStartPosition() != null && !tableArea.getStartPosition().equalsIgnoreCase("null"))
            gunStartDialog.setDefaultValue(Double.parseDouble(tableArea.getStartPosition()));
        gunStartDialog.show(getContext());
    }

    /* Show the end dialog with corresponding listener */
    private void showEndGunEndDialog() {
        /* End Gun Dialog */
        EndGunEndDialog endGunDialog = new EndGunEndDialog(endGunDialoListener);
        // Same null and "null" handling for the stop position.
        if (tableArea.getStopPosition() != null && !tableArea.getStopPosition().equalsIgnoreCase("null"))
            endGunDialog.setDefaultValue(Double.parseDouble(tableArea.getStopPosition()));
        endGunDialog.show(getContext());
    }

    /* Listener beetween a class that need to get the values */
    public interface EndGunDialoListener {
        /* set the start */
        public void onNext(String start);

        /* set the end */
        public void onDone(String end);

        /* delete the row */
        public void onDelete();
    }

    /* The endguDialingListener */
    EndGunDialoListener endGunDialoListener = new EndGunDialoListener() {

        /* On Next */
        public void onNext(String value) {
            // A valid start is stored and the end keypad opens next. An invalid one brings up the
            // error dialog, whose OK reopens the start keypad.
            if (isValidValue(value)) {
                setStart(value);
                showEndGunEndDialog();
            } else {
                showErroDialog(tableArea.getAreaNumber(), true);
            }
        }

        /* on Done */
        public void onDone(String value) {
            // Done ends the sequence; an invalid end reopens only the end keypad, through the
            // error dialog.
            if (isValidValue(value)) {
                setEnd(value);
            } else {
                showErroDialog(tableArea.getAreaNumber(), false);
            }
        }

        /* on Delete */
        public void onDelete() {
            showChangeDialog();
        }
    };

    /* check the valid value */
    private boolean isValidValue(String value) {
        // Empty input counts as valid and clears the position. Otherwise the unit suffix is
        // dropped and the rest must parse as an int below 360: "359" passes, while "360" and
        // "12.5" fail.
        if (value.length() > 0) {
            try {
                int val = Integer.parseInt(value.substring(0, value.length() - mUnits.length()));
                if (val < 360)
                    return true;
                else
                    return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /* Show the error dialog for an out-of-range value */
    private void showErroDialog(int area, final boolean val) {
        /* context resources */
        Resources res = getContext().getResources();
        /* Alert dialog */
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        String title = "";
        /* Depend its the start or the end dialog */
        if (val) {
            // val true selects the start message. area is the row's area number.
            title = String.format(res.getString(R.string.exceeds_end_gun_start), area);
        } else {
            title = String.format(res.getString(R.string.exceeds_end_gun_end), area);
        }
        alert.setTitle(title);
        /* Max value message */
        alert.setMessage(res.getString(R.string.end_gun_max_value));
        // Not cancelable, so the user must press OK, which reopens the keypad for whichever bound
        // failed.
        alert.setCancelable(false);
        /* Ok button */
        alert.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                /* Dismiss */
                dialog.dismiss();
                /* Depend its the area start or the area end */
                if (val) {
                    showEndGunStartDialog();
                } else {
                    showEndGunEndDialog();
                }
            }
        });
        /* Show the Alert Dialog */
        alert.show();
    }

    /* Show Change Dialog */
    private void showChangeDialog() {
        // Requires gunStartDialog, which only showEndGunStartDialog assigns. The start dialog
        // stays closed while the confirmation is up.
        gunStartDialog.dismiss();

        Resources res = getContext().getResources();

        /* Alert dialog */
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        /* title and message */
        alert.setTitle(String.format(res.getString(R.string.delete_area), ""));
        alert.setMessage(String.format(res.getString(R.string.delete_area), tableArea.getAreaNumber()) + "?");
        alert.setCancelable(true);
        /* Ok Option */
        alert.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

            // OK removes this row at its stored position.
            public void onClick(DialogInterface dialog, int which) {
                /* Dismiss */
                dialog.dismiss();
                /* remove the row */
                adapter.removeRow(EndGunAreaField.this, position);
            }
        });
        /* No option */
        alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Cancel returns to the same start dialog instance.
                gunStartDialog.show(getContext());
            }
        });
        /* Show the Alert Dialog */
        alert.show();
    }

    /* apply the rotation */
    private void applyRotation() {
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;

        // Same two-stage flip as EditableField. The text turns black for the view background and
        // white for the edit background before the animation starts.
        Flip3DAnimation rotation = new Flip3DAnimation(0, 90, centerX, centerY);
        rotation.setDuration(250);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());

        // mIsEditing still holds the old state here, so true means returning to view mode.
        if (mIsEditing) {
            rotation.setAnimationListener(new DisplayNextBackground(mBackground));
            setTextColors(getResources().getColor(R.color.black));
            startAnimation(rotation);

        } else {
            rotation.setAnimationListener(new DisplayNextBackground(mEditBackground));
            setTextColors(getResources().getColor(android.R.color.white));
            startAnimation(rotation);
        }
    }

    private class DisplayNextBackground implements Animation.AnimationListener, Runnable {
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
            // End of the first half of the flip; the second half runs
            // on the view's handler.
            post(this);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void run() {
            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;

            // Switch the background while the field is edge-on.
            setBackgroundDrawable(newBackground);

            // The "-90" is so that the field looks like it's facing us
            // for the second half of the rotation.
            Flip3DAnimation rotation =
                    new Flip3DAnimation(-90, 0, centerX, centerY);

            rotation.setDuration(250);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            startAnimation(rotation);
        }
    }
}
