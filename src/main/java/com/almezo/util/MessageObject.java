/*
 * Holds one queued outgoing message together with its destination server, failure reason, serial
 * number and the MessageType and MessageDomain elements read from its XML body. Instances come
 * from an empty constructor, a copy constructor, a lookup by primary key in MessageQueue, or the
 * current row of a cursor that is already positioned. The database constructors turn null
 * failureReason, serialNumber, type and domain values into empty strings and leave messageSendTime
 * null.
 */
package com.almezo.util;

import android.database.Cursor;

import com.almezo.app.Almezo;
import com.almezo.enumerations.Server;

import java.util.Date;

public class MessageObject {
	public String message;
	public String pk;
	public Server destination;
	public String failureReason;
	public String serialNumber;
	public String messageType;
	public String messageDomain;
	public Date messageSendTime;
	
	// empty constructor
	public MessageObject() {
		this.message = null;
		this.pk = null;
		this.destination = null;
		this.failureReason = null;
		this.serialNumber = null;
		this.messageType = null;
		this.messageDomain = null;
		this.messageSendTime = null;
	}
	
	// copy constructor
	public MessageObject(MessageObject o) {
		this.message = o.message;
		this.pk = o.pk;
		this.destination = o.destination;
		this.failureReason = o.failureReason;
		this.serialNumber = o.serialNumber;
		// Type and domain are extracted again from the copied message text, not copied from o, so
		// values set directly on o's fields are not carried over.
		this.messageType = AlmezoXml.extractElementFromXml("MessageType", this.message);
		this.messageDomain = AlmezoXml.extractElementFromXml("MessageDomain", this.message);
		this.messageSendTime = o.messageSendTime;
		
		// An empty serial number and the literal text (null) both become a real null.
		if ("".equals(this.serialNumber) || "(null)".equals(this.serialNumber)) this.serialNumber = null;
	}
	
	// DB constructor
	public MessageObject(String _pk) {
		// If no row matches, every field other than pk keeps its default null.
		this.pk = _pk;
		
		String query = "SELECT * FROM MessageQueue where messagePK = ?";
		Cursor cursor = Almezo.getDb().rawQuery(query, new String[] { _pk });
		
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			this.message = cursor.getString(cursor.getColumnIndex("message"));
			// The destination column is parsed as an integer; a null or non-numeric value throws
			// NumberFormatException.
			this.destination = Server.serverForInt(Integer.parseInt(cursor.getString(cursor.getColumnIndex("destination"))));
			this.failureReason = cursor.getString(cursor.getColumnIndex("failureReason")) != null ? cursor.getString(cursor.getColumnIndex("failureReason")) : "";
			this.serialNumber = cursor.getString(cursor.getColumnIndex("serialNumber")) != null ? cursor.getString(cursor.getColumnIndex("serialNumber")) : "";
			this.messageType = AlmezoXml.extractElementFromXml("MessageType", this.message) != null ? AlmezoXml.extractElementFromXml("MessageType", this.message) : "";
			this.messageDomain = AlmezoXml.extractElementFromXml("MessageDomain", this.message) != null ? AlmezoXml.extractElementFromXml("MessageDomain", this.message) : "";
			this.messageSendTime = null;
			
			cursor.close();
		}
		
		// This turns the empty-string default for serialNumber back into null, which the cursor
		// constructor does not do.
		if ("".equals(this.serialNumber) || "(null)".equals(this.serialNumber)) this.serialNumber = null;
	}
	
	// DB Cursor Constructor
	public MessageObject(Cursor cursor) {
		// Reads whichever row the cursor is on; the caller moves and closes the cursor, and an
		// empty serialNumber stays empty here.
		this.pk = cursor.getString(cursor.getColumnIndex("messagePK"));
		this.message = cursor.getString(cursor.getColumnIndex("message"));
		int dest = Integer.parseInt(cursor.getString(cursor.getColumnIndex("destination")));
		this.destination = Server.serverForInt(dest);
		this.failureReason = cursor.getString(cursor.getColumnIndex("failureReason")) != null ? cursor.getString(cursor.getColumnIndex("failureReason")) : "";
		this.serialNumber = cursor.getString(cursor.getColumnIndex("serialNumber")) != null ? cursor.getString(cursor.getColumnIndex("serialNumber")) : "";
		this.messageType = AlmezoXml.extractElementFromXml("MessageType", this.message) != null ? AlmezoXml.extractElementFromXml("MessageType", this.message) : "";
		this.messageDomain = AlmezoXml.extractElementFromXml("MessageDomain", this.message) != null ? AlmezoXml.extractElementFromXml("MessageDomain", this.message) : "";
		this.messageSendTime = null;
	}
}
