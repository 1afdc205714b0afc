/*
 * Holds one flat set of LBSControl settings: four text values, a version string, integer and float
 * thresholds, and a group of boolean flags. There are four ways to build an instance. The empty
 * constructor leaves initialiser defaults. The copy constructor duplicates another instance. The
 * XML constructor parses a settings document and then rewrites the LBSControlTable row through
 * DatabaseManager. The boolean constructor loads that row back from Almezo.getDb() and records in
 * SharedInstance whether a row was found. After construction, callers only read values through the
 * accessor methods that share each field's name.
 */
package com.almezo.util.TableObjects;

import android.database.Cursor;

import com.almezo.app.Almezo;
import com.almezo.app.db.DatabaseManager;
import com.almezo.util.Log;
import com.almezo.util.SharedInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instances do not change once built: every field is private and only the constructors assign
 * them.
 */
public class LBSControlTableObject {
	
	/**
	 * This is the only setting whose default is true. An object built from XML without an
	 * UpdateSignoff element, or loaded from an empty table, reports updateSignoff() as true.
	 */
	private boolean updateSignoff = true;
	
	private String currentElementValue = "";
	
	/**
	 * Only the XML constructor and the copy constructor set this. The XML constructor writes it to
	 * tableVersions rather than LBSControlTable, so the database loader leaves it as the empty
	 * string.
	 */
	private String version = "";
	private String pdeHost = "";
	private String pdePort = "";
	private String optimisation = "";
	private String mode = "";
	private int timerPeriodSec = 0;
	private int requiredAccuracy = 0;
	private int qualityOfService = 0;
	private int maxLogFileSize = 0;
	private int timeoutSec = 0;
	private int numberOfFixes = 0;
	private int intervalSec = 0;
	private int shutdownSec = 0;
	private int expectTimeToFixSec = 0;
	private int minAgeSecsBeforeNewFix = 0;
	private int maxAgeSecsForLastKnownGood = 0;
	private int trackMinDist = 0;
	private int trackMaxDist = 0;
	private int trackMinTimeSec = 0;
	private int trackMaxTimeSec = 0;
	private int trackMinSendTimeSec = 0;
	private int trackMaxDirectionChangeDegrees = 0;
	private int trackMinSpeedForDirectionChange = 0;
	private float maxHorizontalUncertainty = (float) 0.0;
	private float hysteresisMetres = (float) 0.0;
	private int minSpeed = 0;
	private float frequentFixFenceDistMetres = (float) 0.0;
	private int frequentTimerPeriodSec = 0;
	private int maxMinsNotRunning = 0;
	private boolean updateCreate = false;
	private boolean updateReceive = false;
	private boolean updateReject = false;
	private boolean updateRecall = false;
	private boolean updateCancel = false;
	private boolean updateAccept = false;
	private boolean updateEnroute = false;
	private boolean updateStart = false;
	private boolean updateOnHold = false;
	private boolean updateResume = false;
	private boolean updatePresignoff = false;
	private boolean updateComplete = false;
	private boolean updateRequest = false;
	private boolean updateTeamClockIn = false;
	private boolean updateTeamOnHold = false;
	private boolean updateTimer = false;
	private boolean updateMissed = false;
	private boolean updateConnectFailed = false;
	private boolean updateCommsFailed = false;
	private boolean updateAddPart = false;
	private boolean updateAddNote = false;
	private boolean updatePayment = false;
	private boolean updateAttribute = false;
	private boolean updateAppStart = false;
	private boolean updateAppEnd = false;
	private boolean updateRule = false;
	private boolean updateRuleEnd = false;
	private boolean allowUserEdit = false;
	private boolean getFixIfNoTimeLeft = false;
	private boolean sendAsBatch = false;
	
	
	/**
	 * This reassigns updateSignoff to the value its initialiser already gives. The other
	 * constructors call this first and then overwrite fields as their input allows.
	 */
	public LBSControlTableObject() {
		updateSignoff = true;
	}
	
