/*
 * Base view for a field that flips between a view look and an edit look, and that builds the edit
 * dialog its subclasses show. setEditing starts a two-stage 3D flip. applyRotation turns the field
 * edge-on, and DisplayNextBackground then swaps the background and turns the field back to face
 * the viewer. The permission bits, the name and the two listeners are shared state. isAvailable
 * and isEditable read the bits, and each dialog button reports getName() to the listener that
 * matches it.
 */
package com.ellanex.fieldnet.android.view.field;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.animation.Flip3DAnimation;

import java.util.Set;

public abstract class EditableField extends View implements View.OnClickListener {
    /**
     * Permission values are bit flags tested with a mask, so 3 (AVAILABLE | EDITABLE) makes both
     * isAvailable and isEditable true, while 0 makes both false.
     */
    public static final int PERMISSIONS_NONE = 0;
    public static final int PERMISSIONS_AVAILABLE = 1;
    public static final int PERMISSIONS_EDITABLE = 2;

    /**
     * The view background is shown while not editing and the edit background while editing; the
     * unavailable background is only stored and returned by this class.
     */
    private Drawable viewBackground;
    private Drawable editBackground;
    private Drawable unavailableBackground;

    /**
     * False at construction, so the first setEditing(true) flips toward the edit background.
     */
    private boolean isEditing;

    private String title;
    private String name;
    private EditableDoneFieldListener doneListener;
	private EditableNextFieldListener nextListener;

    private int permissions;
    private boolean isValid;

    /**
     * Every constructor sets the same defaults: empty title and name, no permissions, valid, the
     * view background shown, and the field as its own click listener.
     */
    public EditableField(Context context) {
        super(context);

        viewBackground = Theme.createGrayGradient(0, getContext());
        editBackground = Theme.createEditableDrawable(0, getContext());
        unavailableBackground = Theme.createGrayGradient(0, 0xb3, getContext());
        permissions = PERMISSIONS_NONE;
        title = "";
        name = "";
        isValid = true;

        setBackgroundDrawable(getViewBackground());
        setOnClickListener(this);
    }

    public EditableField(Context context, AttributeSet attrs) {
        super(context, attrs);

        viewBackground = Theme.createGrayGradient(0, getContext());
        editBackground = Theme.createEditableDrawable(0, getContext());
        unavailableBackground = Theme.createGrayGradient(0, 0xb3, getContext());
        permissions = PERMISSIONS_NONE;
        title = "";
        name = "";
        isValid = true;

        setBackgroundDrawable(getViewBackground());
        setOnClickListener(this);
    }

    public EditableField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        viewBackground = Theme.createGrayGradient(0, getContext());
        editBackground = Theme.createEditableDrawable(0, getContext());
        unavailableBackground = Theme.createGrayGradient(0, 0xb3, getContext());
        permissions = PERMISSIONS_NONE;
        title = "";
        name = "";
        isValid = true;

