package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class CannedNote
{
	private static final String tag = "CannedNote Object";
	
	private long internalID;
	/**
	 * @return the tag
	 */
	public static String getTag() {
		return tag;
	}

	private float chargeOutRate;
	private String groupID;
	private int orderIndex;
	private String resourceID;
	private String description;
	private float taxRate;

//  *************************************
//  				Constructors
//  *************************************
	
	public CannedNote()
	{
		
	}
	
	/**
	 * To create an Canned Note object from its row in the db
	 * @param id
	 */
	public CannedNote(long id)
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("CannedNotes", id);
		
		if(query.getCount() > 0 && query.moveToFirst())
		{
			setInternalID(id);
			setChargeOutRate(query.getFloat("chargeOutRate"));
			setGroupID(query.getString("groupID"));
			setOrderIndex(query.getInt("orderIndex"));
			setResourceID(query.getString("resourceID"));
			// The description lives in the rtDescription column, and createContentValues writes it
			// back under the same name.
			setDescription(query.getString("rtDescription"));
			setTaxRate(query.getFloat("taxRate"));
		}
		query.close();
		
	}
	
	
	/**
	 * This can create a canned note object from a db query of type: cursor
	 * @param query
	 */
	public CannedNote(Cursor query)
	{
		if(query != null && !query.isAfterLast())
		{
			setInternalID(query.getLong("rowid"));
			setChargeOutRate(query.getFloat("chargeOutRate"));
			setGroupID(query.getString("groupID"));
			setOrderIndex(query.getInt("orderIndex"));
			setResourceID(query.getString("resourceID"));
			setDescription(query.getString("rtDescription"));
			setTaxRate(query.getFloat("taxRate"));
		}
	}


	/**
	 * To create an CannedNote object, this can create one from a resource object
	 * @param resource
	 */
	public CannedNote(Resource resource)
	{
		if(resource != null)
		{
			setChargeOutRate(resource.getChargeOutRate());
			setGroupID(resource.getGroupID());
			setOrderIndex(resource.getOrderIndex());
			setResourceID(resource.getResourceID());
			setDescription(resource.getDescription());
			setTaxRate(resource.getTaxRate());
		}
	}
	
//  *************************************
//  				Methods
//  *************************************
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		
		// The numeric fields are always written, so a default of 0 overwrites the stored value on
		// save.
		cv.put("chargeOutRate", getChargeOutRate());
		
		if(getGroupID() == null)
			cv.putNull("groupID");
		else
			cv.put("groupID", getGroupID());
		
		cv.put("orderIndex", getOrderIndex());
		
		if(getResourceID() == null)
			cv.putNull("resourceID");
		else
			cv.put("resourceID", getResourceID());
		
		if(getDescription() == null)
			cv.putNull("rtDescription");
		else
			cv.put("rtDescription", getDescription());
		
		cv.put("taxRate", getTaxRate());
		
		return cv;
	}

	
	/**
	 * Updates the row with id internalID and never inserts. A note built from a Resource has id 0,
	 * so save will not create a row for it.
	 */
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		da.updateRow("CannedNotes", getInternalID(), createContentValues());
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
	 * @return the chargeOutRate
	 */
	public float getChargeOutRate() {
		return chargeOutRate;
	}

	/**
	 * @param chargeOutRate the chargeOutRate to set
	 */
	public void setChargeOutRate(float chargeOutRate) {
		this.chargeOutRate = chargeOutRate;
	}

	/**
	 * @return the groupID
	 */
	public String getGroupID() {
		return groupID;
	}

	/**
	 * @param groupID the groupID to set
	 */
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	/**
	 * @return the orderIndex
	 */
	public int getOrderIndex() {
		return orderIndex;
	}

	/**
	 * @param orderIndex the orderIndex to set
	 */
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	/**
	 * @return the resourceID
	 */
	public String getResourceID() {
		return resourceID;
	}

	/**
	 * @param resourceID the resourceID to set
	 */
	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the taxRate
	 */
	public float getTaxRate() {
		return taxRate;
	}

	/**
	 * @param taxRate the taxRate to set
	 */
	public void setTaxRate(float taxRate) {
		this.taxRate = taxRate;
	}

}
