/*
 * Maps a ResourceTable row to a resource with a group, a description, a charge-out rate, a tax
 * rate and an order index, and maps it back. A resource is filled either from the row a caller's
 * cursor already points at, or from a lookup by its resourceID, in which case it opens and closes
 * its own cursor. createContentValues produces every column except rowid, and save sends them as
 * an update to the row whose rowid was read into internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class Resource 
{
	private static final String 	tag = "Resource Object";
	
	private long					internalID;
	private String					resourceID;
	private String					groupID;
	private String					description;
	/**
	 * Both rates are read with getFloat and written back as floats; a resource that was never
	 * loaded keeps 0 for each.
	 */
	private float					chargeOutRate;
	private float					taxRate;
	private int						orderIndex;
	
	public Resource()
	{
		super();
	}
	
	/**
	 * Reads without moving or closing the cursor; a null cursor or one past the last row leaves
	 * every field at its default.
	 */
	public Resource(Cursor query) 
	{
		if (query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("rowid"));
			this.setResourceID(query.getString("resourceID"));
			this.setGroupID(query.getString("groupID"));
			this.setChargeOutRate(query.getFloat("chargeOutRate"));
			this.setTaxRate(query.getFloat("taxRate"));
			this.setOrderIndex(query.getInt("orderIndex"));
			this.setDescription(query.getString("description"));
		}
	}//end of constructor Resource
	
	public Resource(String resourceID) 
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Single quotes are doubled so the id stays one SQL literal; only the first matching row
		// is used, and a missing row leaves the defaults but still closes the cursor.
		Cursor query = da.query("ResourceTable", "resourceID == '" + String.valueOf(resourceID).replace("'", "''") + "'");
		if (query.getCount() > 0)
		{
			if (query.moveToFirst())
			{
				this.setInternalID(query.getLong("rowid"));
				this.setResourceID(resourceID);
				// This lookup reads description too, so a later save keeps that column.
				this.setGroupID(query.getString("groupID"));
				this.setChargeOutRate(query.getFloat("chargeOutRate"));
				this.setTaxRate(query.getFloat("taxRate"));
				this.setOrderIndex(query.getInt("orderIndex"));
				this.setDescription(query.getString("description"));
			}
		}
		query.close();
	}
	
	/**
	 * Null strings become explicit SQL NULLs rather than being skipped, so an update clears those
	 * columns; the three numeric fields are always written.
	 */
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		if (getResourceID() == null)
			cv.putNull("resourceID");
		else
			cv.put("resourceID", getResourceID());
		
		if (getGroupID() == null)
			cv.putNull("groupID");
		else
			cv.put("groupID", getGroupID());
		
		if (getDescription() == null)
			cv.putNull("description");
		else
			cv.put("description", getDescription());
		
		cv.put("chargeOutRate", getChargeOutRate());
		cv.put("taxRate", getTaxRate());
		cv.put("orderIndex", getOrderIndex());
		
		return (cv);
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Nothing here reacts to the boolean that updateRow returns.
		if (!da.updateRow("ResourceTable", this.getInternalID(), this.createContentValues())){}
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

	public String getGroupID() 
	{
		return groupID;
	}

	public void setGroupID(String groupID) 
	{
		this.groupID = groupID;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public float getChargeOutRate() 
	{
		return chargeOutRate;
	}

	public void setChargeOutRate(float chargeOutRate) 
	{
		this.chargeOutRate = chargeOutRate;
	}

	public float getTaxRate() 
	{
		return taxRate;
	}

	public void setTaxRate(float taxRate) 
	{
		this.taxRate = taxRate;
	}

	public int getOrderIndex() 
	{
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) 
	{
		this.orderIndex = orderIndex;
	}
}
