/*
 * Maps one RuleRosterTable row to an object and back. One constructor reads the row a cursor
 * already points at; another looks the row up by oID. createContentValues turns the fields back
 * into columns, and save writes them to the row whose key is internalID. Start and end date-times
 * are stored as text in the yyyy-MM-dd HH:mm:ss pattern, and the same formatter both parses and
 * formats them, so values read and written stay in the same form.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RuleRoster {
	
	private static final String tag = "RuleRoster Object";
	
	/**
	 * Never written by createContentValues, so an update cannot change the key; save uses it only
	 * to choose the row.
	 */
	private long internalID; // oPK in Table
	
	private String oID;
	private int startTimeOfDayMins; // in minutes
	private int durationMins; // in minutes
	private String daysOfWeek;
	private Date startDateTime;
	private Date endDateTime;
	
	/**
	 * SimpleDateFormat keeps internal state, so each object holds its own instance rather than
	 * sharing one.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Leaves every field at its default, with internalID 0 and null dates, so createContentValues
	 * writes null to both date columns.
	 */
	public RuleRoster(){}
	
	/**
	 * Reads the cursor's current row without moving or closing it; the caller keeps ownership of
	 * the cursor. A null cursor or one past the last row leaves every field at its default.
	 */
	public RuleRoster(Cursor c){
		if(c != null){
			if(!c.isAfterLast()){
				setInternalID(c.getLong("oPK"));
				setoID(c.getString("oID"));
				setStartTimeOfDayMins(c.getInt("startTimeOfDayMins"));
				setDurationMins(c.getInt("durationMins"));
				setDaysOfWeek(c.getString("daysOfWeek"));
				
				// One Calendar serves both dates; getTime hands back a new Date each call, so
				// resetting the calendar for the end value leaves the stored start value
				// unchanged.
				Calendar cal = Calendar.getInstance();
				
				// Unparseable or missing dates fall back to the current time
				String date = c.getString("startDateTime");
				try {
				    cal.setTimeInMillis(formatter.parse(date).getTime());
				} 
				catch(Exception e){
					cal.setTimeInMillis((new Date()).getTime());
					
				}
				setStartDateTime(cal.getTime());
				
				// The end column follows the same fallback, so a row lacking both dates gets start
				// and end both set to the time of reading.
				date = c.getString("endDateTime");
				try {
				    cal.setTimeInMillis(formatter.parse(date).getTime());
				} 
				catch(Exception e){
					cal.setTimeInMillis((new Date()).getTime());
						
				}
				setEndDateTime(cal.getTime());
			}
		}
	}
	
	/**
	 * Takes the first row whose oID matches and closes the cursor before returning. With no match
	 * the fields keep their defaults, internalID stays 0, and a later save would target key 0.
	 */
	public RuleRoster(String oID){
		DatabaseAssistant da = new DatabaseAssistant();
		// Escape single quotes so the id cannot break out of the SQL literal
		String escapedID = (oID == null) ? null : oID.replace("'", "''");
		// A null oID concatenates as the text null, so it only matches a row whose oID is that
		// literal text.
		Cursor c = da.query("RuleRosterTable", "oID == '" + escapedID + "'");
		if(c.getCount() > 0 && c.moveToFirst()){
			setInternalID(c.getLong("oPK"));
			// Keeps the caller's string rather than reading the oID column back.
			setoID(oID);
			setStartTimeOfDayMins(c.getInt("startTimeOfDayMins"));
			setDurationMins(c.getInt("durationMins"));
			setDaysOfWeek(c.getString("daysOfWeek"));
			
			Calendar cal = Calendar.getInstance();
			
			String date = c.getString("startDateTime");
			try {
			    cal.setTimeInMillis(formatter.parse(date).getTime());
			} 
			catch(Exception e){
				cal.setTimeInMillis((new Date()).getTime());
				
			}
			setStartDateTime(cal.getTime());
			
			date = c.getString("endDateTime");
			try {
			    cal.setTimeInMillis(formatter.parse(date).getTime());
			} 
			catch(Exception e){
				cal.setTimeInMillis((new Date()).getTime());
					
			}
			setEndDateTime(cal.getTime());
		}
        c.close();
	}
	
	public ContentValues createContentValues(){
		ContentValues cv = new ContentValues();
		
		if(getoID() == null)
			cv.putNull("oID");
		else
			cv.put("oID", getoID());
		
		// The two int columns have no null state, so a value never set is written as 0.
		cv.put("startTimeOfDayMins", getStartTimeOfDayMins());
		
		cv.put("durationMins", getDurationMins());
		
		if(getDaysOfWeek() == null)
			cv.putNull("daysOfWeek");
		else
			cv.put("daysOfWeek", getDaysOfWeek());
		
		if(getStartDateTime() == null)
			cv.putNull("startDateTime");
		else
			cv.put("startDateTime", formatter.format(getStartDateTime()));
		
		if(getEndDateTime() == null)
			cv.putNull("endDateTime");
		else
			cv.put("endDateTime", formatter.format(getEndDateTime()));
				
		return cv;
	}
	
	/**
	 * Only updates an existing row and never inserts, so internalID must already name a row in
	 * RuleRosterTable; save returns nothing whatever updateRow reports.
	 */
	public void save(){
		DatabaseAssistant da = new DatabaseAssistant();
		if(!da.updateRow("RuleRosterTable", getInternalID(), createContentValues())){}
	}

	public long getInternalID() {
		return internalID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public String getoID() {
		return oID;
	}

	public void setoID(String oID) {
		this.oID = oID;
	}

	public int getStartTimeOfDayMins() {
		return startTimeOfDayMins;
	}

	public void setStartTimeOfDayMins(int startTimeOfDayMins) {
		this.startTimeOfDayMins = startTimeOfDayMins;
	}

	public int getDurationMins() {
		return durationMins;
	}

	public void setDurationMins(int durationMins) {
		this.durationMins = durationMins;
	}

	public String getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(String daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public Date getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}

	public Date getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(Date endDateTime) {
		this.endDateTime = endDateTime;
	}
	
}
