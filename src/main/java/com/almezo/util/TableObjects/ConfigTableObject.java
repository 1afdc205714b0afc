/*
 * Keeps one set of configuration values in memory and moves them between the ConfigTable row in
 * the local SQLite database and an incoming XML document. loadFromDB fills the fields from the
 * first stored row. parseXML overlays the fields with recognised element text, then queues SQL
 * that deletes the old row, records the document version and inserts a row built from the updated
 * fields, so a later loadFromDB reads back what was parsed. initWithConfigObject copies another
 * instance field by field. Flags travel as 1 or 0 in the database and as text in the XML, and each
 * path uses its own rule for turning them back into booleans.
 */
package com.almezo.util.TableObjects;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.almezo.app.Almezo;
import com.almezo.app.db.DatabaseManager;
import com.almezo.util.Log;
import com.almezo.util.SharedInstance;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * There is no explicit constructor, so a new instance holds empty strings, zeros, false and a null
 * security code until a load, parse or copy fills it. Getters and loadFromDB synchronize on the
 * instance, so each getter call waits while a load is under way.
 */
public class ConfigTableObject {

    /**
     * Set only by parseXML and written to tableVersions rather than ConfigTable, so loadFromDB
     * does not change it.
     */
    private String version = "";
    private String host = "";
    private String port = "";

    private String currentElementValue = "";

    /**
     * The schedule values are kept as text exactly as read or parsed; nothing in this class checks
     * their format.
     */
    private String monFriAutoStart = "";
    private String monFriAutoEnd = "";

    private String satAutoStart = "";
    private String satAutoEnd = "";

    private String sunAutoStart = "";
    private String sunAutoEnd = "";

    /**
     * Starts as null, unlike the other text fields, so getSecurityConfCode returns null until a
     * load or parse sets it.
     */
    private String securityConfCode = null;
    /**
     * Both sources use a stricter test for this flag than for the others: it becomes true only for
     * the exact XML text "true" or a stored integer of 1.
     */
    private boolean securityConfCodeReq = false;
    private int securityConfFreq = 0;
    private int securityConfResponseTime = 0;

    private int dataTimeout = 0;
    private int callTimeout = 0;
    private int jobTimeout = 0;
    private int autoLogoutTime = 0;
    private int maxMsgSize = 0;
    private int pollSecs = 0;
    private int ackTimeoutSecs = 0;
    private int warnLowDiskBytes = 0;
    private int warnCriticalDiskBytes = 0;
    private int logonPeriodMinutes = 0;

    /**
     * Three independent count and period pairs; a document may set one tier and leave the other
     * two as they were.
     */
    private int retryCount1 = 0;
    private int retryCount2 = 0;
    private int retryCount3 = 0;
    private int retryPeriod1 = 0;
    private int retryPeriod2 = 0;
    private int retryPeriod3 = 0;
    private int newJobAlertSecs = 0;
    private int maxLogFileSizeBytes = 0;

    private boolean autoStopStart = false;
    private boolean canReassign = false;
    private boolean forceLogin = false;
    private boolean clockInLock = false;
    private boolean allowDirectionRequest = false;
    private boolean allowCustomTask = false;
    private boolean allowExit = false;
    private boolean commentRequired = false;
    private boolean allowJobAccept = false;
    private boolean allowJobReject = false;
    private boolean allowJobEnroute = false;
    private boolean allowJobStart = false;
    private boolean allowJobOnHold = false;
    private boolean allowJobPresignoff = false;
    private boolean allowJobComplete = false;
    private boolean enableTimesheetSignoff = false;
    private boolean preventMultipleStartedJobs = false;

    /**
     * These three are read with getLong and parsed with checkLongValue, unlike the int settings,
     * which go through checkIntValue.
     */
    private long maxContinuousMinutes =0;
    private long maxMinutesPerWeek= 0;
    private long maxMinutesWarningMinutes=0;

    //<editor-fold defaultstate="collapsed" desc="get and set">
    public synchronized boolean isPreventMultipleStartedJobs() {
        return preventMultipleStartedJobs;
    }

    /**
     * The only setter in the class; it changes memory only, and a later loadFromDB that finds a
     * row overwrites it with the stored value.
     */
    public synchronized void setPreventMultipleStartedJobs(boolean preventMultipleStartedJobs) {
        this.preventMultipleStartedJobs = preventMultipleStartedJobs;
    }

