/*
 * Represents one row of MessageQueue, keyed by the messagePK column. The Cursor constructor reads
 * the row, converts destination through Server, parses the two dates with the shared formatter,
 * then derives type and domain from the message XML. createContentValues writes the stored columns
 * back, and save() updates the row by internalID. Type and domain are never stored; they are
 * recomputed from the message text on each load.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.enumerations.Server;
import com.almezo.helpers.Cursor;
import com.almezo.util.AlmezoXml;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Message {

	private static final String tag = "Message Object";

	private long internalID;
	private int sendStatus;
	private String message;
	private Server destination;
	private int retryNumber;
	private int retryPeriod;
	private String failureReason;
	private String serialNumber;
	private Date sendTime;
	private Date timestamp;
	
	private String type;
	private String domain;

	/**
	 * Parsing and formatting share this pattern, so sendTime and timeStamp read back equal at
	 * whole-second precision; SimpleDateFormat is not thread-safe.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public Message() {

	}

	/**
	 * Reads the current cursor row without moving or closing it; on a null or exhausted cursor
	 * every field keeps its default.
	 */
	public Message(Cursor query) {
		if (query != null && !query.isAfterLast()) {
			setInternalID(query.getLong("messagePK"));
			setSendStatus(query.getInt("sendStatus"));
			setMessage(query.getString("message"));
			// Server.serverForInt turns the integer column into a Server value, and
			// createContentValues reverses it with Server.getServerInt.
			setDestination(Server.serverForInt(query.getInt("destination")));
			setRetryNumber(query.getInt("retryNumber"));
			setRetryPeriod(query.getInt("retryPeriod"));

			setFailureReason(query.getString("failureReason"));
			setSerialNumber(query.getString("serialNumber"));

			Calendar cal = Calendar.getInstance();
			String date = query.getString("sendTime");
			// Null or empty text sets the time to null, while text that fails to parse becomes the
			// current time.
			if (date != null && !date.equals("")) {
				try {
					cal.setTimeInMillis(formatter.parse(date).getTime());
				} catch (Exception ex) {
					cal.setTimeInMillis(new Date().getTime());
				}
				setSendTime(cal.getTime());
			} else {
				setSendTime(null);
			}

			date = query.getString("timeStamp");
			if (date != null && !date.equals("")) {
				try {
					cal.setTimeInMillis(formatter.parse(date).getTime());
				} catch (Exception ex) {
					cal.setTimeInMillis(new Date().getTime());
				}
				setTimestamp(cal.getTime());
			} else {
				setTimestamp(null);
			}

			// Type and domain come from the MessageType and MessageDomain elements of the message
			// text, so message must be set before these two calls.
			setType(AlmezoXml.extractElementFromXml("MessageType", getMessage()));
			setDomain(AlmezoXml.extractElementFromXml("MessageDomain", getMessage()));
		}
	}

	/**
	 * Every stored column is written, with null strings and dates as SQL NULL; messagePK, type and
	 * domain are left out.
	 */
	public ContentValues createContentValues() {
	
		ContentValues cv = new ContentValues();

		cv.put("sendStatus", getSendStatus());

		if (getMessage() == null) {
			cv.putNull("message");
		} else {
			cv.put("message", getMessage());
		}

		cv.put("destination", Server.getServerInt(getDestination()));
		cv.put("retryNumber", getRetryNumber());
		cv.put("retryPeriod", getRetryPeriod());

		if (getFailureReason() == null) {
			cv.putNull("failureReason");
		} else {
			cv.put("failureReason", getFailureReason());
		}

		if (getSerialNumber() == null) {
			cv.putNull("serialNumber");
		} else {
			cv.put("serialNumber", getSerialNumber());
		}

		if (getSendTime() == null) {
			cv.putNull("sendTime");
		} else {
			cv.put("sendTime", formatter.format(getSendTime()));
		}

		if (getTimestamp() == null) {
			cv.putNull("timeStamp");
		} else {
			cv.put("timeStamp", formatter.format(getTimestamp()));
		}

		return cv;
	}

	/**
	 * Updates the MessageQueue row named by internalID; no row is inserted and no result is
	 * returned.
	 */
	public void save() {
		DatabaseAssistant da = new DatabaseAssistant();
		if (!da.updateRow("MessageQueue", getInternalID(), createContentValues())) {
		}
	}

	public long getInternalID() {
		return internalID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Server getDestination() {
		return destination;
	}

	public void setDestination(Server destination) {
		this.destination = destination;
	}

	public int getRetryNumber() {
		return retryNumber;
	}

	public void setRetryNumber(int retryNumber) {
		this.retryNumber = retryNumber;
	}

	public int getRetryPeriod() {
		return retryPeriod;
	}

	public void setRetryPeriod(int retryPeriod) {
		this.retryPeriod = retryPeriod;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}

}
