package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

import java.util.ArrayList;

/**
 * Customer of a job, stored in CustomerTable and keyed by pk.
 */
public class Customer
{
	private long internalID;
	private String pk;
	private String name;
	private String type;
	private String description;
	/**
	 * Starts empty and never becomes null (see setAttributes).
	 */
	private ArrayList<CustomerAttribute> attributes = new ArrayList<CustomerAttribute>();
	
	public Customer(){}
	
	/**
	 * Loads the CustomerTable row with this pk. With a null pk or no row the fields keep their
	 * defaults, so the object can still be used.
	 */
	public Customer(String customerPK)
	{
		this.setPk(customerPK);
		if(customerPK != null)
		{
			DatabaseAssistant da = new DatabaseAssistant();
			// rowid is selected by name because SELECT * doesn't include it.
			Cursor query = da.rawQuery("SELECT rowid, * FROM CustomerTable WHERE pk = ?", new String[]{customerPK});
			if(query.getCount() > 0 && query.moveToFirst())
			{
				this.setInternalID(query.getLong("rowid"));
				this.setName(query.getString("customerName"));
				this.setType(query.getString("customerType"));
				this.setDescription(query.getString("ctDescription"));
			}
			query.close();
		}
	}
	
	public ContentValues createContentValues()
	{
		// Attributes are not part of these values; they are stored in CustomerAttributeTable.
		ContentValues cv = new ContentValues();
		
		if(this.getDescription() == null)
		{
			cv.putNull("ctDescription");
		}
		else
		{
			cv.put("ctDescription", this.getDescription());
		}
		
		if(this.getName() == null)
		{
			cv.putNull("customerName");
		}
		else
		{
			cv.put("customerName", this.getName());
		}
		
		if(this.getPk() == null)
		{
			cv.putNull("pk");
		}
		else
		{
			cv.put("pk", this.getPk());
		}
		
		if(this.getType() == null)
		{
			cv.putNull("customerType");
		}
		else
		{
			cv.put("customerType", this.getType());
		}
		
		return cv;
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Updates by rowid in CustomerTable; a failed update is ignored.
		if(!da.updateRow("CustomerTable", this.getInternalID(), this.createContentValues()))
		{
		}
	}
	
	public long getInternalID() {
		return internalID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public String getPk() {
		return pk;
	}

	/**
	 * The pk is also the customerID of every attribute, whichever of PK and Attributes is parsed
	 * first.
	 */
	public void setPk(String pk) {
		this.pk = pk;
		// Attributes added later through getAttributes().add don't get the pk until setPk or
		// setAttributes runs again.
		for(CustomerAttribute attribute : attributes)
		{
			attribute.setCustomerID(pk);
		}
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

	public ArrayList<CustomerAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * A null list is kept as an empty one, so getAttributes never returns null.
	 */
	public void setAttributes(ArrayList<CustomerAttribute> attributes) {
		this.attributes = (attributes == null) ? new ArrayList<CustomerAttribute>() : attributes;
		// The current pk is copied onto the new list. A null pk is copied too, which clears each
		// attribute's customerID.
		this.setPk(this.pk);
	}
}
