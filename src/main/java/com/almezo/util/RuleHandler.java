/*
 * Loads location rules and geofences from the app's SQLite tables into memory, tests positions
 * against those fences, decides whether a rule is active for a trigger on the current time and
 * weekday, and carries out a rule's stored outcomes. The constructor restores the stationary
 * counters from SavedState, refresh reloads rules and then fences with their points, rule links
 * and saved fired/inside state, and requestedSaveState writes the stationary counters and fence
 * state back. The loaders, the saver, the state reset and the rule lookup take
 * SharedInstance.RuleLock. Most of them also lock the list they change. Outcomes range from sounds
 * and popups to clocking in or out, dialling, starting a job and queueing job notes.
 */
package com.almezo.util;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.gps.PositionData;
import com.almezo.app.objects.Contact;
import com.almezo.app.objects.GeofencePoint;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobGeofence;
import com.almezo.app.objects.JobGeofencePoint;
import com.almezo.app.objects.JobTypeGeofence;
import com.almezo.app.objects.JobTypeGeofencePoint;
import com.almezo.enumerations.HandlerAction;
import com.almezo.enumerations.JobStatus;
import com.almezo.helpers.Cursor;
import com.almezo.services.BackgroundService;
import com.almezo.util.TableObjects.GeoObject;
import com.almezo.util.TableObjects.GeofenceObject;
import com.almezo.util.TableObjects.LBSControlTableObject;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class RuleHandler {

	/**
	 * Seconds or other units are not fixed here; the value is stored as text in SavedState by
	 * requestedSaveState, read back by the constructor and reset to 0 by refresh.
	 */
	public long stationaryFor = 0;
	public boolean isInitialized = false;
	/**
	 * Persisted with the formatter pattern below; null is written as an empty string, which the
	 * constructor reads back as no start time.
	 */
	public Date stationaryStartTime = null;
	boolean displayStatusMessage = false;
	boolean connectionTimerActive = false;
	
	/**
	 * Used for string resources and to start the dialler; the popup fallback casts it to
	 * BackgroundService, so that path needs a BackgroundService context.
	 */
	private Context mActivity;
	
	/**
	 * One RuleContext per RuleTable row, rebuilt by refreshRules and scanned by lookups, validity
	 * checks and speedRulesInRange.
	 */
	ArrayList<RuleContext> rules = new ArrayList<RuleContext>();
	/**
	 * Shallow clone of geofences used while refreshing or resetting state; when those finish it
	 * becomes the geofences list itself, so both names share the same fence objects.
	 */
	ArrayList<GeofenceObject> geoCopy = new ArrayList<GeofenceObject>();
	
	/**
	 * Holds fences from GeofenceTable, JobJTLGeofenceTable and JobTypeGeofenceTable, each tagged
	 * with its source table through setFromTable.
	 */
	public ArrayList<GeofenceObject> geofences = new ArrayList<GeofenceObject>();
	/**
	 * Only fences whose job is in an open status (pending, accepted, en route, on hold or started)
	 * are kept here by refreshGeofences.
	 */
	public ArrayList<JobGeofence> jobGeofences = new ArrayList<JobGeofence>();
	/**
	 * Filled with every fence of the job type of each open job, so a type with two open jobs has
	 * its fences added twice.
	 */
	public ArrayList<JobTypeGeofence> jobTypeGeofences = new ArrayList<JobTypeGeofence>();
	
	/**
	 * Pattern shared by the constructor and requestedSaveState for the SavedState
	 * stationaryStartTime column, so both sides must keep the same pattern.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Replaces each list while holding RuleLock and the old list's monitor, then restores the
	 * stationary counters from the first SavedState row.
	 */
	public RuleHandler(Context ctx) {
		synchronized (SharedInstance.RuleLock) {
			synchronized (rules) {
				rules = new ArrayList<RuleContext>();
			}
			synchronized (geofences) {
				geofences = new ArrayList<GeofenceObject>();
			}
			synchronized (jobGeofences) {
				jobGeofences = new ArrayList<JobGeofence>();
			}
			synchronized (jobTypeGeofences) {
				jobTypeGeofences = new ArrayList<JobTypeGeofence>();
			}
		}
		mActivity = ctx;
		isInitialized = true;
		
		String query = "SELECT stationaryFor, stationaryStartTime FROM SavedState";
		Cursor queryCursor = new Cursor(Almezo.getDb().rawQuery(query, null));
		// With no SavedState rows the cursor stays unpositioned, so sst stays null and both
		// counters are reset.
		queryCursor.moveToFirst();
		String sst = null;
		if(queryCursor.getCount() > 0) {
			sst = queryCursor.getString(queryCursor.getColumnIndex("stationaryStartTime"));
		}
		// An SQL NULL, an empty string and the text "(null)" all mean no saved start time;
		// stationaryFor is then ignored and set to 0.
		if(sst == null || sst.equals("") || sst.equals("(null)")) {
			stationaryFor = 0;
			stationaryStartTime = null;
		} else {
			// stationaryFor is only restored when a start time exists, keeping the two values
			// consistent.
			stationaryFor = queryCursor.getInt(queryCursor.getColumnIndex("stationaryFor"));
			try {
				// A string that does not match the pattern leaves stationaryStartTime null while
				// stationaryFor keeps the stored value.
				stationaryStartTime = formatter.parse(sst);
			} catch (ParseException e) {
			}
		} queryCursor.close();
	}

	/**
	 * Count of rules whose maxSpeed is nonzero; recounted on every refreshRules and used as a
	 * cheap gate by speedRulesInRange.
	 */
	private int speedRuleCount = 0;
	
	public int getSpeedRuleCount() {
		return speedRuleCount;
	}
	
	/**
	 * Returns true once any speed rule that passes the time and weekday check is linked to a fence
	 * whose estimated edge distance is under 2000 m. Example: a circle fence of radius 500 m whose
	 * centre is 2300 m away gives 1800 m, so true. Fences of other types estimate 0 and so always
	 * count as in range.
	 */
	public boolean speedRulesInRange(PositionData pos) {
		if(this.getSpeedRuleCount() == 0) {
			return false;
		}
		
		// Threshold in metres, compared with the edge distance from estDistanceToFence, not the
		// centre distance.
		long speedTrackingFenceProximity = 2000;
		for(RuleContext rule : rules) {
			if(rule.maxSpeed != 0) {
				// Passing the rule's own trigger makes the trigger test always pass, so only the
				// time, weekday and fence-link checks decide.
				if(isRuleValidWithCriteria(rule, rule.trigger, null, true)) {
					for(GeofenceObject fence : geofences) {
						for(Object fenceruleobj : fence.getRules()) {
							// Fence rule lists hold RuleContextObject entries whose ruleID links
							// back to RuleContext.ruleID.
							RuleContextObject fencerule = (RuleContextObject)fenceruleobj;
							if(fencerule.ruleID.equals(rule.ruleID)) {
								if(estDistanceToFence(fence, pos) < speedTrackingFenceProximity) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Builds one SQL batch and runs it through DatabaseManager.processTransactions: update
	 * SavedState, delete every GeofenceState row, then insert one row per fence from all three
	 * lists. Deleting first makes the table mirror memory exactly, so fences dropped since the
	 * last save lose their state. RuleLock is held throughout.
	 */
	public void requestedSaveState() {	
		synchronized(SharedInstance.RuleLock) {
			String insertSQL = "INSERT INTO GeofenceState (geoID, hasFired, withinFence, fireTime, timeStateChanged) VALUES(";
			ArrayList<String> sql = new ArrayList<String>();
			// A null start time is written as an empty string, which the constructor treats as no
			// start time.
			sql.add("UPDATE SavedState SET stationaryFor = " + Long.toString(stationaryFor) + ", stationaryStartTime = '"+((stationaryStartTime == null) ? "" : formatter.format(stationaryStartTime))+"'");
			sql.add("DELETE FROM GeofenceState");
			synchronized(geofences) {
				for(int i = 0; i < geofences.size(); i++) {
					GeofenceObject temp = geofences.get(i);
					// Only the id goes through sqlEscapeString; fired and inside are written as 1
					// or 0 and both times as their string forms inside quotes. Example: fence
					// "17", fired and outside gives VALUES('17', 1,0, ...).
					sql.add(insertSQL+DatabaseUtils.sqlEscapeString(String.valueOf(temp.getoID()))+", "+((temp.hasFired()) ? 1 : 0)+","+((temp.isInsideFence()) ? 1 : 0)+", '"+temp.getFireTime()+"', '"+temp.getTimeStateChanged()+"')");
				}
			} synchronized(jobGeofences) {
				for(int i = 0; i < jobGeofences.size(); i++) {
					JobGeofence temp = jobGeofences.get(i);
					sql.add(insertSQL+DatabaseUtils.sqlEscapeString(String.valueOf(temp.getoID()))+", "+((temp.hasFired()) ? 1 : 0)+","+((temp.isInsideFence()) ? 1 : 0)+", '"+temp.getFireTime()+"', '"+temp.getTimeStateChanged()+"')");
				}
			} synchronized(jobTypeGeofences) {
				for(int i = 0; i < jobTypeGeofences.size(); i++) {
					JobTypeGeofence temp = jobTypeGeofences.get(i);
					sql.add(insertSQL+DatabaseUtils.sqlEscapeString(String.valueOf(temp.getoID()))+", "+((temp.hasFired()) ? 1 : 0)+","+((temp.isInsideFence()) ? 1 : 0)+", '"+temp.getFireTime()+"', '"+temp.getTimeStateChanged()+"')");
				}
			}
			DatabaseManager dbm = new DatabaseManager();
			dbm.processTransactions(sql);
		}
	}
	
	/**
	 * Clears and refills rules from RuleTable, one RuleContext built from each row's oID, and
	 * recounts speed rules in the same pass.
	 */
	public void refreshRules() {
		synchronized(SharedInstance.RuleLock) {
			synchronized(rules) {
				String query = "SELECT * FROM RuleTable";
				Cursor queryCursor = new Cursor(Almezo.getDb().rawQuery(query, null));
				
				if(rules == null) {
					rules = new ArrayList<RuleContext>();
				}
				
				if(rules.size() > 0) {
					rules.clear();
				}
				
				// Reset before the loop so the count matches only the rows just loaded.
				speedRuleCount = 0;
				
				int i = 0;
				for(queryCursor.moveToFirst();!queryCursor.isAfterLast(); queryCursor.moveToNext(), i++) {
					RuleContext temp = new RuleContext(queryCursor.getString(queryCursor.getColumnIndex("oID")));
					rules.add(temp);
					if(temp.maxSpeed != 0) {
						speedRuleCount++;
					}
				}
				queryCursor.close();
			}
		}
	}

	/**
	 * Rebuilds geofences from three fence tables, each joined with GeofenceState, plus their
	 * points and rule links; then copies the list to geoCopy, applies saved state to it, builds
	 * jobGeofences and jobTypeGeofences for open jobs, and finally makes geoCopy the geofences
	 * list. The geoState cursor stays open from the state step until all job fences are built.
	 */
	public void refreshGeofences() {
		synchronized(SharedInstance.RuleLock) {
			synchronized(geofences) {
				if(geofences == null) {
					geofences = new ArrayList<GeofenceObject>();
				} if(geofences.size() > 0) {
					geofences.clear();
				}
				
				// LEFT JOIN keeps fences with no saved state; their hasFired and withinFence
				// columns come back as SQL NULL and the flags stay false.
				String geoSetquery = "SELECT * FROM GeofenceTable LEFT JOIN GeofenceState ON oID = geoID";
				Cursor geoSet = new Cursor(Almezo.getDb().rawQuery(geoSetquery, null));
				
				for(geoSet.moveToFirst();!geoSet.isAfterLast(); geoSet.moveToNext()) {
					GeofenceObject temp = new GeofenceObject();
					temp.setoID(geoSet.getString(geoSet.getColumnIndex("oID")));
					temp.setType(geoSet.getString(geoSet.getColumnIndex("geoType")).toLowerCase());
					temp.setRadiusMetres(geoSet.getFloat(geoSet.getColumnIndex("radiusMetres")));
					temp.setFromTable("GeofenceTable");

					// The null test tells a fence with no state row apart from one stored with 0;
					// only a stored 1 sets the flag.
					if(geoSet.getString(geoSet.getColumnIndex("hasFired")) != null && geoSet.getInt(geoSet.getColumnIndex("hasFired")) == 1) {
						temp.setFired(true);
					} if(geoSet.getString(geoSet.getColumnIndex("withinFence")) != null && geoSet.getInt(geoSet.getColumnIndex("withinFence")) == 1) {
						temp.setInsideFence(true);
					} 
					
					// Points are added in table order as double latitude and longitude; polygon
					// tests rely on this order.
					String pointsSql = "SELECT * FROM GeofencePointsTable WHERE geoID = ?";
					Cursor pointsCursor = new Cursor(Almezo.getDb().rawQuery(pointsSql, new String[] {temp.getoID()}));
					for(pointsCursor.moveToFirst();!pointsCursor.isAfterLast(); pointsCursor.moveToNext()) {
						Double lat = pointsCursor.getDouble(pointsCursor.getColumnIndex("lat"));
						Double lon = pointsCursor.getDouble(pointsCursor.getColumnIndex("long"));
						GeofencePoint point = new GeofencePoint(lat, lon);
						temp.getPoints().add(point);
					} pointsCursor.close();
					
					String rulesSql = "SELECT * FROM GeofenceRulesTable WHERE geoID = ?";
					Cursor rulesCursor = new Cursor(Almezo.getDb().rawQuery(rulesSql, new String[] {temp.getoID()}));
					for(rulesCursor.moveToFirst();!rulesCursor.isAfterLast(); rulesCursor.moveToNext()) {
						RuleContextObject rco = new RuleContextObject();
						// Links from this table keep the fence id in geoID, which fireRule turns
						// into a trigger id starting with "SF:".
						rco.geoID = rulesCursor.getString(rulesCursor.getColumnIndex("geoID"));
						rco.ruleID = rulesCursor.getString(rulesCursor.getColumnIndex("oID"));
						temp.getRules().add(rco);
					} rulesCursor.close();
					
					geofences.add(temp);
				}
				
				
				
				// Rows are copied into column-name maps before use, so every value, including
				// numbers, is read back as a string and parsed with Float.valueOf or
				// Integer.valueOf; radiusMetres and geoType must be present or parsing throws.
				String JobJTLGeoSetquery = "SELECT * FROM JobJTLGeofenceTable LEFT JOIN GeofenceState ON oID = geoID";
				Cursor JobJTLGeoSet = new Cursor(Almezo.getDb().rawQuery(JobJTLGeoSetquery, null));
				
				ArrayList<HashMap<String, String>> JobJTLGeoSetArray = new ArrayList<HashMap <String, String>>();
				
				for(JobJTLGeoSet.moveToFirst(); !JobJTLGeoSet.isAfterLast(); JobJTLGeoSet.moveToNext()) {
					HashMap<String,String> hm = new HashMap<String,String>();
					
					for(int i = 0; i < JobJTLGeoSet.getColumnCount(); i++) {
						hm.put(JobJTLGeoSet.getColumnName(i),JobJTLGeoSet.getString(i));
					}
					
					JobJTLGeoSetArray.add(hm);
				}
				
				for(HashMap<String,String> fenceRow : JobJTLGeoSetArray) {
					GeofenceObject temp = new GeofenceObject();
					temp.setoID(fenceRow.get("oID"));
					temp.setType(fenceRow.get("geoType").toLowerCase());
					temp.setRadiusMetres(Float.valueOf(fenceRow.get("radiusMetres")));
					temp.setFromTable("JobJTLGeofenceTable");
					
					if(fenceRow.get("hasFired") != null && Integer.valueOf(fenceRow.get("hasFired")) == 1) {
						temp.setFired(true);
					} if(fenceRow.get("withinFence") != null && Integer.valueOf(fenceRow.get("withinFence")) == 1) {
						temp.setInsideFence(true);
					}
					
					String pointsSql = "SELECT * FROM JobJTLGeofencePointsTable WHERE geoID = ?";
					Cursor pointsCursor = new Cursor(Almezo.getDb().rawQuery(pointsSql, new String[] {temp.getoID()}));
					
					for(pointsCursor.moveToFirst();!pointsCursor.isAfterLast(); pointsCursor.moveToNext()) {
						// Coordinates here are read as text and parsed with Float.valueOf before
						// building the point, unlike the doubles read for GeofenceTable.
						String lat = pointsCursor.getString(pointsCursor.getColumnIndex("lat"));
						String lon = pointsCursor.getString(pointsCursor.getColumnIndex("long"));
						
						GeofencePoint point = new GeofencePoint(Float.valueOf(lat), Float.valueOf(lon));
						temp.getPoints().add(point);
					} pointsCursor.close();
					
					String rulesSql = "SELECT * FROM JobJTLGeofenceRulesTable WHERE geoID = ?";
					Cursor rulesCursor = new Cursor(Almezo.getDb().rawQuery(rulesSql, new String[] {temp.getoID()}));
					
					for(rulesCursor.moveToFirst(); !rulesCursor.isAfterLast(); rulesCursor.moveToNext()) {
						RuleContextObject rco = new RuleContextObject();
						// Links from this table keep the fence id in JTLID, which fireRule turns
						// into a trigger id starting with "JTL:".
						rco.JTLID = rulesCursor.getString(rulesCursor.getColumnIndex("geoID"));
						rco.ruleID = rulesCursor.getString(rulesCursor.getColumnIndex("oID"));
						temp.getRules().add(rco);
					} rulesCursor.close();
					
					geofences.add(temp);
				}
				
				
				// Same map-based load as the JTL fences, for job-type fences tagged
				// JobTypeGeofenceTable.
				String JobTypeGeoSetquery = "SELECT * FROM JobTypeGeofenceTable LEFT JOIN GeofenceState ON oID = geoID";
				Cursor JobTypeGeoSet = new Cursor(Almezo.getDb().rawQuery(JobTypeGeoSetquery, null));
				
				ArrayList<HashMap<String, String>> JobTypeGeoSetArray = new ArrayList<HashMap <String, String>>();
				
				for(JobTypeGeoSet.moveToFirst(); !JobTypeGeoSet.isAfterLast(); JobTypeGeoSet.moveToNext()) {
					HashMap<String,String> hm = new HashMap<String,String>();
					for(int i = 0; i < JobTypeGeoSet.getColumnCount(); i++) {
						hm.put(JobTypeGeoSet.getColumnName(i),JobTypeGeoSet.getString(i));
					}
					
					JobTypeGeoSetArray.add(hm);
				}
				
				for(HashMap<String,String> fenceRow : JobTypeGeoSetArray) {
					GeofenceObject temp = new GeofenceObject();
					temp.setoID(fenceRow.get("oID"));
					temp.setType(fenceRow.get("geoType").toLowerCase());
					temp.setRadiusMetres(Float.valueOf(fenceRow.get("radiusMetres")));
					temp.setFromTable("JobTypeGeofenceTable");
					
					if(fenceRow.get("hasFired") != null && Integer.valueOf(fenceRow.get("hasFired")) == 1) {
						temp.setFired(true);
					} if(fenceRow.get("withinFence") != null && Integer.valueOf(fenceRow.get("withinFence")) == 1) {
						temp.setInsideFence(true);
					}
					
					String pointsSql = "SELECT * FROM JobTypeGeofencePointsTable WHERE geoID = ?";
					Cursor pointsCursor = new Cursor(Almezo.getDb().rawQuery(pointsSql, new String[] {temp.getoID()}));
					
					for(pointsCursor.moveToFirst();!pointsCursor.isAfterLast(); pointsCursor.moveToNext()) {
						String lat = pointsCursor.getString(pointsCursor.getColumnIndex("lat"));
						String lon = pointsCursor.getString(pointsCursor.getColumnIndex("long"));
						
						GeofencePoint point = new GeofencePoint(Float.valueOf(lat),Float.valueOf(lon));
						temp.getPoints().add(point);
					} pointsCursor.close();
					
					
					String rulesSql = "SELECT * FROM JobTypeGeofenceRulesTable WHERE geoID = ?";
					Cursor rulesCursor = new Cursor(Almezo.getDb().rawQuery(rulesSql, new String[] {temp.getoID()}));
					
					for(rulesCursor.moveToFirst(); !rulesCursor.isAfterLast(); rulesCursor.moveToNext()) {
						RuleContextObject rco = new RuleContextObject();
						// Job-type links keep the fence id in jobID, so fireRule reports them with
						// the "Job:" prefix.
						rco.jobID = rulesCursor.getString(rulesCursor.getColumnIndex("geoID"));
						rco.ruleID = rulesCursor.getString(rulesCursor.getColumnIndex("oID"));
						temp.getRules().add(rco);
					} rulesCursor.close();
					
					geofences.add(temp);
				}
				
				geoSet.close();
				JobJTLGeoSet.close();
				JobTypeGeoSet.close();
				
				// Shallow clone: the list is new but the GeofenceObject instances are shared, so
				// state set through geoCopy also shows on the entries of geofences.
				geoCopy = (ArrayList<GeofenceObject>) geofences.clone();
			}
			
			// Read once and reused, rewound with moveToFirst, for the fence state step and for
			// every job and job-type fence below; closed only after all of them.
			String geoStatequery = "SELECT * FROM GeofenceState";
			Cursor geoState = new Cursor(Almezo.getDb().rawQuery(geoStatequery, null));

			if(geoState.getCount() > 0) {
				
				Format f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
				
				// For each fence the state rows are rebuilt as maps and the first one whose "oID"
				// equals the fence id sets its fire time, flags and state-change time; "(null)" or
				// an empty string stores null.
				for(GeofenceObject ruleGeo : geoCopy) {
					ArrayList<HashMap<String, String>> geoStateArray = new ArrayList<HashMap <String, String>>();
					for(geoState.moveToFirst(); !geoState.isAfterLast(); geoState.moveToNext()) {
					
						HashMap<String,String> hm = new HashMap<String,String>();
						for(int i = 0; i < geoState.getColumnCount(); i++) {
							hm.put(geoState.getColumnName(i),geoState.getString(i));
						}
					
						geoStateArray.add(hm);
					}
					for(HashMap<String,String>geoInfo : geoStateArray) {
						if(geoInfo != null && geoInfo.get("oID") != null && geoInfo.get("oID").equals(ruleGeo.getoID())) {
							if(geoInfo.get("fireTime").equals("(null)") || geoInfo.get("fireTime").equals("")) {
								ruleGeo.setFireTime(null);
							} else ruleGeo.setFireTime(new Date(f.format(geoInfo.get("fireTime"))));
							ruleGeo.setInsideFence((Integer.valueOf(geoInfo.get("withinFence")) != 0));
							ruleGeo.setFired((Integer.valueOf(geoInfo.get("hasFired")) != 0));
							if(geoInfo.get("timeStateChanged").equals("(null)") || geoInfo.get("timeStateChanged").equals("")) {
								ruleGeo.setTimeStateChanged(null);
							} else {
								ruleGeo.setTimeStateChanged(new Date(f.format(geoInfo.get("timeStateChanged"))));
							} break;
						}
					}
				}
			}
		
			// Each JobGeofenceTable row becomes a JobGeofence, but it is kept only when its job's
			// status is open; for a kept job every fence of its job type is loaded too, with
			// state, points and rule links.
			DatabaseAssistant da = new DatabaseAssistant();
			
			Cursor geoSet2 = da.query("JobGeofenceTable", null);
			synchronized(jobGeofences) {
				// Both job lists are emptied here under the jobGeofences monitor, so a caller
				// iterating jobTypeGeofences under its own lock is not excluded.
				jobGeofences.clear();
				jobTypeGeofences.clear();
				if(geoSet2.getCount() > 0 && geoSet2.moveToFirst()) {
					do {
						DatabaseAssistant da3 = new DatabaseAssistant();
						JobGeofence temp = new JobGeofence(geoSet2);
						
						Job j = new Job(temp.getJobID());
						JobStatus s = j.getStatus();
						if(s == JobStatus.PENDING || s == JobStatus.ACCEPTED || s == JobStatus.ENROUTE || s == JobStatus.ONHOLD || s == JobStatus.START) {
							// Job-type fences are selected by the job's type id, escaped with
							// sqlEscapeString before being placed in the where clause.
							Cursor typeQuery = da3.query("JobTypeGeofenceTable", "jobTypeID = "+DatabaseUtils.sqlEscapeString(String.valueOf(j.getTypeID())));
							if(typeQuery.getCount() > 0 && typeQuery.moveToFirst()) {
								do {
									JobTypeGeofence jtg = new JobTypeGeofence(typeQuery);
									jtg.setFromTable("JobTypeGeofence");
									
									// Scans every saved state row matching on geoID; the flags are
									// only ever set to true here, so a fence starts from the false
									// defaults each refresh.
									if(geoState.getCount() > 0 && geoState.moveToFirst()) { 
										do {
											String geoID = geoState.getString("geoID");
											if(geoID.equals(jtg.getoID())) {
												if(geoState.getBoolean("hasFired")) {
													jtg.setFired(true);
												}
												if(geoState.getBoolean("withinFence")) {
													jtg.setInsideFence(true);
												}
												
												String fireTime = geoState.getString("fireTime");
												// Empty strings, the text "null" and SQL NULL are
												// skipped, leaving the fire time unset; a string the
												// zone pattern cannot parse stores null.
												if(fireTime != null && !fireTime.equals("") && !fireTime.equals("null")) {
													Date d = null;
													try {
														d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse((geoState.getString("fireTime")));
													} catch (ParseException e) {
														e.printStackTrace();
													}
													jtg.setFireTime(d);
												}
												
												String timeStateChanged = geoState.getString("timeStateChanged");
												if(timeStateChanged != null && !timeStateChanged.equals("") && !timeStateChanged.equals("null")) {
													Date d = null;
													try {
														d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse((geoState.getString("timeStateChanged")));
													} catch (ParseException e) {
														e.printStackTrace();
													}
													jtg.setTimeStateChanged(d);
												}
											}
										} while(geoState.moveToNext());
									}
									
									DatabaseAssistant da4 = new DatabaseAssistant();
									
									// Points for a job-type fence are keyed by the fence id.
									Cursor jobTypePointsQuery = da4.query("JobTypeGeofencePointsTable", "geoID = "+DatabaseUtils.sqlEscapeString(String.valueOf(jtg.getoID())));
									if(jobTypePointsQuery.getCount() > 0 && jobTypePointsQuery.moveToFirst()) {
										do {
											JobTypeGeofencePoint jtgp = new JobTypeGeofencePoint(jobTypePointsQuery);
											jtg.getPoints().add(jtgp);
										} while(jobTypePointsQuery.moveToNext());
									} jobTypePointsQuery.close();
									
									Cursor jobTypeRulesQuery = da4.query("JobTypeGeofenceRulesTable", "geoID = "+DatabaseUtils.sqlEscapeString(String.valueOf(jtg.getoID())));
									if(jobTypeRulesQuery.getCount() > 0 && jobTypeRulesQuery.moveToFirst()) {
										do {
											
											RuleContextObject rco = new RuleContextObject();
											rco.jobID = jobTypeRulesQuery.getString(jobTypeRulesQuery.getColumnIndex("geoID"));
											rco.ruleID = jobTypeRulesQuery.getString(jobTypeRulesQuery.getColumnIndex("oID"));
											jtg.getRules().add(rco);
										} while(jobTypeRulesQuery.moveToNext());
										
									} jobTypeRulesQuery.close();
									
									this.jobTypeGeofences.add(jtg);
								} while(typeQuery.moveToNext());
							} typeQuery.close();
							
							// Same state step as for job-type fences, matched against the job
							// fence's id.
							if(geoState.getCount() > 0 && geoState.moveToFirst()) { 
								do {
									String geoID = geoState.getString("geoID");
									if(geoID.equals(temp.getoID())) {
										if(geoState.getBoolean("hasFired")) {
											temp.setFired(true);
										}
										if(geoState.getBoolean("withinFence")) {
											temp.setInsideFence(true);
										}
										
										String fireTime = geoState.getString("fireTime");
										if(fireTime != null && !fireTime.equals("") && !fireTime.equals("null")) {
											Date d = null;
											try {
												d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse((geoState.getString("fireTime")));
											} catch (ParseException e) {
												e.printStackTrace();
											}
											temp.setFireTime(d);
										}
										
										String timeStateChanged = geoState.getString("timeStateChanged");
										if(timeStateChanged != null && !timeStateChanged.equals("") && !timeStateChanged.equals("null")) {
											Date d = null;
											try {
												d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse((geoState.getString("timeStateChanged")));
											} catch (ParseException e) {
												e.printStackTrace();
											}
											temp.setTimeStateChanged(d);
										}
									}
								} while(geoState.moveToNext());
							}


							// Job fence points and rule links are keyed by the job id rather than
							// a fence id, so one job's rows all attach to this fence.
							Cursor results2 = da3.query("JobGeofencePointsTable", "jobID = "+DatabaseUtils.sqlEscapeString(String.valueOf(temp.getJobID())));
							if(results2.getCount() > 0 && results2.moveToFirst()) {
								do {
									JobGeofencePoint jgp = new JobGeofencePoint(results2);
									temp.getPoints().add(jgp);
								} while(results2.moveToNext());
							} results2.close();
							
							Cursor results3 = da3.query("JobGeofenceRulesTable", "jobID = "+DatabaseUtils.sqlEscapeString(String.valueOf(temp.getJobID())));
							if(results3.getCount() > 0 && results3.moveToFirst()) {
								do {
									RuleContextObject rco = new RuleContextObject();
									// Stores the job id in jobID, so fireRule reports these links
									// with the "Job:" prefix and the changetask outcome can use it
									// as the task id.
									rco.jobID = results3.getString(results3.getColumnIndex("jobID"));
									rco.ruleID = results3.getString(results3.getColumnIndex("oid"));
									temp.getRules().add(rco);
								} while(results3.moveToNext());
							} results3.close();
							
							jobGeofences.add(temp);
						}
					} while(geoSet2.moveToNext());
				}	
			} geoSet2.close();
			geoState.close();
			
			// clear empties only the old list object; geoCopy is a separate list holding the same
			// fences, so the assignment leaves geofences filled.
			synchronized(geofences) {
				geofences.clear();
				geofences = geoCopy;
			}
		}
	}		
	
	/**
	 * Resets the stationary counters in memory only, without saving them, then reloads rules
	 * before fences.
	 */
	public void refresh() {
		isInitialized = true;
		stationaryFor = 0;
		stationaryStartTime = null;
		
		refreshRules();
		refreshGeofences();
	}
	
	/**
	 * Resets fired, inside and fire time on every fence in all three lists; timeStateChanged is
	 * left as is, and nothing is saved until requestedSaveState runs.
	 */
	public void clearGeofenceState() {
		synchronized(SharedInstance.RuleLock) {
			synchronized(geofences) {
				geoCopy = (ArrayList<GeofenceObject>) geofences.clone();
			} for(GeofenceObject temp : geoCopy) {
				temp.setFired(false);
				temp.setInsideFence(false);
				temp.setFireTime(null);
			} synchronized(geofences) {
				geofences.clear();
				geofences = geoCopy;
			} synchronized(jobGeofences) {
				for(JobGeofence temp : jobGeofences) {
					temp.setFired(false);
					temp.setInsideFence(false);
					temp.setFireTime(null);
				}
			} synchronized(jobTypeGeofences) {
				for(JobTypeGeofence temp : jobTypeGeofences) {
					temp.setFired(false);
					temp.setInsideFence(false);
					temp.setFireTime(null);
				}
			}
		}
	}

	/**
	 * Linear search under RuleLock returning the first rule with the given id, or null when none
	 * matches; fireRule(String) passes this straight on, so its id must exist.
	 */
	public RuleContext ruleContextForRuleID(String ruleID) {
		RuleContext rc = null;
		synchronized(SharedInstance.RuleLock) {
			for(RuleContext r : rules) {
				if(r.ruleID.equals(ruleID)) {
					rc = r;
					break;
				}
			}
		}
		return rc;
	}
	
	/**
	 * Estimates metres from pos to a fence's edge, negative when inside. A polygon is treated as
	 * the circle around its bounding box; example: a box from (0,0) to (0.01,0.01) has a diagonal
	 * near 1573 m, so its radius is near 786 m and a point at the box centre gives about -786.
	 * Types other than circle and polygon return 0.
	 */
	private double estDistanceToFence(GeofenceObject fence, PositionData pos) {

		double distance = 0;
		
		if(fence.getType().equals("circle") || fence.getType().equals("polygon")) {
			GeoObject curr = new GeoObject(pos.getLatitude(), pos.getLongitude());
			GeoObject base;
			float radiusMetres;
			
			if(fence.getType().equals("polygon")) {

				Location minCoord = minCoordinatesForPoints(fence.getPoints());
				Location maxCoord = maxCoordinatesForPoints(fence.getPoints());
				
				double centerLat = minCoord.getLatitude() + ((maxCoord.getLatitude() - minCoord.getLatitude()) / 2);
				double centerLng = minCoord.getLongitude() + ((maxCoord.getLongitude() - minCoord.getLongitude()) / 2);
				base = new GeoObject(centerLat, centerLng);
				
				// Half the bounding box diagonal serves as radius
				radiusMetres = (float)distanceBetweenPoints(new GeoObject(minCoord.getLatitude(), minCoord.getLongitude()),
															new GeoObject(maxCoord.getLatitude(), maxCoord.getLongitude())) / 2;
				
			} else {
				// A circle's first point is its centre and must be a GeoObject for the cast to
				// succeed.
				base = (GeoObject) fence.getPoints().get(0);
				radiusMetres = fence.getRadiusMetres();
			}
			
			distance = (float)distanceBetweenPoints(base, curr) - radiusMetres;
		}
		
		return distance;
	}
	
	/**
	 * Location.distanceBetween writes the distance in metres to results[0] and bearings to the
	 * next slots; a length of at least 1 is required, 5 leaves room for all of them.
	 */
	private double distanceBetweenPoints(GeoObject base, GeoObject curr) {
	    float results[] = new float[5];
	    
	    Location.distanceBetween(base.latitude, base.longitude, curr.latitude, curr.longitude, results);

	    return results[0];
	}
	
	/**
	 * Returns true for type "everywhere", false for a fence with no points, a circle test with
	 * hysteresis, or a bounding-box filter followed by a ray-casting test for polygons; any other
	 * type returns false.
	 */
	public boolean isWithinGeofenceWithCoordinates(GeofenceObject geo, PositionData coor) {
		boolean rv = false;
		
		if(geo.getType().equals("everywhere")) {
			rv = true;
		} else if(geo.getPoints().size() == 0) {
			rv = false;
		} else {
			
			LBSControlTableObject lbsControl = SharedInstance.getLBSControl();
			
			
			if(geo.getType().equals("circle")) {
				GeofencePoint gfp = (GeofencePoint) geo.getPoints().get(0);
				GeoObject base = new GeoObject(gfp.getLatitude(), gfp.getLongitude());
				GeoObject curr = new GeoObject(coor.getLatitude(), coor.getLongitude());
				float radiusMetres = geo.getRadiusMetres();
				float distance = (float)distanceBetweenPoints(base, curr);
	
				// A point exactly on the radius counts as inside.
				if(distance < radiusMetres) {
					rv = true;
				} else if(distance == radiusMetres) {
					rv = true;
				} else rv = false;
				
				// Hysteresis keeps the current state near the edge. Example with radius 100 and
				// hysteresisMetres 20: a fence already inside stays inside up to just under 120 m;
				// one outside only enters at 80 m or closer.
				if(geo.isInsideFence() && !rv) {
					if(distance < radiusMetres + (lbsControl.hysteresisMetres())) 
						rv = true;
				} else if(!geo.isInsideFence() && rv) {
					if(distance > radiusMetres - (lbsControl.hysteresisMetres())) 
						rv = false;
				}
				
			} else if(geo.getType().equals("polygon")) {
				int hystAdj = 0;
				
				// The widening applies only while the fence is already inside, and the int cast
				// drops any fraction before it is added to the bounding box.
				hystAdj = (int)(((geo.isInsideFence())?(lbsControl.hysteresisMetres() * 90):0)); // Aprox
				
				Location minCoord = minCoordinatesForPoints(geo.getPoints());
				Location maxCoord = maxCoordinatesForPoints(geo.getPoints());
				
				// Cheap rejection against the bounding box before the per-edge test.
				if(coor.getLatitude() < minCoord.getLatitude() - (hystAdj) || coor.getLatitude() > maxCoord.getLatitude() + (hystAdj)) {
					rv = false;
				} else if(coor.getLongitude() > maxCoord.getLongitude() + (hystAdj)) { 
					rv = false;
				} else if(coor.getLongitude() < minCoord.getLongitude() - (hystAdj)) {
					rv = false;
				} else {
					GeoObject curLoc = new GeoObject(coor.getLatitude(), coor.getLongitude());
					
					ArrayList<Object> coords = geo.getPoints();
					
					// The last point is taken to repeat the first, closing the ring, so sides
					// edges are walked and j starts at the last distinct point. Example: a square
					// stored as 5 points gives sides 4 and edges (3,0), (0,1), (1,2), (2,3).
					int sides = coords.size() - 1;
					int j = sides - 1;
					Double iY = null;
					Double iX = null;
					Double jY = null;
					Double jX = null;
					Double X = curLoc.longitude;
					Double Y = curLoc.latitude;
					
					for(int i = 0; i < sides; i++) {
						iY = null;
						iX = null;
						jY = null;
						jX = null;
						
						// Points must be GeoObject instances; the cast happens before the
						// instanceof test.
						if((GeoObject)coords.get(i) instanceof GeoObject) {
							GeoObject geoI = (GeoObject)coords.get(i);
							iY = geoI.latitude;
							iX = geoI.longitude;
						} if((GeoObject)coords.get(j) instanceof GeoObject) {
							GeoObject geoJ = (GeoObject)coords.get(j);
							jY = geoJ.latitude;
							jX = geoJ.longitude;
						}
						
						// The edge straddles the latitude line through the point; one end uses <
						// and the other >=, so a vertex shared by two edges is counted once.
						if(iY < Y && jY >= Y || jY < Y && iY >= Y) {
							// Computes the longitude where the edge crosses that latitude and
							// toggles rv for each crossing west of the point; an odd count means
							// inside. Example: a point at (0.5, 0.5) in the unit square crosses
							// only the western edge once, so true.
							if(iX + (Y-iY)/(jY-iY)*(jX-iX)<X) {
								if(!rv) {
									rv = true;
								} else {
									rv = false;
								}
							}
						} j = i;
					} if(rv) {
						rv = true;
					} else {
						rv = false;
					}
				}
			}
		}
		return rv;
	}
	
	/**
	 * Starts from -1000000000 so any real coordinate replaces it; an empty list or a first element
	 * that is not a GeoObject returns those start values. Results are narrowed to float.
	 */
	private Location maxCoordinatesForPoints(ArrayList<Object> points) {
		float maxLat = -1000000000;
		float maxLon = -1000000000; 
		if(points.size() > 0 && (points.get(0) instanceof GeoObject)) {
			for(Object pnt : points) {
				GeoObject point = (GeoObject)pnt;
				maxLat = (float) (point.latitude > maxLat ? point.latitude : maxLat);
				maxLon = (float) (point.longitude > maxLon ? point.longitude : maxLon);
			}
		} Location maxlocation = new Location("");
		maxlocation.setLatitude(maxLat);
		maxlocation.setLongitude(maxLon);
		
		return maxlocation;
	}

	/**
	 * Mirror of the maximum search, starting from 1000000000 and returning those values for an
	 * empty or non-GeoObject list.
	 */
	private Location minCoordinatesForPoints(ArrayList<Object> points) {
		float minLat = 1000000000;
		float minLon = 1000000000; 
		
		if(points.size() > 0 && (points.get(0) instanceof GeoObject)) {
			for(Object pnt : points) {
				GeoObject point = (GeoObject)pnt;
				minLat = (float) (point.latitude < minLat ? point.latitude : minLat);
				minLon = (float) (point.longitude < minLon ? point.longitude : minLon);
			}
		} Location minlocation = new Location("");
		minlocation.setLatitude(minLat);
		minlocation.setLongitude(minLon);
		
		return minlocation;
	}
	
	
	/**
	 * Valid when the rule's trigger equals the given trigger and either checkTime is false or now
	 * lies between the optional start and end times and today is listed in daysOfWeek. A valid
	 * rule must then also have a GeofenceRulesTable row whose oID is the rule id. The location
	 * argument takes no part in the result.
	 */
	public boolean isRuleValidWithCriteria(RuleContext rule, String trigger, PositionData location, boolean checkTime) {
		
		boolean isValid = false;
		
		if(rule != null) {
			if(rule.trigger.equals(trigger)) {
				Date now = new Date();
				
				Date ruleStart = rule.getStartTime();
				Date ruleEnd = rule.getEndTime();
				
				if(!checkTime) {
					isValid = true;
				} else if((ruleStart == null || AlmezoDateTime.timeIsBefore(ruleStart, now)) && (ruleEnd == null || AlmezoDateTime.timeIsBefore(now, ruleEnd))) {
					SimpleDateFormat f = new SimpleDateFormat("EEEE");
					// Today becomes the first three letters of the full weekday name in the
					// default locale, lowercased; example: "Wednesday" gives "wed".
					String today = f.format(now).substring(0, 3).toLowerCase();
					String ruleDaysOW = rule.daysOfWeek;
					String[] daysOfWeek;
					// A null daysOfWeek means every day; otherwise entries are split on commas and
					// compared lowercased but not trimmed, so "Mon,Wed" matches a Wednesday while
					// "Mon, Wed" does not.
					if(ruleDaysOW == null) {
						daysOfWeek = new String[] {today};
					} else daysOfWeek = rule.daysOfWeek.split(",");
					
					for(String checkDay : daysOfWeek) {
						if(checkDay.toLowerCase().equals(today)) {
							isValid = true;
						}
					}
				}
			}
		} if(isValid) {
			// Runs only after the earlier checks pass, so invalid rules cost no query.
			String qString = "SELECT * FROM GeofenceRulesTable WHERE oID = ?";
			Cursor qCursor = new Cursor(Almezo.getDb().rawQuery(qString, new String[] {rule.ruleID}));
			if(qCursor.getCount() == 0) {
				isValid = false;
			}
			qCursor.close();
		}
		return isValid;
	}
	
	public int getValidRuleCountFromCriteria(String trigger) {
		// Defaults to no location and time checking on.
		return getValidRuleCountFromCriteria(trigger, null, true);
	}
	
	public int getValidRuleCountFromCriteria(String trigger, PositionData location, boolean checkTime) {
		
		return getValidRulesFromCriteria(trigger, location, checkTime).size();
	}
	
	public ArrayList<RuleContext> getValidRulesFromCriteria(String trigger) {
		return getValidRulesFromCriteria(trigger, null);
	}
	
	public ArrayList<RuleContext> getValidRulesFromCriteria(String trigger, PositionData location) { 
		return getValidRulesFromCriteria(trigger, location, true);
	}
	
	/**
	 * Walks rules without RuleLock, keeping rule order in the result; one database query per rule
	 * that passes the earlier checks.
	 */
	public ArrayList<RuleContext> getValidRulesFromCriteria(String trigger, PositionData location, boolean checkTime) {
		ArrayList<RuleContext> validRules = new ArrayList<RuleContext>();
		
		for(RuleContext rule : rules) {
			if(isRuleValidWithCriteria(rule, trigger, location, checkTime)) {
				validRules.add(rule);
			}
		}
		
		return validRules;
	}	
	
	public void fireRule(String ruleId) {
		RuleContext rule = ruleContextForRuleID(ruleId);
		fireRule(rule, null, null);
	}
	
	public void fireRule(RuleContext rule) {
		fireRule(rule, null, null);
	}
	
	/**
	 * Runs every RuleOutcomeTable row for the rule in cursor order. When the LBS control asks for
	 * rule updates and a location is given, it first queues a position notification whose trigger
	 * id names the fence or job and the rule.
	 */
	public void fireRule(RuleContext rule, RuleContextObject context, PositionData location) {
		
		String query = "SELECT * FROM RuleOutcomeTable WHERE oID = ?";
		Cursor cursor = new Cursor(Almezo.getDb().rawQuery(query, new String[] {rule.ruleID}));

		LBSControlTableObject lbsControl = SharedInstance.getLBSControl();
		
		boolean updateRule = lbsControl.updateRule();
		if(updateRule && location != null) {
			
			String triggerID;
			
			// Checked in order geoID, jobID, JTLID, so the first set field wins. Example: geoID
			// "12" and rule "R3" give "SF:12,R3"; with no context the id stays empty.
			if((context != null && context.geoID != null)) {
				triggerID = "SF:" + context.geoID + ",yy";
			} else if((context != null && context.jobID != null)) {
				triggerID = "Job:" + context.jobID + ",yy";
			} else if((context != null && context.JTLID != null)) {
				triggerID = "JTL:" + context.JTLID + ",yy";
			} else 
				triggerID = "";
			
			triggerID = triggerID.replace("yy", rule.ruleID);
			
			MessageGenerator.addToMessageQueue(MessageGenerator.generateLBSPositionNotification("Rule", location,triggerID));			
		}
		
		Job currentJob = SharedInstance.getCurrentJob();
		
		if(cursor.getCount() > 0 && cursor.moveToFirst()) {
			while(!cursor.isAfterLast()) {
				
				// Lowercased, so outcome types match regardless of case; unknown types are
				// skipped.
				String oType = cursor.getString(cursor.getColumnIndex("outcomeType")).toLowerCase();
				if(oType.equals("playsound")) {
					// additionalData must hold an integer sound id or parseInt throws.
					int soundID = Integer.parseInt(cursor.getString(cursor.getColumnIndex("additionalData")));
					SoundManager.playSound(soundID, 1.0f);
				} else if(oType.equals("popup")) {
					// Records the text in messageHistory with a "dd MMM HH:mm" timestamp, then
					// asks the app to show an alert; when the app does not take the message, the
					// same text goes to the BackgroundService as a notification.
					String additionalData = cursor.getString(cursor.getColumnIndex("additionalData"));
					Calendar currentDate = Calendar.getInstance();
					SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm");
					String timestamp = formatter.format(currentDate.getTime());
					
					ArrayList<String> queryArray = new ArrayList<String>();

					// The text is stored through encodeString and shown through decodeString, so
					// history rows hold the encoded form.
					String q = "INSERT INTO messageHistory (message, timeStamp) VALUES ('"+SharedInstance.encodeString(additionalData)+"', '"+timestamp+"')";
					queryArray.add(q);
					DatabaseManager dbm = new DatabaseManager();
					dbm.processTransactions(queryArray);

					
					Message msg = Message.obtain();
            		msg.what = HandlerAction.SHOW_ALERT.intForHandlerAction();
            		msg.arg1 = 0;
            		msg.arg2 = 0;
            		Bundle b = new Bundle();
            		b.putString("title", this.mActivity.getString(R.string.INFORMATION));
            		b.putString("message", SharedInstance.decodeString(cursor.getString(cursor.getColumnIndex("additionalData"))));
            		msg.setData(b);
            		if(!Almezo.handleServiceConnectorMessage(msg)) {
            			BackgroundService bs = ((BackgroundService)this.mActivity);
            			msg = Message.obtain();
    					msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
    					msg.arg1 = 0;
    					msg.arg2 = 0;
    					Bundle b1 = new Bundle();
    					b1.putString("title", this.mActivity.getString(R.string.INFORMATION));
    					b1.putString("message", SharedInstance.decodeString(cursor.getString(cursor.getColumnIndex("additionalData"))));
    					msg.setData(b1);
    					bs.handleThreadMessage(msg);
            		}
            		
				} else if(oType.equals("clockin")) {
					// Already clocked in: an active job is ended and the shift clocked out before
					// clocking in again, so this outcome always starts a fresh clock-in.
					if(SharedInstance.isClockedIn()) {
						if(currentJob.isActive()) {
							Almezo.systemJobEnd(rule);
						} Almezo.mainActivity.systemClockOut(rule);
					} Almezo.systemClockIn(rule);
				} else if(oType.equals("clockout")) {
					Almezo.mainActivity.systemClockOut(rule);
				} else if(oType.equals("dial") || oType.equals("dialcustomer")) {
					// Calls the first of the home, work and mobile numbers that jobs.CallCustomer
					// lists for the fence's job (else the current job), handed to the dialler as
					// CallCustomer hands it over.
					Job job = (context != null && context.jobID != null) ? new Job(context.jobID) : currentJob;
					Contact contact = job.getContact();
					String number = null;
					if(contact != null) {
						for(String n : new String[] {contact.getHomeNumber(), contact.getWorkNumber(), contact.getMobileNumber()}) {
							if(n != null && !n.equals("")) {
								number = n;
								break;
							}
						}
					}
					if(number != null) {
						Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
						// Needed to start an activity from a context that may not be an Activity.
						dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mActivity.startActivity(dial);
					}
				} else if(oType.equals("changetask")) {
					// Ends the current job before starting the rule's job, clocking in first when
					// needed. If the active job already has the context's job id, the method
					// returns at once, skipping any later outcome rows.
					if(SharedInstance.isClockedIn()) {
						if(currentJob.isActive()) {
							String checkID = currentJob.getId();
							if(context != null && context.jobID != null && context.jobID.equals(checkID)) return;
							// A job on break is resumed before it is ended.
							if(currentJob.isOnBreak()) Almezo.broadcastMessageCall("systemJobResume");
							Almezo.systemJobEnd(rule);
						}
					} else {
						Almezo.systemClockIn(rule);
					} 
					
					// The new job uses the context's job id as both id and task id; its notes come
					// from the JobTypeTable description, or from JobJTLTable when no job type
					// matches.
					Job job = new Job();
					if(context != null) {
						job.setId(context.jobID);
						job.setTaskID(context.jobID);
						job.setByRuleID(context.ruleID);
						job.setJobStartTime(new Date());
					} Cursor c = new Cursor(Almezo.getDb().rawQuery("SELECT IFNULL((SELECT description FROM JobTypeTable WHERE jobTypeID = ?), (SELECT description FROM JobJTLTable WHERE jtlID = ?)) as description", new String[] {String.valueOf(job.getId()), String.valueOf(job.getId())}));
					
					if(c != null && c.moveToFirst()){
						job.setJobNotes(c.getString(0));
					} Almezo.systemStartJob(job);
				} else if(oType.equals("break")) {
				
				} else if(oType.equals("resume")) {
				
				} else if(oType.equals("note")) {
					// Notes are queued only while the current job is active.
					if(currentJob.isActive()) {
						MessageGenerator.addToMessageQueue(MessageGenerator.generateJobNote(cursor.getString(cursor.getColumnIndex("additionalData"))));
					}
				}
				cursor.moveToNext();
			}
		} cursor.close();
	}

	/**
	 * Returns the live list, so callers see later refreshes and share the same lock object.
	 */
	public ArrayList<RuleContext> getRules() {
		return rules;
	}

	public void setRules(ArrayList<RuleContext> rules) {
		this.rules = rules;
	}

	public ArrayList<GeofenceObject> getGeofences() {
		return geofences;
	}

	/**
	 * Stores a shallow clone, unlike setRules, which keeps the caller's list.
	 */
	public void setGeofences(ArrayList<GeofenceObject> geofences) {
		this.geofences = (ArrayList<GeofenceObject>) geofences.clone();
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

	public long getStationaryFor() {
		return stationaryFor;
	}

	public void setStationaryFor(long stationaryFor) {
		this.stationaryFor = stationaryFor;
	}

	public Date getStationaryStartTime() {
		return stationaryStartTime;
	}

	public void setStationaryStartTime(Date stationaryStartTime) {
		this.stationaryStartTime = stationaryStartTime;
	}

	public boolean isDisplayStatusMessage() {
		return displayStatusMessage;
	}

	public void setDisplayStatusMessage(boolean displayStatusMessage) {
		this.displayStatusMessage = displayStatusMessage;
	}

	public boolean isConnectionTimerActive() {
		return connectionTimerActive;
	}

	public void setConnectionTimerActive(boolean connectionTimerActive) {
		this.connectionTimerActive = connectionTimerActive;
	}
	
}
