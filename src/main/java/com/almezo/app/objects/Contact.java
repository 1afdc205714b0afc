/*
 * A Contact is either built empty or loaded by jobID from JobContactTable. createContentValues
 * writes the fields back under that table's column names, some of which differ from the field
 * names (contactName, contactType, jctDescription). internalID is not among those values, so row
 * ids never enter an insert or update built from them.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

/**
 * Contact person of a job, stored in JobContactTable and keyed by jobID.
 */
public class Contact
{
	/**
	 * This is the SQLite rowid of the loaded row, and stays 0 when nothing was loaded.
	 */
	private long internalID;
	private String jobID;
	private String name;
	private String type;
	private String description;
	private String phoneNumber;
	private String mobileNumber;
	private String pagerNumber;
	private String homeNumber;
	private String workNumber;
	
	public Contact(){}
	
	/**
	 * Loads the first JobContactTable row of this job. With a null jobID or no row the fields keep
	 * their defaults, so the object can still be used.
	 */
	public Contact(String jobID)
	{
		this.setJobID(jobID);
		if(jobID != null)
		{
			DatabaseAssistant da = new DatabaseAssistant();
			// The ? placeholder binds jobID as an argument instead of placing it in the SQL text.
			Cursor query = da.rawQuery("SELECT rowid, * FROM JobContactTable WHERE jobID = ?", new String[]{jobID});
			// When several rows share the jobID, only the first one the query returns is read.
			if(query.getCount() > 0 && query.moveToFirst())
			{
				this.setInternalID(query.getLong("rowid"));
				this.setName(query.getString("contactName"));
				this.setType(query.getString("contactType"));
				this.setDescription(query.getString("jctDescription"));
				this.setPhoneNumber(query.getString("phoneNumber"));
				this.setMobileNumber(query.getString("mobileNumber"));
				this.setPagerNumber(query.getString("pagerNumber"));
				this.setHomeNumber(query.getString("homeNumber"));
				this.setWorkNumber(query.getString("workNumber"));
			}
			// The cursor is closed whether or not a row matched.
			query.close();
		}
	}
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		
		if(this.getJobID() == null)
		{
			// Null fields are written as explicit SQL NULL, so an update that uses these values
			// clears the column instead of leaving its old value.
			cv.putNull("jobID");
		}
		else
		{
			cv.put("jobID", this.getJobID());
		}
		
		if(this.getName() == null)
		{
			cv.putNull("contactName");
		}
		else
		{
			cv.put("contactName", this.getName());
		}
		
		if(this.getType() == null)
		{
			cv.putNull("contactType");
		}
		else
		{
			cv.put("contactType", this.getType());
		}
		
		if(this.getDescription() == null)
		{
			cv.putNull("jctDescription");
		}
		else
		{
			cv.put("jctDescription", this.getDescription());
		}
		
		// phoneNumber and pagerNumber are stored here but are not among the three numbers
		// CallCustomer offers.
		if(this.getPhoneNumber() == null)
		{
			cv.putNull("phoneNumber");
		}
		else
		{
			cv.put("phoneNumber", this.getPhoneNumber());
		}
		
		if(this.getMobileNumber() == null)
		{
			cv.putNull("mobileNumber");
		}
		else
		{
			cv.put("mobileNumber", this.getMobileNumber());
		}
		
		if(this.getPagerNumber() == null)
		{
			cv.putNull("pagerNumber");
		}
		else
		{
			cv.put("pagerNumber", this.getPagerNumber());
		}
		
		if(this.getHomeNumber() == null)
		{
			cv.putNull("homeNumber");
		}
		else
		{
			cv.put("homeNumber", this.getHomeNumber());
		}
		
		if(this.getWorkNumber() == null)
		{
			cv.putNull("workNumber");
		}
		else
		{
			cv.put("workNumber", this.getWorkNumber());
		}
		
		return cv;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getPagerNumber() {
		return pagerNumber;
	}

	public void setPagerNumber(String pagerNumber) {
		this.pagerNumber = pagerNumber;
	}

	public String getHomeNumber() {
		return homeNumber;
	}

	public void setHomeNumber(String homeNumber) {
		this.homeNumber = homeNumber;
	}

	public String getWorkNumber() {
		return workNumber;
	}

	public void setWorkNumber(String workNumber) {
		this.workNumber = workNumber;
	}
}