    public synchronized boolean isAllowJobComplete() {
        return allowJobComplete;
    }

    public synchronized String getVersion() {
        return version;
    }

    public synchronized String getHost() {
        return host;
    }

    public synchronized String getPort() {
        return port;
    }

    public synchronized String getCurrentElementValue() {
        return currentElementValue;
    }

    public synchronized String getMonFriAutoStart() {
        return monFriAutoStart;
    }

    public synchronized String getMonFriAutoEnd() {
        return monFriAutoEnd;
    }

    public synchronized String getSatAutoStart() {
        return satAutoStart;
    }

    public synchronized String getSatAutoEnd() {
        return satAutoEnd;
    }

    public synchronized String getSunAutoStart() {
        return sunAutoStart;
    }

    public synchronized String getSunAutoEnd() {
        return sunAutoEnd;
    }

    public synchronized int getDataTimeout() {
        return dataTimeout;
    }

    public synchronized int getCallTimeout() {
        return callTimeout;
    }

    public synchronized int getJobTimeout() {
        return jobTimeout;
    }

    public synchronized int getAutoLogoutTime() {
        return autoLogoutTime;
    }

    public synchronized int getMaxMsgSize() {
        return maxMsgSize;
    }

    public synchronized int getPollSecs() {
        return pollSecs;
    }

    public synchronized int getAckTimeoutSecs() {
        return ackTimeoutSecs;
    }

    public synchronized int getWarnLowDiskBytes() {
        return warnLowDiskBytes;
    }

    public synchronized int getWarnCriticalDiskBytes() {
        return warnCriticalDiskBytes;
    }

    public synchronized int getLogonPeriodMinutes() {
        return logonPeriodMinutes;
    }

    public synchronized int getRetryCount1() {
        return retryCount1;
    }

    public synchronized int getRetryCount2() {
        return retryCount2;
    }

    public synchronized int getRetryCount3() {
        return retryCount3;
    }

    public synchronized int getRetryPeriod1() {
        return retryPeriod1;
    }

    public synchronized int getRetryPeriod2() {
        return retryPeriod2;
    }

    public synchronized int getRetryPeriod3() {
        return retryPeriod3;
    }

    public synchronized int getNewJobAlertSecs() {
        return newJobAlertSecs;
    }

    public synchronized int getMaxLogFileSizeBytes() {
        return maxLogFileSizeBytes;
    }

    public synchronized boolean isAutoStopStart() {
        return autoStopStart;
    }

    public synchronized boolean isCanReassign() {
        return canReassign;
    }

    public synchronized boolean isForceLogin() {
        return forceLogin;
    }

    public synchronized boolean isClockInLock() {
        return clockInLock;
    }

    public synchronized boolean isAllowDirectionRequest() {
        return allowDirectionRequest;
    }

    public synchronized boolean isAllowCustomTask() {
        return allowCustomTask;
    }

    public synchronized boolean isAllowExit() {
        return allowExit;
    }

    public synchronized boolean isCommentRequired() {
        return commentRequired;
    }

    public synchronized boolean isAllowJobAccept() {
        return allowJobAccept;
    }

    public synchronized boolean isAllowJobReject() {
        return allowJobReject;
    }

    public synchronized boolean isAllowJobEnroute() {
        return allowJobEnroute;
    }

    public synchronized boolean isAllowJobStart() {
        return allowJobStart;
    }

    public synchronized boolean isAllowJobOnHold() {
        return allowJobOnHold;
    }

    public synchronized boolean isAllowJobPresignoff() {
        return allowJobPresignoff;
    }

    public synchronized boolean isEnableTimesheetSignoff() {
        return enableTimesheetSignoff;
    }

    public synchronized int getSecurityConfFreq() {
        return securityConfFreq;
    }

    public synchronized boolean getSecurityConfCodeReq() {
        return securityConfCodeReq;
    }

    /**
     * May return null, both before any load and when the stored column is null, because loadFromDB
     * reads it with a plain getString.
     */
    public synchronized String getSecurityConfCode() {
        return securityConfCode;
    }

    public synchronized int getSecurityConfResponseTime() {
        return securityConfResponseTime;
    }

