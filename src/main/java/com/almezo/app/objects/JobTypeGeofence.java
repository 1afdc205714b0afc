/*
 * Represents one job-type geofence row in JobTypeGeofenceTable, built on GeofenceObject for the
 * oID, radius, type and internal id fields. The Cursor and long constructors read the same
 * columns, createContentValues writes them back, and save() updates the row named by internalID.
 * The point and rule lists are kept only in memory: loading sets them to empty lists and saving
 * ignores them.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;
import com.almezo.util.TableObjects.GeofenceObject;

import java.util.ArrayList;

public class JobTypeGeofence extends GeofenceObject {
	private static final String tag = "JobTypeGeofence";

	private String jobTypeID;
	private ArrayList<JobTypeGeofencePoint> points;
	private ArrayList<JobTypeGeofenceRule> rules;
	
    public JobTypeGeofence() {
        points = new ArrayList<JobTypeGeofencePoint>();
        rules = new ArrayList<JobTypeGeofenceRule>();
    }

	/**
	 * Reads the current cursor row without moving or closing it. On a null or exhausted cursor,
	 * the points and rules lists stay null, unlike after the no-argument constructor.
	 */
	public JobTypeGeofence(Cursor query) {
		if (query != null && ! query.isAfterLast())
		{
			setoID(query.getString("oID"));
			setJobTypeID(query.getString("jobTypeID"));
			setRadiusMetres(query.getFloat("radiusMetres"));
			setType(query.getString("geoType"));
			setInternalID(query.getLong("rowid"));

            points = new ArrayList<JobTypeGeofencePoint>();
            rules = new ArrayList<JobTypeGeofenceRule>();
		}
	}

	/**
	 * This one reads from JobTypeGeofenceTable, the same table save() writes to.
	 */
	public JobTypeGeofence(long id) {
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("JobTypeGeofenceTable", id);
		// When no row matches, fields keep their defaults and points and rules stay null; the
		// cursor is closed either way.
		if (query.getCount() > 0 && query.moveToFirst()) {
			setoID(query.getString("oID"));
			setJobTypeID(query.getString("jobTypeID"));
			setRadiusMetres(query.getFloat("radiusMetres"));
			setType(query.getString("geoType"));

			setInternalID(query.getLong("rowid"));

            points = new ArrayList<JobTypeGeofencePoint>();
            rules = new ArrayList<JobTypeGeofenceRule>();
		}
		query.close();
	}

	/**
	 * The type is written to the geoType column. Null ids become SQL NULL, and rowid and the point
	 * and rule lists are left out.
	 */
	@Override
	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		if (getoID() == null) {
			cv.putNull("oID");
		} else {
			cv.put("oID", getoID());
		}

		cv.put("radiusMetres", getRadiusMetres());
		
		if (getType() == null) {
			cv.putNull("geoType");
		} else {
			cv.put("geoType", getType());
		}

		if (getJobTypeID() == null) {
			cv.putNull("jobTypeID");
		} else {
			cv.put("jobTypeID", getJobTypeID());
		}

		return cv;
	}

	/**
	 * Passes internalID and these values to updateRow for JobTypeGeofenceTable and returns no
	 * result.
	 */
	@Override
	public void save() {
		DatabaseAssistant da = new DatabaseAssistant();
		if (!da.updateRow("JobTypeGeofenceTable", getInternalID(), createContentValues())) {
		}
	}
	public void setJobTypeID(String jobTypeID) {
		this.jobTypeID = jobTypeID;
	}
	public String getJobTypeID() {
		return jobTypeID;
	}

    public ArrayList<JobTypeGeofencePoint> getJobTypePoints() {
        return points;
    }

    public void setJobTypePoints(ArrayList<JobTypeGeofencePoint> points) {
        this.points = points;

    }

    public ArrayList<JobTypeGeofenceRule> getJobTypeRules() {
        return rules;
    }

    public void setJobTypeRules(ArrayList<JobTypeGeofenceRule> rules) {
        this.rules = rules;
    }
}
