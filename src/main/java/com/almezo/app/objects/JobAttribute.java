/*
 * Extends Attribute with a job id and a rowid so that one attribute of one job can be loaded,
 * refreshed and stored. It is built either from a rowid, which runs its own query on
 * JobAttributeTable, or from a Cursor already on a row. getLatestValues and getIsTypeRequired then
 * refine the loaded fields from JobAttributeValues and AttributeTypeTable. Both look up by fields
 * that must already be set, so they run after loading. save writes createContentValues back to the
 * row keyed by internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

/**
 * Attributes specific to jobs
 *
 */
public class JobAttribute extends Attribute
{
	private static final String tag = "JobAttribute Object";
	private String jobID;
	private long internalID;
	public JobAttribute(){}
	/**
	 * Loads the row with this rowid and closes the cursor itself; if no row is found, every field,
	 * internalID included, keeps its default.
	 */
	public JobAttribute(long id)
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("JobAttributeTable", id);
		if(query.getCount() > 0 && query.moveToFirst())
		{
			this.setJobID(query.getString("jobID"));
			this.setName(query.getString("attributeName"));
			this.setOrderIndex(query.getInt("orderIndex"));
			this.setRequired(query.getBoolean("required"));
			this.setTypeID(query.getString("typeID"));
			this.setValue(query.getString("attributeValue"));
			this.setInternalID(id);
		}
		query.close();
	}
	public JobAttribute(Cursor query)
	{
		// Reads the row the cursor is on and leaves moving and closing it to the caller.
		if(query != null && !query.isAfterLast())
		{
			this.setJobID(query.getString("jobID"));
			this.setName(query.getString("attributeName"));
			this.setOrderIndex(query.getInt("orderIndex"));
			this.setRequired(query.getBoolean("required"));
			this.setTypeID(query.getString("typeID"));
			this.setValue(query.getString("attributeValue"));
			this.setInternalID(query.getLong("rowid"));
		}
	}
	
	// doubles single quotes so a value can't break out of the SQL string literal
	private static String escapeSql(String value)
	{
		// String.valueOf turns null into the text "null", so a null field matches only that
		// literal text; a name such as O'Brien becomes O''Brien.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Overwrites value with attributeValue from the first row in JobAttributeValues that matches
	 * this jobID and name; if no row matches, value is kept.
	 */
	public void getLatestValues()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("JobAttributeValues", "jobID == '"+escapeSql(this.getJobID())+"' AND attributeName == '"+escapeSql(this.getName())+"'");
		if(query.getCount() > 0 && query.moveToFirst())
		{
			this.setValue(query.getString("attributeValue"));
		}
		query.close();
	}
	
	/**
	 * Can only raise required to true when the attribute's type is marked required; an attribute
	 * that is already required, or a type that is not, leaves it unchanged.
	 */
	public void getIsTypeRequired()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("AttributeTypeTable", "typeID == '"+escapeSql(this.getTypeID())+"'");
		if(query.getCount() >0 && query.moveToFirst())
		{
			if(query.getBoolean("required") && !this.isRequired())
			{
				this.setRequired(true);
			}
		}
		query.close();
	}

	/**
	 * internalID is not a column here and serves as the row key in save; required is stored as 1
	 * or 0, and null strings as SQL NULL.
	 */
	public  ContentValues createContentValues() 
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
		
		if(this.getName() == null)
		{
			cv.putNull("attributeName");
		}
		else
		{
			cv.put("attributeName", this.getName());
		}
		
		cv.put("orderIndex", this.getOrderIndex());
		
		cv.put("required", this.isRequired()?1:0);
		
		if(this.getTypeID() == null)
		{
			cv.putNull("typeID");
		}
		else
		{
			cv.put("typeID", this.getTypeID());
		}
		
		if(this.getValue() == null)
		{
			cv.putNull("attributeValue");
		}
		else
		{
			cv.put("attributeValue", this.getValue());
		}
		
		return cv;
	}
	
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		if(!da.updateRow("JobAttributeTable", this.getInternalID(), this.createContentValues()))
		{
		}
	}
	
	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public long getInternalID() {
		return internalID;
	}
}
