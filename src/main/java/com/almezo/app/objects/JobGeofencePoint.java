/*
 * Ties a GeofencePoint to a job for JobGeofencePointsTable. A point is built from a plain
 * GeofencePoint or from a Cursor row, turned into column values and saved at its rowid; the
 * coordinates are read with getFloat.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class JobGeofencePoint extends GeofencePoint 
{
	private static final String tag = "JobGeofencePoint Object";
	private String jobID;
	public JobGeofencePoint(){}
	public JobGeofencePoint(GeofencePoint p)
	{
		// Copies the inherited fields directly; jobID is left null for the caller to set.
		this.internalID = p.internalID;
		this.geoID = p.geoID;
		this.latitude = p.latitude;
		this.longitude = p.longitude;
	}
	
	public JobGeofencePoint(Cursor query)
	{
		// Reads the current row without moving or closing the cursor; geoFK holds the parent
		// geofence id.
		if(query != null && !query.isAfterLast())
		{
			this.setJobID(query.getString("jobID"));
			this.setInternalID(query.getLong("rowid"));
			this.setLatitude(query.getFloat("geoLat"));
			this.setLongitude(query.getFloat("geoLong"));
			this.setGeoID(query.getString("geoFK"));
		}
	}
	
	@Override
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		if(this.getJobID() == null)
		{
			cv.putNull("jobID");
		}
		else
		{
			cv.put("jobID", this.getJobID());
		}
		// Coordinates are always written, so an unset point stores 0 and 0.
		cv.put("geoLat", this.getLatitude());
		
		cv.put("geoLong", this.getLongitude());
		
		if(this.getGeoID() == null)
		{
			cv.putNull("geoFK");
		}
		else
		{
			cv.put("geoFK", this.getGeoID());
		}
		return cv;
	}
	
	@Override
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		if(!da.updateRow("JobGeofencePointsTable", this.getInternalID(), this.createContentValues()))
		{
		}
	}
	public void setJobID(String jobID) 
	{
		this.jobID = jobID;
	}
	public String getJobID() 
	{
		return jobID;
	}
}
