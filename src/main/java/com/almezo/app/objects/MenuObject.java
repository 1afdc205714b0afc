/*
 * Holds a menu entry's title, an integer tag and an enabled flag. The Context constructors resolve
 * the title from a string resource id, and the others take the title as text.
 */
package com.almezo.app.objects;

import android.content.Context;

public class MenuObject {

	private String title;
	private int tag;
	private boolean enabled;

	/**
	 * Defaults are a null title, tag 0 and enabled. Every constructor without an isEnabled
	 * argument also starts enabled.
	 */
	public MenuObject() {
		setTitle(null);
		setTag(0);
		setEnabled(true);
	}

	public MenuObject(Context context, int resourceID, int tagID) {
		setTitle(context.getString(resourceID));
		setTag(tagID);
		setEnabled(true);

	}

	public MenuObject(Context context, int resourceID, int tagID, boolean isEnabled) {
		setTitle(context.getString(resourceID));
		setTag(tagID);
		setEnabled(isEnabled);

	}

	public MenuObject(String menuTitle, int tagID) {
		setTitle(menuTitle);
		setTag(tagID);
		setEnabled(true);
	}	

	public MenuObject(String menuTitle, int tagID, boolean isEnabled) {
		setTitle(menuTitle);
		setTag(tagID);
		setEnabled(isEnabled);
	}	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
