/*
 * Maps ResourceGroupTable rows, each a resourceID with a description, to objects and back. An
 * object is filled from the caller's current cursor row or from its own lookup by resourceID.
 * createContentValues gives both columns, and save updates the row whose rowid was read into
 * internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class ResourceGroup 
{
	private static final String 	tag = "ResourceGroup Object";
		
	private long					internalID;
	private String					resourceID;
	private String					description;
	
	public ResourceGroup()
	{
		super();
	}
	
	/**
	 * The cursor is neither moved nor closed here; a null or exhausted cursor leaves internalID at
	 * 0 and both strings null.
	 */
	public ResourceGroup(Cursor query) 
	{
		if (query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("rowid"));
			this.setResourceID(query.getString("resourceID"));
			this.setDescription(query.getString("description"));
		}
	}//end of constructor ResourceGroup
	
	public ResourceGroup(String resourceID) 
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Single quotes are doubled so the id stays one literal; if several rows share the id,
		// moveToFirst means only the first one is read.
		Cursor query = da.query("ResourceGroupTable", "resourceID == '" + String.valueOf(resourceID).replace("'", "''") + "'");
		if (query.getCount() > 0)
		{
			if (query.moveToFirst())
			{
				this.setInternalID(query.getLong("rowid"));
				this.setResourceID(resourceID);
				this.setDescription(query.getString("description"));
			}
		}
		query.close();
	}
	
	/**
	 * Null fields are written as explicit NULLs, so saving an empty object clears both columns.
	 */
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		if (getResourceID() == null)
			cv.putNull("resourceID");
		else
			cv.put("resourceID", getResourceID());
		
		if (getDescription() == null)
			cv.putNull("description");
		else
			cv.put("description", getDescription());
				
		return (cv);
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		if (!da.updateRow("ResourceGroupTable", this.getInternalID(), this.createContentValues())){}
	}
	
	public long getInternalID() 
	{
		return internalID;
	}

	public void setInternalID(long internalID) 
	{
		this.internalID = internalID;
	}

	public String getResourceID() 
	{
		return resourceID;
	}

	public void setResourceID(String resourceID) 
	{
		this.resourceID = resourceID;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

}
