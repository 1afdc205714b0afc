/*
 * Maps one row of JobTypeGeofenceRulesTable to the geoID and oID fields inherited from
 * GeofenceRule and back. save() updates that row by internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class JobTypeGeofenceRule extends GeofenceRule {
	private static final String tag = "JobGeofenceRule";

	public JobTypeGeofenceRule() {
	}
	
	public JobTypeGeofenceRule(Cursor query) {
		if (query != null && !query.isAfterLast()) {
			setInternalID(query.getLong("rowid"));
			setGeoID(query.getString("geoID"));
			setoID(query.getString("oID"));
		}
	}

	/**
	 * Null ids are written as SQL NULL so an update clears them; rowid is not part of the values.
	 */
	@Override
	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();

		if (getGeoID() == null) {
			cv.putNull("geoID");
		} else {
			cv.put("geoID", getGeoID());
		}

		if (getoID() == null) {
			cv.putNull("oID");
		} else {
			cv.put("oID", getoID());
		}

		return cv;
	}

	@Override
	public void save() {
		DatabaseAssistant da = new DatabaseAssistant();
		if (!da.updateRow("JobTypeGeofenceRulesTable", getInternalID(), createContentValues())) {
		}
	}
}