	/**
	 * Copies every setting field from ob, version included. String fields share ob's immutable
	 * String instances. A null ob throws NullPointerException at the first field read.
	 */
	public LBSControlTableObject(LBSControlTableObject ob) {
		this();
		version = ob.version;
		pdeHost = ob.pdeHost;
		pdePort = ob.pdePort;
		optimisation = ob.optimisation;
		mode = ob.mode;
		timerPeriodSec = ob.timerPeriodSec;
		requiredAccuracy = ob.requiredAccuracy;
		qualityOfService = ob.qualityOfService;
		maxLogFileSize = ob.maxLogFileSize;
		timeoutSec = ob.timeoutSec;
		numberOfFixes = ob.numberOfFixes;
		intervalSec = ob.intervalSec;
		shutdownSec = ob.shutdownSec;
		expectTimeToFixSec = ob.expectTimeToFixSec;
		minAgeSecsBeforeNewFix = ob.minAgeSecsBeforeNewFix;
		maxAgeSecsForLastKnownGood = ob.maxAgeSecsForLastKnownGood;
		trackMinDist = ob.trackMinDist;
		trackMaxDist = ob.trackMaxDist;
		trackMinTimeSec = ob.trackMinTimeSec;
		trackMaxTimeSec = ob.trackMaxTimeSec;
		trackMinSendTimeSec = ob.trackMinSendTimeSec;
		trackMaxDirectionChangeDegrees = ob.trackMaxDirectionChangeDegrees;
		trackMinSpeedForDirectionChange = ob.trackMinSpeedForDirectionChange;
		maxHorizontalUncertainty = ob.maxHorizontalUncertainty;
		hysteresisMetres = ob.hysteresisMetres;
		minSpeed = ob.minSpeed;
		frequentFixFenceDistMetres = ob.frequentFixFenceDistMetres;
		frequentTimerPeriodSec = ob.frequentTimerPeriodSec;
		maxMinsNotRunning = ob.maxMinsNotRunning;
		updateCreate = ob.updateCreate;
		updateReceive = ob.updateReceive;
		updateReject = ob.updateReject;
		updateRecall = ob.updateRecall;
		updateCancel = ob.updateCancel;
		updateAccept = ob.updateAccept;
		updateEnroute = ob.updateEnroute;
		updateStart = ob.updateStart;
		updateOnHold = ob.updateOnHold;
		updateResume = ob.updateResume;
		updatePresignoff = ob.updatePresignoff;
		updateComplete = ob.updateComplete;
		updateRequest = ob.updateRequest;
		updateTeamClockIn = ob.updateTeamClockIn;
		updateTeamOnHold = ob.updateTeamOnHold;
		updateTimer = ob.updateTimer;
		updateMissed = ob.updateMissed;
		updateConnectFailed = ob.updateConnectFailed;
		updateCommsFailed = ob.updateCommsFailed;
		updateAddPart = ob.updateAddPart;
		updateAddNote = ob.updateAddNote;
		updatePayment = ob.updatePayment;
		updateAttribute = ob.updateAttribute;
		updateAppStart = ob.updateAppStart;
		updateAppEnd = ob.updateAppEnd;
		updateRule = ob.updateRule;
		updateRuleEnd = ob.updateRuleEnd;
		allowUserEdit = ob.allowUserEdit;
		getFixIfNoTimeLeft = ob.getFixIfNoTimeLeft;
		sendAsBatch = ob.sendAsBatch;
		// updateSignoff is copied last, replacing the true that this() set, so a copy of an object
		// with updateSignoff false stays false.
		updateSignoff = ob.updateSignoff;
	}
	
