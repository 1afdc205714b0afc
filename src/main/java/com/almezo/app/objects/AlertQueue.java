/*
 * Maps one AlertQueue table row to an object and back: a constructor loads it by key or from a
 * caller-positioned cursor, createContentValues turns the fields into column values, and save
 * writes them over the row whose key is internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class AlertQueue
{
	private static final String tag = "AlertQueue Object";
	
	private long internalID;
	private String ruleID;
	private String message;
	private boolean shown;
	

	//  *************************************
//  				Constructors
//  *************************************
	
	public AlertQueue()
	{
		
	}
	
	/**
	 * Loads the row with this key; if no row comes back, every field keeps its default (internalID
	 * 0, null strings, shown false). The cursor is closed in both cases.
	 */
	public AlertQueue(long pk)
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("AlertQueue", pk);
		
		if(query.getCount() > 0 && query.moveToFirst())
		{
			setInternalID(pk);
			setRuleID(query.getString("ruleID"));
			setMessage(query.getString("message"));
			// Only the value 1 counts as shown; 0 or any other number, say 2, gives false.
			int shown = query.getInt("hasShown");
			if(shown == 1)
				setShown(true);
			else
				setShown(false);
		}
		query.close();
	}
	

	/**
	 * Reads the row the cursor is on now without moving or closing it, so the caller keeps
	 * ownership of the cursor and must position it; a null or exhausted cursor leaves the
	 * defaults.
	 */
	public AlertQueue(Cursor query)
	{
		if(query != null && !query.isAfterLast())
		{
			setInternalID(query.getLong("rowid"));
			setRuleID(query.getString("ruleID"));
			setMessage(query.getString("message"));
			int shown = query.getInt("hasShown");
			if(shown == 1)
				setShown(true);
			else
				setShown(false);
		}
	}


	
//  *************************************
//  				Methods
//  *************************************
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		
		if(getRuleID() == null)
			cv.putNull("ruleID");
		else
			cv.put("ruleID", getRuleID());
		
		if(getMessage() == null)
			cv.putNull("message");
		else
			cv.put("message", getMessage());
		
		// Written as 1 or 0, matching what the constructors read back.
		cv.put("hasShown", isShown() ? 1 : 0);
		
		
		return cv;
	}

	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		da.updateRow("AlertQueue", getInternalID(), createContentValues());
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
	 * @return the ruleID
	 */
	public String getRuleID() {
		return ruleID;
	}

	/**
	 * @param ruleID the ruleID to set
	 */
	public void setRuleID(String ruleID) {
		this.ruleID = ruleID;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isShown() {
		return shown;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	
}
