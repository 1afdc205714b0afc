/*
 * Maps one AttributeValueTable row, a typeID and its typeValue, to an object and back. Rows are
 * loaded by typeID, by primary key, or from a caller-positioned cursor; createContentValues builds
 * the column values and save writes them over the row keyed by internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class AttributeValue
{
	private static final String tag = "AttributeValue Object";
	
	private long internalID;
	private String id;
	private String value;

	//  *************************************
//  				Constructors
//  *************************************
	
	public AttributeValue()
	{
		
	}
	
	/**
	 * Looks the row up by typeID and takes the first row returned if several share it; internalID
	 * comes from that row's rowid. A null id becomes the text null, so it matches only a stored
	 * 'null' string.
	 */
	public AttributeValue(String id)
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// quote the id so it cannot break out of the literal
		Cursor query = da.query("AttributeValueTable", "typeID == " + DatabaseUtils.sqlEscapeString(String.valueOf(id)));
		
		if(query.getCount() > 0 && query.moveToFirst())
		{
			setInternalID(query.getLong("rowid"));
			// Keeps the id that was passed in rather than reading typeID back.
			setId(id);
			setValue(query.getString("typeValue"));
		}
		query.close();
		
	}
	
	public AttributeValue(long pk)
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("AttributeValueTable", pk);
		
		if(query.getCount() > 0 && query.moveToFirst())
		{
			setInternalID(pk);
			setId(query.getString("typeID"));
			setValue(query.getString("typeValue"));
		}
		query.close();
	}
	

	/**
	 * Reads the current row without moving or closing the cursor; a null or exhausted cursor
	 * leaves every field at its default.
	 */
	public AttributeValue(Cursor query)
	{
		if(query != null && !query.isAfterLast())
		{
			setInternalID(query.getLong("rowid"));
			setId(query.getString("typeID"));
			setValue(query.getString("typeValue"));
		}
	}


	
//  *************************************
//  				Methods
//  *************************************
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		
		// A null id is written as SQL NULL, unlike the lookup constructor, which searches for the
		// text null.
		if(getId() == null)
			cv.putNull("typeID");
		else
			cv.put("typeID", getId());
		
		if(getValue() == null)
			cv.putNull("typeValue");
		else
			cv.put("typeValue", getValue());
		
		
		return cv;
	}

	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		da.updateRow("AttributeValueTable", getInternalID(), createContentValues());
	}
	
//  *************************************
//  			Getters & Settters
//  *************************************

	/**
	 * @return the internalID
	 */
	public long getInternalID() {
		return internalID;
	}

	/**
	 * @param internalID the internalID to set
	 */
	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	

}
