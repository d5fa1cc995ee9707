package com.ellanex.fieldnet.android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.ImageDataDAO;

import java.io.ByteArrayInputStream;

public class GPIOType {
	private String type;
	private String description;
	private String iconPath;

	private Drawable icon;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getIconPath() {
		return iconPath;
	}
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * Decoded once and cached, as Plan.getIcon; null while no bytes are stored for the path.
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
}
