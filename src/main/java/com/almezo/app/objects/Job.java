/*
 * Holds one job record and, in the same object, the state of the job currently being worked and
 * its break. The three row-reading constructors fill the record from "JobTable", taking a cursor,
 * a primary key or a jobID, and parse the stored date text with the "yyyy-MM-dd HH:mm:ss" pattern.
 * createContentValues turns the record back into column values, and save writes them to the row
 * keyed by internalID. initWithLastObject restores the current-job and break fields from the first
 * "SavedState" row, and initWithJobObject copies them from another Job. totalCostForJob,
 * totalTaxForJob and grandTotalForJob add up the job's "JobResourceTable" rows that share its
 * jobID.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.Almezo;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.enumerations.JobStatus;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Job {
    
	private String id;
	/**
	 * Read from the "jobPK" column and used by save() as the key of the row to update. The
	 * no-argument constructor leaves it at 0.
	 */
	private long internalID; // JobPK
	private float cost;
	private String notes;
	private String customerPK;
	private String customerReference;
	private String detailsTitle;
	private String externalArea;
	private String externalID;
	private String resource;
	private float resourceQty;
	private String type;
	private String typeID;
	/**
	 * Stored as its StatusCode() integer and mapped back with JobStatus.getStatus when a row is
	 * read. The no-argument constructor starts it at PENDING.
	 */
	private JobStatus status;
	private int warnMinutesBeforeCommitStart;
	private int warnMinutesBeforeCommitEnd;
	private String attachment;
	/**
	 * These three are boxed Booleans that createContentValues unboxes in ternaries, so they must
	 * be non-null before a save. The Cursor constructor returns before setting them when it has no
	 * row.
	 */
	private Boolean allowCommitChange;
	private Boolean signatureRequired;
	private Boolean warnEarlyCommitStart;
	private String externalAlternateID;
	private int priority;
	private Date receivedTimestamp;
	private Date statusChangedTimestamp;
	/**
	 * One pattern per instance, used both to format dates for storage and to parse them back, so
	 * stored text and parsed values round-trip to the second.
	 */
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Customer customer;
	private Date commitmentStart;
	private Date commitmentEnd;
	private boolean alertEnd;
	private boolean alertStart;
	/**
	 * Not read from or written to any table here: only the setter and initWithJobObject assign it.
	 */
	private Date lastAlertTime;
	private Date whenBecameOldJob;
	private Location location;
	private Contact contact;
	/**
	 * Every constructor replaces these with empty lists except the Cursor constructor's early
	 * return, and no method here loads them from the database.
	 */
	private ArrayList<JobAttribute> attributes;	
	private ArrayList<JobGeofence> geofences;	
	
	public synchronized Date getBreakLastEndTime() {
		return breakLastEndTime;
	}
	public synchronized void setBreakLastEndTime(Date breakLastEndTime) {
		this.breakLastEndTime = breakLastEndTime;
	}
	/**
	 * Restored from SavedState by initWithLastObject. When it is true there, the shared clocked-in
	 * flag is also set.
	 */
	private boolean active;
	private boolean onBreak;
	/**
	 * Public as well as reachable through synchronized accessors. Direct field access does not
	 * take this object's lock.
	 */
	public boolean sentLBSStart;
	public boolean sendLBSOnHold;
	
	public synchronized boolean isActive() {
		return active;
	}
	public synchronized void setActive(boolean active) {
		this.active = active;
	}
	

	/////////////Job vars
	private String taskID;
	private String jobNotes;
	private String jobResponseID;
	private String jobExternalID;
	private Date jobStartTime;
	/**
	 * Kept as text, unlike jobStartTime. initWithJobObject does not copy it, and
	 * initWithLastObject does not restore it.
	 */
	private String jobEndTime;

	/////////Break vars
	private String breakID;
	private String breakNotes;
	private Date breakStartTime;
	/**
	 * Whole seconds. initWithLastObject recomputes it from breakStartTime, calculateBreakTime adds
	 * to it, and initWithJobObject resets it to 0.
	 */
	private long breakTotalTime;
	private Date breakLastEndTime;

	/////////General vars	
	private String byRuleID;
	/**
	 * Restored by initWithLastObject with its own date pattern, which differs from the one in
	 * formatter.
	 */
	private Date timeStamp;
	
	public synchronized String getTaskID() {
		return taskID;
	}
	public synchronized void setTaskID(String taskID) {
		this.taskID = taskID;
	}
	public synchronized String getJobNotes() {
		return jobNotes;
	}
	public synchronized void setJobNotes(String jobNotes) {
		this.jobNotes = jobNotes;
	}
	public synchronized String getJobResponseID() {
		return jobResponseID;
	}
	public synchronized void setJobResponseID(String jobResponseID) {
		this.jobResponseID = jobResponseID;
	}
	public synchronized String getJobExternalID() {
		return jobExternalID;
	}
	/** The id that the job's attribute rows are stored under: the external id, or the internal id when there is none. */
	public String getAttributeKey() {
		return getJobExternalID() != null ? getJobExternalID() : getId();
	}
	public synchronized void setJobExternalID(String jobExternalID) {
		this.jobExternalID = jobExternalID;
	}
	public synchronized Date getJobStartTime() {
		return jobStartTime;
	}
	public synchronized void setJobStartTime(Date jobStartTime) {
		this.jobStartTime = jobStartTime;
	}
	public synchronized String getJobEndTime() {
		return jobEndTime;
	}
	public synchronized void setJobEndTime(String jobEndTime) {
		this.jobEndTime = jobEndTime;
	}
	public synchronized boolean isOnBreak() {
		return onBreak;
	}
	public synchronized void setOnBreak(boolean onBreak) {
		this.onBreak = onBreak;
	}
	public synchronized String getBreakID() {
		return breakID;
	}
	public synchronized void setBreakID(String breakID) {
		this.breakID = breakID;
	}
	public synchronized String getBreakNotes() {
		return breakNotes;
	}
	public synchronized void setBreakNotes(String breakNotes) {
		this.breakNotes = breakNotes;
	}
	public synchronized Date getBreakStartTime() {
		return breakStartTime;
	}
	public synchronized void setBreakStartTime(Date breakStartTime) {
		this.breakStartTime = breakStartTime;
	}
	public synchronized long getBreakTotalTime() {
		return breakTotalTime;
	}
	public synchronized void setBreakTotalTime(long breakTotalTime) {
		this.breakTotalTime = breakTotalTime;
	}
	public synchronized String getByRuleID() {
		return byRuleID;
	}
	public synchronized void setByRuleID(String byRuleID) {
		this.byRuleID = byRuleID;
	}
	public synchronized Date getTimeStamp() {
		return timeStamp;
	}
	public synchronized void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
	public synchronized boolean isSentLBSStart() {
		return sentLBSStart;
	}
	public synchronized void setSentLBSStart(boolean sentLBSStart) {
		this.sentLBSStart = sentLBSStart;
	}
	public synchronized boolean isSendLBSOnHold() {
		return sendLBSOnHold;
	}
	public synchronized void setSendLBSOnHold(boolean sendLBSOnHold) {
		this.sendLBSOnHold = sendLBSOnHold;
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal.
	private static String escapeSql(String value) {
		// A null value stays null, so the concatenating callers build the literal 'null'. For
		// example a'b becomes a''b, which gives the condition jobID == 'a''b'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds an unsaved job: status PENDING, empty attribute and geofence lists, the Boolean flags
	 * false, and every id, text and date field null except taskID, which starts as "".
	 */
	public Job() {
		this.setInternalID( 0 );
		this.setAllowCommitChange( false );
		this.setAttachment( null );
		this.commitmentEnd = null;			
		this.commitmentStart = null;
		this.receivedTimestamp = null;			
		this.statusChangedTimestamp = null;			
		this.whenBecameOldJob = null;
		
		this.setCost( 0 );
		this.setCustomerPK( null );
		this.setCustomerReference( null );
		this.setDetailsTitle( null );
		this.setExternalArea( null );
		this.setExternalAlternateID( null );
		this.setExternalID( null );
		this.setType( null );
		this.setTypeID( null );
		this.setId( null );				
		
		this.setNotes( null );
		this.setPriority( 0 );
		this.setResource( null );
		this.setResourceQty( 0 );
		this.setSignatureRequired( false );
		this.setWarnEarlyCommitStart( false );
		this.setStatus( JobStatus.PENDING );
		this.setCustomer( null );
		this.setLocation(  null );
		this.setContact( null );
		// Fresh lists, so callers can add to them without a null check.
		this.setAttributes( new ArrayList<JobAttribute>() );
		this.setGeofences( new ArrayList<JobGeofence>());
		this.setLastAlertTime( null );
		
		/////////Current Job defaults
		this.active = false;
		this.onBreak = false;
		this.sentLBSStart = false;
		this.sendLBSOnHold = false;
		/////////////Job vars
		this.taskID = "";
		this.jobNotes = null;
		this.jobResponseID = null;
		this.jobExternalID = null;
		this.jobStartTime = null;
		this.jobEndTime = null;
		/////////Break vars
		this.breakID = null;
		this.breakNotes = null;
		this.breakStartTime = null;
		this.breakTotalTime = 0;
		this.breakLastEndTime = null;
		/////////General vars	
		this.byRuleID = null;
		this.timeStamp = null;
	}

	/**
	 * Reads the row the cursor is already on. It neither moves nor closes the cursor, so iteration
	 * and closing stay with the caller. With a null or exhausted cursor it returns at once, and
	 * every field keeps its Java default: null Booleans, null status, null lists and a null
	 * formatter-independent record.
	 */
	public Job (Cursor c) {
		
		if ((c == null) || (c.isAfterLast())) {
			return;
		}
		
		this.setAllowCommitChange( c.getBoolean( "allowCommitChange" ) );		
		this.setWarnEarlyCommitStart( c.getBoolean( "warnEarlyCommitStart" ) );
		this.setAttachment( c.getString( "attachment" ) );
		this.setAlertEnd( c.getBoolean( "alertEnd") );
		this.setAlertStart( c.getBoolean( "alertStart") );
		
		// Dates are stored as text. Each is parsed on its own, and text that doesn't parse leaves
		// only that field null.
		String sCommitmentEnd = c.getString( "commitmentEnd" );
		String sCommitmentStart = c.getString( "commitmentStart" );
		String sTimestamp = c.getString( "receivedTimestamp" );
		String sChangedTimestamp = c.getString( "statusChangedTimestamp" );
		String sWhenBecameOldJob = c.getString( "whenBecameOldJob" );
		
		Date dParseDate = null;
		
		if (sCommitmentEnd != null) {
			try {				
				dParseDate = formatter.parse( sCommitmentEnd );
				this.setCommitmentEnd( dParseDate );
			} catch (ParseException e) {
				commitmentEnd = null;
			} 		
		}
		if (sCommitmentStart != null) {			
			try {
				dParseDate = formatter.parse( sCommitmentStart );	
				this.setCommitmentStart( dParseDate );
			} catch (ParseException e) {
				commitmentStart = null;
			}
		}
		if (sTimestamp != null) {
			try {				
				dParseDate = formatter.parse( sTimestamp );	
				this.setReceivedTimestamp( dParseDate );
			} catch (ParseException e) {
				receivedTimestamp = null;
			}
		}
		if (sChangedTimestamp != null) {			
			try {
				dParseDate = formatter.parse( sChangedTimestamp );	 
				this.setStatusChangedTimestamp( dParseDate );
			} catch (ParseException e) {
				statusChangedTimestamp = null;
			}
		}	
		if (sWhenBecameOldJob != null) {
			try {				
				dParseDate = formatter.parse( sWhenBecameOldJob );	 
				this.setWhenBecameOldJob( dParseDate );
			} catch (ParseException e) {
				whenBecameOldJob = null;
			}
		}
		this.setInternalID( c.getLong( "jobPK" ) );		
		this.setCost( c.getFloat( "jobCost" ) );		
		this.setCustomerPK( c.getString( "customerPK" ) );
		this.setCustomerReference( c.getString( "customerReference" ) );
		this.setDetailsTitle( c.getString( "jobDetailsTitle" ) );
		this.setExternalArea( c.getString( "externalArea" ) );
		this.setExternalAlternateID( c.getString( "externalAlternateID" ) );		
		this.setExternalID( c.getString( "externalID" ) );		
		this.setId( c.getString( "jobID" ) );	
		this.setType( c.getString( "jobType" ) );
		this.setTypeID( c.getString( "jobTypeID" ) );		
		this.setNotes( c.getString( "jobNotes" ) );
		this.setPriority( c.getInt( "priority" ) );
		this.setResource( c.getString( "jobResource" ) );
		this.setResourceQty( c.getFloat( "jobResourceQty" ) );		
		this.setSignatureRequired( c.getBoolean( "signatureRequired" ) );
		// The stored integer code is converted back into a JobStatus, matching the StatusCode()
		// written by createContentValues.
		int iStatus = c.getInt( "jobStatus" );
		this.setStatus( JobStatus.getStatus(iStatus) );
		// Customer is built from the customer key. Contact and Location are both built from this
		// job's jobID, not its internal key.
		customer = new Customer( this.getCustomerPK() );				
		contact = new Contact( this.getId() );	
		location = new Location( this.getId() );	
		
		this.setAttributes( new ArrayList<JobAttribute>() );
		this.setGeofences( new ArrayList<JobGeofence>() );
				
	}

	/**
	 * Loads the row with this key from "JobTable" and closes the cursor itself. When no row
	 * matches, the body is skipped and the object keeps Java defaults: null id and status, null
	 * Booleans and null lists.
	 */
	public Job (int jobPK) {
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("JobTable", jobPK);
		// Both checks are needed: the count rules out an empty result, and moveToFirst positions
		// the cursor before any column is read.
		if( query.getCount() > 0 && query.moveToFirst() ) {
			this.setAllowCommitChange( query.getBoolean( "allowCommitChange" ) );		
			this.setWarnEarlyCommitStart( query.getBoolean( "warnEarlyCommitStart" ) );
			this.setAttachment( query.getString( "attachment" ) );
			this.setAlertEnd( query.getBoolean( "alertEnd") );
			this.setAlertStart( query.getBoolean( "alertStart") );
			
			String sCommitmentEnd = query.getString( "commitmentEnd" );
			String sCommitmentStart = query.getString( "commitmentStart" );
			String sTimestamp = query.getString( "receivedTimestamp" );
			String sChangedTimestamp = query.getString( "statusChangedTimestamp" );
			String sWhenBecameOldJob = query.getString( "whenBecameOldJob" );
			
			Date dParseDate = null;
			
			if (sCommitmentEnd != null) {
				try {				
					dParseDate = formatter.parse( sCommitmentEnd );
					this.setCommitmentEnd( dParseDate );
				} catch (ParseException e) {
					commitmentEnd = null;
				} 		
			}
			if (sCommitmentStart != null) {			
				try {
					dParseDate = formatter.parse( sCommitmentStart );	
					this.setCommitmentStart( dParseDate );
				} catch (ParseException e) {
					commitmentStart = null;
				}
			}
			if (sTimestamp != null) {
				try {				
					dParseDate = formatter.parse( sTimestamp );	
					this.setReceivedTimestamp( dParseDate );
				} catch (ParseException e) {
					receivedTimestamp = null;
				}
			}
			if (sChangedTimestamp != null) {			
				try {
					dParseDate = formatter.parse( sChangedTimestamp );	 
					this.setStatusChangedTimestamp( dParseDate );
				} catch (ParseException e) {
					statusChangedTimestamp = null;
				}
			}	
			if (sWhenBecameOldJob != null) {
				try {				
					dParseDate = formatter.parse( sWhenBecameOldJob );	 
					this.setWhenBecameOldJob( dParseDate );
				} catch (ParseException e) {
					whenBecameOldJob = null;
				}
			}
			this.setInternalID( query.getLong( "jobPK" ) );		
			this.setCost( query.getFloat( "jobCost" ) );		
			this.setCustomerPK( query.getString( "customerPK" ) );
			this.setCustomerReference( query.getString( "customerReference" ) );
			this.setDetailsTitle( query.getString( "jobDetailsTitle" ) );
			this.setExternalArea( query.getString( "externalArea" ) );
			this.setExternalAlternateID( query.getString( "externalAlternateID" ) );		
			this.setExternalID( query.getString( "externalID" ) );		
			this.setId( query.getString( "jobID" ) );	
			this.setType( query.getString( "jobType" ) );
			this.setTypeID( query.getString( "jobTypeID" ) );		
			this.setNotes( query.getString( "jobNotes" ) );
			this.setPriority( query.getInt( "priority" ) );
			this.setResource( query.getString( "jobResource" ) );
			this.setResourceQty( query.getFloat( "jobResourceQty" ) );		
			this.setSignatureRequired( query.getBoolean( "signatureRequired" ) );
			int iStatus = query.getInt( "jobStatus" );
			this.setStatus( JobStatus.getStatus(iStatus) );
			customer = new Customer( this.getCustomerPK() );				
			contact = new Contact( this.getId() );	
			location = new Location( this.getId() );	
			
			this.setAttributes( new ArrayList<JobAttribute>() );
			this.setGeofences( new ArrayList<JobGeofence>() );
		}
		query.close();
	}

	/**
	 * Finds the row by jobID through a quoted condition built with escapeSql. It then fills the
	 * fields the same way as the key-based constructor and closes the cursor.
	 */
	public Job (String jobID) {
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("JobTable", "jobID == '"+escapeSql(jobID)+"'");
		if( query.getCount() > 0 && query.moveToFirst() ) {			
			this.setAllowCommitChange( query.getBoolean( "allowCommitChange" ) );		
			this.setWarnEarlyCommitStart( query.getBoolean( "warnEarlyCommitStart" ) );
			this.setAttachment( query.getString( "attachment" ) );
			this.setAlertEnd( query.getBoolean( "alertEnd") );
			this.setAlertStart( query.getBoolean( "alertStart") );
			
			String sCommitmentEnd = query.getString( "commitmentEnd" );
			String sCommitmentStart = query.getString( "commitmentStart" );
			String sTimestamp = query.getString( "receivedTimestamp" );
			String sChangedTimestamp = query.getString( "statusChangedTimestamp" );		
			String sWhenBecameOldJob = query.getString( "whenBecameOldJob" );
			
			// Null date text is replaced by "" rather than skipped. Parsing "" throws
			// ParseException, and the catch blocks below then set the field to null, so a missing
			// date still ends up null.
			sCommitmentEnd = sCommitmentEnd != null ? sCommitmentEnd : "";
			sCommitmentStart = sCommitmentStart != null ? sCommitmentStart : "";
			sTimestamp = sTimestamp != null ? sTimestamp : "";			
			sChangedTimestamp = sChangedTimestamp != null ? sChangedTimestamp : "";		
			sWhenBecameOldJob = sWhenBecameOldJob != null ? sWhenBecameOldJob : "";
			
			Date dParseDate = null;
			
			try {				
				dParseDate = formatter.parse( sCommitmentEnd );
				this.setCommitmentEnd( dParseDate );
			} catch (ParseException e) {
				commitmentEnd = null;
			} 					
			try {
				dParseDate = formatter.parse( sCommitmentStart );	
				this.setCommitmentStart( dParseDate );
			} catch (ParseException e) {
				commitmentStart = null;
			}		
			try {				
				dParseDate = formatter.parse( sTimestamp );	
				this.setReceivedTimestamp( dParseDate );
			} catch (ParseException e) {
				receivedTimestamp = null;
			}
			
			try {
				dParseDate = formatter.parse( sChangedTimestamp );	 
				this.setStatusChangedTimestamp( dParseDate );
			} catch (ParseException e) {
				statusChangedTimestamp = null;
			}			
			
			try {				
				dParseDate = formatter.parse( sWhenBecameOldJob );	 
				this.setWhenBecameOldJob( dParseDate );
			} catch (ParseException e) {
				whenBecameOldJob = null;
			}
			
			this.setInternalID( query.getLong( "jobPK" ) );		
			this.setCost( query.getFloat( "jobCost" ) );		
			this.setCustomerPK( query.getString( "customerPK" ) );
			this.setCustomerReference( query.getString( "customerReference" ) );
			this.setDetailsTitle( query.getString( "jobDetailsTitle" ) );
			this.setExternalArea( query.getString( "externalArea" ) );
			this.setExternalAlternateID( query.getString( "externalAlternateID" ) );		
			this.setExternalID( query.getString( "externalID" ) );		
			this.setId( query.getString( "jobID" ) );	
			this.setType( query.getString( "jobType" ) );
			this.setTypeID( query.getString( "jobTypeID" ) );		
			this.setNotes( query.getString( "jobNotes" ) );
			this.setPriority( query.getInt( "priority" ) );
			this.setResource( query.getString( "jobResource" ) );
			this.setResourceQty( query.getFloat( "jobResourceQty" ) );		
			this.setSignatureRequired( query.getBoolean( "signatureRequired" ) );
			int iStatus = query.getInt( "jobStatus" );
			this.setStatus( JobStatus.getStatus(iStatus) );
			customer = new Customer( this.getCustomerPK() );				
			contact = new Contact( this.getId() );	
			location = new Location( this.getId() );	
			
			this.setAttributes( new ArrayList<JobAttribute>() );
			this.setGeofences( new ArrayList<JobGeofence>() );
		}
		query.close();
	}
	
	/**
	 * Copies every field from obj, but most of the copy is shallow: Customer, Location, Contact,
	 * both lists and most Dates are shared with obj. Only this object's lock is held, not obj's,
	 * so obj should not change during the copy.
	 */
	public synchronized void initWithJobObject(Job obj){
    	
		this.id = obj.id;
		this.internalID = obj.internalID;
		this.alertEnd = obj.alertEnd;
		this.alertStart = obj.alertStart;
		this.externalID = obj.externalID;
		this.externalArea = obj.externalArea;
		this.resource = obj.resource;
		this.type = obj.type;
		this.typeID = obj.typeID;
		this.notes = obj.notes;
		this.customerReference = obj.customerReference;
		this.commitmentStart = obj.commitmentStart;
		this.commitmentEnd = obj.commitmentEnd;
		this.resourceQty = obj.resourceQty;
		this.cost = obj.cost;
		this.priority = obj.priority;
		this.detailsTitle = obj.detailsTitle;
		this.allowCommitChange = obj.allowCommitChange;
		this.signatureRequired = obj.signatureRequired;
		this.warnEarlyCommitStart = obj.warnEarlyCommitStart;
		this.warnMinutesBeforeCommitEnd = obj.warnMinutesBeforeCommitEnd;
		this.warnMinutesBeforeCommitStart = obj.warnMinutesBeforeCommitStart;
		this.externalAlternateID = obj.externalAlternateID;
		this.attachment = obj.attachment;
		this.customerPK = obj.customerPK;
		this.status = obj.status;
		this.receivedTimestamp = obj.receivedTimestamp;
		this.statusChangedTimestamp = obj.statusChangedTimestamp;
		this.whenBecameOldJob = obj.whenBecameOldJob;
		this.lastAlertTime = obj.lastAlertTime;
		this.customer = obj.customer;
		this.location = obj.location;
		this.contact = obj.contact;
		this.attributes = obj.attributes;		
		this.geofences = obj.geofences;
		this.sentLBSStart = obj.sentLBSStart;
		this.sendLBSOnHold = obj.sendLBSOnHold;
		
		/////////Current Job defaults
		this.active = obj.active;
		this.onBreak = obj.onBreak;
		this.sentLBSStart = obj.sentLBSStart;
		this.sendLBSOnHold = obj.sendLBSOnHold;
		
		/////////////Job vars
		this.taskID = obj.taskID;
		this.jobNotes = obj.jobNotes;
		this.jobResponseID = obj.jobResponseID;
		this.jobExternalID = obj.jobExternalID;
		
		// A new Date is built by formatting and re-parsing, which also drops milliseconds. For
		// example a start time with 450 ms becomes the same second with 0 ms. If the parse fails,
		// the earlier jobStartTime is kept.
		if(obj.jobStartTime != null){
			Format formatter = this.formatter;
			String st= formatter.format(obj.jobStartTime);
			try {
				this.jobStartTime = (Date) formatter.parseObject(st);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else this.jobStartTime = obj.jobStartTime;		
		/////////Break vars
		this.breakID = obj.breakID;
		this.breakNotes = obj.breakNotes;
		this.breakStartTime = obj.breakStartTime;
		// The running break total is reset rather than copied from obj.
		this.breakTotalTime = 0;
		this.breakLastEndTime = obj.breakLastEndTime;
		/////////General vars	
		this.byRuleID = obj.byRuleID;
		this.timeStamp = obj.timeStamp;
	}
	
	
    /**
     * Both location flags are set before the table is read, so they change even when SavedState is
     * empty. Only the first row is used. Stored values are text in which "(null)" and "" both mean
     * no value.
     */
    public synchronized void initWithLastObject(){
		sentLBSStart = true;
		sendLBSOnHold = false;
		
		String query = "SELECT * FROM SavedState";
		android.database.Cursor cursor = Almezo.getDb().rawQuery(query, null);
		
		// The return value is not used, and the count check below decides whether any row is read.
		cursor.moveToFirst();
		
		if(cursor.getCount() != 0)
		{
			String active = cursor.getString(cursor.getColumnIndex("active"));
			String onBreak = cursor.getString(cursor.getColumnIndex("onBreak"));
			
			// A value of "0" means false, and any other integer means true, so "1" or "2" both
			// give true. A value that is not an integer makes Integer.valueOf throw
			// NumberFormatException.
			if(active != null && !active.equals("(null)")) this.active = (Integer.valueOf(active) == 0) ? false : true;
			else this.active = false;
			if (onBreak != null && !onBreak.equals("(null)")) this.onBreak = (Integer.valueOf(onBreak) == 0) ? false : true;
			else this.onBreak = false;
			
			this.id = cursor.getString(cursor.getColumnIndex("jobID"));
			this.taskID = cursor.getString(cursor.getColumnIndex("taskID"));
			this.jobNotes = cursor.getString(cursor.getColumnIndex("jobNotes"));
			this.jobResponseID = cursor.getString(cursor.getColumnIndex("jobResponseID"));
			this.jobExternalID = cursor.getString(cursor.getColumnIndex("jobExternalID"));
			this.byRuleID = cursor.getString(cursor.getColumnIndex("byRuleID"));
			
			// "(null)" and "" both become null. Only byRuleID is checked for null first. The other
			// columns are called on directly, so they must hold text.
			this.id = ((!this.id.equals("(null)")) && (!this.id.equals(""))) ? this.id : null;
			this.taskID = ((!this.taskID.equals("(null)")) && (!this.taskID.equals(""))) ? this.taskID : null;
			this.jobNotes = ((!this.jobNotes.equals("(null)")) && (!this.jobNotes.equals(""))) ? this.jobNotes : null;
			this.jobResponseID = ((!this.jobResponseID.equals("(null)")) && (!this.jobResponseID.equals(""))) ? this.jobResponseID : null;
			this.jobExternalID = ((!this.jobExternalID.equals("(null)")) && (!this.jobExternalID.equals(""))) ? this.jobExternalID : null;
			this.byRuleID = ((this.byRuleID != null) &&((!this.byRuleID.equals("(null)")) && (!this.byRuleID.equals("")))) ? this.byRuleID : null;
						
			// jst, bst and ts are compared with equals below without a null check, so these
			// columns must hold text. blet is the only one checked for null.
			String jst = cursor.getString(cursor.getColumnIndex("jobStartTime"));
			String bst = cursor.getString(cursor.getColumnIndex("breakStartTime"));
			String ts = cursor.getString(cursor.getColumnIndex("timeStamp"));
			
			String blet = cursor.getString(cursor.getColumnIndex("breakLastEndTime"));
			
			Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// "(null)", "" and "null" all mean no start time. If parsing fails, the stack trace is
			// printed and the field keeps its earlier value.
			if(!jst.equals("(null)") && !jst.equals("") && !jst.equals("null")){
				try {
					this.jobStartTime = (Date) formatter.parseObject(jst);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			else 
				this.jobStartTime = null;
			
			if(!bst.equals("(null)") && !bst.equals("") && !bst.equals("null")){
				try {
					this.breakStartTime = (Date) formatter.parseObject(bst);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			else 
				this.breakStartTime = null;
			
			if(blet == null || (blet.equals("(null)")) || blet.equals("") || blet.equals("null")) this.breakLastEndTime = null;
			else try {this.breakLastEndTime = (Date) formatter.parseObject(blet);
					  } catch (ParseException e) {e.printStackTrace();}
					  
			
			if(!ts.equals("(null)") && !ts.equals("") && !ts.equals("null")){
				// This pattern has no year field, so the parsed Date lands in 1970. The next line
				// then replaces the year with the current year while keeping the month, day and
				// time.
				Format formatter1 = new SimpleDateFormat("E MMMM dd hh:mm:ss z");
				try {
					this.timeStamp = (Date) formatter1.parseObject(ts);
					this.timeStamp.setYear(new Date().getYear());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			else 
				this.timeStamp = null;
			
			
			this.breakID = cursor.getString(cursor.getColumnIndex("breakID"));
			this.breakNotes = cursor.getString(cursor.getColumnIndex("breakNotes"));
			
			// Same text-to-null mapping as the job ids above. Both columns must hold text.
			this.breakID = ((!this.breakID.equals("(null)")) && (!this.breakID.equals(""))) ? this.breakID : null;
			this.breakNotes = ((!this.breakNotes.equals("(null)")) && (!this.breakNotes.equals(""))) ? this.breakNotes : null;
			
        	// The result is in whole seconds, from the break start to now. For example a start
        	// 90,500 ms ago gives 90 after integer division. Math.abs makes a start time in the
        	// future count as positive.
        	if(breakStartTime == null) this.breakTotalTime = 0;
        	else
        	{
                Date dt = new Date();
            	this.breakTotalTime = Math.abs((dt.getTime() - breakStartTime.getTime()) / 1000);
        	}
        	cursor.close();
			
        	if(this.breakTotalTime < 0) this.breakTotalTime = 0;
        	// Only sets the clocked-in flag. It never clears it when active is false.
        	if(this.active) SharedInstance.setIsClockedIn(true);
		}
        
    }
    
    /**
     * Adds the seconds from breakStartTime to now onto the running total. For example a total of
     * 120 with a start 45 s ago gives 165. breakStartTime must be non-null. It is not changed
     * here, so a second call counts the time since the same start again.
     */
    public synchronized void calculateBreakTime()
    {

    	Date today = new Date();
	      // Compute duration...
		  long diffSeconds = Math.abs((today.getTime() - breakStartTime.getTime()) / 1000);
		  if (diffSeconds < 0) diffSeconds = 0;
		  breakTotalTime = breakTotalTime + diffSeconds;
    }
    
    /**
     * Sums charge-out rate times quantity over every "JobResourceTable" row with this jobID, and
     * returns 0 when none match. For example rows 25.0×2 and 10.0×1.5 give 65.0.
     */
    public float totalCostForJob()
	{
		float r = 0.0f; 
		DatabaseAssistant da = new DatabaseAssistant();
		
		Cursor query = da.query("JobResourceTable", "jobID == '"+escapeSql(getId())+"'");
		if( query.getCount() > 0 && query.moveToFirst() ) {
			do {				
				JobResource jr = new JobResource( query );
				r += jr.getChargeOutRate() * jr.getQuantity();				
			} while(query.moveToNext());
		}
		query.close();

		return r;
	}
	
	/**
	 * Each line's tax is its rate-times-quantity value multiplied by the tax rate divided by
	 * 10000. For example a tax rate of 1500 on a line worth 50.0 adds 1500 / 10000 × 50.0 = 7.5.
	 */
	public float totalTaxForJob()
	{
		float r = 0.0f;
		DatabaseAssistant da = new DatabaseAssistant();
		
		Cursor query = da.query("JobResourceTable", "jobID == '"+escapeSql(getId())+"'");
		if( query.getCount() > 0 && query.moveToFirst() ) {
			do {				
				JobResource jr = new JobResource( query );
				float v = jr.getChargeOutRate() * jr.getQuantity();				
				r += (jr.getTaxRate() / 10000.0f) * v;
			} while(query.moveToNext());
		}
		query.close();
		
		return r;
	}
	
	/**
	 * Runs two separate queries over the same rows. With the figures above, 65.0 plus the summed
	 * tax gives the result.
	 */
	public float grandTotalForJob() {
		float r = totalCostForJob() + totalTaxForJob();
		return r;
	}
    
    /**
     * Maps fields to "JobTable" columns. Booleans become 1 or 0, dates use the same pattern the
     * constructors parse, and null text becomes an explicit SQL null. The row key is left out
     * because save passes internalID separately. The three Boolean fields and status must be
     * non-null here.
     */
    public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
						
		cv.put("jobID", this.getId());
		cv.put("alertEnd", this.isAlertEnd() ? 1 : 0 );
		cv.put("alertStart", this.isAlertStart() ? 1 : 0 );
		
		cv.put("allowCommitChange", this.getAllowCommitChange() ? 1 : 0 );
		if (this.getAttachment() == null) {
			cv.putNull("attachment");
		} else {
			cv.put("attachment", this.getAttachment() );
		}
		if (this.getCommitmentEnd() == null) {
			cv.putNull("commitmentEnd");
		} else {
			cv.put("commitmentEnd", formatter.format( this.getCommitmentEnd() ) );
		}
		if (this.getCommitmentStart() == null) {
			cv.putNull("commitmentStart");
		} else {
			cv.put("commitmentStart", formatter.format( this.getCommitmentStart() ) );
		}		
		if (this.getCustomerPK() == null) {
			cv.putNull("customerPK");
		} else {
			cv.put("customerPK", this.getCustomerPK() );
		}
		if (this.getCustomerReference() == null) {
			cv.putNull("customerReference");
		} else {
			cv.put("customerReference", this.getCustomerReference() );
		}
		if (this.getExternalAlternateID() == null) {
			cv.putNull("externalAlternateID");
		} else {
			cv.put("externalAlternateID", this.getExternalAlternateID() );
		}
		if (this.getExternalArea() == null) {
			cv.putNull("externalArea");
		} else {
			cv.put("externalArea", this.getExternalArea() );
		}
		if (this.getExternalID() == null) {
			cv.putNull("externalID");
		} else {
			cv.put("externalID", this.getExternalID() );
		}
		cv.put("jobCost", this.getCost() );
		if (this.getDetailsTitle() == null) {
			cv.putNull("jobDetailsTitle");
		} else {
			cv.put("jobDetailsTitle", this.getDetailsTitle() );
		}
		if (this.getNotes() == null) {
			cv.putNull("jobNotes");
		} else {
			// Notes are written through SharedInstance.encodeString. The constructors here pass
			// the stored jobNotes text to setNotes as it is.
			cv.put("jobNotes", SharedInstance.encodeString(this.getNotes()) );
		}
		if (this.getResource() == null) {
			cv.putNull("jobResource");
		} else {
			cv.put("jobResource", this.getResource() );
		}
		cv.put("jobResourceQty", this.getResourceQty() );
		// Stores the integer code that the constructors turn back into a JobStatus through
		// getStatus.
		cv.put("jobStatus", this.getStatus().StatusCode() );
		if (this.getType() == null) {
			cv.putNull("jobType");
		} else {
			cv.put("jobType", this.getType() );
		}
		if (this.getTypeID() == null) {
			cv.putNull("jobTypeID");
		} else {
			cv.put("jobTypeID", this.getTypeID() );
		}
		cv.put("priority", this.getPriority() );
		if (this.getReceivedTimestamp() == null) {
			cv.putNull("receivedTimestamp");
		} else {
			cv.put("receivedTimestamp", formatter.format( this.getReceivedTimestamp() ) );
		}
		cv.put("signatureRequired", this.getSignatureRequired() ? 1 : 0 );
		cv.put("warnEarlyCommitStart", this.getWarnEarlyCommitStart() ? 1 : 0 );
		// Only the start warning minutes are written. The end warning minutes are not read back
		// by the constructors.
		cv.put("warnMinutesBeforeCommitStart", this.getWarnMinutesBeforeCommitStart() );
		if (this.getWhenBecameOldJob() == null) {
			cv.putNull("whenBecameOldJob");
		} else {
			cv.put("whenBecameOldJob", formatter.format( this.getWhenBecameOldJob() ) );
		}
		
		
		return cv;
	}
	
	/**
	 * Updates the "JobTable" row whose key is internalID with the values from createContentValues.
	 * The boolean result of updateRow is not acted on.
	 */
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		if(!da.updateRow("JobTable", this.getInternalID(), createContentValues()))
		{
		}		
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExternalID() {
		return externalID;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

	public String getExternalArea() {
		return externalArea;
	}

	public void setExternalArea(String externalArea) {
		this.externalArea = externalArea;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeID() {
		return typeID;
	}

	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public void setCustomerReference(String customerReference) {
		this.customerReference = customerReference;
	}

	public Date getCommitmentStart() {
		return commitmentStart;
	}
	
	/**
	 * Text in the "yyyy-MM-dd HH:mm:ss" pattern is parsed, and anything that fails to parse, such
	 * as "yesterday", clears the field to null. Because DateFormat.parse reads from the start of
	 * the text, characters after a valid date and time are ignored.
	 */
	public void setCommitmentStart(String commitmentStart) {
		try {				
			Date dParseDate = formatter.parse( commitmentStart );
			this.commitmentStart = dParseDate;
		} catch (ParseException e) {
			this.commitmentStart = null;
		} 		
	}
	
	public void setCommitmentStart(Date commitmentStart) {
		this.commitmentStart = commitmentStart;
	}

	public Date getCommitmentEnd() {
		return commitmentEnd;
	}

	/**
	 * Same parsing rule as setCommitmentStart(String): text that fails to parse leaves
	 * commitmentEnd null.
	 */
	public void setCommitmentEnd(String commitmentEnd) {
		try {				
			Date dParseDate = formatter.parse( commitmentEnd );
			this.commitmentEnd = dParseDate;
		} catch (ParseException e) {
			this.commitmentEnd = null;
		} 		
	}
	
	public void setCommitmentEnd(Date commitmentEnd) {
		this.commitmentEnd = commitmentEnd;
	}

	public float getResourceQty() {
		return resourceQty;
	}

	public void setResourceQty(float resourceQty) {
		this.resourceQty = resourceQty;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getDetailsTitle() {
		return detailsTitle;
	}

	public void setDetailsTitle(String detailsTitle) {
		this.detailsTitle = detailsTitle;
	}

	/**
	 * Returns the boxed value, which can be null after the Cursor constructor's early return.
	 */
	public Boolean getAllowCommitChange() {
		return allowCommitChange;
	}

	public void setAllowCommitChange(Boolean allowCommitChange) {
		this.allowCommitChange = allowCommitChange;
	}

	public Boolean getSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureRequired(Boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

	public int getWarnMinutesBeforeCommitEnd() {
		return warnMinutesBeforeCommitEnd;
	}

	public void setWarnMinutesBeforeCommitEnd(int warnMinutesBeforeCommitEnd) {
		this.warnMinutesBeforeCommitEnd = warnMinutesBeforeCommitEnd;
	}

	public int getWarnMinutesBeforeCommitStart() {
		return warnMinutesBeforeCommitStart;
	}

	public void setWarnMinutesBeforeCommitStart(int warnMinutesBeforeCommitStart) {
		this.warnMinutesBeforeCommitStart = warnMinutesBeforeCommitStart;
	}

	public String getExternalAlternateID() {
		return externalAlternateID;
	}

	public void setExternalAlternateID(String externalAlternateID) {
		this.externalAlternateID = externalAlternateID;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getCustomerPK() {
		return customerPK;
	}

	public void setCustomerPK(String customerPK) {
		this.customerPK = customerPK;
	}

	public JobStatus getStatus() {
		return this.status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public Date getReceivedTimestamp() {
		return receivedTimestamp;
	}

	/**
	 * Same parsing rule as the other String date setters: text that fails to parse leaves the
	 * received time null.
	 */
	public void setReceivedTimestamp(String timestamp) {		
		try {				
			Date dParseDate = formatter.parse( timestamp );
			this.receivedTimestamp = dParseDate;
		} catch (ParseException e) {
			this.receivedTimestamp = null;
		} 		
	}
	
	public void setReceivedTimestamp(Date timestamp) {		
		this.receivedTimestamp = timestamp;
	}

	public Date getStatusChangedTimestamp() {
		return statusChangedTimestamp;
	}

	/**
	 * Same parsing rule as the other String date setters: text that fails to parse leaves the
	 * status-change time null.
	 */
	public void setStatusChangedTimestamp(String timestamp) {
		try {				
			Date dParseDate = formatter.parse( timestamp );
			this.statusChangedTimestamp = dParseDate;
		} catch (ParseException e) {
			this.statusChangedTimestamp = null;
		}
	}
	
	public void setStatusChangedTimestamp(Date timestamp) {
		this.statusChangedTimestamp = timestamp;
	}
	
	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}

	public long getInternalID() {
		return internalID;
	}

	/**
	 * Same parsing rule as the other String date setters: text that fails to parse leaves the
	 * field null.
	 */
	public void setWhenBecameOldJob(String whenBecameOldJob) {
		try {				
			Date dParseDate = formatter.parse( whenBecameOldJob );
			this.whenBecameOldJob = dParseDate;
		} catch (ParseException e) {
			this.whenBecameOldJob = null;
		}
	}
	
	public void setWhenBecameOldJob(Date whenBecameOldJob) {
		this.whenBecameOldJob = whenBecameOldJob;
	}

	public Date getWhenBecameOldJob() {
		return whenBecameOldJob;
	}

	/**
	 * Stores the caller's list itself, so later changes through either reference are seen by both.
	 */
	public void setAttributes(ArrayList<JobAttribute> attributes) {
		this.attributes = attributes;
	}

	public ArrayList<JobAttribute> getAttributes() {
		return attributes;
	}

	
	public void setLocation(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Contact getContact() {
		return contact;
	}
	
	public void setWarnEarlyCommitStart(Boolean warnEarlyCommitStart) {
		this.warnEarlyCommitStart = warnEarlyCommitStart;
	}

	public Boolean getWarnEarlyCommitStart() {
		return warnEarlyCommitStart;
	}

	public void setGeofences(ArrayList<JobGeofence> geofences) {
		this.geofences = geofences;
	}

	public ArrayList<JobGeofence> getGeofences() {
		return geofences;
	}

	public void setAlertEnd(boolean alertEnd) {
		this.alertEnd = alertEnd;
	}

	public boolean isAlertEnd() {
		return alertEnd;
	}

	public void setAlertStart(boolean alertStart) {
		this.alertStart = alertStart;
	}

	public boolean isAlertStart() {
		return alertStart;
	}

	/**
	 * Kept in memory only: createContentValues does not write it and no constructor reads it.
	 */
	public void setLastAlertTime(Date lastAlertTime) {
		this.lastAlertTime = lastAlertTime;
	}

	public Date getLastAlertTime() {
		return lastAlertTime;
	}

}