	/**
	 * Parses the settings XML and then, unless parsing fails, replaces the whole LBSControlTable
	 * with the parsed values.
	 * Elements that are missing keep their defaults from the field initialisers, so the stored row
	 * always gets a full set of columns.
	 */
	public LBSControlTableObject(String xml) {
		this();
		
		// Statements are collected here and queued only after the whole document has parsed, so
		// nothing reaches the database while parsing can still fail.
		ArrayList<String> toProcess = new ArrayList<String>();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace processing on, getName() returns the local name without a prefix, so
			// a prefixed element such as x:Version still matches "Version" below.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			// A null xml makes the StringReader constructor throw NullPointerException, which the
			// catch blocks below do not handle.
			StringReader sr = new StringReader(xml);
			
			xpp.setInput(sr);
			
			int eventType = xpp.getEventType();
			
			// Holds the name of the most recently opened element, not a stack of open elements,
			// and is cleared at each closing tag.
			String tagName = "";
			String text = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Only the innermost start tag is remembered. In <A><B>x</B>y</A>, "x" is matched
				// against B, and "y" is ignored because tagName was cleared at </B>.
				if (eventType == XmlPullParser.START_TAG) {
					tagName = xpp.getName();
				} 
				else if (eventType == XmlPullParser.TEXT) {
					// Every text event, including whitespace between elements, lands here. Names
					// are compared case-sensitively, and text under an unrecognised or container
					// element falls through every branch and is ignored.
					text = xpp.getText();
					
					// Text settings are stored exactly as they appear, surrounding whitespace
					// included: <PDEHost> h </PDEHost> stores " h ".
					if (tagName.equals("Version")) {
						version = text;
					} else if (tagName.equals("PDEHost")) {
						pdeHost = text;
					} else if (tagName.equals("PDEPort")) {
						pdePort = text;
					} else if (tagName.equals("TimerPeriodSec")) {
						// Integer settings are converted by SharedInstance.checkIntValue. This
						// class adds no range check, so any value that method returns is stored
						// and later written to the table as is.
						timerPeriodSec = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("UpdateCreate")) {
						// Only the exact text "true" yields true. "TRUE", "1" or " true" all yield
						// false, and they overwrite the default just as an explicit "false" would.
						updateCreate = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateReceive")) {
						updateReceive = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateReject")) {
						updateReject = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateRecall")) {
						updateRecall = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateCancel")) {
						updateCancel = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateAccept")) {
						updateAccept = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateEnroute")) {
						updateEnroute = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateStart")) {
						updateStart = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateOnHold")) {
						updateOnHold = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateResume")) {
						updateResume = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdatePresignoff")) {
						updatePresignoff = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateComplete")) {
						updateComplete = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateRequest")) {
						updateRequest = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateTeamClockIn")) {
						updateTeamClockIn = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateTeamOnHold")) {
						updateTeamOnHold = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateTimer")) {
						updateTimer = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateMissed")) {
						updateMissed = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateConnectFailed")) {
						updateConnectFailed = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateCommsFailed")) {
						updateCommsFailed = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateAddPart")) {
						updateAddPart = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateAddNote")) {
						updateAddNote = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdatePayment")) {
						updatePayment = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateAttribute")) {
						updateAttribute = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateAppStart")) {
						updateAppStart = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateAppEnd")) {
						updateAppEnd = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateRule")) {
						updateRule = text.equals("true") ? true : false;
                    } else if (tagName.equals("UpdateSignoff")) {
                        updateSignoff = text.equals("true") ? true : false;
					} else if (tagName.equals("UpdateRuleEnd")) {
						updateRuleEnd = text.equals("true") ? true : false;
					} else if (tagName.equals("Optimisation")) {
						optimisation = text;
					} else if (tagName.equals("Mode")) {
						mode = text;
					} else if (tagName.equals("RequiredAccuracy")) {
						requiredAccuracy = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("QualityOfService")) {
						qualityOfService = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("AllowUserEdit")) {
						allowUserEdit = text.equals("true") ? true : false;
					} else if (tagName.equals("MaxLogFileSize")) {
						maxLogFileSize = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("TimeoutSec")) {
						timeoutSec = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("NumberOfFixes")) {
						numberOfFixes = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("IntervalSec")) {
						intervalSec = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("ShutdownSec")) {
						shutdownSec = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("ExpectTimeToFixSec")) {
						expectTimeToFixSec = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("GetFixIfNoTimeLeft")) {
						getFixIfNoTimeLeft = text.equals("true") ? true : false;
					} else if (tagName.equals("MinAgeSecsBeforeNewFix")) {
						minAgeSecsBeforeNewFix = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("MaxAgeSecsForLastKnownGood")) {
						maxAgeSecsForLastKnownGood = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("TrackMinDist")) {
						trackMinDist = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("TrackMaxDist")) {
						trackMaxDist = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("TrackMinTimeSec")) {
						trackMinTimeSec = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("TrackMaxTimeSec")) {
						trackMaxTimeSec = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("TrackMinSendTimeSec")) {
						trackMinSendTimeSec = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("TrackMaxDirectionChangeDegrees")) {
						trackMaxDirectionChangeDegrees = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("TrackMinSpeedForDirectionChange")) {
						trackMinSpeedForDirectionChange = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("MaxHorizontalUncertainty")) {
						// Float settings go through SharedInstance.checkFloatValue, the float
						// counterpart of the integer conversion.
						maxHorizontalUncertainty = SharedInstance.checkFloatValue(text);
					} else if (tagName.equals("HysteresisMetres")) {
						hysteresisMetres = SharedInstance.checkFloatValue(text);
					} else if (tagName.equals("MinSpeed")) {
						minSpeed = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("SendAsBatch")) {
						sendAsBatch = text.equals("true") ? true : false;
					} else if (tagName.equals("FrequentFixFenceDistMetres")) {
						frequentFixFenceDistMetres = SharedInstance.checkFloatValue(text);
					} else if (tagName.equals("FrequentTimerPeriodSec")) {
						frequentTimerPeriodSec = SharedInstance.checkIntValue(text);
					} else if (tagName.equals("MaxMinsNotRunning")) {
						maxMinsNotRunning = SharedInstance.checkIntValue(text);
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// Clearing the name here means whitespace after a closing tag is not matched.
					// Without it, the newline and indentation following </PDEHost> would overwrite
					// pdeHost.
					tagName = "";
				}
				// next() reports the following event, and the loop stops at END_DOCUMENT. A
				// malformed document ends the loop through XmlPullParserException instead.
				eventType = xpp.next();
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
			// Returning here skips every SQL statement below, so the table keeps its previous row.
			// This object still carries whichever fields were parsed before the error, with
			// defaults for the rest.
			return;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			return;
		}
		
		// Column names must appear in the same order as the values in valuesString below. Adding a
		// setting needs a matching entry at the same position in both strings. version is absent
		// because it is stored in tableVersions.
		String fieldsString = "pdeHost, pdePort, optimisation, mode, timerPeriodSec, requiredAccuracy, "
			+ "qualityOfService, maxLogFileSize, timeoutSec, numberOfFixes, intervalSec, shutdownSec, "
			+ "expectTimeToFixSec, minAgeSecsBeforeNewFix, maxAgeSecsForLastKnownGood, trackMinDist, "
			+ "trackMaxDist, trackMinTimeSec, trackMaxTimeSec, trackMinSendTimeSec, "
			+ "trackMaxDirectionChangeDegrees, trackMinSpeedForDirectionChange, maxHorizontalUncertainty, "
			+ "hysteresisMetres, minSpeed, frequentFixFenceDistMetres, frequentTimerPeriodSec, "
			+ "maxMinsNotRunning, updateCreate, updateReceive, updateReject, updateRecall, "
			+ "updateCancel, updateAccept, updateEnroute, updateStart, updateOnHold, "
			+ "updateResume, updatePresignoff, updateComplete, updateRequest, "
			+ "updateTeamClockIn, updateTeamOnHold, updateTimer, updateMissed, "
			+ "updateConnectFailed, updateCommsFailed, updateAddPart, updateAddNote, "
			+ "updatePayment, updateAttribute, updateAppStart, updateAppEnd, updateRule, updateSignoff, updateRuleEnd, "
			+ "allowUserEdit, getFixIfNoTimeLeft, sendAsBatch";
		
		// Single quotes in text values are doubled so they stay inside the SQL string literals
		String valuesString = "'"+pdeHost.replace("'", "''")+"', '"+pdePort.replace("'", "''")+"', '"+optimisation.replace("'", "''")+"', '"+mode.replace("'", "''")
			+"', "+timerPeriodSec+", "+requiredAccuracy+", "+qualityOfService+", "+maxLogFileSize
			+", "+timeoutSec+", "+numberOfFixes+", "+intervalSec+", "+shutdownSec
			+", "+expectTimeToFixSec+", "+minAgeSecsBeforeNewFix+", "+maxAgeSecsForLastKnownGood
			+", "+trackMinDist+", "+trackMaxDist+", "+trackMinTimeSec+", "+trackMaxTimeSec
			+", "+trackMinSendTimeSec+", "+trackMaxDirectionChangeDegrees
			+", "+trackMinSpeedForDirectionChange+", "+maxHorizontalUncertainty+", "+hysteresisMetres
			+", "+minSpeed+", "+frequentFixFenceDistMetres+", "+frequentTimerPeriodSec
			+", "+maxMinsNotRunning+", "+(updateCreate?1:0)+", "+(updateReceive?1:0)
			+", "+(updateReject?1:0)+", "+(updateRecall?1:0)+", "+(updateCancel?1:0)
			+", "+(updateAccept?1:0)+", "+(updateEnroute?1:0)+", "+(updateStart?1:0)
			+", "+(updateOnHold?1:0)+", "+(updateResume?1:0)+", "+(updatePresignoff?1:0)
			+", "+(updateComplete?1:0)+", "+(updateRequest?1:0)+", "+(updateTeamClockIn?1:0)
			+", "+(updateTeamOnHold?1:0)+", "+(updateTimer?1:0)+", "+(updateMissed?1:0)
			+", "+(updateConnectFailed?1:0)+", "+(updateCommsFailed?1:0)+", "+(updateAddPart?1:0)
			+", "+(updateAddNote?1:0)+", "+(updatePayment?1:0)+", "+(updateAttribute?1:0)
			+", "+(updateAppStart?1:0)+", "+(updateAppEnd?1:0)+", "+(updateRule?1:0)+", "+(updateSignoff?1:0)+", "+(updateRuleEnd?1:0)
			+", "+(allowUserEdit?1:0)+", "+(getFixIfNoTimeLeft?1:0)+", "+(sendAsBatch?1:0);
		
		// Deleting first leaves the table holding only the row inserted below, which is the first
		// and only row the database loader reads.
		toProcess.add("DELETE FROM LBSControlTable");
		// This UPDATE has no WHERE clause, so it sets the LBSControlTable column on every row of
		// tableVersions. The version text is quote-doubled the same way as the other text values.
		toProcess.add("UPDATE tableVersions SET LBSControlTable = '"+version.replace("'", "''")+"'");
		// Values are concatenated directly into the SQL. As an example, hysteresisMetres 12.5f
		// appears as 12.5, an unset float as 0.0, updateCreate true as 1 and false as 0, and an
		// absent PDEPort as ''.
		String sql = "INSERT INTO LBSControlTable ("+fieldsString+") VALUES ("+valuesString+")";
		toProcess.add(sql);
		// Logs the complete INSERT statement, host and port included, at verbose level.
		Log.v("LBSControl insert", sql);
		DatabaseManager dbm = new DatabaseManager();
		// The three statements are passed in list order: delete, version update, then insert.
		dbm.processTransactions(toProcess);
	}
	
