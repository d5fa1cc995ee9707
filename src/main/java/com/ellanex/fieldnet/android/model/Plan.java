/*
 * Holds a plan's id, name, ordered steps, editable field names and icon path. The icon is read as
 * image bytes from the image-data store under the icon path, decoded once, and cached for later
 * calls. Step and field collections are final and are filled through their getters.
 */
package com.ellanex.fieldnet.android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.ImageDataDAO;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Plan {
	private long id;
	private String name;
	private final List<PlanStep> steps = new LinkedList<PlanStep>();
	private String iconPath;
	
	private Drawable icon;
	
	private final Set<String> editableFields = new HashSet<String>(); 
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PlanStep> getSteps() {
		return steps;
	}

	/**
	 * Scans the steps in order and returns the first whose value equals the argument, or null when
	 * none does.
	 */
	public PlanStep getPlanStep(String value) {
		for (PlanStep step : steps) {
			if (step.getValue().equals(value)) {
				return step;
			}
		}
		return null;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String normal) {
		this.iconPath = normal;
	}
	
	/**
	 * On first use, reads the bytes stored for iconPath and caches the decoded drawable; when the
	 * path is null or no bytes are found, it returns null and tries the lookup again on the next
	 * call.
	 */
	public Drawable getIcon(Context context) {
		if (icon == null && iconPath != null) {
			SQLiteDatabase database = DAO.getInstance().getDatabase(context);
			byte[] data = DAO.getInstance().getDAO(ImageDataDAO.class).read(iconPath, database);
			if (data != null && data.length > 0) {
				icon = new BitmapDrawable(BitmapFactory.decodeStream(new ByteArrayInputStream(data)));
			}
		}
		return icon;
	}

	public Set<String> getEditableFields() {
		return editableFields;
	}
}