    /**
     * The three limits below are longs because they are read and parsed as longs; callers must not
     * narrow them to int.
     */
    public synchronized long getMaxContinuousMinutes() {
        return maxContinuousMinutes;
    }

    public synchronized long getMaxMinutesPerWeek() {
        return maxMinutesPerWeek;
    }

    public synchronized long getMaxMinutesWarningMinutes() {
        return maxMinutesWarningMinutes;
    }
//</editor-fold>

    public ConfigTableObject initWithConfigObject(ConfigTableObject object) {
        // Reads the other instance's private fields directly, which Java allows within the same
        // class; a null argument throws NullPointerException here, before anything is copied. Text
        // fields end up referring to the same String objects, which is harmless because strings
        // are immutable.
        this.version = object.version;
        this.host = object.host;
        this.port = object.port;
        this.currentElementValue = object.currentElementValue;
        this.monFriAutoStart = object.monFriAutoStart;
        this.monFriAutoEnd = object.monFriAutoEnd;
        this.satAutoStart = object.satAutoStart;
        this.satAutoEnd = object.satAutoEnd;
        this.sunAutoStart = object.sunAutoStart;
        this.sunAutoEnd = object.sunAutoEnd;
        this.securityConfCode = object.securityConfCode;
        this.securityConfCodeReq = object.securityConfCodeReq;
        this.securityConfFreq = object.securityConfFreq;
        this.securityConfResponseTime = object.securityConfResponseTime;
        this.dataTimeout = object.dataTimeout;
        this.callTimeout = object.callTimeout;
        this.jobTimeout = object.jobTimeout;
        this.autoLogoutTime = object.autoLogoutTime;
        this.maxMsgSize = object.maxMsgSize;
        this.pollSecs = object.pollSecs;
        this.ackTimeoutSecs = object.ackTimeoutSecs;
        this.warnLowDiskBytes = object.warnLowDiskBytes;
        this.warnCriticalDiskBytes = object.warnCriticalDiskBytes;
        this.logonPeriodMinutes = object.logonPeriodMinutes;
        this.retryCount1 = object.retryCount1;
        this.retryCount2 = object.retryCount2;
        this.retryCount3 = object.retryCount3;
        this.retryPeriod1 = object.retryPeriod1;
        this.retryPeriod2 = object.retryPeriod2;
        this.retryPeriod3 = object.retryPeriod3;
        this.autoStopStart = object.autoStopStart;
        this.newJobAlertSecs = object.newJobAlertSecs;
        this.maxLogFileSizeBytes = object.maxLogFileSizeBytes;
        this.canReassign = object.canReassign;
        this.forceLogin = object.forceLogin;
        this.clockInLock = object.clockInLock;
        this.allowDirectionRequest = object.allowDirectionRequest;
        this.allowCustomTask = object.allowCustomTask;
        this.allowExit = object.allowExit;
        this.commentRequired = object.commentRequired;
        this.allowJobAccept = object.allowJobAccept;
        this.allowJobReject = object.allowJobReject;
        this.allowJobEnroute = object.allowJobEnroute;
        this.allowJobStart = object.allowJobStart;
        this.allowJobOnHold = object.allowJobOnHold;
        this.allowJobPresignoff = object.allowJobPresignoff;
        this.allowJobComplete = object.allowJobComplete;
        this.enableTimesheetSignoff = object.enableTimesheetSignoff;
        this.maxContinuousMinutes = object.maxContinuousMinutes;
        this.maxMinutesPerWeek = object.maxMinutesPerWeek;
        this.maxMinutesWarningMinutes = object.maxMinutesWarningMinutes;
        // Each field needs its own line in this list; a field added to the class but not here
        // would keep its default in the copy.
        this.preventMultipleStartedJobs = object.preventMultipleStartedJobs;

        // Returning this lets a caller build and fill in one expression, for example new
        // ConfigTableObject().initWithConfigObject(current).
        return this;
    }

