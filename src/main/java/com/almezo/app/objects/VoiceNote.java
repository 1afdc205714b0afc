/*
 * Maps one VoiceNoteLookup row, holding a job id, note name, file path and timestamp, to an object
 * and back. Rows are read only through the cursor constructor. createContentValues formats the
 * timestamp with the same pattern used for parsing, and save updates the row whose key is
 * internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VoiceNote {
	
	private static final String tag = "VoiceNoteLookup Object";
	
	private long internalID;
	
	private String jobID, name, path;
	private Date timestamp;
	
	private SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public VoiceNote(){}
	
	/**
	 * Reads the cursor's current row in place; a null cursor or one past the end leaves every
	 * field at its default, including a null timestamp.
	 */
	public VoiceNote(Cursor c){
		
		if(c != null){
			if(!c.isAfterLast()){
				setInternalID(c.getLong("rowid"));

				setJobID(c.getString("jobID"));
				setName(c.getString("voiceNoteName"));
				setPath(c.getString("voiceNotePath"));
				// Calendar.getInstance starts at the current time, which the timestamp keeps when
				// the column is null or will not parse.
				Calendar cal = Calendar.getInstance();
				String date = c.getString("timestamp");
				try{
					// A missing timestamp keeps the current time
					if(date != null){
						Date tempDate = sDateFormat.parse(date);
						cal.setTimeInMillis(tempDate.getTime());
					}
				}
				catch(ParseException e){
					e.printStackTrace();
				}
				setTimestamp(cal.getTime());
			}
		}
		
	}
	
	public ContentValues createContentValues(){
		ContentValues cv = new ContentValues();
		
		if(getJobID() == null)
			cv.putNull("jobID");
		else
			cv.put("jobID", getJobID());
		
		if(getName() == null)
			cv.putNull("voiceNoteName");
		else
			cv.put("voiceNoteName", getName());
		
		if(getPath() == null)
			cv.putNull("voiceNotePath");
		else
			cv.put("voiceNotePath", getPath());
		
		// The cursor constructor sets a timestamp for every row it reads, so null here means the
		// object was never filled from a row or had setTimestamp(null) called.
		if(getTimestamp() == null)
			cv.putNull("timestamp");
		else
			cv.put("timestamp", sDateFormat.format(getTimestamp()));
		
		return cv;
	}
	
	/**
	 * No insert path exists, so internalID must already name a VoiceNoteLookup row.
	 */
	public void save(){
		DatabaseAssistant da = new DatabaseAssistant();
		if(!da.updateRow("VoiceNoteLookup", getInternalID(), createContentValues())){}
	}

	public long getInternalID() {
		return internalID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
