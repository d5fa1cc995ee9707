/*
 * Models a general I/O device whose server JSON supplies a type, an enabled flag, a list of name,
 * value and unit data fields, and an optional icon image. The parse methods override hooks of the
 * Equipment base. parseIconData only records a server path. getIcon later loads the bytes for that
 * path through ImageDataDAO, decodes them into a drawable and caches it, falling back to a
 * built-in drawable.
 */
package com.ellanex.fieldnet.android.model.equipment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.ImageDataDAO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralIO extends Equipment {
	private String type;
	
	private boolean enabled;
	
	private String iconPath;
	
	/**
	 * Built on the first getIcon call and then reused; setIconPath does not clear it, so a changed
	 * path does not replace an icon already built.
	 */
	private Drawable icon;
	
	public Drawable getIcon(Context context) {
		if (icon == null) {
			if (iconPath != null && iconPath.length() > 0) {
				byte[] data = DAO.getInstance().getDAO(ImageDataDAO.class).read(iconPath, DAO.getInstance().getDatabase(context));
				if (data != null && data.length > 0) {
					Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (image != null) {
						icon = new BitmapDrawable(context.getResources(), image);
					}
				}
			}
			// Reached when there is no path, no stored bytes, or bytes that do not decode, so the
			// caller still gets the built-in drawable.
			if (icon == null) {
				icon = context.getResources().getDrawable(R.drawable.io);
			}
		}
		return icon;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getIconPath() {
		return iconPath;
	}
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
	
	@Override
	public void parseGeneralData(JSONObject data) throws JSONException {
		String type = JSONUtils.getString(data, "type");
		// A null result leaves any earlier type in place.
		if (type != null) {
			this.type = type;
		}
		super.parseGeneralData(data);
	}
	
	@Override
	public void parseIconData(JSONObject iconData) throws JSONException {
		String iconImg = null;
		// Missing, JSON null and empty data all clear the path; for example, data "abc.png"
		// becomes "/core/media/i/devices/abc.png".
		if (iconData.has("data") && !iconData.isNull("data")) {
			iconImg = iconData.getString("data");
			if (iconImg.length() == 0) {
				iconImg = null;
			}
		}
		if (iconImg == null) {
			this.iconPath  = null;
		} else {
			this.iconPath = String.format("/core/media/i/devices/%s", iconImg);
		}
	}
	
	@Override
	public void parseDetailData(JSONObject data) throws JSONException {
		enabled = JSONUtils.getBoolean(data, "enabled");
		// Cleared first so each detail message replaces the list rather than adding to it; with no
		// "data" key the list stays empty.
		getDataFields().clear();
		if (data.has("data")) {
			JSONArray fields = data.getJSONArray("data");
			for (int index = 0; index < fields.length(); index++) {
				JSONObject field = fields.getJSONObject(index);
				getDataFields().add(new DataField(JSONUtils.getString(field, "name"), JSONUtils.getString(field, "value"), JSONUtils.getString(field, "uom")));
			}
		}
	}
}
