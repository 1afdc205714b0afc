/*
 * Holds one job type row and converts it between JobTypeTable columns and typed fields. Three
 * constructors load the same columns: by the long id passed, by the jobTypeID text, or from a
 * cursor the caller has already positioned. createContentValues writes the fields back under the
 * same column names and date pattern, and save() sends those values for the row named by
 * internalID. Dates are stored as text in the formatter pattern and flags as 1 or 0. The geofence
 * list lives only in memory: no method here reads it from or writes it to the database.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class JobType {
	private static final String tag = "JobType Object";
	
	/**
	 * Row identifier that save() uses to pick the row to update. It is set from the long argument
	 * or the rowid column, and stays 0 after the no-argument constructor.
	 */
	private long internalID;
	
	private String typeID;
	private String description;
	private Date startDateTime;
	private Date endDateTime;
	private boolean commentRequired;
	private String resourceGroupIDs;
	private String jtrgRules;
	private String jtrgQuantities;
	private boolean allowJobAccept;
	private boolean allowJobReject;
	private boolean allowJobEnroute;
	private boolean allowJobStart;
	private boolean allowJobOnHold;
	private boolean allowJobPresignoff;
	private boolean allowJobComplete;
	
	/**
	 * The no-argument constructor sets this to an empty list, and the String constructor does so
	 * when a row is found. Otherwise it stays null until setGeofences is called.
	 */
	private ArrayList<JobTypeGeofence> geofences;

	
	/**
	 * The same pattern parses stored dates and formats them in createContentValues, so a saved
	 * date reads back equal but with milliseconds dropped. SimpleDateFormat is not thread-safe, so
	 * one JobType should not be used from several threads at once.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Builds an empty job type to fill through setters; internalID stays 0 and every flag is
	 * false.
	 */
	public JobType() {
		this.setGeofences(new ArrayList<JobTypeGeofence>());
	}
	
	/**
	 * Loads the row for the id passed. If the query returns no row, every field keeps its default
	 * and getTypeID() returns null, which lets a caller detect the miss. The cursor is closed in
	 * both cases.
	 */
	public JobType(long id) {
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("JobTypeTable", id);
		if (query.getCount() > 0 && query.moveToFirst()) {
			setInternalID(id);
			
			setTypeID(query.getString("jobTypeID"));
			setDescription(query.getString("description"));
			
			Calendar cal = Calendar.getInstance();
			String date = query.getString("startDateTime");
			// Null or empty text leaves the date null. Text that fails to parse is replaced by the
			// current time rather than dropped, so a bad stored value comes back as now.
			if (date != null && !date.equals("")) {
				try {
					cal.setTimeInMillis(formatter.parse(date).getTime());
				} catch (Exception ex) {
					cal.setTimeInMillis(new Date().getTime());
				}
				setStartDateTime(cal.getTime());
			}
			
			date = query.getString("endDateTime");
			if (date != null && !date.equals("")) {
				try {
					// The same Calendar is reused, but setTimeInMillis resets it fully, so nothing
					// carries over from the start date.
					cal.setTimeInMillis(formatter.parse(date).getTime());
				} catch (Exception ex) {
					cal.setTimeInMillis(new Date().getTime());
				}
				setEndDateTime(cal.getTime());
			}
			
			// These flags are the columns that createContentValues stores as 1 or 0.
			setCommentRequired(query.getBoolean("commentRequired"));
			
			setResourceGroupIDs(query.getString("resourceGroupIDs"));
			
			setJtrgRules(query.getString("jtrgRules"));
			setJtrgQuantities(query.getString("jtrgQuantities"));
			
			setAllowJobAccept(query.getBoolean("allowJobAccept"));
			setAllowJobReject(query.getBoolean("allowJobReject"));
			setAllowJobEnroute(query.getBoolean("allowJobEnroute"));
			setAllowJobStart(query.getBoolean("allowJobStart"));
			setAllowJobOnHold(query.getBoolean("allowJobOnHold"));
			setAllowJobPresignoff(query.getBoolean("allowJobPresignoff"));
			setAllowJobComplete(query.getBoolean("allowJobComplete"));
			
			
		}
		query.close();
	}
	
	/**
	 * Looks up by the jobTypeID column instead of the row id and takes internalID from rowid; if
	 * several rows share the id, only the first is used. For example, an id of ab'c produces the
	 * condition jobTypeID == 'ab''c'.
	 */
	public JobType(String id) {
		DatabaseAssistant da = new DatabaseAssistant();
		// Quotes in the id are doubled so it stays inside the SQL string literal
		Cursor query = da.query("JobTypeTable", "jobTypeID == '" + String.valueOf(id).replace("'", "''") + "'");
		if (query.getCount() > 0 && query.moveToFirst()) {
			setInternalID(query.getLong("rowid"));
			
			setTypeID(id);
			setDescription(query.getString("description"));
			
			Calendar cal = Calendar.getInstance();
			String date = query.getString("startDateTime");
			if (date != null && !date.equals("")) {
				try {
					cal.setTimeInMillis(formatter.parse(date).getTime());
				} catch (Exception ex) {
					cal.setTimeInMillis(new Date().getTime());
				}
				setStartDateTime(cal.getTime());
			}
			
			date = query.getString("endDateTime");
			if (date != null && !date.equals("")) {
				try {
					cal.setTimeInMillis(formatter.parse(date).getTime());
				} catch (Exception ex) {
					cal.setTimeInMillis(new Date().getTime());
				}
				setEndDateTime(cal.getTime());
			}
			
			setCommentRequired(query.getBoolean("commentRequired"));
			
			setResourceGroupIDs(query.getString("resourceGroupIDs"));
			
			setJtrgRules(query.getString("jtrgRules"));
			setJtrgQuantities(query.getString("jtrgQuantities"));
			
			setAllowJobAccept(query.getBoolean("allowJobAccept"));
			setAllowJobReject(query.getBoolean("allowJobReject"));
			setAllowJobEnroute(query.getBoolean("allowJobEnroute"));
			setAllowJobStart(query.getBoolean("allowJobStart"));
			setAllowJobOnHold(query.getBoolean("allowJobOnHold"));
			setAllowJobPresignoff(query.getBoolean("allowJobPresignoff"));
			setAllowJobComplete(query.getBoolean("allowJobComplete"));

			// The geofence list is reset to empty only on this found-row path; the other loading
			// constructors leave it null.
			setGeofences(new ArrayList<JobTypeGeofence>());
			
			query.close();
		} else {
			// On a miss, fields keep their defaults, geofences stays null, and both cursors opened
			// here are closed.
			query.close();
			Cursor c = da.query("JobTypeTable", null);
			c.close();
		}
	}

	/**
	 * Reads the row the cursor points at now. It neither moves nor closes the cursor, so the
	 * caller positions it and closes it after building each object. A null cursor, or one past the
	 * last row, gives default fields and a null geofence list.
	 */
	public JobType(Cursor query) {
		if (query != null && ! query.isAfterLast())
		{
			setInternalID(query.getLong("rowid"));

			// The type ID is read from the "jobTypeID" column, as in the other constructors and
			// createContentValues.
			setTypeID(query.getString("jobTypeID"));
			setDescription(query.getString("description"));

			Calendar cal = Calendar.getInstance();
			String date = query.getString("startDateTime");
			if (date != null && !date.equals("")) {
				try {
					cal.setTimeInMillis(formatter.parse(date).getTime());
				} catch (Exception ex) {
					cal.setTimeInMillis(new Date().getTime());
				}
				setStartDateTime(cal.getTime());
			}

			date = query.getString("endDateTime");
			if (date != null && !date.equals("")) {
				try {
					cal.setTimeInMillis(formatter.parse(date).getTime());
				} catch (Exception ex) {
					cal.setTimeInMillis(new Date().getTime());
				}
				setEndDateTime(cal.getTime());
			}

			setCommentRequired(query.getBoolean("commentRequired"));

			setResourceGroupIDs(query.getString("resourceGroupIDs"));

			setJtrgRules(query.getString("jtrgRules"));
			setJtrgQuantities(query.getString("jtrgQuantities"));

			setAllowJobAccept(query.getBoolean("allowJobAccept"));
			setAllowJobReject(query.getBoolean("allowJobReject"));
			setAllowJobEnroute(query.getBoolean("allowJobEnroute"));
			setAllowJobStart(query.getBoolean("allowJobStart"));
			setAllowJobOnHold(query.getBoolean("allowJobOnHold"));
			setAllowJobPresignoff(query.getBoolean("allowJobPresignoff"));
			setAllowJobComplete(query.getBoolean("allowJobComplete"));
		}
	}
	
	
	/**
	 * Maps each field to its column. Null strings and dates become explicit SQL NULLs, so an
	 * update clears the stored value instead of leaving it. Dates use the shared pattern and flags
	 * become 1 for true and 0 for false. internalID and geofences are not included.
	 */
	public ContentValues createContentValues() {
		ContentValues cv = new ContentValues();

		if (getTypeID() == null) {
			cv.putNull("jobTypeID");
		} else {
			cv.put("jobTypeID", getTypeID());
		}

		if (getDescription() == null) {
			cv.putNull("description");
		} else {
			cv.put("description", getDescription());
		}

		if (getStartDateTime() == null) {
			cv.putNull("startDateTime");
		} else {
			cv.put("startDateTime", formatter.format(getStartDateTime()));
		}

		if (getEndDateTime() == null) {
			cv.putNull("endDateTime");
		} else {
			cv.put("endDateTime", formatter.format(getEndDateTime()));
		}

		cv.put("commentRequired", isCommentRequired() ? 1 : 0);

		if (getResourceGroupIDs() == null) {
			cv.putNull("resourceGroupIDs");
		} else {
			cv.put("resourceGroupIDs", getResourceGroupIDs());
		}

		if (getJtrgRules() == null) {
			cv.putNull("jtrgRules");
		} else {
			cv.put("jtrgRules", getJtrgRules());
		}

		if (getJtrgQuantities() == null) {
			cv.putNull("jtrgQuantities");
		} else {
			cv.put("jtrgQuantities", getJtrgQuantities());
		}

		cv.put("allowJobAccept", isAllowJobAccept() ? 1 : 0);
		cv.put("allowJobReject", isAllowJobReject() ? 1 : 0);
		cv.put("allowJobEnroute", isAllowJobEnroute() ? 1 : 0);
		cv.put("allowJobStart", isAllowJobStart() ? 1 : 0);
		cv.put("allowJobOnHold", isAllowJobOnHold() ? 1 : 0);
		cv.put("allowJobPresignoff", isAllowJobPresignoff() ? 1 : 0);
		cv.put("allowJobComplete", isAllowJobComplete() ? 1 : 0);
		
		return cv;		
		
	}
	
	/**
	 * Passes internalID and createContentValues to updateRow. Nothing here inserts a row, and
	 * save() returns no result, so callers cannot learn from it whether the update took effect.
	 */
	public void save() {
		DatabaseAssistant da = new DatabaseAssistant();
		if (!da.updateRow("JobTypeTable", getInternalID(), createContentValues())) {
		}
	}

	public long getInternalID() {
		return internalID;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public String getTypeID() {
		return typeID;
	}

	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}

	/**
	 * Unlike the constructors, text that fails to parse sets the date to null instead of the
	 * current time.
	 */
	public void setStartDateTime(String startDateTime) {
		Date d = null;
		try {
			d = formatter.parse(startDateTime);
		} catch (ParseException e) {
			d = null;
		}
		this.startDateTime = d;
	}

	public Date getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(Date endDateTime) {
		this.endDateTime = endDateTime;
	}

	/**
	 * Follows the same rule as the String start setter: text that fails to parse clears the end
	 * date.
	 */
	public void setEndDateTime(String endDateTime) {
		Date d = null;
		try {
			d = formatter.parse(endDateTime);
		} catch (ParseException e) {
			d = null;
		}
		this.endDateTime = d;
	}

	public boolean isCommentRequired() {
		return commentRequired;
	}

	public void setCommentRequired(boolean commentRequired) {
		this.commentRequired = commentRequired;
	}

	public String getResourceGroupIDs() {
		return resourceGroupIDs;
	}

	public void setResourceGroupIDs(String resourceGroupIDs) {
		this.resourceGroupIDs = resourceGroupIDs;
	}

	public String getJtrgRules() {
		return jtrgRules;
	}

	public void setJtrgRules(String jtrgRules) {
		this.jtrgRules = jtrgRules;
	}

	public String getJtrgQuantities() {
		return jtrgQuantities;
	}

	public void setJtrgQuantities(String jtrgQuantities) {
		this.jtrgQuantities = jtrgQuantities;
	}

	public boolean isAllowJobAccept() {
		return allowJobAccept;
	}

	public void setAllowJobAccept(boolean allowJobAccept) {
		this.allowJobAccept = allowJobAccept;
	}

	public boolean isAllowJobReject() {
		return allowJobReject;
	}

	public void setAllowJobReject(boolean allowJobReject) {
		this.allowJobReject = allowJobReject;
	}

	public boolean isAllowJobEnroute() {
		return allowJobEnroute;
	}

	public void setAllowJobEnroute(boolean allowJobEnroute) {
		this.allowJobEnroute = allowJobEnroute;
	}

	public boolean isAllowJobStart() {
		return allowJobStart;
	}

	public void setAllowJobStart(boolean allowJobStart) {
		this.allowJobStart = allowJobStart;
	}

	public boolean isAllowJobOnHold() {
		return allowJobOnHold;
	}

	public void setAllowJobOnHold(boolean allowJobOnHold) {
		this.allowJobOnHold = allowJobOnHold;
	}

	public boolean isAllowJobPresignoff() {
		return allowJobPresignoff;
	}

	public void setAllowJobPresignoff(boolean allowJobPresignoff) {
		this.allowJobPresignoff = allowJobPresignoff;
	}

	public boolean isAllowJobComplete() {
		return allowJobComplete;
	}

	public void setAllowJobComplete(boolean allowJobComplete) {
		this.allowJobComplete = allowJobComplete;
	}
	
	/**
	 * Stores the list reference as given, so later changes to the caller's list show up here.
	 */
	public void setGeofences(ArrayList<JobTypeGeofence> geofences) {
		this.geofences = geofences;
	}


	public ArrayList<JobTypeGeofence> getGeofences() {
		return geofences;
	}

	
}
