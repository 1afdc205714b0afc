/*
 * Reads on-hold reasons from OnHoldReasonTable into the fields kept by Reason, either from the row
 * a caller's cursor points at or from a lookup by reasonID, and writes changes back to that table
 * through save.
 */
package com.almezo.app.objects;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class OnHoldReason extends Reason 
{
	private static final String 	tag = "OnHoldReason Object";

	public OnHoldReason()
	{
		super();
	}
	
	/**
	 * Uses the current cursor row and leaves positioning and closing to the caller.
	 */
	public OnHoldReason(Cursor query) 
	{
		if (query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("rowid"));
			this.setReasonID(query.getString("reasonID"));
			this.setDescription(query.getString("description"));
			this.setOrderIndex(query.getInt("orderIndex"));
		}
	}//end of constructor OnHoldReason
	
	public OnHoldReason(String reasonID) 
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("OnHoldReasonTable", "reasonID == '" + String.valueOf(reasonID).replace("'", "''") + "'");
		if (query.getCount() > 0)
		{
			if (query.moveToFirst())
			{
				this.setInternalID(query.getLong("rowid"));
				this.setReasonID(reasonID);
				this.setDescription(query.getString("description"));
				this.setOrderIndex(query.getInt("orderIndex"));
			}
		}
		query.close();
	}

	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Replaces the empty Reason.save and updates the OnHoldReasonTable row whose rowid was
		// read into internalID.
		if (!da.updateRow("OnHoldReasonTable", this.getInternalID(), this.createContentValues())){}
	}
}
