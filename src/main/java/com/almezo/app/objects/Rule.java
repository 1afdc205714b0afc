/*
 * Loads a rule from RuleTable and, for the same oID, its daily time window from RuleRosterTable.
 * Both filled constructors set the stored columns and then call getRuleRoster. That call builds
 * today's start and end times from the roster's minute counts and resets the runtime fields
 * context, hasFired and timeFired. Only the RuleTable columns go back out through
 * createContentValues and save; the roster and runtime fields are not part of what save writes.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;
import com.almezo.util.RuleContext;

import java.util.Calendar;
import java.util.Date;

public class Rule 
{
	private static final String 	tag = "Rule Object";
	
	private long					internalID;
	private String					oID;
	private String					trigger;
	private boolean					ruleNot;
	private int						minSecs;
	private int						maxSpeed;
	//roster
	private Date					startTime;
	/**
	 * Set only by getRuleRoster, to a time on the day the rule was loaded, or to null when there
	 * is no roster row.
	 */
	private Date					endTime;
	private String					daysOfWeek;
	//runtime
	private RuleContext				context;
	private boolean					hasFired;
	private Date					timeFired;
	
	public Rule()
	{
		super();
	}
	
	/**
	 * oID has to be set before getRuleRoster runs, because the roster query uses it; the cursor
	 * itself is left open and in place.
	 */
	public Rule(Cursor query) 
	{
		if (query != null && !query.isAfterLast())
		{
			this.setInternalID(query.getLong("rowid"));
			this.setoID(query.getString("oID"));
			this.setTrigger(query.getString("trigger"));
			this.setRuleNot(query.getBoolean("ruleNot"));
			this.setMinSecs(query.getInt("minSecs"));
			this.setMaxSpeed(query.getInt("maxSpeed"));
			this.getRuleRoster();
		}
	}//end of constructor Rule
	
	public Rule(String oID) 
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("RuleTable", "oID == '" + String.valueOf(oID).replace("'", "''") + "'");
		if (query.getCount() > 0)
		{
			if (query.moveToFirst())
			{
				this.setInternalID(query.getLong("rowid"));
				this.setoID(oID);
				this.setTrigger(query.getString("trigger"));
				this.setRuleNot(query.getBoolean("ruleNot"));
				this.setMinSecs(query.getInt("minSecs"));
				this.setMaxSpeed(query.getInt("maxSpeed"));
				this.getRuleRoster();
			}
		}
		query.close();
	}
	
	/**
	 * Reads only the first roster row for this oID and always closes its own cursor.
	 */
	private void getRuleRoster()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("RuleRosterTable", "oID = '" + String.valueOf(this.getoID()).replace("'", "''") + "'");
		if (query.getCount() > 0)
		{
			if (query.moveToFirst())
			{
				Calendar calender = Calendar.getInstance();
				this.setStartTime(calender.getTime());
				// Date.setMinutes carries overflow into the hours, so startTimeOfDayMins 510 after
				// setHours(0) gives 08:30 today; seconds and milliseconds stay those of the
				// current moment.
				this.getStartTime().setHours(0);
				this.getStartTime().setMinutes(query.getInt("startTimeOfDayMins"));
				
				this.setDaysOfWeek(query.getString("daysOfWeek").toLowerCase());
			
				// getTime returns a new Date, so endTime is a separate object; with a start of
				// 08:30 and durationMins 90, the minutes become 30 + 90 = 120, which rolls over to
				// 10:00, and a window past midnight rolls into the next day.
				this.setEndTime(calender.getTime());
				this.getEndTime().setHours(this.getStartTime().getHours());
				this.getEndTime().setMinutes(this.getStartTime().getMinutes() + query.getInt("durationMins"));
				
				this.setContext(null);
			}
			else
			{
				// A count above zero with a failed moveToFirst is handled like no roster at all.
				this.setStartTime(null);
				this.setEndTime(null);
				this.setContext(null);
				this.setDaysOfWeek(null);
			}
		}
		else
		{
			this.setStartTime(null);
			this.setEndTime(null);
			this.setContext(null);
			this.setDaysOfWeek(null);
		}
		
		// Runs in every branch, so reloading a rule clears any earlier firing.
		this.setHasFired(false);
		this.setTimeFired(null);
		
		query.close();
	}
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		if (getoID() == null)
			cv.putNull("oID");
		else
			cv.put("oID", getoID());
				
		if (getTrigger() == null)
			cv.putNull("trigger");
		else
			cv.put("trigger", getTrigger());
		
		// ruleNot is stored as 1 or 0.
		cv.put("ruleNot", (isRuleNot())? 1 : 0);
		cv.put("minSecs", getMinSecs());
		cv.put("maxSpeed", getMaxSpeed());
		
		return (cv);
	}
	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		if (!da.updateRow("RuleTable", this.getInternalID(), this.createContentValues())){}
	}
	
	public long getInternalID() 
	{
		return internalID;
	}

	public void setInternalID(long internalID) 
	{
		this.internalID = internalID;
	}

	public String getoID() 
	{
		return oID;
	}

	public void setoID(String oID) 
	{
		this.oID = oID;
	}

	public String getTrigger() 
	{
		return trigger;
	}

	public void setTrigger(String trigger) 
	{
		this.trigger = trigger;
	}

	public boolean isRuleNot() 
	{
		return ruleNot;
	}

	public void setRuleNot(boolean ruleNot) 
	{
		this.ruleNot = ruleNot;
	}

	public int getMinSecs() 
	{
		return minSecs;
	}

	public void setMinSecs(int minSecs) 
	{
		this.minSecs = minSecs;
	}

	public int getMaxSpeed() 
	{
		return maxSpeed;
	}

	public void setMaxSpeed(int maxSpeed) 
	{
		this.maxSpeed = maxSpeed;
	}

	public Date getStartTime() 
	{
		return startTime;
	}

	public void setStartTime(Date startTime) 
	{
		this.startTime = startTime;
	}

	public Date getEndTime() 
	{
		return endTime;
	}

	public void setEndTime(Date endTime) 
	{
		this.endTime = endTime;
	}

	public String getDaysOfWeek() 
	{
		return daysOfWeek;
	}

	public void setDaysOfWeek(String daysOfWeek) 
	{
		this.daysOfWeek = daysOfWeek;
	}

	public RuleContext getContext() 
	{
		return context;
	}

	public void setContext(RuleContext context) 
	{
		this.context = context;
	}

	public boolean isHasFired() 
	{
		return hasFired;
	}
	public void setHasFired(boolean hasFired) 
	{
		this.hasFired = hasFired;
	}
	public Date getTimeFired() 
	{
		return timeFired;
	}

	public void setTimeFired(Date timeFired) 
	{
		this.timeFired = timeFired;
	}
}
