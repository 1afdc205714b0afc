package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.util.TableObjects.GeoObject;

/**
 * One vertex of a geofence, stored in GeofencePointsTable; geoID is the oID of its fence.
 */
public class GeofencePoint extends GeoObject
{
	protected long internalID;
	/**
	 * geoID stays null until set; createContentValues then writes NULL into the geoID column.
	 */
	protected String geoID;
	
	public GeofencePoint()
	{
		// A point built this way sits at latitude 0, longitude 0 until the setters place it.
		super(0, 0);
	}
	
	public GeofencePoint(double lat, double lng)
	{
		super(lat, lng);
	}
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		// A null geoID is put as an explicit NULL rather than left out, so save always writes the
		// column.
		if(this.getGeoID() == null)
		{
			cv.putNull("geoID");
		}
		else
		{
			cv.put("geoID", this.getGeoID());
		}
		// internalID is never put; it only picks the row that save updates.
		cv.put("lat", this.getLatitude());
		cv.put("long", this.getLongitude());
		return cv;
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Updates by rowid in GeofencePointsTable; a failed update is ignored.
		if(!da.updateRow("GeofencePointsTable", this.getInternalID(), this.createContentValues()))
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

	/**
	 * A point has no oID of its own; only GeofenceTableObject's rule branch asks for it.
	 */
	public String getoID() {
		return null;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
