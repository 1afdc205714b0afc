/*
 * Adds a quantity to Resource so that a resource used on a job can be stored in JobResourceTable.
 * The Cursor constructor reads the row's id, resource id, rates, quantity, description and
 * groupID. createContentValues writes back resourceID, description, both rates and quantity.
 * groupID and internalID are not among the written columns; internalID instead keys the update in
 * save.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class JobResource extends Resource
{
	
	private static final String tag = "JobResource Object";
	
	private float quantity;
	
	public JobResource(){}
	
	public JobResource(Cursor query)
	{
		// Reads the current row without moving or closing the cursor; a null or exhausted cursor
		// leaves every field at its default.
		if(query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("rowid"));
			this.setResourceID(query.getString("resourceID"));
			this.setChargeOutRate(query.getFloat("chargeOutRate"));
			this.setTaxRate(query.getFloat("taxRate"));
			this.setQuantity(query.getFloat("quantity"));
			this.setDescription(query.getString("description"));
			this.setGroupID(query.getString("groupID"));
		}
	}
	
	@Override
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		if(this.getResourceID() == null)
		{
			cv.putNull("resourceID");
		}
		else
		{
			cv.put("resourceID", this.getResourceID());
		}
		
		if(this.getDescription() == null)
		{
			cv.putNull("description");
		}
		else
		{
			cv.put("description", this.getDescription());
		}
		
		// The numeric fields are always written, so unset rates or quantity store 0.
		cv.put("chargeOutRate", this.getChargeOutRate());
		cv.put("taxRate", this.getTaxRate());
		cv.put("quantity", this.getQuantity());
		return cv;
	}
	
	@Override
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		if(!da.updateRow("JobResourceTable", this.getInternalID(), this.createContentValues()))
		{
		}
	}
	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}
}
