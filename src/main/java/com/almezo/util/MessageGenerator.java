/*
 * Builds the device's outgoing server messages as strings and stores them in the local
 * MessageQueue table, and some builders also update local job, team-status and link tables as they
 * go. Each message starts with a NUL-separated prefix from generateRESTHeader (device id and
 * uppercase MD5 of the password) and a serial number. An XML Message follows, whose MessageHeader
 * comes from buildMessageHeaderFromMap and whose body is specific to the message type. Most
 * builders leave tokens such as <timeStampWithoutZone>, <timeStampWithZone> and
 * <timeStampIntervalSince1970> in the text, and only the addToMessageQueue methods replace them,
 * so a built message must pass through one of those before it is stored. Device id, password, the
 * current job and the GPS fix counters are shared through SharedInstance.
 */
package com.almezo.util;

import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.gps.PositionData;
import com.almezo.app.objects.History;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobResource;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.JobStatus;
import com.almezo.enumerations.Server;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.helpers.Cursor;
import com.almezo.objects.UserContext;
import com.almezo.util.TableObjects.TeamMemberObject;
import com.almezo.services.BackgroundService;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static methods and no fields, so no instance state is kept between calls; all shared
 * state lives in SharedInstance and the database.
 */
public class MessageGenerator {
	
	// ----------
	// Messages
	// ----------
	
	public static String generateTimesheetSignoff(String timesheetId, boolean bAccepted, String strReason, UserContext user) {
		// A null user falls back to the device id and password held by SharedInstance, the same
		// identity the no-argument builders use.
		if (user==null)
			user = new UserContext(SharedInstance.getDeviceID(), SharedInstance.getPassword());
		String strDeviceID = user.getDeviceId();

		HashMap<String,String> timesheetMap = new HashMap<String,String>();
		timesheetMap.put("MessageDomain", "Session");
		timesheetMap.put("SourceID", strDeviceID);
		timesheetMap.put("MessageType", "TimesheetSignoff");
		// TimeStamp stays the <timeStampWithoutZone> token until the message is queued, when
		// addToMessageQueueGetTimestamp or addToMessageQueueWithDestination substitutes the real
		// time.
		timesheetMap.put("TimeStamp", "<timeStampWithoutZone>");

		// (payload:)
		final String sPayload = "<Timesheet>"+timesheetId
			+"</Timesheet>"
			// reason text is escaped for XML
			+"<Reason>"+TextUtils.htmlEncode(String.valueOf(strReason))+"</Reason>"
			+"<Accept>"+bAccepted+"</Accept>";

		// A null strReason is sent as the escaped text null, because String.valueOf turns it into
		// that before htmlEncode runs. bAccepted appears as true or false.
		String sendMessage = generateRESTHeader(user)+
		getSerialNumber(user)+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(timesheetMap)+
		"<TimesheetSignoff>"+
		sPayload+
		"</TimesheetSignoff>"+
		"</Message>";

		return sendMessage;
	}
	
	public static String generateTimesheetRequest(UserContext user) {
		if (user==null)
			user = new UserContext(SharedInstance.getDeviceID(), SharedInstance.getPassword());
		String strDeviceID = user.getDeviceId();

		HashMap<String,String> timesheetMap = new HashMap<String,String>();
		timesheetMap.put("MessageDomain", "Session");
		timesheetMap.put("SourceID", strDeviceID);
		timesheetMap.put("MessageType", "Timesheet");
		timesheetMap.put("TimeStamp", "<timeStampWithoutZone>");

		// (payload:)
		final String sPayload = "<Start>"+AlmezoDateTime.generateTimeStamp()
			+"</Start>"
			+"<End>"+AlmezoDateTime.generateTimeStamp()
			+"</End>";

		// Start and End come from two separate calls to the date-time helper, so both hold the
		// build time and can differ only if a clock tick falls between the calls.
		String sendMessage = generateRESTHeader(user)+
		getSerialNumber(user)+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(timesheetMap)+
		"<Timesheet>"+
		sPayload+
		"</Timesheet>"+
		"</Message>";

		return sendMessage;
	}
	
	/**
	 * Reads the device id from SharedInstance directly rather than through a UserContext, so the
	 * message always reports for the device owner.
	 */
	public static String generateTrackingSettingsRequest() {
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		HashMap<String,String> timeSyncMap = new HashMap<String,String>();
		timeSyncMap.put("MessageDomain", "System");
		timeSyncMap.put("SourceID", strDeviceID);
		timeSyncMap.put("MessageType", "TrackingSettings");
		timeSyncMap.put("TimeStamp", "<timeStampWithoutZone>");
		
		// (payload:) an unset tracking type (-1) is sent as 3
		final String sPayload = "<WhenToTrack>"+((SharedInstance.getTrackingType().intValue() == -1?3:SharedInstance.getTrackingType().intValue()))
			+"</WhenToTrack>"
			+"<WhenLastUpdated>"+AlmezoDateTime.generateTimeStamp()
			+"</WhenLastUpdated>";
		
		// The no-argument header and serial builders take the owner's credentials from
		// SharedInstance on each call.
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(timeSyncMap)+
		"<TrackingSettings>"+
		sPayload+
		"</TrackingSettings>"+
		"</Message>";

		return sendMessage;
	}
	
	
	/**
	 * Unlike the other builders, the header map gets no TimeStamp entry, and the interval token is
	 * replaced here rather than at enqueue time.
	 */
	public static String generateTimeSyncRequest() {
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		HashMap<String,String> timeSyncMap = new HashMap<String,String>();
		timeSyncMap.put("MessageDomain", "System");
		timeSyncMap.put("SourceID", strDeviceID);
		timeSyncMap.put("MessageType", "TimeSync");
		
		String sPayload = "<TimeSent>"+AlmezoDateTime.generateTimeStamp()
			+"</TimeSent>";
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(timeSyncMap)+
		"<TimeSync>"+
		sPayload+
		"</TimeSync>"+
		"</Message>";
		
		// Filling the interval token now fixes the serial number to the moment of building; when
		// the message is queued later there is no token left to replace.
		sendMessage = sendMessage.replace("<timeStampIntervalSince1970>", AlmezoDateTime.generateTimeStampInterval());
		return sendMessage;
	}
	
	/**
	 * Builds a new UserContext from SharedInstance credentials on every call; no identity is
	 * cached, so a changed password takes effect on the next message.
	 */
	public static String generateRESTHeader() {
		UserContext ownerUser = new UserContext(SharedInstance.getDeviceID(), SharedInstance.getPassword());
		return generateRESTHeader(ownerUser);
	}
	
	/**
	 * Produces NUL, device id, NUL, uppercase MD5 string of the password, NUL. If hashing fails,
	 * generateMD5FromString returns an empty string, so device D1 would give NUL D1 NUL NUL with
	 * nothing between the last two separators.
	 */
	public static String generateRESTHeader(UserContext user) {
		final String nul = "\0";
		String devID = user.getDeviceId();
		String pass = generateMD5FromString(user.getPassword());
		String val = nul+devID+nul+pass+nul;
		return val;
		
	}

	/**
	 * Returns the uppercase form of the MD5 helper's result, or an empty string when the algorithm
	 * or encoding is unavailable or a NullPointerException is raised, so callers never receive
	 * null.
	 */
	public static String generateMD5FromString(String source){
		
	    String md5String="";
	  
			try {
				md5String = AlmezoMD5.MD5(source).toUpperCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				//catch silently
			}
			
	    
	    return md5String;
	}
	
	/**
	 * Same format as getSerialNumber(UserContext), using the owner's credentials from
	 * SharedInstance.
	 */
	public static String getSerialNumber() {
		UserContext ownerUser = new UserContext(SharedInstance.getDeviceID(), SharedInstance.getPassword());
		return getSerialNumber(ownerUser);
	}
	
	/**
	 * Builds the device id, a dash, the <timeStampIntervalSince1970> token, the digit 1 and a NUL.
	 * With device D1 and an interval value N, queueing turns it into D1-N1 followed by NUL.
	 */
	public static String getSerialNumber(UserContext user)
	{
		String strDeviceID = user.getDeviceId();
		String val = strDeviceID+"-<timeStampIntervalSince1970>1\0";
		return val;
	}
	
	/**
	 * Builds the Logon body: one TableVersion per known table with the version SharedInstance
	 * holds, then the software and device description. A table with no stored version is sent as
	 * the text null, because string concatenation turns a null lookup into that.
	 */
	public static String getTableVersions() {
		
		// versionName goes into SoftwareVersion with the suffix Android, and versionCode into
		// BuildNumber; a missing key is likewise sent as null.
		HashMap<String, String> hmv = SharedInstance.getSoftwareVersion();
		final String versionName = hmv.get("versionName"), versionCode = hmv.get("versionCode");
		String tableVersionsXml = "<MessageBody><TableVersions>";
		
		// The order of this list sets the order of the TableVersion elements in the message.
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("JobTypeTable");
		tableNames.add("TeamMemberTable");
		tableNames.add("ConfigTable");
		tableNames.add("OnHoldReasonTable");
		tableNames.add("ResourceGroupTable");
		tableNames.add("ResourceTable");
		tableNames.add("AttributeTypeTable");
		tableNames.add("GeofenceTable");
		tableNames.add("RuleTable");
		tableNames.add("LBSControlTable");
		
		if ("EService".equals("EService"))
			tableNames.add("RejectReasonTable");
		
		// Each name is looked up again in the map returned by SharedInstance.getTableVersions on
		// every pass of the loop.
		for (int i=0; i<tableNames.size(); i++) {
			
			String tableVersion = SharedInstance.getTableVersions().get(tableNames.get(i));
			tableVersionsXml += "<TableVersion><Name>"+tableNames.get(i)+"</Name><Version>"+tableVersion+"</Version></TableVersion>";
			
		}
		
		// Software Product
		String softwareType = "Unknown";
		if ("EService".equals("EService")) {
			 softwareType = "EService";
		} else if ("EService".equals("GPS") || "EService".equals("Lite")) {
			softwareType = "TimeCard";
		}
		
		// Null or empty Build.MODEL and Build.MANUFACTURER both fall back to unknown, so Make and
		// Model are never empty in the message.
		String deviceName = null;
		if (Build.MODEL!=null && !Build.MODEL.equals("")) {
			deviceName = Build.MODEL;
		} else {
			deviceName = "unknown";
		}
		String manuName = "unknown";
		if (Build.MANUFACTURER!=null && !Build.MANUFACTURER.equals("")) {
			manuName = Build.MANUFACTURER;
		}
		
		tableVersionsXml += "</TableVersions><SoftwareProduct>"+softwareType+
				"</SoftwareProduct><SoftwareVersion>"+versionName+" Android</SoftwareVersion><Make>"+manuName+"</Make><Model>"+deviceName+
				"</Model><OS>Android</OS><BuildNumber>"+versionCode+"</BuildNumber><GPSEnabled>true</GPSEnabled></MessageBody>";

		// Logs only this body, which holds table versions and device details; the prefix with the
		// password hash is added by the caller.
		Log.v("Sending TableDownloadVersions:", tableVersionsXml);
		
		return tableVersionsXml;
	}
	
