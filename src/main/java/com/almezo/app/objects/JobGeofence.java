/*
 * Binds a GeofenceObject to a job so its shape can be stored in JobGeofenceTable. Instances come
 * from an existing GeofenceObject, from a Cursor on a row, or from a rowid that triggers a query.
 * createContentValues and save then persist only geoID, jobID, radius and type. The other fields
 * copied from a GeofenceObject, such as points, rules and firing state, are not written by this
 * class.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;
import com.almezo.util.TableObjects.GeofenceObject;

public class JobGeofence extends GeofenceObject
{
	private static final String tag = "JobGeofence";
	
	private String jobID;
	
	public JobGeofence(){}
	
	/**
	 * use to cast object up to this subdivision
	 * @param g
	 */
	public JobGeofence(GeofenceObject g)
	{
		// Copies each inherited field one by one; jobID stays null until setJobID is called.
		this.internalID = g.getInternalID();
		this.oID = g.getoID();
		this.type = g.getType();
		this.radiusMetres = g.getRadiusMetres();
		this.points = g.getPoints();
		this.rules = g.getRules();
		this.fired = g.hasFired();
		this.insideFence = g.isInsideFence();
		this.fireTime = g.getFireTime();
		this.checkPoint = g.getCheckPoint();
		this.fromTable = g.getFromTable();
		
	}
	
	/**
	 * if attributes exist in scope of new object only fill those values
	 * @param query
	 */
	public JobGeofence(Cursor query)
	{
		if(query != null && !query.isAfterLast())
		{
			if(!query.isNull("geoID"))
			{
				this.setoID(query.getString("geoID"));
			}
			if(!query.isNull("jobID"))
			{
				this.setJobID(query.getString("jobID"));
			}
			this.setRadiusMetres(query.getFloat("radiusMetres"));
			this.setType(query.getString("geofenceType"));
			// The key comes from the geoPK column rather than rowid, and save later passes it to
			// updateRow as the row key.
			this.setInternalID(query.getLong("geoPK"));
		}
	}
	
	/**
	 * Reads the same fields as the Cursor constructor but without the isNull checks, and closes
	 * the cursor it opened; when no row exists every field stays at its default.
	 */
	public JobGeofence(long id)
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("JobGeofenceTable", id);
		if(query.getCount() > 0 && query.moveToFirst())
		{
			// Here the geoID column goes into oID and jobID into jobID, as in the Cursor
			// constructor.
			this.setoID(query.getString("geoID"));
			this.setJobID(query.getString("jobID"));
			this.setRadiusMetres(query.getFloat("radiusMetres"));
			this.setType(query.getString("geofenceType"));
			this.setInternalID(query.getLong("geoPK"));
		}
		query.close();
	}
	
	@Override
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
	
		if(this.getoID() == null)
		{
			cv.putNull("geoID");
		}
		else
		{
			cv.put("geoID", this.getoID());
		}
		
		if(this.getJobID() == null)
		{
			cv.putNull("jobID");
		}
		else
		{
			cv.put("jobID", this.getJobID());
		}
		
		// radiusMetres is always written, so an unset radius stores 0.
		cv.put("radiusMetres", this.getRadiusMetres());
		
		if(this.getType() == null)
		{
			cv.putNull("geofenceType");
		}
		else
		{
			cv.put("geofenceType", this.getType());
		}
		
		return cv;
	}
	
	@Override
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Updates JobGeofenceTable at internalID, which holds the geoPK value.
		if(!da.updateRow("JobGeofenceTable", this.getInternalID(), this.createContentValues()))
		{
		}
	}
	
	
	public String getJobID() {
		return jobID;
	}
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
}
