package com.almezo.util;

// class to hold data for inserting into the listview
class historyListItem {

	/**
	 * Drawable resource id shown next to the entry.
	 */
	int iconResource;
	String dateTime;
	String actionDesc;
}
