/*
 * Maps one JobLocationTable row to fields and back: the jobID constructor reads the row's columns
 * into fields through the setters, and createContentValues writes the same columns from the
 * getters, so a loaded Location can be edited and its values used to update the row. Three fields
 * use other column names: name is locationName, type is locationType and description is
 * jltDescription, so a change on one side must be matched on the other. internalID holds the rowid
 * and is never put in the content values.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

/**
 * Site of a job, stored in JobLocationTable and keyed by jobID.
 */
public class Location
{
	/**
	 * SQLite rowid of the loaded row; 0 when built empty or when no row matched.
	 */
	private long internalID;
	private String jobID;
	private String name;
	private String type;
	private String description;
	private String address1;
	private String address2;
	private String address3;
	private String address4;
	private String postCode;
	private String accessPoint;
	/**
	 * Kept as one string, exactly as the coordinate column holds it; nothing here parses it.
	 */
	private String coordinate;
	private String navigationHint;
	
	public Location(){}
	
	/**
	 * Loads the first JobLocationTable row of this job. With a null jobID or no row the fields keep
	 * their defaults, so the object can still be used.
	 */
	public Location(String jobID)
	{
		// Set before the null check, so even a null or unmatched jobID is kept and later written
		// by createContentValues.
		this.setJobID(jobID);
		if(jobID != null)
		{
			DatabaseAssistant da = new DatabaseAssistant();
			// rowid is named explicitly because SELECT * does not return SQLite's hidden rowid
			// column.
			Cursor query = da.rawQuery("SELECT rowid, * FROM JobLocationTable WHERE jobID = ?", new String[]{jobID});
			// getCount is checked before moveToFirst, so an empty result skips every setter.
			if(query.getCount() > 0 && query.moveToFirst())
			{
				this.setInternalID(query.getLong("rowid"));
				this.setName(query.getString("locationName"));
				this.setType(query.getString("locationType"));
				this.setDescription(query.getString("jltDescription"));
				this.setAddress1(query.getString("address1"));
				this.setAddress2(query.getString("address2"));
				this.setAddress3(query.getString("address3"));
				this.setAddress4(query.getString("address4"));
				this.setPostCode(query.getString("postCode"));
				this.setAccessPoint(query.getString("accessPoint"));
				this.setCoordinate(query.getString("coordinate"));
				this.setNavigationHint(query.getString("navigationHint"));
			}
			// Closed whether or not a row was found, releasing the cursor before the constructor
			// returns.
			query.close();
		}
	}
	
	public ContentValues createContentValues()
	{
		// Every column is put on each call, null ones as NULL, so an update with this map
		// overwrites all twelve columns rather than only the changed ones.
		ContentValues cv = new ContentValues();
		
		if(this.getJobID() == null)
		{
			cv.putNull("jobID");
		}
		else
		{
			cv.put("jobID", this.getJobID());
		}
		
		if(this.getName() == null)
		{
			cv.putNull("locationName");
		}
		else
		{
			cv.put("locationName", this.getName());
		}
		
		if(this.getType() == null)
		{
			cv.putNull("locationType");
		}
		else
		{
			cv.put("locationType", this.getType());
		}
		
		if(this.getDescription() == null)
		{
			// jltDescription is the column that the constructor reads back into description.
			cv.putNull("jltDescription");
		}
		else
		{
			cv.put("jltDescription", this.getDescription());
		}
		
		if(this.getAddress1() == null)
		{
			cv.putNull("address1");
		}
		else
		{
			cv.put("address1", this.getAddress1());
		}
		
		if(this.getAddress2() == null)
		{
			cv.putNull("address2");
		}
		else
		{
			cv.put("address2", this.getAddress2());
		}
		
		if(this.getAddress3() == null)
		{
			cv.putNull("address3");
		}
		else
		{
			cv.put("address3", this.getAddress3());
		}
		
		if(this.getAddress4() == null)
		{
			cv.putNull("address4");
		}
		else
		{
			cv.put("address4", this.getAddress4());
		}
		
		if(this.getPostCode() == null)
		{
			cv.putNull("postCode");
		}
		else
		{
			cv.put("postCode", this.getPostCode());
		}
		
		if(this.getAccessPoint() == null)
		{
			cv.putNull("accessPoint");
		}
		else
		{
			cv.put("accessPoint", this.getAccessPoint());
		}
		
		// An empty string is stored as an empty string, not NULL; only null turns into NULL.
		if(this.getCoordinate() == null)
		{
			cv.putNull("coordinate");
		}
		else
		{
			cv.put("coordinate", this.getCoordinate());
		}
		
		if(this.getNavigationHint() == null)
		{
			cv.putNull("navigationHint");
		}
		else
		{
			cv.put("navigationHint", this.getNavigationHint());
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

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getAddress3() {
		return address3;
	}

	public void setAddress3(String address3) {
		this.address3 = address3;
	}

	public String getAddress4() {
		return address4;
	}

	public void setAddress4(String address4) {
		this.address4 = address4;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getAccessPoint() {
		return accessPoint;
	}

	public void setAccessPoint(String accessPoint) {
		this.accessPoint = accessPoint;
	}

	public String getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(String coordinate) {
		this.coordinate = coordinate;
	}

	public String getNavigationHint() {
		return navigationHint;
	}

	public void setNavigationHint(String navigationHint) {
		this.navigationHint = navigationHint;
	}
}