        setBackgroundDrawable(getViewBackground());
        setOnClickListener(this);
    }

    public abstract void revert();

    public void setIsValid(boolean value) {
        isValid = value;
    }

    public boolean isEditing() {
        return isEditing;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EditableDoneFieldListener getDoneListener() {
        return doneListener;
    }

    public void setDoneListener(EditableDoneFieldListener doneListener) {
        this.doneListener = doneListener;
    }

    public EditableNextFieldListener getNextListener() {
		return nextListener;
	}

	public void setNextListener(EditableNextFieldListener nextListener) {
		this.nextListener = nextListener;
	}

	public void setEditing(boolean editing) {
        // Only a real change of state runs the flip, so passing the current value neither animates
        // nor swaps the background. applyRotation runs before isEditing is updated because it
        // reads the old value to pick the target background; swapping these two lines would flip
        // to the wrong look.
        if (editing!=isEditing) applyRotation();
        isEditing = editing;
        // Focusability follows the editing state, so only an editing field can take focus.
        setFocusable(isEditing);
    }

    /**
     * Every constructor routes clicks here; this base version does nothing, so a subclass
     * overrides it to react to taps.
     */
    public void onClick(View view) {}

    /**
     * Listener for the first half of the flip; it holds the background for the second half and is
     * also the Runnable that runs that half.
     */
    private class DisplayNextBackground implements Animation.AnimationListener, Runnable {
        private final Drawable newBackground;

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

        public void run()
        {
            // The pivot is read again from the current size, so the second half turns about the
            // view's present center.
            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;

            // Switch the background while the field is edge-on.
            setBackgroundDrawable(newBackground);

            // The "-90" is so that the field looks like it's facing us
            // for the second half of the rotation.
            Flip3DAnimation rotation =
                    new Flip3DAnimation(-90, 0, centerX, centerY);

            // This uses the same 250 ms as the first half, so a full flip takes 500 ms;
            // setFillAfter keeps the final angle once the animation ends.
            rotation.setDuration(250);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            startAnimation(rotation);
        }
    }

    public Drawable getViewBackground() {
        return viewBackground;
    }

    /**
     * The new drawable is shown at once only while not editing; otherwise the next flip back to
     * view mode applies it.
     */
    public void setViewBackground(Drawable viewBackground) {
        this.viewBackground = viewBackground;
        if (!isEditing()) {
            setBackgroundDrawable(viewBackground);
        }
    }

    public Drawable getEditBackground() {
        return editBackground;
    }

    /**
     * The new drawable is shown at once only while editing; otherwise the next flip into edit mode
     * applies it.
     */
    public void setEditBackground(Drawable editBackground) {
        this.editBackground = editBackground;
        if (isEditing()) {
            setBackgroundDrawable(editBackground);
        }
    }

    public Drawable getUnavailableBackground() {
        return unavailableBackground;
    }

    /**
     * Only stores the drawable; nothing in this class puts it on the view.
     */
    public void setUnavailableBackground(Drawable unavailableBackground) {
        this.unavailableBackground = unavailableBackground;
    }

    public int getPermissions() {
        return permissions;
    }

    /**
     * This base version sets permissions to PERMISSIONS_NONE whatever the two sets contain.
     */
    public void setPermissions(Set<String> editableFields, Set<String> availableFields) {
        permissions = PERMISSIONS_NONE;
    }

    /**
     * Takes raw bits, for example PERMISSIONS_AVAILABLE | PERMISSIONS_EDITABLE for a field that is
     * both available and editable.
     */
    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    /**
     * Tests bit 0 alone: permissions 1 or 3 give true, 0 or 2 give false.
     */
    public boolean isAvailable() {
        return (getPermissions() & PERMISSIONS_AVAILABLE) == PERMISSIONS_AVAILABLE;
    }

    /**
     * Tests bit 1 alone: permissions 2 or 3 give true, 0 or 1 give false.
     */
    public boolean isEditable() {
        return (getPermissions() & PERMISSIONS_EDITABLE) == PERMISSIONS_EDITABLE;
    }

    /**
     * First half of the flip: rotates from 0 to 90 degrees about the center in 250 ms with
     * acceleration, leaving the field edge-on, and the attached DisplayNextBackground finishes the
     * turn with the other background.
     */
    private void applyRotation() {
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;

        Flip3DAnimation rotation = new Flip3DAnimation(0, 90, centerX, centerY);
        rotation.setDuration(250);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());

        if (isEditing) {
            // isEditing true means the field is turning back
            // to the view background
            rotation.setAnimationListener(new DisplayNextBackground(viewBackground));
            startAnimation(rotation);
        } else {
            // The field is leaving view mode, so the second half shows the edit background.
            rotation.setAnimationListener(new DisplayNextBackground(editBackground));
            startAnimation(rotation);
        }
    }

    /**
     * Both dialog buttons check this before dismissing; a subclass can return false to keep the
     * dialog open while the listener is still called.
     */
    protected boolean isDismissable() {
        return true;
    }

    /**
     * Receives the field's name when the Done button of a dialog from createEditDialog is pressed.
     */
    public interface EditableDoneFieldListener {
        void onDoneFieldClick(String fieldName);
    }

	/**
	 * Receives the field's name when the Next button of a dialog from createEditDialog is pressed.
	 */
	public interface EditableNextFieldListener {
		void onNextFieldClick(String fieldName);
	}
    /**
     * Builds the dialog but does not show it. The content spans the width with 10 px side margins,
     * above a row with Done at the left and Next at the right. All of it sits inside a ScrollView
     * so tall content can scroll.
     */
    public AlertDialog createEditDialog(String title, View content, Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        /* set content layout params */
        content.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
        ((LinearLayout.LayoutParams) content.getLayoutParams()).leftMargin = 10;
        ((LinearLayout.LayoutParams) content.getLayoutParams()).rightMargin = 10;
        linearLayout.addView(content);

        RelativeLayout buttonLayout = new RelativeLayout(context);

        /* NEXT Button */
		final Button nextBtn = new Button(context);
		nextBtn.setText(getResources().getString(R.string.next));
		// Only Next gets a fixed id from the resources; Done has none.
		nextBtn.setId(R.id.pop_nxt_button);

		final RelativeLayout.LayoutParams nextButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nextButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButtonLayoutParams.setMargins(10, 20, 10, 10);
		nextBtn.setLayoutParams(nextButtonLayoutParams);
		buttonLayout.addView(nextBtn);

		/* DONE Button */
        final Button doneBtn = new Button(context);
        doneBtn.setText(getResources().getString(R.string.done));

        final RelativeLayout.LayoutParams doneButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        doneButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        doneButtonLayoutParams.setMargins(10, 20, 10, 10);
        doneBtn.setLayoutParams(doneButtonLayoutParams);
        buttonLayout.addView(doneBtn);

        linearLayout.addView(buttonLayout);

        ScrollView sv = new ScrollView(getContext());
        sv.addView(linearLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A null title leaves the dialog without a title.
        if( title != null ) builder.setTitle( title );

        builder.setView( sv );
        // The dialog is created before the click listeners are attached so they can capture it and
        // dismiss it.
        final AlertDialog dialog = builder.create();

        doneBtn.setOnClickListener( new OnClickListener() {

            public void onClick(View arg0) {
                // Dismisses first, then reports getName() to the Done listener if one is set; with
                // no listener the press only closes the dialog.
                if( isDismissable() ) dialog.dismiss();
                if (doneListener != null) doneListener.onDoneFieldClick(getName());
            }
        } );

		nextBtn.setOnClickListener( new OnClickListener() {

			public void onClick(View arg0) {
				// Same order as Done, but the name goes to the Next listener.
				if( isDismissable() ) dialog.dismiss();
				if (nextListener != null) nextListener.onNextFieldClick(getName());
			}
		} );

        return dialog;
    }
}
