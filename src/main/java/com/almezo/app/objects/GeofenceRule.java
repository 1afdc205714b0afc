/*
 * Holds one geofence-to-rule link and writes it back: createContentValues maps geoID and oID to
 * columns of the same names, and save passes that map with internalID to
 * DatabaseAssistant.updateRow.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;

/**
 * Links a geofence (geoID) to a rule (oID); stored in GeofenceRulesTable.
 */
public class GeofenceRule
{
	/**
	 * Row key that save updates; it stays 0 unless setInternalID is called first.
	 */
	protected long internalID;
	protected String geoID;
	protected String oID;
	
	public GeofenceRule(){}
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		if(this.getGeoID() == null)
		{
			cv.putNull("geoID");
		}
		else
		{
			cv.put("geoID", this.getGeoID());
		}
		
		// A null oID is written as NULL, not left out, so an update clears the stored value.
		if(this.getoID() == null)
		{
			cv.putNull("oID");
		}
		else
		{
			cv.put("oID", this.getoID());
		}
		return cv;
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Updates by rowid in GeofenceRulesTable; a failed update is ignored.
		if(!da.updateRow("GeofenceRulesTable", this.getInternalID(), this.createContentValues()))
		{
		}
	}
	
	public long getInternalID() {
		return internalID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public String getGeoID() {
		return geoID;
	}

	public void setGeoID(String geoID) {
		this.geoID = geoID;
	}

	public String getoID() {
		return oID;
	}

	public void setoID(String oID) {
		this.oID = oID;
	}
}
