/*
 * Ties a GeofenceRule to a job for JobGeofenceRulesTable. A rule is built by copying a plain
 * GeofenceRule or from a Cursor row. createContentValues writes jobID, the parent geofence key
 * geoFK and oid, each as SQL NULL when unset, and save updates the row at internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class JobGeofenceRule extends GeofenceRule
{
	private static final String tag = "JobGeofenceRule";
	
	private String jobID;
	
	public JobGeofenceRule(){}
	
	public JobGeofenceRule(GeofenceRule r)
	{
		// jobID stays null here; set it before saving or it is stored as NULL.
		this.internalID = r.internalID;
		this.geoID = r.geoID;
		this.oID = r.oID;
	}
	
	public JobGeofenceRule(Cursor query)
	{
		// Reads the current row only; moving and closing the cursor are left to the caller.
		if(query != null && !query.isAfterLast())
		{
			this.setJobID(query.getString("jobID"));
			this.setInternalID(query.getLong("rowid"));
			this.setGeoID(query.getString("geoFK"));
			this.setoID(query.getString("oid"));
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
		
		if(this.getGeoID() == null)
		{
			cv.putNull("geoFK");
		}
		else
		{
			cv.put("geoFK", this.getGeoID());
		}
		
		if(this.getoID() == null)
		{
			cv.putNull("oid");
		}
		else
		{
			cv.put("oid", this.getoID());
		}
		
		return cv;
	}
	
	@Override
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		if(!da.updateRow("JobGeofenceRulesTable", this.getInternalID(),this.createContentValues()))
		{
		}
	}
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
	public String getJobID() {
		return jobID;
	}
}
