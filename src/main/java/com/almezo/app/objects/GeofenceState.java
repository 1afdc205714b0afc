/*
 * Holds one row of the GeofenceState table: which geofence it refers to, whether it has fired,
 * whether the device is inside the fence, and when it fired. The Cursor constructor loads the
 * current row, createContentValues turns the fields back into column values, and save writes them
 * to the row whose rowid is internalID. fireTime is written and read as "yyyy-MM-dd HH:mm:ss"
 * text, so both sides must keep that same pattern.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GeofenceState 
{
	private static final String tag = "GeofenceState Object";
	
	/**
	 * Per-instance formatter used by both the Cursor constructor and createContentValues; the
	 * pattern carries no zone, so text is written and read in the device's default time zone.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * rowid of the backing row; save uses it as the row key and it is not itself written as a
	 * column.
	 */
	private long internalID;
	private int geoID;
	
	private boolean fired;
	private boolean withinFence;
	
	private Date fireTime;
	
	public GeofenceState(){}
	
	/**
	 * Reads the row the cursor is on without moving it; a null cursor or one past the last row
	 * leaves every field at its default and fireTime null.
	 */
	public GeofenceState(Cursor query)
	{
		if(query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("rowid"));
			this.setGeoID(query.getInt("geoID"));
			this.setFired(query.getBoolean("hasFired"));
			this.setWithinFence(query.getBoolean("withinFence"));
			// A null column value also lands in the catch below, since SimpleDateFormat.parse
			// throws on null, so it is read back as the current time.
			String date = query.getString("fireTime");
			Calendar cal = Calendar.getInstance();
			try
			{
				cal.setTimeInMillis(formatter.parse(date).getTime());
			}
			catch(Exception e)
			{
				// the stored date couldn't be parsed, fall back to the current time
				cal.setTimeInMillis(new Date().getTime());
			}
			
			this.setFireTime(cal.getTime());
		}
	}
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("geoID", this.getGeoID());
		// Booleans are stored as 1 or 0.
		cv.put("hasFired", this.isFired()?1:0);
		cv.put("withinFence", this.isWithinFence()?1:0);
		
		// A null fireTime is stored as SQL NULL; reading that row back yields the current time, as
		// traced in the constructor.
		if(this.getFireTime() == null)
		{
			cv.putNull("fireTime");
		}
		else
		{
			cv.put("fireTime", formatter.format(this.getFireTime()));
		}
		return cv;
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Passes the table name, internalID as the row key and the column values to updateRow.
		if(!da.updateRow("GeofenceState", this.getInternalID(), this.createContentValues()))
		{
		}
	}
	
	//****************** Getters and Setters ************************
	
	public long getInternalID() {
		return internalID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public int getGeoID() {
		return geoID;
	}

	public void setGeoID(int geoID) {
		this.geoID = geoID;
	}

	public boolean isFired() {
		return fired;
	}

	public void setFired(boolean fired) {
		this.fired = fired;
	}

	public boolean isWithinFence() {
		return withinFence;
	}

	public void setWithinFence(boolean withinFence) {
		this.withinFence = withinFence;
	}

	public Date getFireTime() {
		return fireTime;
	}

	public void setFireTime(Date fireTime) {
		this.fireTime = fireTime;
	}
}
