/*
 * Maps one TeamMemberTable row, keyed by rowid, to a member name and device id and back. The
 * cursor constructor reads the current row and the deviceID constructor runs its own query; save
 * writes createContentValues to the row whose key is internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class TeamMember {
	
	private static final String tag = "TeamMember Object";
	
	private long internalID; // rowid in Table
	
	private String name;
	private String deviceID;
	
	public TeamMember(){}
	
	/**
	 * Reads the cursor's current row in place and never closes it; a null or exhausted cursor
	 * leaves the defaults.
	 */
	public TeamMember(Cursor c){
		if(c != null){
			if(!c.isAfterLast()){
				setInternalID(c.getLong("rowid"));
				setDeviceID(c.getString("deviceID"));
				setName(c.getString("memberName"));
			}
		}
	}
	
	/**
	 * Uses the first row whose deviceID matches; with no match, name stays null and internalID
	 * stays 0.
	 */
	public TeamMember(String deviceID){
		DatabaseAssistant da = new DatabaseAssistant();
		// Escape single quotes so the id cannot break out of the SQL literal
		String escapedID = (deviceID == null) ? null : deviceID.replace("'", "''");
		Cursor c = da.query("TeamMemberTable", "deviceID == '" + escapedID + "'");
		if(c.getCount() > 0 && c.moveToFirst()){
			setInternalID(c.getLong("rowid"));
			// Stores the argument rather than the column value.
			setDeviceID(deviceID);
			setName(c.getString("memberName"));
		}
        c.close();
	}
	
	/**
	 * The name field goes to the memberName column; rowid is left out, so the key is never
	 * rewritten.
	 */
	public ContentValues createContentValues(){
		ContentValues cv = new ContentValues();
		
		if(getDeviceID() == null)
			cv.putNull("deviceID");
		else
			cv.put("deviceID", getDeviceID());
		
		if(getName() == null)
			cv.putNull("memberName");
		else
			cv.put("memberName", getName());
		
		return cv;		
	}
	
	/**
	 * Updates only the row keyed by internalID; there is no insert path, and the updateRow result
	 * is dropped.
	 */
	public void save(){
		DatabaseAssistant da = new DatabaseAssistant();
		if(!da.updateRow("TeamMemberTable", getInternalID(), createContentValues())){}
	}

	public long getInternalID() {
		return internalID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
