/*
 * Maps one row of JobTypeGeofencePointsTable to the latitude, longitude and geoID fields inherited
 * from GeofencePoint and back. save() updates that row by internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class JobTypeGeofencePoint extends GeofencePoint {
	private static final String tag = "JobGeofencePoint Object";
	
	public JobTypeGeofencePoint() {
	}
	
	/**
	 * Reads the current cursor row without moving or closing it; the lat and long columns are read
	 * as floats, and a null or exhausted cursor leaves the defaults.
	 */
	public JobTypeGeofencePoint(Cursor query) {
		if (query != null && !query.isAfterLast()) {
			setInternalID(query.getLong("rowid"));
			setLatitude(query.getFloat("lat"));
			setLongitude(query.getFloat("long"));
			setGeoID(query.getString("geoID"));
		}
	}

	@Override
	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("lat", getLatitude());
		cv.put("long", getLongitude());
		if (getGeoID() == null) {
			cv.putNull("geoID");
		} else {
			cv.put("geoID", getGeoID());
		}
		
		return cv;
	}
	
	@Override
	public void save() {
		DatabaseAssistant da = new DatabaseAssistant();
		if (!da.updateRow("JobTypeGeofencePointsTable", getInternalID(), createContentValues())) {
		}
	}
}
