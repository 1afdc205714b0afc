/*
 * Maps one row of the history table to a JobStatus type, a timestamp, a message and a job id. The
 * Cursor constructor reads the current row and turns the stored integer back into a JobStatus
 * through JobStatus.getStatus. createContentValues writes the status code, the timestamp as
 * "yyyy-MM-dd HH:mm:ss" text and the two strings, using SQL NULL for any null field. save sends
 * those values to the row whose rowid is internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.enumerations.JobStatus;
import com.almezo.helpers.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Object class used to populate the History table values in the db
 *
 */
public class History 
{
	private static final String tag = "History Object";
	
	private long internalID;
	private JobStatus type;
	private Date timestamp;
	private String message;
	/**
	 * Stored in, and read from, the externalID column.
	 */
	private String jobID;
	
	private DateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	public History(){}
	
	public History(Cursor query)
	{
		// Reads the current row without moving the cursor; a null or exhausted cursor leaves every
		// field unset.
		if(query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("rowid"));
			this.setType(JobStatus.getStatus(query.getInt("historyType")));
			String date = query.getString("timeStamp");
			// A null or empty timeStamp column leaves timestamp null, so it is written back as
			// NULL.
			if(date != null && !date.equals(""))
			{
				Calendar cal = Calendar.getInstance();				
				
				try
				{
					// If parsing fails the exception is dropped and cal keeps the time from
					// Calendar.getInstance, so timestamp becomes the moment of loading.
					cal.setTimeInMillis(formatter.parse(date).getTime());
				}
				catch(Exception e)
				{
				}
				this.setTimestamp(cal.getTime());
				
			}
			this.setMessage(query.getString("historyMessage"));
			this.setJobID(query.getString("externalID"));
		}
	}

	public ContentValues createContentValues() 
	{
		ContentValues cv = new ContentValues();
		// type is dereferenced with no null check, so it must be set before this is called.
		cv.put("historyType", this.getType().StatusCode());
		if(this.getTimestamp() == null)
		{
			cv.putNull("timeStamp");
		}
		else
		{
			cv.put("timeStamp", formatter.format(this.getTimestamp()));
		}
		if(this.getMessage() == null)
		{
			cv.putNull("historyMessage");
		}
		else
		{
			cv.put("historyMessage", this.getMessage());
		}
		if(this.getJobID() == null)
		{
			cv.putNull("externalID");
		}
		else
		{
			cv.put("externalID", this.getJobID());
		}
		
		return cv;
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Sends the column values to updateRow for the history row keyed by internalID.
		if(!da.updateRow("history", this.getInternalID(), this.createContentValues()))
		{
		}
	}
	
	
	//************* Getters and Setters **************************
	
	public long getInternalID() {
		return internalID;
	}



	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}



	public JobStatus getType() {
		return type;
	}

	public void setType(JobStatus type) {
		this.type = type;
	}



	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

}
