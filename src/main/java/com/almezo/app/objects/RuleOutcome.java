/*
 * Maps RuleOutcomeTable rows to outcome objects and back. The key column is oPK rather than rowid.
 * It is read into internalID both from a caller's cursor row and from a lookup by oID, and save
 * uses it to update that same row. createContentValues writes oID, outcomeType, both
 * additionalData columns and periodSecs, but not the key.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class RuleOutcome 
{
	private static final String 	tag = "RuleOutcome Object";
		
	private long					internalID;
	private String					oID;
	private String					outcomeType;
	private String					additionalData;
	private String					additionalData2;
	private int						periodSecs;
	
	public RuleOutcome()
	{
		super();
	}
	
	/**
	 * Reads the current row without moving or closing the cursor; a null cursor or one past the
	 * last row leaves internalID 0, the strings null and periodSecs 0.
	 */
	public RuleOutcome(Cursor query) 
	{
		if (query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("oPK"));
			this.setoID(query.getString("oID"));
			this.setOutcomeType(query.getString("outcomeType"));
			this.setAdditionalData(query.getString("additionalData"));
			this.setAdditionalData2(query.getString("additionalData2"));
			this.setPeriodSecs(query.getInt("periodSecs"));
		}
	}//end of constructor RuleOutcome
	
	public RuleOutcome(String oID) 
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Single quotes are doubled so the id stays one literal; when several rows share the oID,
		// only the first one after moveToFirst is used, and the cursor is closed either way.
		Cursor query = da.query("RuleOutcomeTable", "oID == '" + String.valueOf(oID).replace("'", "''") + "'");
		if (query.getCount() > 0)
		{
			if (query.moveToFirst())
			{
				this.setInternalID(query.getLong("oPK"));
				this.setoID(oID);
				this.setOutcomeType(query.getString("outcomeType"));
				this.setAdditionalData(query.getString("additionalData"));
				this.setAdditionalData2(query.getString("additionalData2"));
				this.setPeriodSecs(query.getInt("periodSecs"));
			}
		}
		query.close();
	}
	
	/**
	 * Null strings become explicit SQL NULLs so an update clears them; periodSecs is always
	 * written, as 0 when never set.
	 */
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		if (getoID() == null)
			cv.putNull("oID");
		else
			cv.put("oID", getoID());
		
		if (getOutcomeType() == null)
			cv.putNull("outcomeType");
		else
			cv.put("outcomeType", getOutcomeType());
		
		if (getAdditionalData() == null)
			cv.putNull("additionalData");
		else
			cv.put("additionalData", getAdditionalData());
		
		if (getAdditionalData2() == null)
			cv.putNull("additionalData2");
		else
			cv.put("additionalData2", getAdditionalData2());
		
		cv.put("periodSecs", getPeriodSecs());
		
		return (cv);
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Updates the row whose oPK was read into internalID; nothing here reacts to the boolean
		// that updateRow returns.
		if (!da.updateRow("RuleOutcomeTable", this.getInternalID(), this.createContentValues())){}
	}
	
	public long getInternalID() 
	{
		return internalID;
	}

	public void setInternalID(long internalID) 
	{
		this.internalID = internalID;
	}

	public String getoID() 
	{
		return oID;
	}

	public void setoID(String oID) 
	{
		this.oID = oID;
	}

	public String getOutcomeType() 
	{
		return outcomeType;
	}

	public void setOutcomeType(String outcomeType) 
	{
		this.outcomeType = outcomeType;
	}

	public String getAdditionalData() 
	{
		return additionalData;
	}

	public void setAdditionalData(String additionalData) 
	{
		this.additionalData = additionalData;
	}

	public String getAdditionalData2() 
	{
		return additionalData2;
	}

	public void setAdditionalData2(String additionalData2) 
	{
		this.additionalData2 = additionalData2;
	}

	public int getPeriodSecs() {
		return periodSecs;
	}

	public void setPeriodSecs(int periodSecs) {
		this.periodSecs = periodSecs;
	}
}