    /**
     * Holds the instance monitor for the whole read, so getters on other threads wait until every
     * field from the row has been assigned.
     */
    public synchronized void loadFromDB() {
        // SELECT * means columns are found by name below, so the column order in the table does
        // not matter; only the first row is used.
        String query = "SELECT * FROM ConfigTable";
        Cursor c = Almezo.getDb().rawQuery(query, null);
        // When the table is empty, no field is touched, so earlier values stay in place instead of
        // returning to defaults.
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                // host and port are read with a plain getString and can become null if the column
                // is null, unlike the numeric settings, which go through checkIntValue.
                host = c.getString(c.getColumnIndex("host"));
                port = c.getString(c.getColumnIndex("port"));
                // Several column names differ from the field names (dataTimeOut, ackTimeout,
                // pollsecs, maxmsgsize); they must match the column list of the INSERT built in
                // parseXML.
                dataTimeout = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("dataTimeOut")));
                callTimeout = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("callTimeout")));
                ackTimeoutSecs = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("ackTimeout")));
                pollSecs = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("pollsecs")));
                jobTimeout = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("jobTimeout")));
                maxMsgSize = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("maxmsgsize")));

                // Flag rule for this block: only text equal to "0" gives false, so a stored 1, 2
                // or any other text gives true; parseXML writes 1 or 0 to keep this consistent.
                canReassign = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("canReassign"))).equals("0") ? false : true;
                forceLogin = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("forceLogin"))).equals("0") ? false : true;
                autoLogoutTime = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("autoLogoutTime")));
                commentRequired = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("commentRequired"))).equals("0") ? false : true;
                warnLowDiskBytes = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("warnLowDiskBytes")));
                warnCriticalDiskBytes = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("warnCriticalDiskBytes")));

                allowJobAccept = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("allowJobAccept"))).equals("0")?false:true;
                allowJobReject = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("allowJobReject"))).equals("0") ? false : true;
                allowJobEnroute = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("allowJobEnroute"))).equals("0") ? false : true;
                allowJobStart = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("allowJobStart"))).equals("0") ? false : true;
                allowJobOnHold = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("allowJobOnHold"))).equals("0") ? false : true;
                allowJobPresignoff = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("allowJobPresignoff"))).equals("0") ? false : true;
                allowJobComplete = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("allowJobComplete"))).equals("0") ? false : true;

                enableTimesheetSignoff = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("enableTimesheetSignoff"))).equals("0") ? false : true;


                retryPeriod1 = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("retryPeriod1")));
                retryPeriod2 = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("retryPeriod2")));
                retryPeriod3 = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("retryPeriod3")));
                retryCount1 = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("retryCount1")));
                retryCount2 = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("retryCount2")));
                retryCount3 = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("retryCount3")));
                clockInLock = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("clockInLock"))).equals("0") ? false : true;
                allowDirectionRequest = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("allowDirectionRequest"))).equals("0") ? false : true;
                allowCustomTask = SharedInstance.checkStringValue(c.getString(c.getColumnIndex("allowCustomTask"))).equals("0") ? false : true;
                newJobAlertSecs = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("newJobAlertSecs")));
                maxLogFileSizeBytes = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("maxLogFileSizeBytes")));
                logonPeriodMinutes = SharedInstance.checkIntValue(c.getString(c.getColumnIndex("logonPeriodMinutes")));

                // The schedule strings are copied raw, without checkStringValue, so a null column
                // yields a null field.
                monFriAutoStart = c.getString(c.getColumnIndex("monFriAutoStart"));
                monFriAutoEnd = c.getString(c.getColumnIndex("monFriAutoEnd"));
                satAutoStart = c.getString(c.getColumnIndex("satAutoStart"));
                satAutoEnd = c.getString(c.getColumnIndex("satAutoEnd"));
                sunAutoStart = c.getString(c.getColumnIndex("sunAutoStart"));
                sunAutoEnd = c.getString(c.getColumnIndex("sunAutoEnd"));

                securityConfCode = c.getString(c.getColumnIndex("securityConfCode"));
                // Here only an integer equal to 1 counts as true, so a stored 2 gives false,
                // whereas the string flags above would treat 2 as true.
                securityConfCodeReq = (c.getInt(c.getColumnIndex("securityConfCodeReq"))==1);
                securityConfFreq = c.getInt(c.getColumnIndex("securityConfFreq"));
                securityConfResponseTime = c.getInt(c.getColumnIndex("securityConfResponseTime"));

                // getLong keeps the full range of these limits; reading them with getInt would cut
                // off large values.
                maxContinuousMinutes = c.getLong(c.getColumnIndex("maxContinuousMinutes"));
                maxMinutesPerWeek = c.getLong(c.getColumnIndex("maxMinutesPerWeek"));
                maxMinutesWarningMinutes = c.getLong(c.getColumnIndex("maxMinutesWarningMinutes"));


                // Uses the same equal-to-1 rule as securityConfCodeReq; parseXML stores this flag
                // as 1 or 0.
                preventMultipleStartedJobs = (c.getInt(c.getColumnIndex("preventMultipleStartedJobs"))==1);
            }
        }
        // Closed on both paths, whether or not a row was found.
        c.close();

        // Logs the current field values, which are the previous ones if no row was found.
        Log.v("Config-Security", "Freq:" + securityConfFreq + " responseTime:" + securityConfResponseTime);
    }

    /**
     * Applies a configuration document received as XML on top of the current field values, then
     * queues the SQL that replaces the stored row. Elements that are absent from the document
     * leave their fields unchanged, so the written row mixes new and previous values. A document
     * that fails to parse throws XmlPullParserException and queues nothing.
     */
    public void parseXML(String Xml) throws XmlPullParserException {
        // Logged before parsing starts, so the raw text appears in the log even when parsing later
        // fails.
        Log.v("Config-Security", "xml: " + Xml);

        // Name of the element whose text is expected next; clearing it at each end tag stops the
        // whitespace between sibling elements from matching any branch.
        String lastTag = "";
        // Statements are collected locally and handed to the shared queue only after the whole
        // document parses without error.
        ArrayList<String> transactions = new ArrayList<>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces enabled, getName returns the local name, so a prefixed element such
            // as x:Host still matches "Host".
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            StringReader sr = new StringReader(Xml);
            xpp.setInput(sr);
            int eventType = xpp.getEventType();
            // next() reports only start tags, end tags, text and the end of the document; comments
            // and processing instructions are skipped, and CDATA and entities arrive as text.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Text between an outer start tag and its first child is matched against the
                    // outer name; a wrapper element such as Config matches no branch, so that
                    // whitespace is ignored.
                    lastTag = xpp.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    lastTag = "";
                } else if (eventType == XmlPullParser.TEXT) {
                    // Every text event goes through encodeString before matching, so each branch
                    // stores that result rather than the raw text; an empty element produces no
                    // text event and leaves its field unchanged.
                    String tmp = SharedInstance.encodeString(xpp.getText());
                    // Matching is exact and case-sensitive, so an element named host changes
                    // nothing; unknown elements are ignored, and if an element repeats, its last
                    // occurrence wins.
                    if (lastTag.equals("Version")) {
                        version = tmp;
                    } else if (lastTag.equals("Host")) {
                        host = tmp;
                    } else if (lastTag.equals("Port")) {
                        port = tmp;
                    } else if (lastTag.equals("DataTimeout")) {
                        // How non-numeric text is turned into a number is up to checkIntValue;
                        // this class stores whatever it returns.
                        dataTimeout = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("CallTimeout")) {
                        callTimeout = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("JobTimeout")) {
                        jobTimeout = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("AutoLogoutTime")) {
                        autoLogoutTime = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("MaxMsgSize")) {
                        maxMsgSize = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("PollSecs")) {
                        pollSecs = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("AckTimeoutSecs")) {
                        ackTimeoutSecs = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("WarnLowDiskBytes")) {
                        warnLowDiskBytes = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("WarnCriticalDiskBytes")) {
                        warnCriticalDiskBytes = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("LogonPeriodMinutes")) {
                        logonPeriodMinutes = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("CanReassign")) {
                        // Flag rule for the document: anything except the exact text "false" gives
                        // true, so "False", "0" and "no" all set the flag.
                        canReassign = !tmp.equals("false");
                    } else if (lastTag.equals("ForceLogin")) {
                        forceLogin = !tmp.equals("false");
                    } else if (lastTag.equals("ClockInLock")) {
                        clockInLock = !tmp.equals("false");
                    } else if (lastTag.equals("AllowDirectionRequest")) {
                        allowDirectionRequest = !tmp.equals("false");
                    } else if (lastTag.equals("AllowCustomTask")) {
                        allowCustomTask = !tmp.equals("false");
                    } else if (lastTag.equals("AllowExit")) {
                        allowExit = !tmp.equals("false");
                    } else if (lastTag.equals("CommentRequired")) {
                        commentRequired = !tmp.equals("false");
                    } else if (lastTag.equals("AllowJobAccept")) {
                        allowJobAccept = !tmp.equals("false");
                    } else if (lastTag.equals("AllowJobReject")) {
                        allowJobReject = !tmp.equals("false");
                    } else if (lastTag.equals("AllowJobEnroute")) {
                        allowJobEnroute = !tmp.equals("false");
                    } else if (lastTag.equals("AllowJobStart")) {
                        allowJobStart = !tmp.equals("false");
                    } else if (lastTag.equals("AllowJobOnHold")) {
                        allowJobOnHold = !tmp.equals("false");
                    } else if (lastTag.equals("AllowJobPresignoff")) {
                        allowJobPresignoff = !tmp.equals("false");
                    } else if (lastTag.equals("AllowJobComplete")) {
                        allowJobComplete = !tmp.equals("false");
                    } else if (lastTag.equals("EnableTimesheetSignoff")) {
                        enableTimesheetSignoff = !tmp.equals("false");
                    }else if(lastTag.equals("PreventMultipleStartedJobs")) {
                        // Same rule as the other document flags: only the exact text "false"
                        // clears it.
                        preventMultipleStartedJobs = !tmp.equals("false");
                    } else if (lastTag.equals("RetryCount1")) {
                        retryCount1 = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("RetryCount2")) {
                        retryCount2 = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("RetryCount3")) {
                        retryCount3 = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("RetryPeriod1")) {
                        retryPeriod1 = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("RetryPeriod2")) {
                        retryPeriod2 = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("RetryPeriod3")) {
                        retryPeriod3 = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("AutoStopStart")) {
                        autoStopStart = !tmp.equals("false");
                    } else if (lastTag.equals("NewJobAlertSecs")) {
                        newJobAlertSecs = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("MaxLogFileSizeBytes")) {
                        maxLogFileSizeBytes = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("MonFriAutoStart")) {
                        monFriAutoStart = tmp;
                    } else if (lastTag.equals("MonFriAutoEnd")) {
                        monFriAutoEnd = tmp;
                    } else if (lastTag.equals("SatAutoStart")) {
                        satAutoStart = tmp;
                    } else if (lastTag.equals("SatAutoEnd")) {
                        satAutoEnd = tmp;
                    } else if (lastTag.equals("SunAutoStart")) {
                        sunAutoStart = tmp;
                    } else if (lastTag.equals("SunAutoEnd")) {
                        sunAutoEnd = tmp;
                    } else if (lastTag.equals("SecurityConfCode")) {
                        securityConfCode = tmp;
                    } else if (lastTag.equals("SecurityConfCodeReq")) {
                        // The reverse rule: only the exact text "true" sets this flag, so "TRUE"
                        // or "1" clears it.
                        securityConfCodeReq = tmp.equals("true");
                    } else if (lastTag.equals("SecurityConfFreq")) {
                        securityConfFreq = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("SecurityConfResponseTime")) {
                        securityConfResponseTime = SharedInstance.checkIntValue(tmp);
                    } else if (lastTag.equals("MaxContinuousMinutes")) {
                        // checkLongValue is used so these limits are not cut to int range while
                        // parsing.
                        maxContinuousMinutes = SharedInstance.checkLongValue(tmp);
                    } else if (lastTag.equals("MaxMinutesPerWeek")) {
                        maxMinutesPerWeek = SharedInstance.checkLongValue(tmp);
                    } else if (lastTag.equals("MaxMinutesWarningMinutes")) {
                        maxMinutesWarningMinutes = SharedInstance.checkLongValue(tmp);
                    }
                }
                // Advances to the next event; the loop ends when next() returns END_DOCUMENT.
                eventType = xpp.next(); //move to next element
            }
        } catch (Exception ex) {
            // Any failure, including one thrown by the SharedInstance helpers, becomes an
            // XmlPullParserException that carries the original as its cause. Fields assigned
            // before the failing event keep their new values in memory, even though no SQL is
            // queued.
            throw new XmlPullParserException("Unable to parse configuration document", null, ex);
        }

        // Deleting first leaves exactly one row once the INSERT runs, which matches loadFromDB
        // reading only the first row.
        transactions.add("DELETE FROM ConfigTable");
        // The version goes through sqlString, so a value such as it's becomes 'it''s' in the
        // statement.
        transactions.add("UPDATE tableVersions SET ConfigTable = " + sqlString(version));


        // The column list and the value list are matched by position, 48 entries each; a new
        // setting must go into both at the same position, and loadFromDB needs a matching read.
        // Numbers are appended unquoted, text goes through sqlString, and flags become 1 or 0 to
        // fit the rules loadFromDB applies.
        String sql = "INSERT INTO ConfigTable ("
                + "host, port, dataTimeOut, callTimeout, ackTimeout, pollsecs, jobTimeout, maxmsgsize, canReassign, forceLogin,"
                + "autoLogoutTime, commentRequired, warnLowDiskBytes, warnCriticalDiskBytes, allowJobAccept, allowJobReject, allowJobEnroute, "
                + "allowJobStart, allowJobOnHold,allowJobPresignoff, allowJobComplete, retryPeriod1, retryPeriod2, retryPeriod3, retryCount1, "
                + "retryCount2, retryCount3, clockInLock, allowDirectionRequest, allowCustomTask, logonPeriodMinutes, newJobAlertSecs, "
                + "maxLogFileSizeBytes, monFriAutoStart, monFriAutoEnd, satAutoStart, satAutoEnd, sunAutoStart, sunAutoEnd, "
                + "securityConfCode, securityConfCodeReq, securityConfFreq, securityConfResponseTime, maxContinuousMinutes, "
                + "maxMinutesPerWeek, maxMinutesWarningMinutes, enableTimesheetSignoff, preventMultipleStartedJobs)"
                + "VALUES ("
                + sqlString(host) + ", " + sqlString(port) + ", " + dataTimeout + ", " + callTimeout + ", "
                + ackTimeoutSecs + ", " + pollSecs + ", " + jobTimeout + ", " + maxMsgSize + ", "
                + (canReassign ? "1" : "0") + ", " + (forceLogin ? "1" : "0") + " , " + autoLogoutTime + " , " + (commentRequired ? "1" : "0") + ", "
                + warnLowDiskBytes + ", " + warnCriticalDiskBytes + ", " + (allowJobAccept ? "1" : "0") + ", " + (allowJobReject ? "1" : "0") + ", "
                + (allowJobEnroute ? "1" : "0") + ", " + (allowJobStart ? "1" : "0") + ", " + (allowJobOnHold ? "1" : "0") + ", " + (allowJobPresignoff ? "1" : "0") + ", "
                + (allowJobComplete ? "1" : "0") + ", " + retryPeriod1 + ", " + retryPeriod2 + ", " + retryPeriod3 + ", "
                + retryCount1 + ", " + retryCount2 + ", " + retryCount3 + ", " + (clockInLock ? "1" : "0") + ", "
                + (allowDirectionRequest ? "1" : "0") + ", " + (allowCustomTask ? "1" : "0") + ", " + logonPeriodMinutes + ", " + newJobAlertSecs + ", "
                + maxLogFileSizeBytes + ", "
                + sqlString(monFriAutoStart) + ", " + sqlString(monFriAutoEnd) + ", " + sqlString(satAutoStart) + ", " + sqlString(satAutoEnd) + ", " + sqlString(sunAutoStart) + ", " + sqlString(sunAutoEnd) + ", "
                + sqlString(securityConfCode) + ", " + (securityConfCodeReq ? "1" : "0") + ", " + securityConfFreq + ", " + securityConfResponseTime + ", "
                + maxContinuousMinutes +", " + maxMinutesPerWeek +", " + maxMinutesWarningMinutes
                +", " + (enableTimesheetSignoff ? "1" : "0")
                +", " + (preventMultipleStartedJobs ? "1" : "0")
                +")";

        // The INSERT comes after the DELETE and the version update, so the new row is not removed
        // within the same batch.
        transactions.add(sql);

        // Logs the full INSERT text, which is useful for checking that the columns and values line
        // up.
        Log.v("Config Table Object", sql);

        // The statements join the shared queue, which is then run as one batch.
        SharedInstance.queueTransactions(transactions);
        // The fields already hold the parsed values at this point, so getters on this instance
        // reflect the document even before the stored row changes.
        new DatabaseManager().doneWithTransactions();
    }

    /**
     * String.valueOf turns the value into text, and sqlEscapeString wraps it in single quotes and
     * doubles any single quote inside, so the result can be placed directly in the statement text.
     */
    private static String sqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
