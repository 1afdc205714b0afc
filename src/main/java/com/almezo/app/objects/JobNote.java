/*
 * Holds one free-text note for a job in JobNoteTable, together with its time. The Cursor
 * constructor reads the current row, and createContentValues writes it back with the timestamp
 * kept as Date.toString() text, which sDateFormat parses on the next load. save then updates the
 * row at internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class JobNote 
{
	
	private String jobID;
	private String note;
	private Date timestamp;
	private long internalID;
	/**
	 * Matches the layout of Date.toString(), including the zone name that the z field reads.
	 */
	private SimpleDateFormat sDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
	
	public JobNote()
	{
		
	}

	public JobNote(Cursor query)
	{
		if(query != null && !query.isAfterLast())
		{
			this.setJobID(query.getString("jobID"));
			this.setNote(query.getString("note"));
			this.setInternalID(query.getLong("rowid"));
			String date = query.getString("timestamp");
			// Starts at the current time, so both a null column and a parse failure yield the
			// moment of loading rather than a null timestamp.
			Calendar cal = Calendar.getInstance();
			if(date != null)
			{
				try {
					Date tempDate = sDateFormat.parse(date);
					cal.setTimeInMillis(tempDate.getTime());
				} catch (ParseException e) {
					// The failure is only printed, and loading goes on with the current time.
					e.printStackTrace();
				}
			}
			
			this.setTimestamp(cal.getTime());
		}
	}

	/**
	 * 
	 * @return Cv with Note's table fields populated.
	 */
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
		
		if(this.getNote() == null)
		{
			cv.putNull("note");
		}
		else
		{
			cv.put("note", this.getNote());
		}
		
		if(this.getTimestamp() == null)
		{
			cv.putNull("timestamp");
		}
		else
		{
			// Must stay in Date.toString() form so sDateFormat can parse it back; that form uses
			// English day and month names, which sDateFormat parses with Locale.US.
			cv.put("timestamp", this.getTimestamp().toString());
		}
		return cv;
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Updates the JobNoteTable row keyed by internalID with the column values.
		if(!da.updateRow("JobNoteTable", this.getInternalID(), this.createContentValues()))
		{
		}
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

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
