/*
 * Offers three constructors: one empty, one that loads by rowid, and one that reads a cursor the
 * caller has already positioned. Both loading constructors go through load, which maps the columns
 * to fields. createContentValues maps the fields back and leaves internalID out.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

/**
 * Attribute of a customer, stored in CustomerAttributeTable; customerID holds the customer's pk.
 */
public class CustomerAttribute extends Attribute
{
	private String customerID;
	/**
	 * The rowid of the CustomerAttributeTable row, kept apart from customerID.
	 */
	private long internalID;
	
	public CustomerAttribute(){}
	
	/**
	 * Loads the row with this id from CustomerAttributeTable; if there is none, every field keeps
	 * its default and internalID stays 0.
	 */
	public CustomerAttribute(long id)
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("CustomerAttributeTable", id);
		if(query.getCount() > 0 && query.moveToFirst())
		{
			this.load(query);
			// internalID comes from the id argument, not from a column.
			this.setInternalID(id);
		}
		query.close();
	}
	
	public CustomerAttribute(Cursor query)
	{
		// The cursor is not moved here; it must already sit on a row and include a rowid column. A
		// null cursor, or one past its end, leaves every field at its default.
		if(query != null && !query.isAfterLast())
		{
			this.load(query);
			this.setInternalID(query.getLong("rowid"));
		}
	}
	
	private void load(Cursor query)
	{
		this.setCustomerID(query.getString("customerID"));
		this.setName(query.getString("attribName"));
		this.setOrderIndex(query.getInt("orderIndex"));
		this.setRequired(query.getBoolean("required"));
		this.setTypeID(query.getString("typeID"));
		this.setValue(query.getString("attribValue"));
	}
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		
		if(this.getCustomerID() == null)
		{
			cv.putNull("customerID");
		}
		else
		{
			cv.put("customerID", this.getCustomerID());
		}
		
		if(this.getName() == null)
		{
			cv.putNull("attribName");
		}
		else
		{
			cv.put("attribName", this.getName());
		}
		
		// orderIndex is always written, as 0 when it was never set.
		cv.put("orderIndex", this.getOrderIndex());
		
		// required is stored as the integer 1 or 0.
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
			cv.putNull("attribValue");
		}
		else
		{
			cv.put("attribValue", this.getValue());
		}
		
		return cv;
	}
	
	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public long getInternalID() {
		return internalID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}
}
