/*
 * A button that switches its background between a pause set and a run set of drawables, each with
 * a view image, an edit image and a highlighted image. setPauseView and setRunView store the set
 * in the inherited background fields and pick the image from the edit flag. The change methods
 * toggle the highlighted image through the mIsHighlite flag, which both sets share.
 */
package com.ellanex.fieldnet.android.view.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ellanex.fieldnet.android.R;

public class PauseButton extends EditableButton
{
	/**
	 * Whether the highlighted image is showing. It is reset to false whenever setRunView or
	 * setPauseView swaps the set.
	 */
	private boolean mIsHighlite;

	public PauseButton(Context context)
	{
		super(context);
		init();
	}

	public PauseButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public PauseButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Starts with the pause set, storing its drawables without applying either one as the
	 * background.
	 */
	private void init()
	{
		viewBackground = getPauseViewDrawable();
		setViewBackGround(viewBackground);

		editBackground = getPauseEditViewDrawable();
		setEditBackGround(editBackground);
	}

	public void setViewBackGround(Drawable viewBackground)
	{
		this.viewBackground = viewBackground;
	}

	public void setEditBackGround(Drawable editBackground)
	{
		this.editBackground = editBackground;
	}

	/**
	 * The stored flag is the inverse of edit: edit true leaves isEditing false before
	 * applyRotation runs.
	 */
	public void setEditMode(boolean edit)
	{
		isEditing = !edit;
		applyRotation();
	}

	/**
	 * Because the flag is inverted, edit true shows the run edit image and edit false shows the
	 * run view image.
	 */
	private void setRunEditView(boolean edit)
	{
		isEditing = !edit;

		if (isEditing)
		{
			// show viewbackground
			setBackgroundDrawable(getRunViewDrawable());
		}
		else
		{
			// show editbackground
			setBackgroundDrawable(getRunEditViewDrawable());
		}
	}

	private void setPauseEditView(boolean edit)
	{
		isEditing = !edit;
		if (isEditing)
		{
			// show viewbackground
			setBackgroundDrawable(getPauseViewDrawable());
		}
		else
		{
			// show editbackground
			setBackgroundDrawable(getPauseEditViewDrawable());
		}
	}

	public void setRunView(boolean edit)
	{
		mIsHighlite = false;
		viewBackground = getRunViewDrawable();
		editBackground = getRunEditViewDrawable();
		setRunEditView(edit);
	}

	public void setPauseView(boolean edit)
	{
		mIsHighlite = false;
		viewBackground = getPauseViewDrawable();
		editBackground = getPauseEditViewDrawable();
		setPauseEditView(edit);
	}

	private Drawable getPauseViewDrawable()
	{
		return getResources().getDrawable(R.drawable.action_pause_view);
	}

	private Drawable getPauseEditViewDrawable()
	{
		return getContext().getResources().getDrawable(R.drawable.action_pause_edit);
	}

	private Drawable getPauseViewHighliteDrawable()
	{
		return getResources().getDrawable(R.drawable.action_pause_edit_hilite);
	}

	private Drawable getRunViewDrawable()
	{
		return getResources().getDrawable(R.drawable.action_run_view);
	}

	private Drawable getRunEditViewDrawable()
	{
		return getContext().getResources().getDrawable(R.drawable.action_run_edit);
	}

	private Drawable getRunViewHighliteDrawable()
	{
		return getResources().getDrawable(R.drawable.action_run_edit_hilite);
	}

	// Toggles between the highlighted and the edit drawable
	public void changeRunViewState()
	{
		// The flag is shared with changePauseViewState, so the first call after setRunView or
		// setPauseView always shows the highlighted image. Each later call flips between the
		// highlighted and the edit image.
		if (!mIsHighlite)
		{
			mIsHighlite = true;
			setBackgroundDrawable(getRunViewHighliteDrawable());
		}
		else
		{
			mIsHighlite = false;
			setBackgroundDrawable(getRunEditViewDrawable());
		}
	}

	public void changePauseViewState()
	{
		if (!mIsHighlite)
		{
			mIsHighlite = true;
			setBackgroundDrawable(getPauseViewHighliteDrawable());
		}
		else
		{
			mIsHighlite = false;
			setBackgroundDrawable(getPauseEditViewDrawable());
		}
	}

	public boolean isHighLited()
	{
		return mIsHighlite;
	}

	/**
	 * Tapping does nothing here; every change comes through the public setters.
	 */
	@Override
	public void onClick(View view)
	{
	}
}
