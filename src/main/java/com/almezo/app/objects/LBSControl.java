/*
 * Holds one in-memory copy of the location settings kept in the single row of LBSControlTable, and
 * writes that copy back to the table. The constructor loads every column into the matching field
 * through its setter. If the table is empty, it inserts a fresh row instead and leaves the fields
 * at their Java defaults. Callers then read or change values through the getters and setters,
 * which touch only memory. Nothing reaches the database until save() calls createContentValues()
 * and passes the result to updateRow. Because of this, the column names used in the constructor
 * and in createContentValues must stay identical.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class LBSControl {
	
	private static final String tag = "LBSControl Object";
	
	/**
	 * The four String settings are the only fields that createContentValues can write as SQL NULL.
	 * Every other persisted field is a primitive, so it always carries a value, which is 0, 0.0f
	 * or false when no row was loaded.
	 */
	private String pdeHost;
	private String pdePort;
	private String optimisation;
	private String mode;
	/**
	 * Each int setting is stored in an integer column whose name is exactly the field name. The
	 * same spelling is used both when reading in the constructor and when writing in
	 * createContentValues.
	 */
	private int timerPeriodSec;
	private int requiredAccuracy;
	private int qualityOfService;
	private int maxLogFileSize;
	private int timeoutSec;
	private int numberOfFixes;
	private int intervalSec;
	private int shutdownSec;
	private int expectTimeToFixSec;
	private int minAgeSecsBeforeNewFix;
	private int maxAgeSecsForLastKnownGood;
	private int trackMinDist;
	private int trackMaxDist;
	private int trackMinTimeSec;
	private int trackMaxTimeSec;
	private int trackMinSendTimeSec;
	private int trackMaxDirectionChangeDegrees;
	private int trackMinSpeedForDirectionChange;
	private int maxMinsNotRunning;
	private int frequentTimerPeriodSec;
	/**
	 * The three float settings are read with getFloat and written as Float values. These are
	 * frequentFixFenceDistMetres, maxHorizontalUncertainty and hysteresisMetres.
	 */
	private float frequentFixFenceDistMetres;
	private float maxHorizontalUncertainty;
	private float hysteresisMetres;
	private int minSpeed;
	/**
	 * version is neither read by the constructor nor put into createContentValues. Its value
	 * exists only in memory for the life of this object.
	 */
	private String version;
	/**
	 * Each boolean flag is stored as an integer, 1 for true and 0 for false. The constructor reads
	 * it back with the cursor's getBoolean.
	 */
	private boolean updateCreate;
	private boolean updateReceive;
	private boolean updateReject;
	private boolean updateRecall;
	private boolean updateCancel;
	private boolean updateAccept;
	private boolean updateEnroute;
	private boolean updateStart;
	private boolean updateOnHold;
	private boolean updateResume;
	private boolean updatePresignoff;
	private boolean updateComplete;
	private boolean updateRequest;
	private boolean updateTeamClockIn;
	private boolean updateTeamOnHold;
	private boolean updateTimer;
	private boolean updateMissed;
	private boolean updateConnectFailed;
	private boolean updateCommsFailed;
	private boolean updateAddPart;
	private boolean updateAddNote;
	private boolean updatePayment;
	private boolean updateAttribute;
	private boolean updateAppStart;
	private boolean updateAppEnd;
	private boolean updateRule;
	private boolean updateRuleEnd;
	private boolean allowUserEdit;
	private boolean getFixIfNoTimeLeft;
	private boolean sendAsBatch;
	
	/**
	 * Loads the settings row, or creates it when none exists. Each call builds its own
	 * DatabaseAssistant and cursor, and keeps no database handle in a field.
	 */
	public LBSControl() {
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("LBSControlTable", null);
		// Empty-table branch. The cursor is closed before the insert, and no setters run, so every
		// field keeps its default. For example, on a first run getPdeHost() returns null,
		// getTimerPeriodSec() returns 0 and isSendAsBatch() returns false. The inserted row is
		// what a later save() updates.
		if(query.getCount()==0){
			query.close();
			da.insertNewRow("LBSControlTable", null);
		} else {
			// NOTE: Will only have one row in LBSControlTable
			if(query.moveToFirst()){
				// Columns are looked up by name, not by index, so the order of these setter calls
				// does not matter. Renaming a column means changing both this string and the
				// matching key in createContentValues.
				setPdeHost(query.getString("pdeHost"));
				setPdePort(query.getString("pdePort"));
				setOptimisation(query.getString("optimisation"));
				setMode(query.getString("mode"));
				setTimerPeriodSec(query.getInt("timerPeriodSec"));
				setRequiredAccuracy(query.getInt("requiredAccuracy"));
				setQualityOfService(query.getInt("qualityOfService"));
				setMaxLogFileSize(query.getInt("maxLogFileSize"));
				setTimeoutSec(query.getInt("timeoutSec"));
				setNumberOfFixes(query.getInt("numberOfFixes"));
				setIntervalSec(query.getInt("intervalSec"));
				setShutdownSec(query.getInt("shutdownSec"));
				setExpectTimeToFixSec(query.getInt("expectTimeToFixSec"));
				setMinAgeSecsBeforeNewFix(query.getInt("minAgeSecsBeforeNewFix"));
				setMaxAgeSecsForLastKnownGood(query.getInt("maxAgeSecsForLastKnownGood"));
				setTrackMinDist(query.getInt("trackMinDist"));
				setTrackMaxDist(query.getInt("trackMaxDist"));
				setTrackMinTimeSec(query.getInt("trackMinTimeSec"));
				setTrackMaxTimeSec(query.getInt("trackMaxTimeSec"));
				setTrackMinSendTimeSec(query.getInt("trackMinSendTimeSec"));
				setTrackMaxDirectionChangeDegrees(query.getInt("trackMaxDirectionChangeDegrees"));
				setTrackMinSpeedForDirectionChange(query.getInt("trackMinSpeedForDirectionChange"));
				// The float columns are read with getFloat. They must have float setters to match,
				// or the value would be narrowed to an int.
				setMaxHorizontalUncertainty(query.getFloat("maxHorizontalUncertainty"));
				setHysteresisMetres(query.getFloat("hysteresisMetres"));
				setMinSpeed(query.getInt("minSpeed"));
				setFrequentFixFenceDistMetres(query.getFloat("frequentFixFenceDistMetres"));
				setFrequentTimerPeriodSec(query.getInt("frequentTimerPeriodSec"));
				setMaxMinsNotRunning(query.getInt("maxMinsNotRunning"));
				// The boolean columns are decoded here from the 1/0 integers that
				// createContentValues writes. For example, a stored 1 in updateCreate makes
				// isUpdateCreate() return true.
				setUpdateCreate(query.getBoolean("updateCreate"));
				setUpdateReceive(query.getBoolean("updateReceive"));
				setUpdateReject(query.getBoolean("updateReject"));
				setUpdateRecall(query.getBoolean("updateRecall"));
				setUpdateCancel(query.getBoolean("updateCancel"));
				setUpdateAccept(query.getBoolean("updateAccept"));
				setUpdateEnroute(query.getBoolean("updateEnroute"));
				setUpdateStart(query.getBoolean("updateStart"));
				setUpdateOnHold(query.getBoolean("updateOnHold"));
				setUpdateResume(query.getBoolean("updateResume"));
				setUpdatePresignoff(query.getBoolean("updatePresignoff"));
				setUpdateComplete(query.getBoolean("updateComplete"));
				setUpdateRequest(query.getBoolean("updateRequest"));
				setUpdateTeamClockIn(query.getBoolean("updateTeamClockIn"));
				setUpdateTeamOnHold(query.getBoolean("updateTeamOnHold"));
				setUpdateTimer(query.getBoolean("updateTimer"));
				setUpdateMissed(query.getBoolean("updateMissed"));
				setUpdateConnectFailed(query.getBoolean("updateConnectFailed"));
				setUpdateCommsFailed(query.getBoolean("updateCommsFailed"));
				setUpdateAddPart(query.getBoolean("updateAddPart"));
				setUpdateAddNote(query.getBoolean("updateAddNote"));
				setUpdatePayment(query.getBoolean("updatePayment"));
				setUpdateAttribute(query.getBoolean("updateAttribute"));
				setUpdateAppStart(query.getBoolean("updateAppStart"));
				setUpdateAppEnd(query.getBoolean("updateAppEnd"));
				setUpdateRule(query.getBoolean("updateRule"));
				setUpdateRuleEnd(query.getBoolean("updateRuleEnd"));
				setAllowUserEdit(query.getBoolean("allowUserEdit"));
				setGetFixIfNoTimeLeft(query.getBoolean("getFixIfNoTimeLeft"));
				setSendAsBatch(query.getBoolean("sendAsBatch"));
				// The cursor is closed only after every column has been read, because each getX
				// call reads from the current row of the open cursor.
				query.close();
			}
		}
	}
	
	/* ======================================================================================================
	 * DATABASE METHODS
	 * ====================================================================================================*/
	public ContentValues createContentValues() {
		// Builds one key per persisted column from the current field values. The keys are the same
		// set the constructor reads. A new ContentValues is created on each call, so changing the
		// returned map does not alter this object.
		ContentValues cv = new ContentValues();
		// A null String is written with putNull, so the key is still present in the map and the
		// column is set to NULL rather than left out of the update.
		if (getPdeHost()==null) {cv.putNull("pdeHost");} else {cv.put("pdeHost",getPdeHost());}
		if (getPdePort()==null) {cv.putNull("pdePort");} else {cv.put("pdePort",getPdePort());}
		if (getOptimisation()==null) {cv.putNull("optimisation");} else {cv.put("optimisation",getOptimisation());}
		if (getMode()==null) {cv.putNull("mode");} else {cv.put("mode",getMode());}
		// The int values go in directly as boxed Integers. There is no null case for them, so a
		// field that was never loaded is written as 0.
		cv.put("timerPeriodSec",getTimerPeriodSec());
		cv.put("requiredAccuracy",getRequiredAccuracy());
		cv.put("qualityOfService",getQualityOfService());
		cv.put("maxLogFileSize",getMaxLogFileSize());
		cv.put("timeoutSec",getTimeoutSec());
		cv.put("numberOfFixes",getNumberOfFixes());
		cv.put("intervalSec",getIntervalSec());
		cv.put("shutdownSec", getShutdownSec());
		cv.put("expectTimeToFixSec",getExpectTimeToFixSec());
		cv.put("minAgeSecsBeforeNewFix",getMinAgeSecsBeforeNewFix());
		cv.put("maxAgeSecsForLastKnownGood",getMaxAgeSecsForLastKnownGood());
		cv.put("trackMinDist",getTrackMinDist());
		cv.put("trackMaxDist",getTrackMaxDist());
		cv.put("trackMinTimeSec",getTrackMinTimeSec());
		cv.put("trackMaxTimeSec",getTrackMaxTimeSec());
		cv.put("trackMinSendTimeSec",getTrackMinSendTimeSec());
		cv.put("trackMaxDirectionChangeDegrees",getTrackMaxDirectionChangeDegrees());
		cv.put("trackMinSpeedForDirectionChange",getTrackMinSpeedForDirectionChange());
		// The float settings are put as Float values, keeping their fractional part. For example,
		// a hysteresisMetres of 12.5 is stored as 12.5.
		cv.put("maxHorizontalUncertainty",getMaxHorizontalUncertainty());
		cv.put("hysteresisMetres",getHysteresisMetres());
		cv.put("minSpeed",getMinSpeed());
		cv.put("frequentFixFenceDistMetres",getFrequentFixFenceDistMetres());
		cv.put("frequentTimerPeriodSec",getFrequentTimerPeriodSec());
		cv.put("maxMinsNotRunning",getMaxMinsNotRunning());
		// Each boolean is mapped to 1 or 0 before it is stored. For example, updateCreate set to
		// false is written as 0, and the constructor reads that 0 back as false.
		cv.put("updateCreate",isUpdateCreate() ? 1 : 0);
		cv.put("updateReceive",isUpdateReceive() ? 1 : 0);
		cv.put("updateReject",isUpdateReject() ? 1 : 0);
		cv.put("updateRecall",isUpdateRecall() ? 1 : 0);
		cv.put("updateCancel",isUpdateCancel() ? 1 : 0);
		cv.put("updateAccept",isUpdateAccept() ? 1 : 0);
		cv.put("updateEnroute",isUpdateEnroute() ? 1 : 0);
		cv.put("updateStart",isUpdateStart() ? 1 : 0);
		cv.put("updateOnHold",isUpdateOnHold() ? 1 : 0);
		cv.put("updateResume",isUpdateResume() ? 1 : 0);
		cv.put("updatePresignoff",isUpdatePresignoff() ? 1 : 0);
		cv.put("updateComplete",isUpdateComplete() ? 1 : 0);
		cv.put("updateRequest",isUpdateRequest() ? 1 : 0);
		cv.put("updateTeamClockIn",isUpdateTeamClockIn() ? 1 : 0);
		cv.put("updateTeamOnHold",isUpdateTeamOnHold() ? 1 : 0);
		cv.put("updateTimer",isUpdateTimer() ? 1 : 0);
		cv.put("updateMissed",isUpdateMissed() ? 1 : 0);
		cv.put("updateConnectFailed",isUpdateConnectFailed() ? 1 : 0);
		cv.put("updateCommsFailed",isUpdateCommsFailed() ? 1 : 0);
		cv.put("updateAddPart",isUpdateAddPart() ? 1 : 0);
		cv.put("updateAddNote",isUpdateAddNote() ? 1 : 0);
		cv.put("updatePayment",isUpdatePayment() ? 1 : 0);
		cv.put("updateAttribute",isUpdateAttribute() ? 1 : 0);
		cv.put("updateAppStart",isUpdateAppStart() ? 1 : 0);
		cv.put("updateAppEnd",isUpdateAppEnd() ? 1 : 0);
		cv.put("updateRule",isUpdateRule() ? 1 : 0);
		cv.put("updateRuleEnd",isUpdateRuleEnd() ? 1 : 0);
		cv.put("allowUserEdit",isAllowUserEdit() ? 1 : 0);
		cv.put("getFixIfNoTimeLeft",isGetFixIfNoTimeLeft() ? 1 : 0);
		cv.put("sendAsBatch",isSendAsBatch() ? 1 : 0);
		return cv;
	}
	
	/**
	 * Writes every field to LBSControlTable through updateRow. save() never inserts a row, so it
	 * depends on the constructor having created the row when the table was empty. The version
	 * field is not part of what gets written.
	 */
	public void save(){
		DatabaseAssistant da = new DatabaseAssistant();
		if(!da.updateRow("LBSControlTable", null, createContentValues())){
		}
	}
	
	/* ======================================================================================================
	 * PUBLIC METHODS
	 * ====================================================================================================*/
	public String getVersion() {
		// Returns the last value passed to setVersion on this instance, or null if setVersion was
		// never called.
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Returns null when the column held NULL or when the constructor found the table empty.
	 */
	public String getPdeHost() {
		return this.pdeHost;
    }
    
    /**
     * Like every setter here, this changes only the in-memory field. save() is needed to write it
     * to the table.
     */
    public void setPdeHost(String pdeHost) {
    	this.pdeHost = pdeHost;
    }
    
    /**
     * The port is kept as a String and stored as text, so no numeric range is checked anywhere in
     * this class.
     */
    public String getPdePort() {
        return this.pdePort;
    }
    
    public void setPdePort(String pdePort) {
    	this.pdePort = pdePort;
    }
    
    public String getOptimisation() {
        return this.optimisation;
    }
    
    public void setOptimisation(String optimisation) {
    	this.optimisation = optimisation;
    }
    
    public String getMode() {
        return this.mode;
    }
    
    public void setMode(String mode) {
    	this.mode = mode;
    }
    
    /**
     * The int getters return 0 for any setting that was never loaded. This happens after the
     * empty-table branch of the constructor.
     */
    public int getTimerPeriodSec() {
        return this.timerPeriodSec;
    }
    
    public void setTimerPeriodSec(int timerPeriodSec) {
        this.timerPeriodSec = timerPeriodSec;
    }
    
    public int getRequiredAccuracy() {
        return this.requiredAccuracy;
    }
    
    public void setRequiredAccuracy(int requiredAccuracy) {
        this.requiredAccuracy = requiredAccuracy;
    }
    
    public int getQualityOfService() {
        return this.qualityOfService;
    }
    
    public void setQualityOfService(int qualityOfService) {
        this.qualityOfService = qualityOfService;
    }
    
    public int getMaxLogFileSize() {
        return this.maxLogFileSize;
    }
    
    public void setMaxLogFileSize(int maxLogFileSize) {
        this.maxLogFileSize = maxLogFileSize;
    }
    
    public int getTimeoutSec() {
        return this.timeoutSec;
    }
    
    public void setTimeoutSec(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }
    
    public int getNumberOfFixes() {
        return this.numberOfFixes;
    }
    
    public void setNumberOfFixes(int numberOfFixes) {
        this.numberOfFixes = numberOfFixes;
    }
    
    public int getIntervalSec() {
        return this.intervalSec;
    }
    
    public void setIntervalSec(int intervalSec) {
        this.intervalSec = intervalSec;
    }
    
    /**
     * shutdownSec is loaded and saved under the column name "shutdownSec", like the other int
     * settings.
     */
    public int getShutdownSec() {
    	return this.shutdownSec;
    }
    
    public void setShutdownSec(int shutdownSec) {
    	this.shutdownSec = shutdownSec;
    }

    public int getExpectTimeToFixSec() {
        return this.expectTimeToFixSec;
    }
    
    public void setExpectTimeToFixSec(int expectTimeToFixSec) {
        this.expectTimeToFixSec = expectTimeToFixSec;
    }
    
    public int getMinAgeSecsBeforeNewFix() {
        return this.minAgeSecsBeforeNewFix;
    }
    
    public void setMinAgeSecsBeforeNewFix(int minAgeSecsBeforeNewFix) {
        this.minAgeSecsBeforeNewFix = minAgeSecsBeforeNewFix;
    }
    
    public int getMaxAgeSecsForLastKnownGood() {
        return this.maxAgeSecsForLastKnownGood;
    }
    
    public void setMaxAgeSecsForLastKnownGood(int maxAgeSecsForLastKnownGood) {
        this.maxAgeSecsForLastKnownGood = maxAgeSecsForLastKnownGood;
    }

    public int getTrackMinDist() {
        return this.trackMinDist;
    }
    
    public void setTrackMinDist(int trackMinDist) {
        this.trackMinDist = trackMinDist;
    }
    
    public int getTrackMaxDist() {
        return this.trackMaxDist;
    }
    
    public void setTrackMaxDist(int trackMaxDist) {
        this.trackMaxDist = trackMaxDist;
    }

    public int getTrackMinTimeSec() {
        return this.trackMinTimeSec;
    }

    public void setTrackMinTimeSec(int trackMinTimeSec) {
        this.trackMinTimeSec = trackMinTimeSec;
    }

    public int getTrackMaxTimeSec() {
        return this.trackMaxTimeSec;
    }
    
    public void setTrackMaxTimeSec(int trackMaxTimeSec) {
        this.trackMaxTimeSec = trackMaxTimeSec;
    }
    
    /**
     * trackMinSendTimeSec is read and written under the same column name as the other track
     * settings use for theirs, one column per field.
     */
    public int getTrackMinSendTimeSec() {
    	return this.trackMinSendTimeSec;
    }
    
    public void setTrackMinSendTimeSec(int trackMinSendTimeSec) {
    	this.trackMinSendTimeSec=trackMinSendTimeSec;
    }
    
    public int getTrackMaxDirectionChangeDegrees() {
        return this.trackMaxDirectionChangeDegrees;
    }
    
    public void setTrackMaxDirectionChangeDegrees(int trackMaxDirectionChangeDegrees) {
        this.trackMaxDirectionChangeDegrees = trackMaxDirectionChangeDegrees;
    }
    
    public int getTrackMinSpeedForDirectionChange() {
        return this.trackMinSpeedForDirectionChange;
    }
    
    public void setTrackMinSpeedForDirectionChange(int trackMinSpeedForDirectionChange) {
        this.trackMinSpeedForDirectionChange = trackMinSpeedForDirectionChange;
    }
    
    /**
     * The float getters return 0.0f when no row was loaded.
     */
    public float getMaxHorizontalUncertainty() {
        return this.maxHorizontalUncertainty;
    }
    
    public void setMaxHorizontalUncertainty(float maxHorizontalUncertainty) {
        this.maxHorizontalUncertainty = maxHorizontalUncertainty;
    }
    
    public float getHysteresisMetres() {
        return this.hysteresisMetres;
    }
    
    public void setHysteresisMetres(float hysteresisMetres) {
        this.hysteresisMetres = hysteresisMetres;
    }
    
    /**
     * minSpeed is an int, unlike the metre settings next to it, which are floats. It is stored and
     * read as an integer.
     */
    public int getMinSpeed() {
    	return this.minSpeed;
    }
    
    public void setMinSpeed(int minSpeed) {
    	this.minSpeed=minSpeed;
    }
    
    public float getFrequentFixFenceDistMetres() {
    	return this.frequentFixFenceDistMetres;
    }
    
    public void setFrequentFixFenceDistMetres(float frequentFixFenceDistMetres) {
    	this.frequentFixFenceDistMetres=frequentFixFenceDistMetres;
    }
    
    public int getFrequentTimerPeriodSec() {
    	return this.frequentTimerPeriodSec;
    }
    
    public void setFrequentTimerPeriodSec(int frequentTimerPeriodSec) {
    	this.frequentTimerPeriodSec=frequentTimerPeriodSec;
    }
    
    /**
     * maxMinsNotRunning is persisted as an integer column, the same as the other int settings.
     */
    public int getMaxMinsNotRunning() {
    	return this.maxMinsNotRunning;
    }
    
    public void setMaxMinsNotRunning(int maxMinsNotRunning) {
    	this.maxMinsNotRunning=maxMinsNotRunning;
    }

    /**
     * The update flags each map one-to-one to a 1/0 column of the same name. A flag that was never
     * loaded reads as false.
     */
    public boolean isUpdateCreate() {
		return this.updateCreate;
	}
	
	public void setUpdateCreate(boolean updateCreate) {
		this.updateCreate=updateCreate;
	}
	
	public boolean isUpdateReceive() {
		return this.updateReceive;
	}
	
	public void setUpdateReceive(boolean updateReceive) {
		this.updateReceive=updateReceive;
	}
	
	public boolean isUpdateReject() {
		return this.updateReject;
	}
	
	public void setUpdateReject(boolean updateReject) {
		this.updateReject=updateReject;
	}
	
	public boolean isUpdateRecall() {
		return this.updateRecall;
	}
	
	public void setUpdateRecall(boolean updateRecall) {
		this.updateRecall=updateRecall;
	}
	
	public boolean isUpdateCancel() {
		return this.updateCancel;
	}
	
	public void setUpdateCancel(boolean updateCancel) {
		this.updateCancel=updateCancel;
	}
	
	public boolean isUpdateAccept() {
		return this.updateAccept;
	}
	
	public void setUpdateAccept(boolean updateAccept) {
		this.updateAccept=updateAccept;
	}
	
	public boolean isUpdateEnroute() {
		return this.updateEnroute;
	}
	
	public void setUpdateEnroute(boolean updateEnroute) {
		this.updateEnroute=updateEnroute;
	}
	
	public boolean isUpdateStart() {
		return this.updateStart;
	}
	
	public void setUpdateStart(boolean updateStart) {
		this.updateStart=updateStart;
	}
	
	public boolean isUpdateOnHold() {
		return this.updateOnHold;
	}
	
	public void setUpdateOnHold(boolean updateOnHold) {
		this.updateOnHold=updateOnHold;
	}
	
	public boolean isUpdateResume() {
		return this.updateResume;
	}
	
	public void setUpdateResume(boolean updateResume) {
		this.updateResume=updateResume;
	}
	
	public boolean isUpdatePresignoff() {
		return this.updatePresignoff;
	}
	
	public void setUpdatePresignoff(boolean updatePresignoff) {
		this.updatePresignoff=updatePresignoff;
	}
	
	public boolean isUpdateComplete() {
		return this.updateComplete;
	}
	
	public void setUpdateComplete(boolean updateComplete) {
		this.updateComplete=updateComplete;
	}
	
	public boolean isUpdateRequest() {
		return this.updateRequest;
	}
	
	public void setUpdateRequest(boolean updateRequest) {
		this.updateRequest=updateRequest;
	}
	
	/**
	 * updateTeamClockIn and updateTeamOnHold are persisted in exactly the same way as the other
	 * update flags.
	 */
	public boolean isUpdateTeamClockIn() {
		return this.updateTeamClockIn;
	}
	
	public void setUpdateTeamClockIn(boolean updateTeamClockIn) {
		this.updateTeamClockIn=updateTeamClockIn;
	}

	public boolean isUpdateTeamOnHold() {
		return this.updateTeamOnHold;
	}
	
	public void setUpdateTeamOnHold(boolean updateTeamOnHold) {
		this.updateTeamOnHold=updateTeamOnHold;
	}
	
	public boolean isUpdateTimer() {
		return this.updateTimer;
	}
	
	public void setUpdateTimer(boolean updateTimer) {
		this.updateTimer=updateTimer;
	}
	
	public boolean isUpdateMissed() {
		return this.updateMissed;
	}
	
	public void setUpdateMissed(boolean updateMissed) {
		this.updateMissed=updateMissed;
	}
	
	public boolean isUpdateConnectFailed() {
		return this.updateConnectFailed;
	}
	
	public void setUpdateConnectFailed(boolean updateConnectFailed) {
		this.updateConnectFailed=updateConnectFailed;
	}
	
	public boolean isUpdateCommsFailed() {
		return this.updateCommsFailed;
	}
	
	public void setUpdateCommsFailed(boolean updateCommsFailed) {
		this.updateCommsFailed=updateCommsFailed;
	}
	
	public boolean isUpdateAddPart() {
		return this.updateAddPart;
	}
	
	public void setUpdateAddPart(boolean updateAddPart) {
		this.updateAddPart=updateAddPart;
	}
	
	public boolean isUpdateAddNote() {
		return this.updateAddNote;
	}
	
	public void setUpdateAddNote(boolean updateAddNote) {
		this.updateAddNote=updateAddNote;
	}
	
	public boolean isUpdatePayment() {
		return this.updatePayment;
	}
	
	public void setUpdatePayment(boolean updatePayment) {
		this.updatePayment=updatePayment;
	}
	
	public boolean isUpdateAttribute() {
		return this.updateAttribute;
	}
	
	public void setUpdateAttribute(boolean updateAttribute) {
		this.updateAttribute=updateAttribute;
	}
	
	public boolean isUpdateAppStart() {
		return this.updateAppStart;
	}
	
	public void setUpdateAppStart(boolean updateAppStart) {
		this.updateAppStart=updateAppStart;
	}
	
	public boolean isUpdateAppEnd() {
		return this.updateAppEnd;
	}
	
	public void setUpdateAppEnd(boolean updateAppEnd) {
		this.updateAppEnd=updateAppEnd;
	}
	
	public boolean isUpdateRule() {
		return this.updateRule;
	}
	
	public void setUpdateRule(boolean updateRule) {
		this.updateRule=updateRule;
	}
	
	
	public boolean isUpdateRuleEnd() {
		return this.updateRuleEnd;
	}
	
	public void setUpdateRuleEnd(boolean updateRuleEnd) {
		this.updateRuleEnd=updateRuleEnd;
	}
	
	/**
	 * allowUserEdit is stored as 1 or 0 like the update flags. It is loaded and saved together
	 * with all the other columns, never on its own.
	 */
	public boolean isAllowUserEdit() {
		return this.allowUserEdit;
	}
	
	public void setAllowUserEdit(boolean allowUserEdit ) {
		this.allowUserEdit=allowUserEdit;
	}
	
	/**
	 * The getter is named isGetFixIfNoTimeLeft because the field itself begins with "get". The
	 * column name is still "getFixIfNoTimeLeft".
	 */
	public boolean isGetFixIfNoTimeLeft() {
		return this.getFixIfNoTimeLeft;
	}
	
	public void setGetFixIfNoTimeLeft(boolean getFixIfNoTimeLeft) {
		this.getFixIfNoTimeLeft=getFixIfNoTimeLeft;
	}
	
	/**
	 * sendAsBatch is the last column read by the constructor and the last key put by
	 * createContentValues.
	 */
	public boolean isSendAsBatch() {
		return this.sendAsBatch;
	}
	
	/**
	 * Changes only this object. Other LBSControl instances built earlier keep their own loaded
	 * values, and a new instance sees this change only after save() has run.
	 */
	public void setSendAsBatch(boolean sendAsBatch) {
		this.sendAsBatch=sendAsBatch;
	}
}