	/**
	 * With includeDatabase false this returns plain defaults. It touches neither the database nor
	 * the SharedInstance received flag.
	 */
	public LBSControlTableObject(boolean includeDatabase) {
		this();
		
		if (includeDatabase) {
			String lbsQuery = "SELECT * FROM LBSControlTable";
			// Selects every row, but only the first one is used. The XML constructor leaves at
			// most one row in place.
			Cursor lbsCursor = Almezo.getDb().rawQuery(lbsQuery, null);
			// An empty table sets the received flag to false and leaves every field at its
			// default, for example timerPeriodSec() 0 and updateSignoff() true.
			if (lbsCursor.getCount()==0) {
				SharedInstance.setHaveReceivedLBSTable(false);
				lbsCursor.close();
			}
			else {
				// The flag is set before any column is read.
				SharedInstance.setHaveReceivedLBSTable(true);
				
				// Version is not read on this path, so it keeps its empty-string default.
				lbsCursor.moveToFirst();
				// Text columns are taken with getString as stored. Any quote that was doubled for
				// the INSERT comes back single.
				optimisation = lbsCursor.getString(lbsCursor.getColumnIndex("optimisation"));
				mode = lbsCursor.getString(lbsCursor.getColumnIndex("mode"));
				// Booleans are stored as 1 or 0, read as text, converted with checkIntValue, and
				// treated as true when non-zero: "1" gives true and "0" gives false.
				allowUserEdit = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("allowUserEdit"))) != 0 ? true : false;
				expectTimeToFixSec = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("expectTimeToFixSec")));
				// Float columns are read as text and converted with checkFloatValue, so a stored
				// 12.5 comes back as 12.5f.
				frequentFixFenceDistMetres = SharedInstance.checkFloatValue(lbsCursor.getString(lbsCursor.getColumnIndex("frequentFixFenceDistMetres")));
				frequentTimerPeriodSec = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("frequentTimerPeriodSec")));
				getFixIfNoTimeLeft = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("getFixIfNoTimeLeft"))) != 0 ? true : false;
				hysteresisMetres = SharedInstance.checkFloatValue(lbsCursor.getString(lbsCursor.getColumnIndex("hysteresisMetres")));
				intervalSec = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("intervalSec")));
				maxAgeSecsForLastKnownGood = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("maxAgeSecsForLastKnownGood")));
				maxHorizontalUncertainty = SharedInstance.checkFloatValue(lbsCursor.getString(lbsCursor.getColumnIndex("maxHorizontalUncertainty")));
				maxLogFileSize = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("maxLogFileSize")));
				maxMinsNotRunning = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("maxMinsNotRunning")));
				minAgeSecsBeforeNewFix = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("minAgeSecsBeforeNewFix")));
				minSpeed = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("minSpeed")));
				numberOfFixes = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("numberOfFixes")));
				pdeHost = lbsCursor.getString(lbsCursor.getColumnIndex("pdeHost"));
				pdePort = lbsCursor.getString(lbsCursor.getColumnIndex("pdePort"));
				qualityOfService = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("qualityOfService")));
				requiredAccuracy = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("requiredAccuracy")));
				sendAsBatch = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("sendAsBatch"))) != 0 ? true : false;
				shutdownSec = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("shutdownSec")));
				timeoutSec = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("timeoutSec")));
				timerPeriodSec = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("timerPeriodSec")));
				trackMaxDirectionChangeDegrees = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("trackMaxDirectionChangeDegrees")));
				trackMaxDist = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("trackMaxDist")));
				trackMaxTimeSec = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("trackMaxTimeSec")));
				trackMinDist = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("trackMinDist")));
				trackMinSendTimeSec = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("trackMinSendTimeSec")));
				trackMinSpeedForDirectionChange = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("trackMinSpeedForDirectionChange")));
				trackMinTimeSec = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("trackMinTimeSec")));
				updateAccept = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateAccept")))!= 0 ? true : false;
				updateAddNote = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateAddNote"))) != 0 ? true : false;
				updateAddPart = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateAddPart"))) != 0 ? true : false;
				updateAppEnd = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateAppEnd"))) != 0 ? true : false;
				updateAppStart = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateAppStart"))) != 0 ? true : false;
				updateAttribute = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateAttribute"))) != 0 ? true : false;
				updateCancel = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateCancel"))) != 0 ? true : false;
				updateCommsFailed = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateCommsFailed"))) != 0 ? true : false;
				updateComplete = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateComplete"))) != 0 ? true : false;
				updateConnectFailed = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateConnectFailed"))) != 0 ? true : false;
				updateCreate = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateCreate"))) != 0 ? true : false;
				updateEnroute = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateEnroute"))) != 0 ? true : false;
				updateMissed = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateMissed"))) != 0 ? true : false;
				updateOnHold = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateOnHold"))) != 0 ? true : false;
				updatePayment = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updatePayment"))) != 0 ? true : false;
				updatePresignoff = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updatePresignoff"))) != 0 ? true : false;
				updateRecall = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateRecall"))) != 0 ? true : false;
				updateReceive = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateReceive"))) != 0 ? true : false;
				updateReject = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateReject"))) != 0 ? true : false;
				updateRequest = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateRequest"))) != 0 ? true : false;
				updateResume = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateResume"))) != 0 ? true : false;
				updateRule = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateRule"))) != 0 ? true : false;
				// A stored 0 here replaces the true default, which is the only way this loader can
				// turn updateSignoff off.
				updateSignoff = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateSignoff"))) != 0 ? true : false;
				updateRuleEnd = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateRuleEnd"))) != 0 ? true : false;
				updateStart = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateStart"))) != 0 ? true : false;
				updateTeamClockIn = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateTeamClockIn"))) != 0 ? true : false;
				updateTeamOnHold = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateTeamOnHold"))) != 0 ? true : false;
				updateTimer = SharedInstance.checkIntValue(lbsCursor.getString(lbsCursor.getColumnIndex("updateTimer"))) != 0 ? true : false;
				// The cursor is closed only after the last column is read, because every getString
				// call above needs it open.
				lbsCursor.close();
			}
		}
	}

	/**
	 * Returns the empty string for objects from the database loader or the empty constructor. Only
	 * parsed or copied objects carry a version.
	 */
	public String version() {
		return version;
	}

	/**
	 * This and the following accessors return the field exactly as the constructor left it: '' for
	 * unset text, 0 for unset numbers and false for unset flags.
	 */
	public String pdeHost() {
		return pdeHost;
	}

	public String pdePort() {
		return pdePort;
	}

	public String optimisation() {
		return optimisation;
	}

	public String mode() {
		return mode;
	}

	public int timerPeriodSec() {
		return timerPeriodSec;
	}

	public int requiredAccuracy() {
		return requiredAccuracy;
	}

	public int qualityOfService() {
		return qualityOfService;
	}

	public int maxLogFileSize() {
		return maxLogFileSize;
	}

	public int timeoutSec() {
		return timeoutSec;
	}

	public int numberOfFixes() {
		return numberOfFixes;
	}

	public int intervalSec() {
		return intervalSec;
	}

	public int shutdownSec() {
		return shutdownSec;
	}

	public int expectTimeToFixSec() {
		return expectTimeToFixSec;
	}

	public int minAgeSecsBeforeNewFix() {
		return minAgeSecsBeforeNewFix;
	}

	public int maxAgeSecsForLastKnownGood() {
		return maxAgeSecsForLastKnownGood;
	}

	public int trackMinDist() {
		return trackMinDist;
	}

	public int trackMaxDist() {
		return trackMaxDist;
	}

	public int trackMinTimeSec() {
		return trackMinTimeSec;
	}

	public int trackMaxTimeSec() {
		return trackMaxTimeSec;
	}

	public int trackMinSendTimeSec() {
		return trackMinSendTimeSec;
	}

	public int trackMaxDirectionChangeDegrees() {
		return trackMaxDirectionChangeDegrees;
	}

	public int trackMinSpeedForDirectionChange() {
		return trackMinSpeedForDirectionChange;
	}

	public float maxHorizontalUncertainty() {
		return maxHorizontalUncertainty;
	}

	public float hysteresisMetres() {
		return hysteresisMetres;
	}

	public int minSpeed() {
		return minSpeed;
	}

	public float frequentFixFenceDistMetres() {
		return frequentFixFenceDistMetres;
	}

	public int frequentTimerPeriodSec() {
		return frequentTimerPeriodSec;
	}

	public int maxMinsNotRunning() {
		return maxMinsNotRunning;
	}

	public boolean updateCreate() {
		return updateCreate;
	}

	public boolean updateReceive() {
		return updateReceive;
	}

	public boolean updateReject() {
		return updateReject;
	}

	public boolean updateRecall() {
		return updateRecall;
	}

	public boolean updateCancel() {
		return updateCancel;
	}

	public boolean updateAccept() {
		return updateAccept;
	}

	public boolean updateEnroute() {
		return updateEnroute;
	}

	public boolean updateStart() {
		return updateStart;
	}

	public boolean updateOnHold() {
		return updateOnHold;
	}

	public boolean updateResume() {
		return updateResume;
	}

	public boolean updatePresignoff() {
		return updatePresignoff;
	}

	public boolean updateComplete() {
		return updateComplete;
	}

	public boolean updateRequest() {
		return updateRequest;
	}

	public boolean updateTeamClockIn() {
		return updateTeamClockIn;
	}

	public boolean updateTeamOnHold() {
		return updateTeamOnHold;
	}

	public boolean updateTimer() {
		return updateTimer;
	}

	public boolean updateMissed() {
		return updateMissed;
	}

	public boolean updateConnectFailed() {
		return updateConnectFailed;
	}

	public boolean updateCommsFailed() {
		return updateCommsFailed;
	}

	public boolean updateAddPart() {
		return updateAddPart;
	}

	public boolean updateAddNote() {
		return updateAddNote;
	}

	public boolean updatePayment() {
		return updatePayment;
	}

	public boolean updateAttribute() {
		return updateAttribute;
	}

	public boolean updateAppStart() {
		return updateAppStart;
	}

	public boolean updateAppEnd() {
		return updateAppEnd;
	}

	public boolean updateRule() {
		return updateRule;
	}

    /**
     * Unlike every other flag accessor, this one returns true unless the XML or the stored row
     * explicitly set it off.
     */
    public boolean updateSignoff() {
        return updateSignoff;
    }
	
	public boolean updateRuleEnd() {
		return updateRuleEnd;
	}

	public boolean allowUserEdit() {
		return allowUserEdit;
	}

	public boolean getFixIfNoTimeLeft() {
		return getFixIfNoTimeLeft;
	}

	public boolean sendAsBatch() {
		return sendAsBatch;
	}

	public String currentElementValue() {
		return currentElementValue;
	}
	
	
}