	/**
	 * Wraps each map entry as <key>value</key> inside MessageHeader, then appends DestinationType
	 * and DestinationID, both set to Server. Element order follows the HashMap's iteration, not
	 * the order callers put keys in. Example: a map holding only MessageType=Logon gives
	 * <MessageHeader><MessageType>Logon</MessageType><DestinationType>Server</DestinationType><DestinationID>Server</DestinationID></MessageHeader>.
	 */
	public static String buildMessageHeaderFromMap(HashMap<String, String> logonDict) {
		
		String val = "<MessageHeader>";
		Iterator it = logonDict.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        
	        String key = (String)pairs.getKey();
	        String value = (String)pairs.getValue();
	        
	        // Keys and values are inserted as they are; a null value becomes the text null.
	        String keyValue = "<"+key+">"+value+"</"+key+">";
	        val += keyValue;
	        
	    }
		
		val += "<DestinationType>Server</DestinationType><DestinationID>Server</DestinationID></MessageHeader>";
		
		return val;
	}
	
	/**
	 * Uses SharedInstance credentials; the UserContext overload lets another identity log on.
	 */
	public static String generateLogonRequest() {
		
		UserContext user = new UserContext(SharedInstance.getDeviceID(), SharedInstance.getPassword());
		return generateLogonRequest(user);
		
	}
	
	/**
	 * The Logon body is the getTableVersions output placed inside a Logon element, so each logon
	 * reports the device's table versions and software details.
	 */
	public static String generateLogonRequest(UserContext user) {
		
		String strDeviceID = user.getDeviceId();
		
		HashMap<String,String> logonMap = new HashMap<String,String>();
		logonMap.put("MessageDomain", "Session");
		logonMap.put("SourceID", strDeviceID);
		logonMap.put("MessageType", "Logon");
		logonMap.put("TimeStamp", "<timeStampWithoutZone>");
		
		String sendMessage = generateRESTHeader(user)+
		getSerialNumber(user)+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(logonMap)+
		"<Logon>"+getTableVersions()+"</Logon>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
/**
 * Reads up to batchSize rows of breadCrumbs starting at offset currentHead (SQLite LIMIT offset,
 * count); currentHead 20 with batchSize 10 reads rows 21 to 30. Returns an empty string when the
 * page is empty or every row in it is rejected, otherwise one PositionList message with a
 * comma-separated record for each accepted crumb.
 */
public static String generatePositionList(int batchSize, int currentHead) {
		
		String strMessageList = "";
		String sql = "SELECT * FROM breadCrumbs LIMIT "+currentHead+", "+batchSize;
		// The cursor is closed at the end whether or not any rows were found.
		Cursor cursor = new Cursor(Almezo.getDb().rawQuery(sql, null));
		
		// The message prefix and the fix-counter reset below happen only when the page has rows.
		if (cursor.getCount() > 0)
		{
			String strDeviceID = SharedInstance.getDeviceID(); // This gets the device serial number
			HashMap<String, String> positionListDict = new HashMap<String,String>();
			positionListDict.put("MessageDomain", "Session");
			positionListDict.put("SourceType", "FieldDevice");
			positionListDict.put("SourceID", strDeviceID);
			positionListDict.put("MessageType", "PositionList");
			positionListDict.put("MessageVersion", "0.0.1");
			positionListDict.put("TimeStamp", "<timeStampWithoutZone>");
			strMessageList = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(positionListDict)+
			"<MessageBody><PositionList><List>";
		
	      // Counts rejected crumbs so that a page where all were rejected can be turned back into
	      // an empty result below.
	      int invalidCrumbs=0;
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			int speed = cursor.getInt(cursor.getColumnIndex("speed"));
			String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
			// crumbs without a timestamp or that are too fast are invalid
			if (!timestamp.equals("(null)") && speed < 4474)
			{
				// Six fixed decimals: 51.5 formats as 51.500000, or as 51,500000 under a locale
				// with a decimal comma, which the replacements below turn back into a point.
				DecimalFormat myFormatter = new DecimalFormat("##.000000");
				String latitude = myFormatter.format(cursor.getFloat(cursor.getColumnIndex("latitude")));
				String longitude = myFormatter.format(cursor.getFloat(cursor.getColumnIndex("longitude")));
				latitude = latitude.replace(",", ".");
				longitude = longitude.replace(",", ".");
				
				// Each accepted crumb becomes one comma-separated record. The fix state is Got Fix
				// only when neither speed nor direction holds -1, and speed, direction and
				// distance are rounded to whole numbers with %.0f. The failed and bad fix counts
				// are the same for every record in the batch, because they are read from
				// SharedInstance rather than from the row.
				strMessageList += timestamp+","+
						"1"+","+
						((cursor.getFloat(cursor.getColumnIndex("speed")) != -1.0F && cursor.getFloat(cursor.getColumnIndex("direction")) != -1.0F) ? "Got Fix" : "No Fix")+","+
						SharedInstance.getNumberFailedFixes()+","+
						SharedInstance.getNumberBadFixes()+","+
						GPSAccuracy.generateHorizontalUncertaintyIndex(cursor.getFloat(cursor.getColumnIndex("horizontalUncertainty")))+","+
						"0"+","+
						"0"+","+
						latitude+","+
						longitude+","+
						String.format("%.0f", cursor.getFloat(cursor.getColumnIndex("speed")))+","+
						String.format("%.0f", cursor.getFloat(cursor.getColumnIndex("direction")))+","+
						"91"+","+
						String.format("%.0f", cursor.getFloat(cursor.getColumnIndex("distance")))+
						String.format("%s", "0x0a");
			}
			else
			{
				invalidCrumbs++;
				if (speed >= 4474) cursor.moveToNext();
			}
			cursor.moveToNext();
		}
		
		// Clearing the counters after the batch is built means the next batch or Position message
		// reports only fixes counted since this one.
		SharedInstance.setNumberBadFixes(0);
		SharedInstance.setNumberFailedFixes(0);
		
		// When every row was rejected the partly built message is dropped and the caller gets an
		// empty string, exactly as if the page had been empty.
		if (invalidCrumbs == cursor.getCount())
		{
			strMessageList = "";
		}
		else 
		{
			strMessageList += "</List></PositionList></MessageBody></Message>";
		}
	}
		cursor.close();

	return strMessageList;
	}

	/**
	 * Builds a NewFieldJob message for a job the device creates itself. When job is not null it
	 * also makes the job current, records its external-id link and writes it to SavedState. A job
	 * that already has an external id keeps it; otherwise a new one is made from the clock, and
	 * the notes come from JobTypeTable or, for a subtask, from the task list and job type
	 * descriptions.
	 */
	public static String generateNewFieldJobRequest(Job job) {
		
		HashMap<String,String> logonDict = new HashMap<String,String>();
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		logonDict.put("MessageDomain", "Job");
		logonDict.put("SourceType", "FieldDevice");
		logonDict.put("SourceID", strDeviceID);
		logonDict.put("MessageType", "NewFieldJob");
		logonDict.put("MessageVersion", "0.0.1");
		logonDict.put("TimeStamp", "<timeStampWithoutZone>");
		
		String sendMessage = "";
		
		if (job != null) {
			if (job.getJobExternalID()!=null) {
				
				// A non-empty task id links the external id to that task and is sent as
				// TaskTypeID; without one, the job is linked with no alternate id and no
				// TaskTypeID is sent.
				if (job.getTaskID()!=null && !job.getTaskID().equals("")) {
					
					/* Connection between Task(parent task) and Job(child task) */
					updateExternalIdLink(job.getJobExternalID(), "Job", job.getJobNotes(), job.getTaskID());
					
					sendMessage = generateRESTHeader()+
					getSerialNumber()+
					"<?xml version=\"1.0\"?><Message>"+
					buildMessageHeaderFromMap(logonDict)+
					"<MessageBody><Job>"+
					"<JobNotes>"+job.getJobNotes()+"</JobNotes>"+
					"<Customer><Name>TimeCard</Name><AdditionalData /></Customer>"+
					"<AssignToMe>true</AssignToMe>"+
					"<TaskTypeID>"+job.getTaskID()+"</TaskTypeID>";
					
				} else {
					
					updateExternalIdLink(job.getJobExternalID(), "Job", job.getJobNotes(),null);
					
					sendMessage = generateRESTHeader()+
					getSerialNumber()+
					"<?xml version=\"1.0\"?><Message>"+
					buildMessageHeaderFromMap(logonDict)+
					"<MessageBody><Job>"+
						"<JobNotes>"+job.getJobNotes()+"</JobNotes>"+
						"<Customer><Name>TimeCard</Name></Customer>"+
						"<AssignToMe>true</AssignToMe>";
					
				}
				
			} else {
				
				// The new external id is the current local time as 14 digits from
				// generateExternalID, and it is stored on the job before any link is written.
				String externalID = generateExternalID();
				job.setJobExternalID(externalID);
				
				// a task listed in JobJTLETable is a subtask
				boolean isSubtask = false;
				
				// A task id that appears as a jtleID in JobJTLETable, with a jtlID other than
				// __INVALID, marks the job as a subtask.
				String JTLEquery = "SELECT 1 FROM JobJTLETable WHERE jtleID = ? AND jtlID != '__INVALID'";
				Cursor JTLEcursor = new Cursor(Almezo.getDb().rawQuery(JTLEquery, new String[] { String.valueOf(job.getTaskID()) }));
				
				if (JTLEcursor.getCount()>0)
					isSubtask = true;
				JTLEcursor.close();
				
				if (!isSubtask) {
					
					String query = "SELECT description FROM JobTypeTable WHERE jobTypeID = ?";
					// For a top-level job the notes are replaced by the JobTypeTable description
					// keyed by the job's own id, and that same id is then sent as TaskTypeID.
					Cursor cursor = new Cursor(Almezo.getDb().rawQuery(query, new String[] { String.valueOf(job.getId()) }));
					cursor.moveToFirst();
					
					job.setJobNotes(cursor.getString(cursor.getColumnIndex("description")));
					
					cursor.close();
					
					updateExternalIdLink(job.getJobExternalID(), "Job",  job.getJobNotes(),null);
					
					sendMessage = generateRESTHeader()+
					getSerialNumber()+
					"<?xml version=\"1.0\"?><Message>"+
					buildMessageHeaderFromMap(logonDict)+
					"<MessageBody><Job>"+
					"<JobNotes>"+job.getJobNotes()+"</JobNotes>"+
					"<Customer><Name>TimeCard</Name><AdditionalData /></Customer>"+
					"<AssignToMe>true</AssignToMe>"+
					"<TaskTypeID>"+job.getId()+"</TaskTypeID>";  //divert taskID to jobID to allow MSX to select Cust Job Type
					
				} else {
					/* Connection between Task(parent task) and Job(child task) */
					
					String query = "SELECT JobJTLTable.description AS jtlDesc, JobTypeTable.description AS jobDesc FROM JobJTLETable LEFT JOIN JobJTLTable ON JobJTLETable.jtlID = JobJTLTable.jtlID LEFT JOIN JobTypeTable ON jtleID = jobTypeID WHERE jtleID = ?";
					// For a subtask the notes become the task list description, a comma and a
					// space, then the job type description, for example Install, Wiring.
					Cursor cursor = new Cursor(Almezo.getDb().rawQuery(query, new String[] { String.valueOf(job.getTaskID()) }));
					cursor.moveToFirst();
					
					job.setJobNotes(cursor.getString(cursor.getColumnIndex("jtlDesc")) + ", " + 
							cursor.getString(cursor.getColumnIndex("jobDesc")));
					
					cursor.close();
					
					// The subtask's link keeps its task id, so getExternalIdLink can later map the
					// external id back to the parent task.
					updateExternalIdLink(job.getJobExternalID(), "Job", job.getJobNotes(), job.getTaskID());
					
					sendMessage = generateRESTHeader()+
					getSerialNumber()+
					"<?xml version=\"1.0\"?><Message>"+
					buildMessageHeaderFromMap(logonDict)+
					"<MessageBody><Job>"+
					"<TaskTypeID>" + job.getTaskID() + "</TaskTypeID>"+
					"<Customer><Name>TimeCard</Name><AdditionalData /></Customer>"+
					"<AssignToMe>true</AssignToMe>";
				}
				
			}
			
			// Each path with a non-null job closes the message here with the external id and the
			// device id as ExternalArea.
			sendMessage += "<ExternalID>"+job.getJobExternalID()+"</ExternalID>"+
				"<ExternalArea>"+strDeviceID+"</ExternalArea>"+
				"</Job></MessageBody></Message>";
			
			// The job becomes SharedInstance's current job before its state is written, so later
			// builders such as generateJobStartRequest read this external id.
			SharedInstance.setCurrentJob(job);
			Job currentJob = SharedInstance.getCurrentJob();
			
			// Start and break start times are stored as yyyy-MM-dd HH:mm:ss text, or stay empty
			// when unset.
			Format f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String st1 = "";
			
			if (currentJob.getJobStartTime() != null)
				st1 = f.format(currentJob.getJobStartTime());
			
			String st2 = "";
			if (currentJob.getBreakStartTime() != null)
				st2 = f.format(currentJob.getBreakStartTime());
			
			//Update DB
			ArrayList<String> queryArray =  new ArrayList<String>();
			// saveStateTime uses Date.toString, a different text format from the start times.
			String currentDate = new Date().toString();
			// Every value passes through sqlQuote, so quotes in notes are escaped. The UPDATE has
			// no WHERE clause and so applies to every row of SavedState.
			queryArray.add("UPDATE SavedState SET saveStateTime = "+sqlQuote(currentDate)+", active = "+((currentJob.isActive())?1:0)+", onBreak = "+((currentJob.isOnBreak())?1:0)+", jobID = "+sqlQuote(currentJob.getId())+", taskID = "+sqlQuote(currentJob.getTaskID())+", jobNotes = " +sqlQuote(currentJob.getJobNotes()) + ", jobResponseID = "+sqlQuote(currentJob.getJobResponseID())+", jobExternalID = "+sqlQuote(currentJob.getJobExternalID())+", breakID = "+sqlQuote(currentJob.getBreakID())+", breakNotes = "+sqlQuote(currentJob.getBreakNotes())+", jobStartTime = "+sqlQuote(st1)+", breakStartTime = "+sqlQuote((st2.equals(""))?currentJob.getBreakStartTime():st2)+", breakTotalTime = "+currentJob.getBreakTotalTime()+", byRuleID = " +sqlQuote(currentJob.getByRuleID()));
			DatabaseManager dbm = new DatabaseManager();
			dbm.processTransactions(queryArray);
			
		}else {
			sendMessage += generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(logonDict)+
			"<MessageBody><Job><JobNotes></JobNotes><Customer><Name>TimeCard</Name><AdditionalData /></Customer><AssignToMe>true</AssignToMe>";
		}
		
		return sendMessage;
		
	}
	
	/**
	 * Answers a server pop-up; messageID and result are placed in the body as given.
	 */
	public static String generatePopupResponseWithResult(String messageID, String result) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		HashMap<String,String> popupDict = new HashMap<String,String>();
		
		popupDict.put("MessageDomain", "System");
		popupDict.put("SourceID", strDeviceID);
		popupDict.put("MessageType", "PopUp");
		popupDict.put("TimeStamp", "<timeStampWithoutZone>");
		
		String val = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(popupDict)+
		"<MessageBody><PopUp><ID>"+messageID+"</ID><Result>"+result+"</Result></PopUp></MessageBody>"+
		"</Message>";
		
		return val;
		
	}
	
	/**
	 * Formats the current local time as yyyyMMddHHmmss, a 14-character string used as both job
	 * external ids and break ids.
	 */
	public static String generateExternalID() {
		// compose timeStamp based on format yyyyMMddHHmmss
		
		Date date = new Date();
		Format f = new SimpleDateFormat("yyyyMMddHHmmss");
		String sDate = f.format(date);
		
		return sDate;
	}
	
	/**
	 * ClockInID carries the device id. WhenOccurred is stamped at build time, while the header
	 * TimeStamp is filled at enqueue time, so the two can differ.
	 */
	public static String generateClockInRequest() {
		HashMap<String,String> clockin = new HashMap<String,String>();   
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		clockin.put("MessageDomain", "Session");
		clockin.put("SourceID", strDeviceID);
		clockin.put("MessageType", "ClockIn");
		clockin.put("TimeStamp", "<timeStampWithoutZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(clockin)+
		"<MessageBody><ClockInID>"+strDeviceID+"</ClockInID>"+
		"<WhenOccurred>"+AlmezoDateTime.generateTimeStamp()+"</WhenOccurred>"+
		"</MessageBody>"+
		"</Message>";
		
		return sendMessage;
	}
	
	/**
	 * Builds JobStart for a server job id and records its header time as the job's LBS start time,
	 * so a later position report can carry the same value.
	 */
	public static String generateJobStart(String jobID) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", SharedInstance.getDeviceID());
		jobEndDict.put("MessageType", "JobStart");
		jobEndDict.put("TimeStamp", "<timeStampWithZone>");
		
		//Update GPS message to contain correct start time
		jobEndDict.put("TimeStamp", AlmezoDateTime.generateTimeStamp());
		SharedInstance.setJobLBSStartTime(jobEndDict.get("TimeStamp"));
		
		// NewEndTime is one minute after build time, from generateTimeStampInFutureMinutes(false,
		// 1).
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+"<MessageBody><Job><JobID>"+jobID+"</JobID>"+
		"<NewStartTime>"+AlmezoDateTime.generateTimeStamp()+"</NewStartTime>"+
		"<NewEndTime>"+AlmezoDateTime.generateTimeStampInFutureMinutes(false,1)+"</NewEndTime>"+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * Builds JobStart for the current job, identifying it by external id and device when it has
	 * one, otherwise by the given jobID.
	 */
	public static String generateJobStartRequest(String jobID) {
		
		Job currentJob = SharedInstance.getCurrentJob();
		
		// A missing job time stamp is set to now and kept on the job, so this header and later
		// uses of getTimeStamp, such as the LBS position default, agree.
		if (currentJob.getTimeStamp() == null) {
			currentJob.setTimeStamp(new Date());
		}
		
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String strDeviceID = SharedInstance.getDeviceID();
		
		HashMap<String,String> logonDict = new HashMap<String,String>();
		logonDict.put("MessageDomain", "Job");
		logonDict.put("SourceID", strDeviceID);
		logonDict.put("MessageType", "JobStart");
		// The header time is the job's own time stamp as yyyy-MM-dd HH:mm:ss, not a token, so
		// queueing leaves it unchanged.
		logonDict.put("TimeStamp", formatter.format(currentJob.getTimeStamp()));
		
		String sendMessage = "";
		// Both branches leave the Job element open so an optional element can be appended before
		// it is closed below.
		if (currentJob.getJobExternalID() !=  null)
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(logonDict)+
			"<MessageBody><Job>" +
			"<ExternalID>"+currentJob.getJobExternalID()+"</ExternalID>"+
			"<ExternalArea>"+strDeviceID+"</ExternalArea>"+
			"<NewStartTime>"+AlmezoDateTime.generateTimeStamp()+"</NewStartTime>"+
			"<NewEndTime>"+AlmezoDateTime.generateTimeStampInFutureMinutes(false,1)+"</NewEndTime>";
		else
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(logonDict)+
			"<MessageBody><Job><JobID>"+jobID+"</JobID>"+
			"<NewStartTime>"+AlmezoDateTime.generateTimeStamp()+"</NewStartTime>"+
			"<NewEndTime>"+AlmezoDateTime.generateTimeStampInFutureMinutes(false, 1)+"</NewEndTime>";
		
		if (!"EService".equals("EService") && currentJob.getByRuleID() != null)
				sendMessage += "<ByRuleID>"+currentJob.getByRuleID()+"</ByRuleID>";
		
		sendMessage +=  "</Job>" +
		"</MessageBody>" +
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * Answers a server recall for jobID. It looks the job up in JobTable, maps its status to a
	 * RecallResult, saves the new status and a history entry, and may ask the background service
	 * for a location fix. A job not found locally gives UnknownError and changes nothing in the
	 * database.
	 */
	public static String generateJobRecallResponse(String jobID) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		String strDeviceID = SharedInstance.getDeviceID();
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", strDeviceID);
		jobEndDict.put("MessageType", "JobRecall");
		jobEndDict.put("TimeStamp", AlmezoDateTime.generateTimeStamp());
		String result;
		
		DatabaseAssistant da = new DatabaseAssistant();
		
		//Check job status and attempt to update in DB
		String select = "jobID == "+sqlQuote(jobID);
		// The select text is built with sqlQuote, so a job id that contains a quote is escaped.
		Cursor query = da.query("JobTable", select);
		
		if (query.getCount()>0 && query.moveToFirst()) {
			//successfully got the queried row

			Job job = new Job(query);
			
			// The saved status is RECALL unless the job falls into the default case, which saves
			// MISSED instead. For example, an ACCEPTED job reports Success and is saved as RECALL,
			// while a job in any status not listed also reports Success but is saved as MISSED.
			JobStatus newStatus = JobStatus.RECALL;
			JobStatus status = job.getStatus();
			switch (status) {
				case COMPLETED:
					result = "Completed";
					break;
				case ACCEPTED:
					result = "Success";
					break;
				case REJECT:
					result = "Rejected";
					break;
				case START:
				case ENROUTE:
				case ONHOLD:
					result = "Started";
					break;
				default:
					result = "Success";
					newStatus = JobStatus.MISSED; /*Missed = Recalled*/
					break;
			}
			
			// The row has already been read into Job, so the cursor can be closed before saving.
			query.close();
			
			job.setStatus(newStatus);
			
			// The time the job became old is set before save so it is stored with the new status.
			job.setWhenBecameOldJob(new Date());
			job.save();
			
			//save history item
			History history = new History();
			
			history.setJobID(job.getId());
			history.setMessage(Almezo.backgroundService.getString(R.string.Recalled));
			history.setTimestamp(new Date());
			history.setType(newStatus);
			
			// The history row is inserted first so that its returned row id can be set as the
			// internal id before save is called.
			history.setInternalID(da.insertNewRow("history", history.createContentValues()));
			history.save();
			
			// Only when the LBS control asks for recall updates, a MSG_FIRE_THREAD message tells
			// the GPS thread to request a location, with LBSUpdateRecall and this job id in the
			// bundle.
			if (SharedInstance.getLBSControl().updateRecall()) {
				Message msg = Message.obtain();
				msg.what = BackgroundService.MSG_FIRE_THREAD;
				msg.arg1 = ThreadIdentifier.GPSThread.intValue();
				msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
				Bundle b = new Bundle();
				b.putString("LBSType", "LBSUpdateRecall");
				b.putString("JobID", jobID);
				msg.setData(b);
				
				// A failed send is only printed; the recall response is still built and returned.
				try {
					Almezo.serviceConnect.sendMessage(msg);
			    } catch (Exception e) {
			        // There is no service to talk to
			    	e.printStackTrace();
			    }
				
			}
			
			
		} else {
			//query failed -- something wrong with syntax or constraints
			result = "UnknownError";
		}
		
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job>"+
		"<JobID>"+jobID+"</JobID><RecallResult>"+result+"</RecallResult>"+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * Acknowledges a newly received job with a fixed Success code.
	 */
	public static String generateJobReceivedResponse(String jobID) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", SharedInstance.getDeviceID());
		jobEndDict.put("MessageType", "NewJob");
		jobEndDict.put("TimeStamp", AlmezoDateTime.generateTimeStamp());
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job><JobID>"+jobID+"</JobID>"+
		"<NewJobErrorCode>Success</NewJobErrorCode>"+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * RejectReasonNotes is left out entirely when notes are null, while RejectReasonID is always
	 * sent.
	 */
	public static String generateJobReject(String jobID, String rejectReasonID, String rejectReasonNotes) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", SharedInstance.getDeviceID());
		jobEndDict.put("MessageType", "JobReject");
		jobEndDict.put("TimeStamp", "<timeStampWithZone>");
		
		String rejectReasonNotesXml = "";
		if (rejectReasonNotes!=null)
			rejectReasonNotesXml = "<RejectReasonNotes>"+rejectReasonNotes+"</RejectReasonNotes>";
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job><JobID>"+jobID+"</JobID>"+
		"<RejectReasonID>"+rejectReasonID+"</RejectReasonID>"+
		rejectReasonNotesXml+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
	}
	
	
	/**
	 * Unlike the reject message, null notes still produce an empty ReassignReasonNotes element.
	 * DeviceID carries the deviceID argument, separate from SourceID, which is this device's id.
	 */
	public static String generateJobReassign(String jobID, String reassignReasonID, String reassignReasonNotes, String deviceID) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", SharedInstance.getDeviceID());
		jobEndDict.put("MessageType", "JobReassign");
		jobEndDict.put("TimeStamp", "<timeStampWithZone>");
		
		String reassignReasonNotesXml;
		if (reassignReasonNotes!=null)
			reassignReasonNotesXml = "<ReassignReasonNotes>"+reassignReasonNotes+"</ReassignReasonNotes>";
		else 
			reassignReasonNotesXml = "<ReassignReasonNotes/>";
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job><JobID>"+jobID+"</JobID>"+
		"<ReassignReasonID>"+reassignReasonID+"</ReassignReasonID>"+
		reassignReasonNotesXml+
		"<DeviceID>"+deviceID+"</DeviceID>"+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
	}
	
	/**
	 * Accept and enroute messages carry only the job id.
	 */
	public static String generateJobAccept(String jobID) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", SharedInstance.getDeviceID());
		jobEndDict.put("MessageType", "JobAccept");
		jobEndDict.put("TimeStamp", "<timeStampWithZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job>"+
		"<JobID>"+jobID+"</JobID>"+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	public static String generateJobEnroute(String jobID) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", SharedInstance.getDeviceID());
		jobEndDict.put("MessageType", "JobEnroute");
		jobEndDict.put("TimeStamp", "<timeStampWithZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job>"+
		"<JobID>"+jobID+"</JobID>"+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	public static String generateEndBreakRequest() {
		
		String strDeviceID = SharedInstance.getDeviceID();
		// The current job is read up front for the JobResume branch, which needs its break id and
		// external id.
		Job currentJob = SharedInstance.getCurrentJob();
		
		String sendMessage = null;
		
		if ("EService".equals("EService")) {
			
			HashMap<String, String> logonDict = new HashMap<String, String>();
			logonDict.put("TimeStamp", "<timeStampWithZone>");
			logonDict.put("MessageVersion", "0.0.1");
			logonDict.put("MessageType", "EndBreak");
			logonDict.put("MessageDomain", "Timeclock");
			logonDict.put("SourceID", strDeviceID);
			logonDict.put("SourceType", "FieldDevice");
			logonDict.put("DestinationType", "Server");
			logonDict.put("DestinationID", "Server");
			
			sendMessage = generateRESTHeader() +getSerialNumber() +"<?xml version=\"1.0\"?><Message>" +
					buildMessageHeaderFromMap(logonDict) +
					"<MessageBody>" +
					"</MessageBody>" +
					"</Message>";
		} else {
			// The JobResume form sends the current job's break id as ExternalRef together with its
			// external id and the device id, the same break id generateTakeBreakRequest stores.
			HashMap<String, String> logonDict = new HashMap<String, String>();
			
			logonDict.put("MessageDomain", "Job");
			logonDict.put("SourceType", "FieldDevice");
			logonDict.put("SourceID", strDeviceID);
			logonDict.put("MessageType", "JobResume");
			logonDict.put("TimeStamp", "<timeStampWithoutZone>");
			logonDict.put("MessageVersion", "0.0.1");
			
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(logonDict)+
			"<MessageBody><Job>" +
			"<ExternalRef>"+currentJob.getBreakID()+"</ExternalRef>"+
			"<ExternalArea>"+strDeviceID+"</ExternalArea>"+
			"<ExternalID>"+currentJob.getJobExternalID()+"</ExternalID>"+
			"</Job>"+
			"</MessageBody>"+
			"</Message>";
			
		}
		return sendMessage;
	}
	
	/**
	 * Mirrors generateClockInRequest with ClockOut elements; ClockOutID is the device id.
	 */
	public static String generateClockOutRequest() {
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		HashMap<String, String> logonDict = new HashMap<String, String>();
		
		logonDict.put("MessageDomain", "Session");
		logonDict.put("SourceID", strDeviceID);
		logonDict.put("MessageType", "ClockOut");
		logonDict.put("TimeStamp", "<timeStampWithoutZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(logonDict)+
		"<MessageBody><ClockOutID>"+strDeviceID+"</ClockOutID><WhenOccurred>"+
		AlmezoDateTime.generateTimeStamp()+
		"</WhenOccurred>" +
		"</MessageBody>" +
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * Queues under the owner identity from SharedInstance and discards the time stamp that
	 * addToMessageQueueGetTimestamp returns.
	 */
	public static void addToMessageQueue(String message) {
		
		UserContext ownerUser = new UserContext(SharedInstance.getDeviceID(), SharedInstance.getPassword());
		addToMessageQueue(message, ownerUser);
		
	}


	public static void addToMessageQueue(String message, UserContext user) {
		
		addToMessageQueueGetTimestamp(message, user);
	}
	
	/* 
	* Used in LBS: Need to get time stamp generated so send same time with server notification
	*/
	public static String addToMessageQueueGetTimestamp(String message) {
		
		// Uses a new UserContext rather than the SharedInstance credentials.
		return addToMessageQueueGetTimestamp(message, new UserContext());
		
	}

	/**
	 * Fills every time token, records the job start or end time for NewFieldJob and JobEnd
	 * messages, passes the text through SharedInstance.encodeString and inserts it into
	 * MessageQueue. Returns the stamp used for <timeStampWithoutZone>, or null when the message is
	 * empty or the user has no password, in which case nothing is queued.
	 */
	public static String addToMessageQueueGetTimestamp(String message, UserContext user) {

		if (user == null) {
			user = new UserContext();
		}
		
		// Check message is valid
		if (message.equals(""))
			return null;
		else if (user.getPassword() == null || user.getPassword().equals(""))
			return null;

		String deviceID = user.getDeviceId();
		Job currentJob = SharedInstance.getCurrentJob();
		
		// One stamp is taken and reused for the without-zone token and for its dash-free form, so
		// both match the value returned to the caller.
		String messageTs = AlmezoDateTime.generateTimeStamp();
		String mod1 = message.replace("<timeStampWithoutZone>", messageTs );
		// if we have a special match, replace that with a version made from the timestamp
		if (mod1.indexOf("<timeStampWithoutZoneOrDashes>") != -1) {
			// The dash-free form removes every dash and space from that same stamp.
			String tmp = new String(messageTs).replace("-", "").replace(" ", "");
			mod1 = mod1.replace("<timeStampWithoutZoneOrDashes>", tmp); 
		}
		final String mod2;
		// The message type is read back out of the MessageHeader, so callers need not pass it.
		String messageType = AlmezoXml.extractElementFromXml("MessageType", mod1);
		if (messageType.equals("NewFieldJob")) {
            // For NewFieldJob the same Date feeds both the with-zone stamp and the current job's
            // start time, so the queued message and the saved start agree.
            Date now = new Date();
			final String ts = AlmezoDateTime.generateTimeStamp( now, true);
			mod2 = mod1.replace("<timeStampWithZone>",ts);
			currentJob.setJobStartTime(now);
		} else {
			// Fix this timestamp, any time
			mod2 = mod1.replace("<timeStampWithZone>", AlmezoDateTime.generateTimeStamp( true));
			
		}
		// remember if job end time
		if (AlmezoXml.extractElementFromXml("MessageType", mod2).equals("JobEnd")) {
			// The job end time is stored as the without-zone string, which
			// generateLBSPositionNotification later sends for LBSUpdateComplete.
			currentJob.setJobEndTime( messageTs );
		}
		// The interval token in the serial number is filled here, at enqueue time.
		final String mod4 = mod2.replace("<timeStampIntervalSince1970>", AlmezoDateTime.generateTimeStampInterval() );
		final String mod5 = mod4.replace("\0"+deviceID+"--" , "\0"+deviceID+"--" );
		
		// now format message and add to queue
		
		String encodedMessage = SharedInstance.encodeString(mod5);
		
		// the message carries the password hash, so only its type is logged
		Log.v("MessageGenerator - adding message to Q: ", AlmezoXml.extractElementFromXml("MessageType", mod2));
		
		ArrayList<String> queryArray = new ArrayList<String>();
		// sendStatus 0 marks the row as not yet sent; markMessageQueueMessage changes it later.
		String query = "INSERT INTO MessageQueue (sendStatus, message, destination, retryNumber, retryPeriod) VALUES";
		// Only the message text is quoted; the destination is the integer from Server.CONSUMER.
		query += "(0, "+ sqlQuote(encodedMessage) +", " + Server.CONSUMER.getServerInt() + ", 0, 0)";
		queryArray.add(query);
		DatabaseManager dbm = new DatabaseManager();
		// The insert runs through DatabaseManager.processTransactions as a one-statement list.
		dbm.processTransactions(queryArray);
		
		return messageTs;
	}

	/**
	 * Like addToMessageQueue, but the caller chooses the destination; it returns nothing and never
	 * updates the current job.
	 */
	public static void addToMessageQueueWithDestination(String message, int destination) {
		
		UserContext ownerUser = new UserContext(SharedInstance.getDeviceID(), SharedInstance.getPassword());
		addToMessageQueueWithDestination(message, destination, ownerUser);
	}

	/**
	 * Same token handling as addToMessageQueueGetTimestamp, without the current-job updates and
	 * with the destination taken from the caller.
	 */
	public static void addToMessageQueueWithDestination(String message, int destination, UserContext user) {
		// Check message is valid
		if (!message.equals("")) {
		
		String deviceID = user.getDeviceId();
		String password = user.getPassword();
		
		// Returns before any substitution or insert, so a user without a password queues nothing.
		if (password ==  null ||  password.equals(""))
	       return;
		
		// Here the without-zone and dash-free stamps come from separate calls to the date-time
		// helper, so they can fall on either side of a clock tick.
		String mod1 = message.replace("<timeStampWithoutZone>",AlmezoDateTime.generateTimeStamp());
		// if we have a special match, replace that with a version made from the timestamp
		if (mod1.contains("<timeStampWithoutZoneOrDashes>")) {
			String tmp = AlmezoDateTime.generateTimeStamp().replace("-", "").replace(" ", "");
			mod1 = mod1.replace("<timeStampWithoutZoneOrDashes>", tmp); 
		}
		String mod2;
		String messageType = AlmezoXml.extractElementFromXml("MessageType", mod1);
		if (messageType == "NewFieldJob") {
            Date now = new Date();
			String ts =  AlmezoDateTime.generateTimeStamp( now, true);
			mod2 = mod1.replace("<timeStampWithZone>" , ts );
		} else {
			// Fix this timestamp, any time
			mod2 = mod1.replace("<timeStampWithZone>",  AlmezoDateTime.generateTimeStamp( true));
		}
		String mod4 = mod2.replace("<timeStampIntervalSince1970>",AlmezoDateTime.generateTimeStampInterval() );
		// A doubled dash right after the NUL-prefixed device id is collapsed into one.
		mod4 = mod4.replace("\0" + deviceID + "--", "\0" + deviceID + "-" );

		String encodedMessage = SharedInstance.encodeString(mod4);
		
		ArrayList<String> queryArray = new ArrayList<String>();
		String query = "INSERT INTO MessageQueue (sendStatus, message, destination, retryNumber, retryPeriod) VALUES";
		// destination is written as a quoted literal, for example '2'.
		query += "(0, "+ sqlQuote(encodedMessage) +", '" + destination + "', 0, 0)";
		queryArray.add(query);
		DatabaseManager dbm = new DatabaseManager();
		dbm.processTransactions(queryArray);
	    
		} 
	}
	
	/**
	 * Uses a new UserContext, not the SharedInstance credentials that getSerialNumber() uses; the
	 * string format is the same.
	 */
	public static String generateSerialNumber() {
		UserContext ownerUser = new UserContext();
		return generateSerialNumber(ownerUser);
		
	}
	
	public static String generateSerialNumber(UserContext user) {
		
		final String nullTerminator = "\0";
		String val = user.getDeviceId()+"-<timeStampIntervalSince1970>1"+nullTerminator;
		return val;
	}
	
	/**
	 * Sets the send status and send time of a queued row and then resets the current message in
	 * SharedInstance. A null, empty or (null) key is ignored, so no row changes and the current
	 * message is kept.
	 */
	public static void markMessageQueueMessage(String messagePK, int status) {
		
		if (messagePK != null && !messagePK.equals("(null)") && !messagePK.equals("")) {
			Date now = new Date();
			// sendTime is written as Date.toString text.
			String query = "UPDATE MessageQueue SET sendStatus = "+status+", sendTime = '"+now+"' WHERE messagePK = "+messagePK;
			ArrayList<String> queryArray =  new ArrayList<String>();
			queryArray.add(query);
			DatabaseManager dbm = new DatabaseManager();
			dbm.processTransactions(queryArray);
			SharedInstance.resetCurrentMessage();
		}
		
	}

	/**
	 * Builds JobEnd for jobID with optional field notes and rule id, listing each JobResourceTable
	 * row for that job whose quantity is above zero.
	 */
	public static String generateJobEndRequest(String jobID, String notes, String ruleID) {
		
		HashMap<String, String> jobEndDict = new HashMap<String, String>();
		String strDeviceID = SharedInstance.getDeviceID();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", strDeviceID);
		jobEndDict.put("MessageType", "JobEnd");
		jobEndDict.put("TimeStamp", "<timeStampWithZone>");
		
		DatabaseAssistant da = new DatabaseAssistant();
		
		//Get resources
		String select = "jobID == "+sqlQuote(jobID);
		Cursor query = da.query("JobResourceTable", select);
		
		// Stays null when there are no rows and stays empty when no row has a positive quantity;
		// both cases produce an empty Resources element.
		String messageResourcesXml = null;
		if (query.getCount()>0) {
			if (query.moveToFirst()==true) {
	           
	           messageResourcesXml = "";
				
				//read in resource info
				while (query.isAfterLast()==false) {
					String quantity, resourceID, groupID, chargeOut, tax, desc;
					JobResource resource = new JobResource(query);
					
					if (resource.getQuantity() > 0) {
						resourceID = "<ResourceID>"+resource.getResourceID()+"</ResourceID>";
						// Locale.US keeps a decimal point whatever the device locale: quantity 2.5
						// becomes 2.50, a charge-out of 10 becomes 10.00, and a tax rate of 12.5
						// rounds half up to 13.
						quantity = "<Quantity>"+String.format(Locale.US, "%.02f",resource.getQuantity())+"</Quantity>";
						groupID = "<ResourceGroup>"+((resource.getGroupID()==null)?"":resource.getGroupID())+"</ResourceGroup>";
						chargeOut = "<BillCharge>"+String.format(Locale.US, "%.02f",resource.getChargeOutRate())+"</BillCharge>";
						tax = "<TaxRate>"+String.format(Locale.US, "%.0f",resource.getTaxRate())+"</TaxRate>";
						desc = "<Description>"+((resource.getDescription()==null)?"":resource.getDescription())+"</Description>";
						// Quantity is placed before ResourceID inside each Resource, a null group
						// or description becomes an empty element, and Chargeable is always True.
						messageResourcesXml += "<Resource>"+
							quantity+
							resourceID+
							groupID+
							chargeOut+
							tax+
							desc+
							"<Chargeable>True</Chargeable>"+
							"</Resource>";
							
					}
					
					query.moveToNext();
				}
	            
			}
		}
		// Closed in every path, whether or not rows were read.
		query.close();
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job>"+
		"<JobID>"+jobID+"</JobID>"+
		((notes==null)?"":("<FieldNotes>"+notes+"</FieldNotes>"))+
		((( messageResourcesXml==null || messageResourcesXml.equals(""))?"<Resources/>":("<Resources>"+messageResourcesXml+"</Resources>")))+
		((ruleID==null)?"":("<RuleID>"+ruleID+"</RuleID>"))+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * Builds JobEnd for the current job, by external id and device when it has one, otherwise by
	 * its response id.
	 */
	public static String generateJobEndRequest() {
		
		String strDeviceID = SharedInstance.getDeviceID();
		Job currentJob = SharedInstance.getCurrentJob();
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", strDeviceID);
		jobEndDict.put("MessageType", "JobEnd");
		jobEndDict.put("TimeStamp", "<timeStampWithoutZone>");
		
		String sendMessage;
		
		if (currentJob.getJobExternalID()  != null)
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(jobEndDict)+
			"<MessageBody>"+
			"<Job>"+
			"<ExternalID>"+currentJob.getJobExternalID()+"</ExternalID>"+
			"<ExternalArea>"+strDeviceID+"</ExternalArea>"+
			"</Job>" +
			"</MessageBody>"+
			"</Message>";
		
		else
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(jobEndDict)+
			"<MessageBody>"+
			"<Job>"+
			"<JobID>"+currentJob.getJobResponseID()+"</JobID>"+
			"</Job>" +
			"</MessageBody>"+
			"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * A receive request is only the REST header, with no serial number or XML.
	 */
	public static String generateReceiveRequest() {
		UserContext ownerUser = new UserContext(SharedInstance.getDeviceID(), SharedInstance.getPassword());
		return generateReceiveRequest(ownerUser);
	}
	
	public static String generateReceiveRequest(UserContext user) {
		return generateRESTHeader(user);
	}
	
	/**
	 * Uses a new UserContext, not the SharedInstance credentials.
	 */
	public static String generateAcknowledgeResponseWithSerialNumber(String serial) {
		
		return generateAcknowledgeResponseWithSerialNumber(serial, new UserContext());
	}
	
	/**
	 * The acknowledgement is the REST header, the server-supplied serial as given, and a closing
	 * NUL.
	 */
	public static String generateAcknowledgeResponseWithSerialNumber(String serial, UserContext user) {
		
		String rest = generateRESTHeader(user);
		String ack = rest+serial+"\0";
		return ack;
	}
	
	public static String generateLBSPositionNotification(String LBSRule, PositionData position, String triggerID) {
		return generateLBSPositionNotification(LBSRule, position, triggerID, null);	
	}
	
	public static String generateLBSPositionNotification(String LBSRule, PositionData position, String triggerID, Bundle extraInfo) {
		return generateLBSPositionNotification(LBSRule, position, triggerID, extraInfo, new UserContext());
	}
	
	/**
	 * Builds a Position message for an LBS trigger from a fix, choosing WhenRequested by trigger
	 * type, and then clears the failed and bad fix counters it reports.
	 */
	public static String generateLBSPositionNotification(String LBSRule, PositionData position, String triggerID, Bundle extraInfo, UserContext user) {
		
		String strDeviceID = user.getDeviceId();
		Job currentJob = SharedInstance.getCurrentJob();
		
		HashMap<String, String> logonDict = new HashMap<String, String>();
		logonDict.put("MessageDomain", "Session");
		logonDict.put("SourceType", "FieldDevice");
		logonDict.put("SourceID", strDeviceID);
		logonDict.put("MessageType", "Position");
		logonDict.put("TimeStamp", "<timeStampWithoutZone>");
		logonDict.put("MessageVersion", "0.0.1");
		
		String messageStart = buildMessageHeaderFromMap(logonDict);
		
		// WhenRequested starts as the current job's time stamp, or now when there is none, may
		// then be replaced according to the trigger type, and is finally overridden by a
		// RequestedTimestamp extra.
		String whenTriggered;
		
		// when triggered is the same as the timestamp in the message header for jobStart:
		// use the timeStamp of the current job if it exists
		if (currentJob.getTimeStamp()==null) {
			whenTriggered = AlmezoDateTime.generateTimeStamp();
		} else {
			whenTriggered = AlmezoDateTime.generateTimeStamp(currentJob.getTimeStamp());
		}
		
		// Rule or Attachment always uses now; LBSUpdateComplete uses the job end string saved when
		// JobEnd was queued; LBSUpdateStart uses the job start time. Any other trigger, such as
		// LBSUpdateRecall, keeps the default, and so does a trigger whose time is unset.
		if (LBSRule.equals("Rule") || LBSRule.equals("Attachment")) {
			whenTriggered = AlmezoDateTime.generateTimeStamp(); //don't use time of current job when processing a rule or sending an attachment
		} else if (LBSRule.equals("LBSUpdateComplete")) {
			if (currentJob.getJobEndTime()!=null) {
				whenTriggered = currentJob.getJobEndTime();
			}
			
		} else if (LBSRule.equals("LBSUpdateStart")) {
			if (currentJob.getJobStartTime()!=null) {
				whenTriggered = AlmezoDateTime.generateTimeStamp(currentJob.getJobStartTime());
			}
		}
		
		//a 'RequestedTimestamp' in extraInfo overrides the value above
		if (extraInfo!=null) {
			// Bundle.getString returns null for a missing key, so only a present, non-empty value
			// overrides.
			String reqTs = extraInfo.getString("RequestedTimestamp");
			if (reqTs!=null && !reqTs.equals("")) {
				whenTriggered = reqTs;
			}
		}
		
		String lat =  String.valueOf(position.getLatitude());
		String lon = String.valueOf(position.getLongitude());
		lat.replace(",", ".");
		lon.replace(",", ".");
		
		// The fix's own time becomes WhenFix, separate from WhenRequested; speed is sent
		// multiplied by 100, so 1.5 is sent as 150.0.
		String sendMessage = generateRESTHeader(user)+
		generateSerialNumber(user)+
		"<?xml version=\"1.0\"?><Message>"+
		messageStart+
		"<MessageBody><Position><HorizontalUncertainty>"+GPSAccuracy.generateHorizontalUncertaintyIndex(position.getHorizontalAccuracy())+"</HorizontalUncertainty>"+
		"<HorizontalUncertaintyPerpendicular>0</HorizontalUncertaintyPerpendicular>"+
		"<HorizontalUncertaintyAngle>0</HorizontalUncertaintyAngle>"+
		"<FailedFixes>"+SharedInstance.getNumberFailedFixes()+"</FailedFixes>"+
		"<ImpreciseFixes>"+SharedInstance.getNumberBadFixes()+"</ImpreciseFixes>"+
		"<ValidFields>91</ValidFields>"+
		"<Result>0</Result>"+
		"<TriggerID>"+triggerID+"</TriggerID>"+
		"<Trigger>"+LBSRule+"</Trigger>"+
		"<Accuracy>Got Fix</Accuracy>"+
		"<Heading>"+position.getBearing()+"</Heading>"+
		"<Speed>"+position.getSpeed()*100+"</Speed>"+
		"<Latitude>"+position.getLatitude()+"</Latitude>"+
		"<Longitude>"+position.getLongitude()+"</Longitude>"+
		"<WhenRequested>"+whenTriggered+"</WhenRequested>"+
		"<WhenFix>"+AlmezoDateTime.generateTimeStamp(position.getTimestamp())+"</WhenFix></Position></MessageBody></Message>";
		
		// Same reset as in generatePositionList, so the same failures are not reported in two
		// messages.
		SharedInstance.setNumberBadFixes(0);
		SharedInstance.setNumberFailedFixes(0);
		
		return sendMessage;
	}
	
	/**
	 * Adds ByRuleID from the context to a JobEnd for the current job.
	 */
	public static String generateJobEndRequestWithRuleContext(RuleContext context) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		Job currentJob = SharedInstance.getCurrentJob();
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", strDeviceID);
		jobEndDict.put("MessageType", "JobEnd");
		jobEndDict.put("TimeStamp", "<timeStampWithoutZone>");
		
		//If EService mode, just need jobID - not additional info
		String sendMessage;
		
		if ("EService".equals("EService")) {
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(jobEndDict)+
			"<MessageBody>"+
			"<Job>"+
			"<ByRuleID>"+context.ruleID+"</ByRuleID>"+
			"<JobID>"+SharedInstance.getCurrentJob().getId()+"</JobID>"+
			"</Job>" +
			"</MessageBody>"+
			"</Message>";
			
			
		} else if (currentJob.getJobResponseID()==null) {
			// Without a response id the job is identified by external id and the device id as
			// ExternalArea.
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(jobEndDict)+
			"<MessageBody>"+
			"<Job>"+
			"<ByRuleID>"+context.ruleID+"</ByRuleID>"+
			"<ExternalID>"+currentJob.getJobExternalID()+"</ExternalID>"+
			"<ExternalArea>"+strDeviceID+"</ExternalArea>"+
			"</Job>" +
			"</MessageBody>"+
			"</Message>";
		} else {
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(jobEndDict)+
			"<MessageBody>"+
			"<Job>"+
			"<ByRuleID>"+context.ruleID+"</ByRuleID>"+
			"<JobID>"+currentJob.getJobResponseID()+"</JobID>"+
			"</Job>" +
			"</MessageBody>"+
			"</Message>";
		}
		
		return sendMessage;
		
		
	}
	
	/**
	 * A clock-out triggered by a rule; ByRuleID comes first in the body.
	 */
	public static String generateClockOutRequestWithRuleContext(RuleContext context) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		HashMap<String,String>  clockOutDict = new HashMap<String,String> ();
		clockOutDict.put("MessageDomain", "Session");
		clockOutDict.put("SourceID", strDeviceID);
		clockOutDict.put("MessageType", "ClockOut");
		clockOutDict.put("TimeStamp", "<timeStampWithoutZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(clockOutDict)+
		"<MessageBody>"+
		"<ByRuleID>"+context.ruleID+"</ByRuleID>"+
		"<ClockOutID>"+strDeviceID+"</ClockOutID>"+
		"<WhenOccurred>"+AlmezoDateTime.generateTimeStamp()+"</WhenOccurred>"+
		"</MessageBody>" +
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * A clock-in triggered by a rule; ByRuleID comes first in the body, as in the clock-out form.
	 */
	public static String generateClockInRequestWithRuleContext(RuleContext context) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		HashMap<String,String> clockInDict = new HashMap<String,String>();
		
		clockInDict.put("MessageDomain", "Session");
		clockInDict.put("SourceID", strDeviceID);
		clockInDict.put("MessageType", "ClockIn");
		clockInDict.put("TimeStamp", "<timeStampWithoutZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(clockInDict)+
		"<MessageBody>"+
		"<ByRuleID>"+context.ruleID+"</ByRuleID>"+
		"<ClockInID>"+strDeviceID+"</ClockInID>"+
		"<WhenOccurred>"+AlmezoDateTime.generateTimeStamp()+"</WhenOccurred>"+
		"</MessageBody>" +
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * Sends a field note for the current job; the note text is inserted as given.
	 */
	public static String generateJobNote(String note) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		Job currentJob = SharedInstance.getCurrentJob();
		
		HashMap<String,String> logonDict = new HashMap<String,String>();
		
		logonDict.put("MessageDomain", "Job");
		logonDict.put("SourceID", strDeviceID);
		logonDict.put("MessageType", "JobFieldNote");
		logonDict.put("TimeStamp", "<timeStampWithoutZone>");
		//Just need JobID, no ExternalID/ExternalArea in EService mode
		String sendMessage = null;
		
		if ("EService".equals("EService")) {
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(logonDict)+
			"<MessageBody>"+
			"<Job>"+
			"<JobID>"+SharedInstance.getCurrentJob().getId()+"</JobID>"+
			"<FieldNote>"+note+"</FieldNote>"+
			"</Job>" +
			"</MessageBody>"+
			"</Message>";
		} else {
			// Without a response id, the external id is sent inside JobID itself.
			if (currentJob.getJobResponseID()==null) {
				sendMessage = generateRESTHeader()+
				getSerialNumber()+
				"<?xml version=\"1.0\"?><Message>"+
				buildMessageHeaderFromMap(logonDict)+
				"<MessageBody>"+
				"<Job>"+
				"<JobID>"+currentJob.getJobExternalID()+"</JobID>"+
				"<FieldNote>"+note+"</FieldNote>"+
				"</Job>" +
				"</MessageBody>"+
				"</Message>";
			} else {
				sendMessage = generateRESTHeader()+
				getSerialNumber()+
				"<?xml version=\"1.0\"?><Message>"+
				buildMessageHeaderFromMap(logonDict)+
				"<MessageBody>"+
				"<Job>"+
				"<JobID>"+currentJob.getJobResponseID()+"</JobID>"+
				"<FieldNote>"+note+"</FieldNote>"+
				"</Job>" +
				"</MessageBody>"+
				"</Message>";
			}
		}
		return sendMessage;
	}
	
	
	/**
	 * Sends one named attribute value for the current job's id; the header uses the with-zone
	 * token.
	 */
	public static String generateAttributeEditRequest(String withValue, String attributeName, String attributeID) {
		HashMap<String,String> attributeDict = new HashMap<String,String>();
		attributeDict.put("MessageDomain", "Job");
		attributeDict.put("SourceID", SharedInstance.getDeviceID());
		attributeDict.put("MessageType", "JobAttributes");
		attributeDict.put("TimeStamp", "<timeStampWithZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(attributeDict)+
		"<MessageBody>"+
		"<Job>"+
		"<JobID>"+SharedInstance.getCurrentJob().getId()+"</JobID>"+
		"<Attributes>"+
		"<Attribute>"+
		"<Name>"+attributeName+"</Name>"+
		"<Value>"+withValue+"</Value>"+
		"</Attribute>"+
		"</Attributes>"+
		"</Job>" +
		"</MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * Looks up the attribute name for type forID in AttributeTable, then sends name, value and
	 * type id against the current job's response id or, when it has one, its external id and
	 * device.
	 */
	public static String generateAttributeEditRequestForID(String withValue, String forID) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		Job currentJob = SharedInstance.getCurrentJob();
		
		HashMap<String,String> attributeDict = new HashMap<String,String>();
		
		attributeDict.put("MessageDomain", "Job");
		attributeDict.put("SourceID", strDeviceID);
		attributeDict.put("MessageType", "JobAttributes");
		attributeDict.put("TimeStamp", "<timeStampWithoutZone>");
		
		String query = "SELECT attributeName FROM AttributeTable WHERE typeID = ?";
		Cursor cursor = new Cursor(Almezo.getDb().rawQuery(query, new String[] { String.valueOf(forID) }));
		// Only the first matching row's name is used, and the cursor is closed in both branches
		// after the message is built.
		cursor.moveToFirst();
		
		String sendMessage;
		
		if (currentJob.getJobExternalID()==null) {
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(attributeDict)+
			"<MessageBody>"+
			"<Job>"+
			"<JobID>"+currentJob.getJobResponseID()+"</JobID>"+
			"<Attributes>"+
			"<Attribute>"+
			"<Name>"+cursor.getString(cursor.getColumnIndex("attributeName"))+"</Name>"+
			"<Value>"+withValue+"</Value>"+
			"<TypeID>"+forID+"</TypeID>"+
			"</Attribute>"+
			"</Attributes>"+
			"</Job>" +
			"</MessageBody>"+
			"</Message>";
			
			cursor.close();
			
		} else {
			sendMessage = generateRESTHeader()+
			getSerialNumber()+
			"<?xml version=\"1.0\"?><Message>"+
			buildMessageHeaderFromMap(attributeDict)+
			"<MessageBody>"+
			"<Job>"+
			"<ExternalID>"+currentJob.getJobExternalID()+"</ExternalID>"+
			"<ExternalArea>"+strDeviceID+"</ExternalArea>"+
			"<Attributes>"+
			"<Attribute>"+
			"<Name>"+cursor.getString(cursor.getColumnIndex("attributeName"))+"</Name>"+
			"<Value>"+withValue+"</Value>"+
			"<TypeID>"+forID+"</TypeID>"+
			"</Attribute>"+
			"</Attributes>"+
			"</Job>" +
			"</MessageBody>"+
			"</Message>";
			
			cursor.close();
			
		}
		return sendMessage;
	}
	
	/**
	 * Builds a StartBreak or JobOnHold message for the current job; a null onHoldID gives the
	 * default break id StartBreak.
	 */
	public static String generateTakeBreakRequest(String onHoldID, String onHoldDescription) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		Job currentJob = SharedInstance.getCurrentJob();
		
		String sendMessage = null;
		
		if ("EService".equals("EService")) {
			
			String breakID = onHoldID;
			HashMap<String, String> attributeDict = new HashMap<String, String>();
			attributeDict.put("TimeStamp", "<timeStampWithZone>");
			attributeDict.put("MessageVersion", "0.0.1");
			attributeDict.put("MessageType", "StartBreak");
			attributeDict.put("MessageDomain", "Timeclock");
			attributeDict.put("SourceID", strDeviceID);
			attributeDict.put("SourceType", "FieldDevice");
			attributeDict.put("DestinationType", "Server");
			attributeDict.put("DestinationID", "Server");
			
			
			sendMessage = generateRESTHeader() + getSerialNumber() +
					"<?xml version=\"1.0\"?><Message>" +
					buildMessageHeaderFromMap(attributeDict) +
					"<MessageBody>";
					
					if (breakID != null) {
						sendMessage += "<BreakID>"+breakID+"</BreakID>";
					} else {
						// Default Break ID
						sendMessage  += "<BreakID>StartBreak</BreakID>";
					}
					
			sendMessage += "</MessageBody>" +
				"</Message>";
			
		} else {

			HashMap<String, String> attributeDict = new HashMap<String, String>();
			
			attributeDict.put("MessageDomain", "Job");
			attributeDict.put("SourceType", "FieldDevice");
			attributeDict.put("SourceID", strDeviceID);
			attributeDict.put("MessageType", "JobOnHold");
			attributeDict.put("TimeStamp", "<timeStampWithoutZone>");
			attributeDict.put("MessageVersion", "0.0.1");
			
			
			// A new break id is stored on the current job, so a later JobResume from
			// generateEndBreakRequest can send it back as ExternalRef.
			currentJob.setBreakID(generateExternalID());
			
			
			if (currentJob.getJobExternalID()==null) {
				// NewEndTime is 60 minutes after build time.
				sendMessage = generateRESTHeader()+
				getSerialNumber()+
				"<?xml version=\"1.0\"?><Message>"+
				buildMessageHeaderFromMap(attributeDict)+"<MessageBody><Job>"+
				"<ExternalRef>"+currentJob.getBreakID()+"</ExternalRef>"+
				"<JobID>"+currentJob.getJobResponseID()+"</JobID>"+
				"<NewStartTime>"+AlmezoDateTime.generateTimeStamp()+"</NewStartTime>"+
				"<NewEndTime>"+AlmezoDateTime.generateTimeStampInFutureMinutes(false, 60)+"</NewEndTime>";
			} else {
				sendMessage = generateRESTHeader()+
				getSerialNumber()+
				"<?xml version=\"1.0\"?><Message>"+
				buildMessageHeaderFromMap(attributeDict)+
				"<MessageBody><Job>"+
				"<ExternalRef>"+currentJob.getBreakID()+"</ExternalRef>"+
				"<ExternalID>"+currentJob.getJobExternalID()+"</ExternalID>"+
				"<ExternalArea>"+strDeviceID+"</ExternalArea>"+
				"<NewStartTime>"+AlmezoDateTime.generateTimeStamp()+"</NewStartTime>"+
				"<NewEndTime>"+AlmezoDateTime.generateTimeStampInFutureMinutes(false, 60)+"</NewEndTime>";
			}
			
			//Return OnHoldReasonID, required by messaging, or default 1
			if (onHoldID!=null) {
				sendMessage += "<OnHoldReasonID>"+onHoldID+"</OnHoldReasonID>";
			} else {
				sendMessage += "<OnHoldReasonID>1</OnHoldReasonID>";
			}
			
			//Return OnHoldReasonNotes, required by messaging, or "" default
			if (onHoldDescription!=null) {
				sendMessage += "<OnHoldReasonNotes>" + onHoldDescription + "</OnHoldReasonNotes>";
			} else {
				sendMessage += "<OnHoldReasonNotes></OnHoldReasonNotes>";
			}
			
			sendMessage += "</Job></MessageBody>"+"</Message>";
			
			
		}
		
		return sendMessage;
		
	}
	
	/**
	 * Builds one TeamBreak message for all members and updates each member's TeamMemberStatus row
	 * as it goes, each through its own processTransactions call. An empty list gives an empty
	 * TeamMembers element and no updates.
	 */
	public static String generateTeamMemberBreakRequest(ArrayList<TeamMemberObject> teamArray) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		HashMap<String,String> attributeDict = new HashMap<String,String>();
		
		attributeDict.put("MessageDomain", "Session");
		attributeDict.put("SourceType", "FieldDevice");
		attributeDict.put("SourceID", strDeviceID);
		attributeDict.put("MessageType", "TeamBreak");
		attributeDict.put("TimeStamp", "<timeStampWithoutZone>");
		attributeDict.put("MessageVersion", "0.0.1");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(attributeDict)+
		"<MessageBody><TeamBreak><TeamMembers>";
		
		for(TeamMemberObject member : teamArray) {
		  	// One stamp serves both WhenOccurred in the message and the member's status row.
		  	String time = AlmezoDateTime.generateTimeStamp();
			
			String sql;
			// Members on break are marked onBreak and the others clockIn; both cases store the
			// break id.
			if (member.jobInfo.isOnBreak()==true) {
			sql = "UPDATE TeamMemberStatus SET status='onBreak', timeStamp = "+sqlQuote(time)+", breakID = "+sqlQuote(member.jobInfo.getBreakID())+"  WHERE deviceID = "+sqlQuote(member.deviceID);
			} else {
				sql = "UPDATE TeamMemberStatus SET status='clockIn', timeStamp = "+sqlQuote(time)+", breakID = "+sqlQuote(member.jobInfo.getBreakID())+"  WHERE deviceID = "+sqlQuote(member.deviceID);
			}
			
			String onBreak;
			if (member.jobInfo.isOnBreak()==true) {
				onBreak = "true";
			} else {
				onBreak = "false";
			}
			
			// ExternalRef carries the member's device id and ExternalID the break id.
			sendMessage += "<TeamMember>" +
				"<DeviceID>"+member.deviceID+"</DeviceID>" +
				"<WhenOccurred>"+time+"</WhenOccurred>" +
				"<ExternalRef>"+member.deviceID+"</ExternalRef>" +
				"<ExternalID>"+member.jobInfo.getBreakID()+"</ExternalID>" +
				"<BreakStatus>"+onBreak+"</BreakStatus>" +
				"</TeamMember>";
			
			//update master
			ArrayList<String> toProcess = new ArrayList<String>();
			toProcess.add(sql);
			DatabaseManager dbm = new DatabaseManager();
			dbm.processTransactions(toProcess);
			
		}
		
		sendMessage += "</TeamMembers></TeamBreak></MessageBody></Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * Builds one TeamClockInOut message for all members and updates each member's status row.
	 * Active members are marked clockIn with their job; inactive ones have status, time, job and
	 * description cleared.
	 */
	public static String generateTeamMemberClockInOutRequest(ArrayList<TeamMemberObject> teamArray) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		
		HashMap<String,String> attributeDict = new HashMap<String,String>();
		attributeDict.put("MessageDomain", "Session");
		attributeDict.put("SourceType", "FieldDevice");
		attributeDict.put("SourceID", strDeviceID);
		attributeDict.put("MessageType", "TeamClockInOut");
		attributeDict.put("MessageVersion", "0.0.1");
		attributeDict.put("TimeStamp", "<timeStampWithoutZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(attributeDict)+
		"<MessageBody><TeamClockInOut><TeamMembers>";
		
		for(TeamMemberObject member : teamArray) {

		  	String status;
			if (member.jobInfo.isActive()==true) {
				status = "true";
			} else {
				status = "false";
			}
			
			// strip surrounding quotes from the job notes
			if (member.jobInfo.getJobNotes().startsWith("'")) {
				// At most one leading and one trailing quote are removed, and the member's job
				// object itself is changed: 'Site visit' becomes Site visit.
				member.jobInfo.setJobNotes(member.jobInfo.getJobNotes().substring(1));
			}
			if (member.jobInfo.getJobNotes().endsWith("'")) {
				member.jobInfo.setJobNotes(member.jobInfo.getJobNotes().substring(0, member.jobInfo.getJobNotes().lastIndexOf("'")));
			}
			
			//////// WORK OUT IF TASK //////////
			
			String taskTag;
			
			// TaskTypeID is sent only for a real task id; (null) and __INVALID count as none, and
			// any quotes inside the id are removed.
			if (member.jobInfo.getTaskID()!=null && !member.jobInfo.getTaskID().equals("(null)") && !member.jobInfo.getTaskID().equals("__INVALID")) {
				taskTag = "<TaskTypeID>"+member.jobInfo.getTaskID().replace("'", "")+"</TaskTypeID>";
			} else {
				taskTag = "";
			}
			
		  	String time = AlmezoDateTime.generateTimeStamp();
			
			sendMessage += "<TeamMember>" +
					"<DeviceID>"+member.deviceID+"</DeviceID>" +
					"<WhenOccurred>"+time+"</WhenOccurred>" +
					"<Task>"+member.jobInfo.getJobNotes()+"</Task>" +
					taskTag +
					"<ExternalID>"+member.jobInfo.getJobExternalID()+"</ExternalID>" +
					"<ClockInStatus>"+status+"</ClockInStatus>" +
					"</TeamMember>";
			
			
			String sql;
			if (member.jobInfo.isActive()==true) {
			// jobDesc stores the notes after SharedInstance.encodeString, while the message sends
			// them as they are.
			sql = "UPDATE TeamMemberStatus SET status='clockIn', " +
					"timeStamp="+sqlQuote(time)+", " +
					"jobID="+sqlQuote(member.jobInfo.getJobExternalID())+", " +
					"jobDesc="+sqlQuote(SharedInstance.encodeString(member.jobInfo.getJobNotes()))+" " +
					"WHERE deviceID="+sqlQuote(member.deviceID);
			} else {
				sql = "UPDATE TeamMemberStatus SET status='', timeStamp='', jobID='', jobDesc='' WHERE deviceID="+sqlQuote(member.deviceID);
			}
			
			//update master
			ArrayList<String> toProcess = new ArrayList<String>();
			toProcess.add(sql);
			DatabaseManager dbm = new DatabaseManager();
			dbm.processTransactions(toProcess);
			
		}
		
		sendMessage += "</TeamMembers></TeamClockInOut></MessageBody></Message>";
		
		return sendMessage;
		
	}
	
/**
 * Uses a new UserContext for the sender identity.
 */
public static String generateAttachmentRequestWithFileData(HashMap<String, String> signatureData, boolean containsMultipleSegments) {
		
		return generateAttachmentRequestWithFileData(signatureData, containsMultipleSegments, new UserContext());
		
}
	
/**
 * Builds one Attachment segment from signatureData. All thirteen keys read below must be present,
 * since a missing one throws a NullPointerException from toString. The file type is always
 * image/jpeg with base64 encoding, and Last is added only for multi-segment attachments, though
 * lastSegment is read either way.
 */
public static String generateAttachmentRequestWithFileData(HashMap<String, String> signatureData, boolean containsMultipleSegments, UserContext user) {
    
        if (user == null) {
            user = new UserContext();
        } 
        
        final String deviceID = user.getDeviceId();
        
		HashMap<String, String> attributeDict = new HashMap<String, String>();
		attributeDict.put("MessageDomain", "System");
		attributeDict.put("SourceType", "FieldDevice");
		attributeDict.put("SourceID", deviceID);
		attributeDict.put("MessageType", "Attachment");
		attributeDict.put("MessageVersion", "0.0.1");
		attributeDict.put("TimeStamp", "<timeStampWithoutZone>");

		String sizeScaled = signatureData.get("fileSize").toString();
		String msgNumber = signatureData.get("msgNumber").toString();
		String totalNumber = signatureData.get("totalNumber").toString();
		String segmentOffset = signatureData.get("segmentOffset").toString();
		String segmentSize = signatureData.get("segmentSize").toString();
		String checkForAttachableType = signatureData.get("attachToId").toString();
		String base64EncodedSignatureImage = signatureData.get("fileData").toString();
		String generateSig = signatureData.get("identifier").toString();
		String checkForLast = signatureData.get("lastSegment").toString();
		String md5 = signatureData.get("MD5").toString();
		String descrip = signatureData.get("description").toString();
		String attachmentType = signatureData.get("attachmentType").toString();
		String attachToType = signatureData.get("attachToType").toString();

		String sendMessage = generateRESTHeader(user) + getSerialNumber(user) +
				"<?xml version=\"1.0\"?><Message>" +
				buildMessageHeaderFromMap(attributeDict) +
				"<MessageBody><Attachment>" +
				"<AttachmentType>" + attachmentType + "</AttachmentType>" +
				"<AttachToType>" + attachToType + "</AttachToType>" +  // e.g. Job
				"<AttachToID>" + checkForAttachableType + "</AttachToID>" +
				"<Description>" + descrip + "</Description>" +
				"<FileType>" + "image/jpeg" + "</FileType>" +
				"<FileEncoding>" + "base64" + "</FileEncoding>" +
				"<FileSize>" + sizeScaled + "</FileSize>" +
				"<Identifier>" + generateSig + "</Identifier>" +
				"<MsgNumber>" + msgNumber + "</MsgNumber>" +
				"<TotalNumber>" + totalNumber + "</TotalNumber>" +
				"<SegmentOffset>" + segmentOffset + "</SegmentOffset>" +
				"<SegmentSize>" + segmentSize + "</SegmentSize>" +
				"<MD5>" + md5 + "</MD5>" +
				"<FileData>" + base64EncodedSignatureImage + "</FileData>";

		if (containsMultipleSegments == true) {
			sendMessage += "<Last>" + checkForLast + "</Last>";
		}

		sendMessage += "</Attachment></MessageBody></Message>";

		return sendMessage;
	}
	
	
	/**
	 * Reports success together with the current time and an interval stamp as ID.
	 */
	public static String generateSecurityConfirmation(boolean success) {
		
		String strDeviceID = SharedInstance.getDeviceID();
		
		HashMap<String,String> secConfMap = new HashMap<String,String>();
		
		secConfMap.put("MessageDomain", "System");
		secConfMap.put("SourceID", strDeviceID);
		secConfMap.put("MessageType", "SecurityConfirmation");
		secConfMap.put("TimeStamp", "<timeStampWithoutZone>");
		
		String sPayload = "<Success>"+success+"</Success>"
			+"<When>"+AlmezoDateTime.generateTimeStamp()+"</When>"
			+"<ID>"+AlmezoDateTime.generateTimeStampInterval()+"</ID>";
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(secConfMap)+
		"<SecurityConfirmation>"+
		sPayload+
		"</SecurityConfirmation>"+
		"</Message>";

		return sendMessage;
	}
	
	
	//External ID table
	//Store a link between Externalid and AltID 
	public static void updateExternalIdLink(String externalID, String externalType, String externalNotes, String altID1)
	{
		// Null or empty ids are ignored. Deleting before inserting keeps one ExternalIDs row per
		// external id, and both statements go to processTransactions in one list. A null altID1 is
		// stored as SQL NULL rather than through sqlQuote, which would store the text null.
		if (externalID != null && !externalID.equals("")){
			Log.v("updateExternalIdLink", "Linking:"+externalID+" to:"+altID1);
			
			ArrayList<String> queryArray = new ArrayList<String>();
			
			queryArray.add("DELETE FROM ExternalIDs WHERE externalID = "+sqlQuote(externalID));
			queryArray.add("INSERT INTO ExternalIDs (externalID, externalType, externalNotes, altID1) VALUES ("+sqlQuote(externalID)+","+sqlQuote(externalType)+","+sqlQuote(externalNotes)+","+((altID1==null)?"NULL":sqlQuote(altID1))+")");
			
			DatabaseManager dbm = new DatabaseManager();
			dbm.processTransactions(queryArray);
		}
	}
	
	
	//Look up the AltID linked to an Externalid
	public static String getExternalIdLink(String externalID)
	{
		// Returns an empty string when externalID is null or empty, when no row exists, or when
		// the stored altID1 is null, (null) or <null>; otherwise it returns the first row's
		// altID1.
		String linkId = "";
		String taskQuery = "SELECT altID1 FROM ExternalIDs WHERE externalID = ?";
		
		if (externalID != null && !externalID.equals("")) {
			Cursor taskCursor = new Cursor(Almezo.getDb().rawQuery(taskQuery, new String[] { externalID }));

			if (taskCursor.getCount()>0) {
				taskCursor.moveToFirst();
				linkId = taskCursor.getString(taskCursor.getColumnIndex("altID1"));
				if ("(null)".equals(linkId) || "<null>".equals(linkId))
					linkId = null;
				if (linkId==null)
					linkId="";
			}
			taskCursor.close();
		}
		return linkId;
	}
	
	/**
	 * String.valueOf turns null into the text null before quoting; sqlEscapeString wraps the value
	 * in single quotes and doubles inner quotes, so O'Neil becomes 'O''Neil'.
	 */
	private static String sqlQuote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * RuleID and ExternalRef are left out when null.
	 */
	public static String generateJobResume(String jobID, String ruleID, String breakIDExtRef) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", SharedInstance.getDeviceID());
		jobEndDict.put("MessageType", "JobResume");
		jobEndDict.put("TimeStamp", "<timeStampWithZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job>"+
		"<JobID>"+jobID+"</JobID>"+
		((ruleID == null)?"":("<RuleID>"+ruleID+"</RuleID>"))+
		((breakIDExtRef == null)?"":("<ExternalRef>"+breakIDExtRef+"</ExternalRef>"))+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * Null reason, notes and rule id give empty elements, while a null breakIDExtRef leaves
	 * ExternalRef out; start and end times are used exactly as passed.
	 */
	public static String generateJobOnHold(String jobID, String reason, String notes, String startTime, 
			String endTime, String ruleID, String breakIDExtRef) {
		
		HashMap<String,String> logonDict = new HashMap<String,String>();
		
		logonDict.put("MessageDomain", "Job");
		logonDict.put("SourceID", SharedInstance.getDeviceID());
		logonDict.put("MessageType", "JobOnHold");
		logonDict.put("TimeStamp", "<timeStampWithZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(logonDict)+
		"<MessageBody><Job><JobID>"+jobID+"</JobID>"+
		((reason==null)?"<OnHoldReasonID/>":("<OnHoldReasonID>"+reason+"</OnHoldReasonID>"))+
		((notes==null)?"<OnHoldReasonNotes/>":("<OnHoldReasonNotes>"+notes+"</OnHoldReasonNotes>"))+
		"<NewStartTime>"+startTime+"</NewStartTime><NewEndTime>"+endTime+"</NewEndTime>"+
		((breakIDExtRef == null)?"":("<ExternalRef>"+breakIDExtRef+"</ExternalRef>"))+
		((ruleID == null)?"<RuleID/>":("<RuleID>"+ruleID+"</RuleID>"))+
		"</Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	public static String generateJobPresignoff(String jobID) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", SharedInstance.getDeviceID());
		jobEndDict.put("MessageType", "JobPreSignoff");
		jobEndDict.put("TimeStamp", "<timeStampWithZone>");
		
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job><JobID>"+jobID+"</JobID></Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * A null paymentAmount is sent as the text null.
	 */
	public static String generatePayment(String jobID, String paymentMethod, Integer paymentAmount) {
		
		HashMap<String,String> jobEndDict = new HashMap<String,String>();
		
		jobEndDict.put("MessageDomain", "Job");
		jobEndDict.put("SourceID", SharedInstance.getDeviceID());
		jobEndDict.put("MessageType", "Payment");
		jobEndDict.put("TimeStamp", "<timeStampWithZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(jobEndDict)+
		"<MessageBody><Job><JobID>"+jobID+"</JobID><Method>"+paymentMethod+"</Method><Amount>"+paymentAmount+"</Amount></Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
	}
	
	/**
	 * The start time is inserted as given, not as a token, so queueing leaves it unchanged.
	 */
	public static String generateEstimatedStartWithJobID(String jobID, String startTime) {
		
		HashMap<String,String> logonDict = new HashMap<String,String>();
		
		logonDict.put("MessageDomain", "Job");
		logonDict.put("SourceID", SharedInstance.getDeviceID());
		logonDict.put("MessageType", "EstimatedStartTime");
		logonDict.put("TimeStamp", "<timeStampWithZone>");
		
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(logonDict)+
		"<MessageBody><Job><JobID>"+jobID+"</JobID><EstimatedStartTime>"+startTime+"</EstimatedStartTime></Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	public static String generateEstimatedEndWithJobID(String jobID, String endTime) {
		
		HashMap<String,String> logonDict = new HashMap<String,String>();
		
		logonDict.put("MessageDomain", "Job");
		logonDict.put("SourceID", SharedInstance.getDeviceID());
		logonDict.put("MessageType", "EstimatedEndTime");
		logonDict.put("TimeStamp", "<timeStampWithZone>");
		
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(logonDict)+
		"<MessageBody><Job><JobID>"+jobID+"</JobID><EstimatedEndTime>"+endTime+"</EstimatedEndTime></Job></MessageBody>"+
		"</Message>";
		
		return sendMessage;
		
	}
	
	/**
	 * The device id appears both as SourceID and as the Logoff UserID.
	 */
	public static String generateLogoffRequest() {
		
		HashMap<String,String> attributeDict = new HashMap<String,String>();
		
		attributeDict.put("MessageDomain", "Session");
		attributeDict.put("SourceID", SharedInstance.getDeviceID());
		attributeDict.put("MessageType", "Logoff");
		attributeDict.put("TimeStamp", "<timeStampWithZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(attributeDict)+
		"<MessageBody><Logoff><UserID>"+SharedInstance.getDeviceID()+"</UserID></Logoff></MessageBody>"+
		"</Message>";
		
		return sendMessage;
	}

	/**
	 * ResourceGroupID is left out when null and MaxResults when zero; the search string is always
	 * sent.
	 */
	public static String generateSearchResourceGroupRequest(String ResourceGroupID, int MaxResults, String SearchStr) {
		
		HashMap<String,String> attributeDict = new HashMap<String,String>();
		
		attributeDict.put("MessageDomain", "Job");
		attributeDict.put("SourceID", SharedInstance.getDeviceID());
		attributeDict.put("MessageType", "SearchResourceGroup");
		attributeDict.put("TimeStamp", "<timeStampWithZone>");
		
		String sendMessage = generateRESTHeader()+
		getSerialNumber()+
		"<?xml version=\"1.0\"?><Message>"+
		buildMessageHeaderFromMap(attributeDict)+
		"<MessageBody><SearchResourceGroup><SearchStr>"+SearchStr+"</SearchStr>"+
		((ResourceGroupID!=null)?"<ResourceGroupID>"+ResourceGroupID+"</ResourceGroupID>":"")+
		(MaxResults!=0?"<MaxResults>"+MaxResults+"</MaxResults>":"")+
		"</SearchResourceGroup></MessageBody>"+
		"</Message>";
		
		return sendMessage;
	}
	
	
}
