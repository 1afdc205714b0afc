/*
 * Loads one rule by id from RuleTable and, if it exists, its roster row from RuleRosterTable. The
 * roster's minute values become start and end Date values on the day of construction. Trigger and
 * days-of-week text are stored lower-cased. hasFired and timeFired start cleared and change only
 * through their setters. The loading constructor leaves context null.
 */
package com.almezo.util;

import android.database.Cursor;

import com.almezo.app.Almezo;

import java.util.Calendar;
import java.util.Date;

public class RuleContext {
	public String ruleID; 
	public String trigger;
	public Date startTime;
	public Date endTime;
	public String daysOfWeek;
	public RuleContextObject context;
	/**
	 * This field, hasFired and timeFired are package-private, so classes in this package can read
	 * them without the getters.
	 */
	boolean isNot;
	public int maxSpeed;
	public int minSecs;
	boolean hasFired = false;
	Date timeFired;
	
	// Constructors
	public RuleContext() {
		this.ruleID = null;
		this.trigger = null;
		this.startTime = null;
		this.endTime = null;
		this.daysOfWeek = null;
		this.context = null;
		this.isNot = false;
		this.maxSpeed = 0;
		this.minSecs = 0;
		this.hasFired = false;
		this.timeFired = null;
	}
	
	public RuleContext(String ID) {
		this.ruleID = ID;
		
		String query = "SELECT * FROM RuleTable WHERE oID = ?";
		Cursor ruleCursor = Almezo.getDb().rawQuery(query, new String[] { ID });
		// An unknown id yields a rule with only ruleID set and no time window.
		if (ruleCursor.getCount() == 0) {
			this.ruleID = ID;
			this.trigger = null;
			this.startTime = null;
			this.endTime = null;
			this.context = null;
			this.isNot = false;
			this.maxSpeed = 0;
			this.minSecs = 0;
		}
		else {
			ruleCursor.moveToFirst();
			// A null trigger column throws NullPointerException here, because toLowerCase is
			// called on the value read.
			this.trigger = ruleCursor.getString(ruleCursor.getColumnIndex("trigger")).toLowerCase();
			// Any nonzero ruleNot counts as true.
			this.isNot = ruleCursor.getInt(ruleCursor.getColumnIndex("ruleNot")) != 0 ? true : false;
			this.maxSpeed = ruleCursor.getInt(ruleCursor.getColumnIndex("maxSpeed"));
			this.minSecs = ruleCursor.getInt(ruleCursor.getColumnIndex("minSecs"));
			
			Calendar calender = Calendar.getInstance();
			String rosterQuery = "SELECT * FROM RuleRosterTable WHERE oID = ?";
			Cursor rosterCursor = Almezo.getDb().rawQuery(rosterQuery, new String[] { ID });
			// Only the first roster row for the id is used.
			if (rosterCursor.getCount() > 0) {
				rosterCursor.moveToFirst();
				
				// Each getTime call returns a new Date, so startTime and endTime are separate
				// objects; milliseconds keep the current clock value.
				this.startTime = calender.getTime();
				this.startTime.setHours(0);
				this.startTime.setSeconds(0);
				// Date.setMinutes is lenient, so minutes past 59 roll into hours: 510 gives 08:30
				// on the current day.
				this.startTime.setMinutes(rosterCursor.getInt(rosterCursor.getColumnIndex("startTimeOfDayMins")));

				this.daysOfWeek = rosterCursor.getString(rosterCursor.getColumnIndex("daysOfWeek")).toLowerCase();
				
				this.endTime = calender.getTime();
				this.endTime.setHours(this.startTime.getHours());
				this.endTime.setSeconds(this.startTime.getSeconds());
				// The end copies the start's hours and adds the duration to its minutes, which
				// again rolls over: a start of 08:30 plus 600 gives setMinutes(630), so 18:30, and
				// totals past midnight move to the next day.
				this.endTime.setMinutes(this.startTime.getMinutes() + rosterCursor.getInt(rosterCursor.getColumnIndex("durationMins")));

				this.context = null;
			}
			else {
				this.startTime = null;
				this.endTime = null;
				this.context = null;
				this.daysOfWeek = null;
			}

			this.hasFired = false;
			this.timeFired = null;
			
			rosterCursor.close();
		}
		ruleCursor.close();
	}
	
	// Getters and Setters
	public String getRuleID() {
		return ruleID;
	}
	public void setRuleID(String ruleID) {
		this.ruleID = ruleID;
	}
	public String getTrigger() {
		return trigger;
	}
	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}
	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public String getDaysOfWeek() {
		return daysOfWeek;
	}
	public void setDaysOfWeek(String daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public RuleContextObject getContext() {
		return context;
	}
	public void setContext(RuleContextObject context) {
		this.context = context;
	}

	public boolean isNot() {
		return isNot;
	}
	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}
	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public int getMinSecs() {
		return minSecs;
	}
	public void setMinSecs(int minSecs) {
		this.minSecs = minSecs;
	}

	public boolean isHasFired() {
		return hasFired;
	}
	public void setHasFired(boolean hasFired) {
		this.hasFired = hasFired;
	}

	public Date getTimeFired() {
		return timeFired;
	}
	public void setTimeFired(Date timeFired) {
		this.timeFired = timeFired;
	}
}
