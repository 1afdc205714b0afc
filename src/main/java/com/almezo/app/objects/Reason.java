/*
 * Holds the fields shared by reason types and turns them into column values; subclasses fill the
 * fields and give save their own table.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

public abstract class Reason 
{
	private long				internalID;
	private String				reasonID;
	private String				description;
	private int					orderIndex;
	
	public Reason()
	{
		super();
	}

	public long getInternalID() 
	{
		return internalID;
	}

	public void setInternalID(long internalID) 
	{
		this.internalID = internalID;
	}

	public String getReasonID() 
	{
		return reasonID;
	}

	public void setReasonID(String reasonID) 
	{
		this.reasonID = reasonID;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public int getOrderIndex() 
	{
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) 
	{
		this.orderIndex = orderIndex;
	}
	
	/**
	 * internalID is left out because subclasses pass it to updateRow as the row key; orderIndex is
	 * always written, as 0 when never set.
	 */
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		if (getReasonID() == null)
			cv.putNull("reasonID");
		else
			cv.put("reasonID", getReasonID());
		
		if (getDescription() == null)
			cv.putNull("description");
		else
			cv.put("description", getDescription());
		
		cv.put("orderIndex", getOrderIndex());
		
		return (cv);
	}
	
	/**
	 * Empty base version: a subclass that does not override it writes nothing when saved.
	 */
	public void save()
	{
		//should not get here
	}
}
