/*
 * Maps one MessageHistory table row to an object and back. Each of the three filled constructors
 * copies message, messageID and a parsed timestamp through the setters. It reads them either from
 * a row the caller's cursor already points at, or from a row it looks up itself by internal id or
 * by messageID. createContentValues turns the fields back into column values, formatting the
 * timestamp with the same pattern used for parsing, and save writes them to the row keyed by
 * internalID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MessageHistory 
{
	private static final String 	tag = "MessageHistory Object";
	
	private long					internalID;
	private String					message;
	private Date					timestamp;
	private String					messageID;
	/**
	 * Each instance builds its own formatter in every constructor, so parsing in the constructors
	 * and formatting in createContentValues both use the "yyyy-MM-dd HH:mm:ss" pattern.
	 */
	private SimpleDateFormat		formatter;
	
	public MessageHistory()
	{
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	public MessageHistory(long internalID)
	{
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DatabaseAssistant da = new DatabaseAssistant();
		// Looks the row up by internal id; if nothing comes back, every field keeps its default
		// (internalID 0, nulls), but the cursor is still closed below.
		Cursor query = da.query("MessageHistory", internalID);
		if (query.getCount() > 0)
		{
			if (query.moveToFirst())
			{
				this.setInternalID(internalID);
				this.setMessage(SharedInstance.decodeString(query.getString("message")));
				this.setMessageID(query.getString("messageID"));
				
				Calendar cal = Calendar.getInstance();
				String date = query.getString("timestamp");
				try
				{
					// A null or malformed timestamp column makes parse throw, and the catch puts
					// in the current time instead, so timestamp is set whenever a row was read.
					cal.setTimeInMillis(formatter.parse(date).getTime());
				}
			    catch (Exception e)
			    {
			    	cal.setTimeInMillis((new Date()).getTime());
			    }
				this.setTimestamp(cal.getTime());
			}
		}
		query.close();
	}
	
	/**
	 * Reads the row the cursor is on without moving or closing it, so the caller positions and
	 * closes the cursor; a null cursor or one past the last row leaves the defaults.
	 */
	public MessageHistory(Cursor query) 
	{
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("messagePK"));
			this.setMessage(SharedInstance.decodeString(query.getString("message")));
			this.setMessageID(query.getString("messageID"));
			
			String date = query.getString("timestamp");
			Calendar cal = Calendar.getInstance();
			try
			{
				cal.setTimeInMillis(formatter.parse(date).getTime());
			}
		    catch (Exception e)
		    {
		    	cal.setTimeInMillis((new Date()).getTime());
		    }
			this.setTimestamp(cal.getTime());
		}
	}
	
	public MessageHistory(String messageID)
	{
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DatabaseAssistant da = new DatabaseAssistant();
		// Doubling single quotes keeps the id inside one SQL literal, so it's becomes 'it''s';
		// String.valueOf turns a null id into the text "null".
		Cursor query = da.query("MessageHistory", "messageID == '" + String.valueOf(messageID).replace("'", "''") + "'");
		if (query.getCount() > 0)
		{
			if (query.moveToFirst())
			{
				this.setInternalID(query.getLong("messagePK"));
				this.setMessage(SharedInstance.decodeString(query.getString("message")));
				this.setMessageID(messageID);
				
				Calendar cal = Calendar.getInstance();
				String date = query.getString("timestamp");
				try
				{
					cal.setTimeInMillis(formatter.parse(date).getTime());
				}
			    catch (Exception e)
			    {
			    	cal.setTimeInMillis((new Date()).getTime());
			    }
				this.setTimestamp(cal.getTime());
			}
		}
		query.close();
	}
	
	/**
	 * internalID is left out because save passes it separately as the row key; null fields become
	 * explicit SQL NULLs, and message goes out as held while the constructors pass the stored
	 * column through SharedInstance.decodeString.
	 */
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		if (getMessage() == null)
			cv.putNull("message");
		else
			cv.put("message", getMessage());
		
		if (getTimestamp() == null)
			cv.putNull("timestamp");
		else
			cv.put("timestamp", formatter.format(getTimestamp()));
		
		if (getMessageID() == null)
			cv.putNull("messageID");
		else
			cv.put("messageID", getMessageID());
		
		return (cv);
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		// Updates the row whose key is internalID; nothing here reacts to the boolean that
		// updateRow returns.
		if (!da.updateRow("MessageHistory", this.getInternalID(), this.createContentValues())){}
	}
	
	public long getInternalID() 
	{
		return internalID;
	}

	public void setInternalID(long internalID) 
	{
		this.internalID = internalID;
	}

	public String getMessage() 
	{
		return message;
	}

	public void setMessage(String message) 
	{
		this.message = message;
	}

	public Date getTimestamp() 
	{
		return timestamp;
	}

	public void setTimestamp(Date timestamp) 
	{
		this.timestamp = timestamp;
	}

	public String getMessageID() 
	{
		return messageID;
	}

	public void setMessageID(String messageID) 
	{
		this.messageID = messageID;
	}	
}
