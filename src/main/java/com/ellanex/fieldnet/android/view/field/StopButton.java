/*
 * A stop button whose backgrounds swap between view, edit and highlighted edit drawables. It uses
 * its own edit flag and ignores clicks. Each drawable is loaded fresh from resources whenever it
 * is applied.
 */
package com.ellanex.fieldnet.android.view.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ellanex.fieldnet.android.R;

public class StopButton extends EditableButton {
	private boolean mIsHighlite;

	public StopButton(Context context) {
		super(context);
		init();
	}

	public StopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StopButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setViewBackGround(getViewDrawable());
		setEditBackGround(getEditViewDrawable());
	}
	
	private Drawable getViewDrawable() {
		return getResources().getDrawable(R.drawable.action_stop_view);
	}
	private Drawable getEditViewDrawable() {
		return getContext().getResources().getDrawable(R.drawable.action_stop_edit);
	}
	private Drawable getEditViewHighliteDrawable() {
		return getContext().getResources().getDrawable(R.drawable.action_stop_edit_hilite);
	}

	@Override
	public void setViewBackGround(Drawable viewBackground) {
		// The background is only stored here and not applied to the view. setEditModeBackground
		// and changeViewState set the visible background.
		this.viewBackground = viewBackground;
	}

	@Override
	public void setEditBackGround(Drawable editBackground) {
		this.editBackground = editBackground;
	}

	@Override
	public void setEditMode(boolean isEditMode) {
		// The stored flag is the inverse of the argument, and it is then used by applyRotation.
		this.isEditing = !isEditMode;
		applyRotation();
	}
	
	/**
	 * Passing true stores isEditing as false and shows the edit drawable. Passing false shows the
	 * view drawable.
	 */
	public void setEditModeBackground(boolean isEditMode) {
		this.isEditing = !isEditMode;
		
		if (this.isEditing)
			setBackgroundDrawable(getViewDrawable());
		else
			setBackgroundDrawable(getEditViewDrawable());
	}
	
	/**
	 * Each call flips between the highlighted and plain edit drawables, so two calls return to the
	 * start.
	 */
	public void changeViewState() {
		if (!mIsHighlite) {
			mIsHighlite = true;
			setBackgroundDrawable(this.getEditViewHighliteDrawable());
		}
		else {
			mIsHighlite = false;
			setBackgroundDrawable(this.getEditViewDrawable());	
		}
	}
	
	public boolean isHighLited() {
		return mIsHighlite;
	}
	
	public void onClick(View view) {
		// clicks are not handled by this button
	}
}
