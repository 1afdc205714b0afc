/*
 * Reads reject reasons from RejectReasonTable into the fields kept by Reason, either from a row
 * the caller's cursor points at or from a lookup by reasonID, and writes changes back to that
 * table through save.
 */
package com.almezo.app.objects;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class RejectReason extends Reason 
{
	private static final String 	tag = "RejectReason Object";
	
	public RejectReason()
	{
		super();
	}
	
	public RejectReason(Cursor query) 
	{
		if (query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("rowid"));
			this.setReasonID(query.getString("reasonID"));
			this.setDescription(query.getString("description"));
			this.setOrderIndex(query.getInt("orderIndex"));
		}
	}//end of constructor RejectReason
	
	public RejectReason(String reasonID) 
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Single quotes are doubled so the id stays one literal; if no row matches, internalID
		// stays 0, and a later save passes 0 as the row key.
		Cursor query = da.query("RejectReasonTable", "reasonID == '" + String.valueOf(reasonID).replace("'", "''") + "'");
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
		// Updates the row whose rowid was read into internalID.
		if (!da.updateRow("RejectReasonTable", this.getInternalID(), this.createContentValues())){}
	}
}
