/*
 * Holds the app's process-wide state in static fields behind synchronized accessors, loads and
 * saves part of it through the database returned by Almezo.getDb(), and runs the weekly and
 * continuous work-limit timers. init resets the in-memory state and then loadFromDB refills it
 * from the savedState, settings, tableVersions and config tables, so accessors such as
 * getCurrentJob or getConfig return loaded values only after that call. Worked time is kept as a
 * base value from setMilliSecondsWorkedThisWeek plus a running total that updateSystemRunningTime
 * grows, and both timers reschedule themselves on one single-thread executor and raise alerts
 * through the main activity. Table XML from the server goes to parse methods, most of which parse
 * on a new thread each, and small helpers convert nullable strings, fixed-point coordinates and
 * escaped text.
 */
package com.almezo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.object.ALMEZOObject;
import com.almezo.app.objects.Job;
import com.almezo.enumerations.GPSTrack;
import com.almezo.enumerations.HandlerAction;
import com.almezo.enumerations.Server;
import com.almezo.enumerations.TableObject;
import com.almezo.objects.Timesheet;
import com.almezo.objects.UserContext;
import com.almezo.util.TableObjects.AttributeTypeTableObject;
import com.almezo.util.TableObjects.ConfigTableObject;
import com.almezo.util.TableObjects.GeofenceTableObject;
import com.almezo.util.TableObjects.JobTableObject;
import com.almezo.util.TableObjects.JobTypeTableObject;
import com.almezo.util.TableObjects.LBSControlTableObject;
import com.almezo.util.TableObjects.OnHoldReasonTableObject;
import com.almezo.util.TableObjects.RejectReasonTableObject;
import com.almezo.util.TableObjects.ResourceGroupTableObject;
import com.almezo.util.TableObjects.ResourceTableObject;
import com.almezo.util.TableObjects.RuleTableObject;
import com.almezo.util.TableObjects.TeamMemberTableObject;
import com.almezo.services.BackgroundService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Every member except dbPath and the constructor is static, so all instances and all callers share
 * one copy of this state; the constructor only stores the context.
 */
public class SharedInstance {


    /**
     * Built by both initSettings overloads and holds only the uniqueID key.
     */
    private static Bundle configuration;
    protected static Context mContext;

    /**
     * Guarded by ConfigLock rather than the class lock, like config.
     */
    private static ActionWaitingObject actionWaiting;
    /**
     * Public and also reachable through unsynchronized accessors, so access to it is not
     * serialized by this class.
     */
    public static ArrayList<TeamActionsAdapter.teamMember> savedSelectedMembers;
    /**
     * Pending SQL strings, guarded by TransactionLock; queueTransactions appends to it and
     * resetTransactionQueue hands it over and starts a new list.
     */
    private static ArrayList<String> transactionQueue;
    /**
     * Guarded by JobLock; setCurrentJob stores a copy of its argument, while getCurrentJob returns
     * this live object, so callers that change it change the shared job.
     */
    private static Job currentJob;
    private static Timesheet mainTimesheet;
    private static UserContext secondaryUser;
    /**
     * Replaced by init and setConfig, and filled in place by loadConfig; the timers read the week
     * and continuous limits from it, so it must not be null when they run.
     */
    private static ConfigTableObject config;
    private static Logger logger;
    private static MessageObject currentMessage;
    private static Date lastLogonTimestamp;
    private static Date lastPositionNotification;
    private static Date lastTimerDate;
    private static Date lastBreadCrumbCollection;
    private static Date lastBreadCrumbTime;
    private static ALMEZOObject ALMEZO;
    private static LBSControlTableObject LBSControl;
    /**
     * A Boolean object, so getSearchMethod returns null until a value has been set.
     */
    private static Boolean SearchMethod;
    /**
     * Null until setIsHoneycombOrLater runs, and then true or false from the API level passed in.
     */
    private static Boolean isHoneycombOrLater;

    private static boolean inBackgroundMode;
    private static boolean isAuthenticated;
    /**
     * Only read by isTrackingEnabled when trackingType is TRACKING_ASK_USER; loaded from and saved
     * to the Settings table.
     */
    private static boolean trackingEnabledByUser = false;
    private static boolean isClockedIn;
    private static boolean processingQueue;
    private static boolean isProcessingQueue;
    private static boolean isDisplayingAlert;
    private static boolean haveReceivedLBSTable;
    private static boolean isChangingTeamTask;
    private static boolean isChangingAllTeamTask;
    private static boolean networkConnectionIssues;
    private static boolean didAgreeToDisclaimer;
    /**
     * Starts true when the class loads, unlike the other flags, which start false.
     */
    private static boolean didJustLaunchApp = true;
    private static boolean requestingSearchResource;


    /**
     * Stays 10 whenever the stored setting is below 1, as both initSettings overloads enforce.
     */
    private static int allowedFixAttempts;
    private static int numberBadFixes;
    private static int numberFailedFixes;
    private static int menuItemSelected;
    /**
     * Stays 100 whenever the stored setting is below 1, as both initSettings overloads enforce.
     */
    private static int maximumAccuracy;

    private static float distanceTraveled;

    private static String cannedNotesResourceID;
    private static String deviceID;
    private static String password;
    private static String font;
    /**
     * The only instance field, so each SharedInstance object has its own path while the rest of
     * the state is shared.
     */
    private String dbPath;
    /**
     * Starts empty rather than null, so callers that compare it with equals work before a server
     * version arrives.
     */
    private static String serverVersion = "";
    private static String appVersion;
    /**
     * Holds this default until initSettings or setTrackingType replaces it; it selects the branch
     * taken in isTrackingEnabled.
     */
    private static GPSTrack trackingType = GPSTrack.TRACKING_BUSINESS_HOURS;

    /**
     * Debug log on external storage; appendLog rotates it and also locks on this object while
     * writing.
     */
    private static File logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/econzlog/EService/debug.log");
    /**
     * SimpleDateFormat is not thread-safe, and it is only used inside appendLog's block that locks
     * on logFile.
     */
    private static SimpleDateFormat logFmt = new SimpleDateFormat("yyyyMMdd HH.mm.ss.SSS");

    /**
     * The int codes of the CONSUMER, PRODUCER and ACKNOWLEDGER entries of Server, exposed as
     * constants.
     */
    public static final int SEND = Server.CONSUMER.getServerInt();
    public static final int RECEIVE = Server.PRODUCER.getServerInt();
    public static final int ACKNOWLEDGE = Server.ACKNOWLEDGER.getServerInt();

    /**
     * Table name to version string, filled by loadTableVersions from the single tableVersions row
     * and emptied by resetTableVersions.
     */
    public static HashMap<String, String> tableVersions = new HashMap<String, String>();
    private static boolean isAuthenticationAlertShown = false;

    private static String purgeJobsInterval;

    /**
     * Separate monitors for separate groups of state, as their accessors show: LBSLock for
     * LBSControl, GPSLock for tracking and position times, JobLock for currentJob, TransactionLock
     * for the queue, ConfigLock for config and actionWaiting, RuleLock for rule parsing. Several
     * synchronized methods take one of these while holding the class lock.
     */
    public static final Object LBSLock = new Object();
    public static final Object GPSLock = new Object();
    public static final Object JobLock = new Object();
    public static final Object TransactionLock = new Object();
    public static final Object ConfigLock = new Object();
    public static final Object RuleLock = new Object();
    public static final Object TimeSyncLock = new Object();

    /**
     * Kept as text and unsynchronized; the value is stored and returned without parsing.
     */
    private static String jobLBSStartTime = null;
    private static boolean jobSummary = true;
    private static boolean isOnBreak;
    /**
     * Pending week-limit check from refreshWeekLimitTimer; cancelled before each new one is
     * scheduled and when the week limit is turned off.
     */
    private static ScheduledFuture warnWeekLimit;

    /**
     * Week limit and warning margin from the last resync, so setMilliSecondsWorkedThisWeek can
     * tell when the configured values have changed.
     */
    private static long lastMaxMilliSecondsPerWeek = 0;
    private static long lastMaxMilliSecondsPerWeekWarning = 0;
    /**
     * Time added by updateSystemRunningTime since the base value was last set;
     * getMilliSecondsWorkedThisWeek adds it to the base.
     */
    private static long milliSecondsWorkedRunningTotal = 0;
    private static long milliSecondsWorkedThisWeek = 0;
    /**
     * Wall-clock time of the last update to the running total, or 0 after a resync, so each update
     * adds only the time since the previous one.
     */
    private static long lastSystemRunningTimeUpdate = 0;
    /**
     * Set after the week-limit alert is raised so it shows once; cleared when the new weekly total
     * falls below half of the previous one.
     */
    private static boolean isWarnedAboutSecondsWeekLimit = false;

    /**
     * One worker thread, so the week-limit check, the continuous-minutes check and the alert tasks
     * all run one after another on it.
     */
    private static ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Stops the continuous-work alert from repeating; once it is set,
     * refreshContinuousMinutesTimer neither alerts again nor schedules a new check while the limit
     * is exceeded.
     */
    private static boolean isWarnedAboutBreak = false;

    /**
     * Adds time worked since the base weekly total was set; updateSystemRunningTime calls it with
     * the gap since the last update.
     */
    public static synchronized void addMilliSecondsWorkedRunningTotal(long addToRunningTotal) {
        milliSecondsWorkedRunningTotal += addToRunningTotal;
        Log.v("SET-MilliSecondsWorkedThisWeek", "newRunningTotal: " + milliSecondsWorkedRunningTotal);
    }

    /**
     * Takes a fresh weekly total, clears the warning flag on an apparent week change, and resyncs
     * the week-limit timer when the total grew or the limits changed.
     */
    public static synchronized void setMilliSecondsWorkedThisWeek(long newMilliSecondsWorkedThisWeek) {

        long maxMilliSecondsPerWeek;
        long maxMilliSecondsPerWeekWarning;

        // Converts configured minutes to milliseconds under ConfigLock; for example 2400 minutes
        // becomes 144,000,000 ms. config must be non-null here.
        synchronized (ConfigLock) {
            maxMilliSecondsPerWeek = config.getMaxMinutesPerWeek() * 60L * 1000L;
            maxMilliSecondsPerWeekWarning = config.getMaxMinutesWarningMinutes() * 60L * 1000L;
        }

        Log.v("SET-MilliSecondsWorkedThisWeek", "ms: " + newMilliSecondsWorkedThisWeek
                + " maxMSPerWeek: " + maxMilliSecondsPerWeek
                + " msWarning: " + maxMilliSecondsPerWeekWarning);

        // A new total below half of the old one is treated as a new week: old 144,000,000 and new
        // 3,600,000 gives 72,000,000 > 3,600,000, so the warning may show again.
        if (SharedInstance.milliSecondsWorkedThisWeek / 2 > newMilliSecondsWorkedThisWeek) {
            //start checking again as we likely changed week
            isWarnedAboutSecondsWeekLimit = false;
        }

        long oldMilliSecondsWorkedThisWeek = milliSecondsWorkedThisWeek;
        SharedInstance.milliSecondsWorkedThisWeek = newMilliSecondsWorkedThisWeek;

        //Resync the warnWeekLimit
        if (maxMilliSecondsPerWeek > 0) {

            // Resyncs only when the base total grew or either configured limit changed, so setting
            // the same or a smaller total with unchanged limits leaves the timer alone.
            if (oldMilliSecondsWorkedThisWeek < newMilliSecondsWorkedThisWeek
                    || maxMilliSecondsPerWeek != lastMaxMilliSecondsPerWeek
                    || maxMilliSecondsPerWeekWarning != lastMaxMilliSecondsPerWeekWarning) {

                lastMaxMilliSecondsPerWeek = maxMilliSecondsPerWeek;
                lastMaxMilliSecondsPerWeekWarning = maxMilliSecondsPerWeekWarning;

                // The new base already includes time worked so far, so the running total and its
                // timestamp restart from zero; the next updateSystemRunningTime then counts from
                // the later of the job start and the last break end.
                milliSecondsWorkedRunningTotal = 0;
                lastSystemRunningTimeUpdate = 0;
                Log.v("SET-MilliSecondsWorkedThisWeek", "newRunningTotal: 0");

                refreshWeekLimitTimer();

            }

        } else {

            // A week limit of 0 or less turns the check off, so any pending check is cancelled and
            // nothing new is scheduled.
            if (warnWeekLimit != null && !warnWeekLimit.isCancelled()) {
                warnWeekLimit.cancel(true);
            }

        }

    }

    /**
     * Total worked this week is the last base value plus whatever updateSystemRunningTime has
     * added since.
     */
    public static synchronized long getMilliSecondsWorkedThisWeek() {

        Log.v("SET-MilliSecondsWorkedThisWeek", "worked: " + milliSecondsWorkedThisWeek
                + " + running: " + milliSecondsWorkedRunningTotal);

        return milliSecondsWorkedThisWeek + milliSecondsWorkedRunningTotal;
    }

    /**
     * Cancels the pending check, brings the running total up to date, then either raises the
     * warning now or schedules itself again for when the warning margin will be reached.
     */
    public static synchronized void refreshWeekLimitTimer() {

        if (warnWeekLimit != null && !warnWeekLimit.isCancelled()) {
            warnWeekLimit.cancel(true);
        }

        // Runs before the delay is computed so the worked total includes the current stretch of
        // work.
        updateSystemRunningTime();

        long maxMilliSecondsPerWeek;
        long maxMilliSecondsPerWeekWarning;

        synchronized (ConfigLock) {
            maxMilliSecondsPerWeek = config.getMaxMinutesPerWeek() * 60L * 1000L;
            maxMilliSecondsPerWeekWarning = config.getMaxMinutesWarningMinutes() * 60L * 1000L;
        }

        if (maxMilliSecondsPerWeek > 0) {

            // Time left before the warning margin is reached: with a 144,000,000 ms limit, a
            // 3,600,000 ms margin and 100,000,000 ms worked, the check is scheduled 40,400,000 ms
            // ahead.
            long milliSecondsTillWarn = maxMilliSecondsPerWeek - maxMilliSecondsPerWeekWarning - getMilliSecondsWorkedThisWeek();

            Log.v("SET-MilliSecondsWorkedThisWeek", "delay: " + milliSecondsTillWarn);

            // The warning is raised only while clocked in; past the margin but clocked out, the
            // method falls through and checks again a minute later.
            if (milliSecondsTillWarn <= 0 && isClockedIn()) {
                warnSecondsWeekLimit();
            } else {

                // Clamps the delay to at least one minute, so a margin that is already passed
                // while clocked out is rechecked once a minute instead of right away.
                if (milliSecondsTillWarn < 60000) {
                    milliSecondsTillWarn = 60000;
                }

                warnWeekLimit = threadPoolExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        refreshWeekLimitTimer();
                    }
                }, milliSecondsTillWarn, TimeUnit.MILLISECONDS);

                Log.v("SET-MilliSecondsWorkedThisWeek", "scheduled at:" + milliSecondsTillWarn + "ms");

            }
        }
    }

    /**
     * Formats the limit and the time worked as hours and minutes and shows one alert through the
     * main activity; the flag keeps it from repeating until setMilliSecondsWorkedThisWeek clears
     * it.
     */
    private static void warnSecondsWeekLimit() {
        if (!isWarnedAboutSecondsWeekLimit) {

            String limitStr;
            String clockedStr;

            synchronized (SharedInstance.ConfigLock) {
                long limitTotal = SharedInstance.getConfig().getMaxMinutesPerWeek();
                // The limit is stored in minutes; the cast applies to limitTotal before
                // multiplying by 60, so the formatter receives seconds.
                limitStr = AlmezoDateTime.formatTimeForUserDisplay((int) limitTotal * 60, "HM", false);
            }

            // Time worked is converted from milliseconds to seconds before formatting, to match
            // the limit string.
            clockedStr = AlmezoDateTime.formatTimeForUserDisplay((int) (getMilliSecondsWorkedThisWeek() / 1000), "HM", false);

            final String finalLimitStr = limitStr;
            final String finalClockedStr = clockedStr;

            // The alert runs on the executor thread two seconds later, after these values have
            // been copied into final locals for the Runnable.
            threadPoolExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    String warnMsg = Almezo.mainActivity.getResources().getString(R.string.CLOCKWORKLIMIT);
                    // The CLOCKWORKLIMIT text holds the placeholders LIMITSTR and CLOCKEDSTR,
                    // which are replaced with the trimmed formatted times.
                    warnMsg = warnMsg.replace("LIMITSTR", finalLimitStr.trim());
                    warnMsg = warnMsg.replace("CLOCKEDSTR", finalClockedStr.trim());

                    Almezo.ShowAlert(Almezo.mainActivity.getResources().getString(R.string.WARNING),
                            warnMsg);
                }
            }, 2000, TimeUnit.MILLISECONDS);

            isWarnedAboutSecondsWeekLimit = true;
        }
    }

    /**
     * Adds the time since the start of the current stretch of work to the running total, but only
     * while the current job is active and not on break.
     */
    public static synchronized void updateSystemRunningTime() {

        Job currentJob = SharedInstance.getCurrentJob();

        // currentJob must be non-null; init sets it through initLastJobObject.
        if (!currentJob.isOnBreak() && currentJob.isActive()) {

            long runningMs = 0;

            // The start of the current stretch is the latest of the last break end, the job start
            // and the last update; for a job started at 9:00, a break ending at 10:30 and an
            // update at 10:45, a call at 11:00 adds 15 minutes.
            if (currentJob.getBreakLastEndTime() != null) {
                runningMs = currentJob.getBreakLastEndTime().getTime();
            }

            if (currentJob.getJobStartTime() != null) {
                if (currentJob.getJobStartTime().getTime() > runningMs) {
                    runningMs = currentJob.getJobStartTime().getTime();
                }
            }

            if (lastSystemRunningTimeUpdate > runningMs) {
                runningMs = lastSystemRunningTimeUpdate;
            }

            long nowMs = new Date().getTime();
            SharedInstance.addMilliSecondsWorkedRunningTotal(nowMs - runningMs);
            // Records this call so the next one adds only the time after it and does not count the
            // same stretch twice.
            lastSystemRunningTimeUpdate = nowMs;
        }

    }

    /**
     * Returns how long work has run without a pause, measured from the later of the last resume
     * and the last clock-in in the history table, or 0 while on break or clocked out.
     */
    public static synchronized long getContinuousRunningMilliSeconds() {

        // Reads the break flag under JobLock; the state is not rechecked after the database
        // queries.
        synchronized (SharedInstance.JobLock) {
            if (SharedInstance.currentJob.isOnBreak() || !SharedInstance.isClockedIn()) {
                return 0;
            }
        }

        // History timestamps are stored in this colon-separated form; a row that fails to parse is
        // skipped and counts as missing.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String jobResumeQuery;
        String clockInQuery;

        Date lastResumeDate = null;
        Date lastClockInDate = null;

        Cursor c;

        // Takes the newest history row of type 3, which the variable name treats as a resume.
        jobResumeQuery = "SELECT * FROM history WHERE historyType = '3' ORDER BY historyPK DESC LIMIT 1";
        c = Almezo.getDb().rawQuery(jobResumeQuery, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            try {
                lastResumeDate = formatter.parse(c.getString(c.getColumnIndex("timeStamp")));
            } catch (Exception e) {

            }
        }
        c.close();

        // Takes the newest history row of type 0, which the variable name treats as a clock-in.
        clockInQuery = "SELECT * FROM history WHERE historyType = '0' ORDER BY historyPK DESC LIMIT 1";
        c = Almezo.getDb().rawQuery(clockInQuery, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            try {
                lastClockInDate = formatter.parse(c.getString(c.getColumnIndex("timeStamp")));
            } catch (Exception e) {

            }
        }
        c.close();

        long continuousRunningMilliSeconds = 0;
        // Measures from whichever event came later: after a clock-in at 8:00 and a resume at
        // 12:00, a call at 13:30 returns 5,400,000 ms. With neither row found, it returns 0.
        if (lastResumeDate != null && lastClockInDate != null) {
            if (lastResumeDate.after(lastClockInDate)) {
                continuousRunningMilliSeconds = new Date().getTime() - lastResumeDate.getTime();
            } else {
                continuousRunningMilliSeconds = new Date().getTime() - lastClockInDate.getTime();
            }
        } else if (lastResumeDate != null) {
            continuousRunningMilliSeconds = new Date().getTime() - lastResumeDate.getTime();
        } else if (lastClockInDate != null) {
            continuousRunningMilliSeconds = new Date().getTime() - lastClockInDate.getTime();
        }

        return continuousRunningMilliSeconds;
    }

    private static ScheduledFuture continuousMinutesTimer;

    /**
     * Cancels the pending check, then either raises the break alert or schedules itself again for
     * the moment the continuous-work limit will be reached.
     */
    public static synchronized void refreshContinuousMinutesTimer() {

        if (continuousMinutesTimer != null && !continuousMinutesTimer.isCancelled()) {
            continuousMinutesTimer.cancel(true);
        }

        long maxContinuousMinutes;

        synchronized (ConfigLock) {
            maxContinuousMinutes = SharedInstance.getConfig().getMaxContinuousMinutes();
        }

        // A limit of 0 or less, or being clocked out, leaves no check scheduled at all.
        if (maxContinuousMinutes > 0 && isClockedIn()) {

            // Integer division drops the seconds, so 59 seconds of work counts as 0 minutes.
            long continuousMinutesCurrent = getContinuousRunningMilliSeconds() / (1000 * 60);

            Log.v("refreshContinuousMinutesTimer", "worked continuously for mins:" + continuousMinutesCurrent
                    + " with a max of:" + maxContinuousMinutes);

            // Alerts at most once until the flag is reset, and then schedules no further check;
            // the alert task runs on the executor two seconds later.
            if (continuousMinutesCurrent >= maxContinuousMinutes) {
                if (isClockedIn() && !isWarnedAboutBreak) {
                    threadPoolExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            Almezo.ShowAlert(Almezo.mainActivity.getResources().getString(R.string.WARNING),
                                    Almezo.mainActivity.getResources().getString(R.string.EXCEEDBREAKWARN));
                        }
                    }, 2000, TimeUnit.MILLISECONDS);

                    setIsWarnedAboutBreak(true);
                }
            } else {

                // Waits for the remaining minutes: with a 300-minute limit and 280 minutes worked,
                // the next check runs in 20 minutes.
                continuousMinutesTimer = threadPoolExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        refreshContinuousMinutesTimer();
                    }
                }, maxContinuousMinutes - continuousMinutesCurrent, TimeUnit.MINUTES);

            }
        }
    }

    /**
     * Resetting the flag to false lets the next refreshContinuousMinutesTimer raise the break
     * alert again.
     */
    public static synchronized void setIsWarnedAboutBreak(boolean isWarned) {
        isWarnedAboutBreak = isWarned;
    }

    public static String getJobLBSStartTime() {
        return jobLBSStartTime;
    }

    public static void setJobLBSStartTime(String val) {
        jobLBSStartTime = val;
    }

    public static synchronized String getPurgeJobsInterval() {
        return purgeJobsInterval;
    }

    public static synchronized void setPurgeJobsInterval(String newPurge) {
        purgeJobsInterval = newPurge;
    }

    public static synchronized Date getLastLogonTimestamp() {
        return lastLogonTimestamp;
    }

    public static synchronized void setLastLogonTimestamp(Date newLastLogonTime) {
        lastLogonTimestamp = newLastLogonTime;
    }

    public static synchronized String getCannedNotesResourceID() {
        return cannedNotesResourceID;
    }

    public static synchronized void setCannedNotesResourceID(String newCanNotes) {
        cannedNotesResourceID = newCanNotes;
    }

    public static synchronized boolean isRequestingSearchResource() {
        return requestingSearchResource;
    }

    public static synchronized void setRequestingSearchResource(boolean isRequesting) {
        requestingSearchResource = isRequesting;
    }

    public static synchronized boolean isAuthenticationAlertShown() {
        return isAuthenticationAlertShown;
    }

    public static synchronized void setIsAuthenticationAlertShown(boolean hasShown) {
        isAuthenticationAlertShown = hasShown;
    }

    public static synchronized boolean getJobSummary() {
        return jobSummary;
    }

    public static synchronized void setJobSummary(boolean canJobSummary) {
        jobSummary = canJobSummary;
    }

    public static synchronized boolean isOnBreak() {
        return isOnBreak;
    }

    public static synchronized void setOnBreak(boolean nowOnBreak) {
        isOnBreak = nowOnBreak;
    }

    public static synchronized Timesheet getTimesheet() {
        return mainTimesheet;
    }

    public static synchronized void setTimesheet(Timesheet newTimesheet) {
        mainTimesheet = newTimesheet;
    }

    public static synchronized UserContext getSecondaryUser() {
        return secondaryUser;
    }

    public static synchronized void setSecondaryUser(UserContext newSecondaryUser) {
        secondaryUser = newSecondaryUser;
    }

    public static synchronized Boolean getDidJustLaunchApp() {
        return didJustLaunchApp;
    }

    public static synchronized void setDidJustLaunchApp(Boolean didJustLaunch) {
        didJustLaunchApp = didJustLaunch;
    }

    public static synchronized Boolean getSearchMethod() {
        return SearchMethod;
    }

    public static synchronized void setSearchMethod(Boolean searchMethod) {
        SearchMethod = searchMethod;
    }

    /**
     * Unsynchronized, unlike most accessors here, and returns the live list without copying it.
     */
    public static ArrayList<TeamActionsAdapter.teamMember> getSavedSelectedMembers() {
        return savedSelectedMembers;
    }

    public static void setSavedSelectedMembers(ArrayList<TeamActionsAdapter.teamMember> savedSelectedMembers) {
        SharedInstance.savedSelectedMembers = savedSelectedMembers;
    }

    public static synchronized boolean isDisplayingAlert() {
        return isDisplayingAlert;
    }

    public static void setIsDisplayingAlert(boolean val) {
        isDisplayingAlert = val;
    }

    public static synchronized boolean isChangingTeamTask() {
        return isChangingTeamTask;
    }

    public static synchronized void setIsChangingTeamTask(boolean isChangingTeamTask) {
        SharedInstance.isChangingTeamTask = isChangingTeamTask;
    }

    public static synchronized boolean isChangingAllTeamTask() {
        return isChangingAllTeamTask;
    }

    public static synchronized void setIsChangingAllTeamTask(boolean isChangingAllTeamTask) {
        SharedInstance.isChangingAllTeamTask = isChangingAllTeamTask;
    }

    public static synchronized boolean isNetworkConnectionIssues() {
        return networkConnectionIssues;
    }

    public static synchronized void setNetworkConnectionIssues(boolean networkConnectionIssues) {
        SharedInstance.networkConnectionIssues = networkConnectionIssues;
    }

    public static synchronized boolean isProcessingQueue() {
        return processingQueue;
    }

    public static synchronized void setProcessingQueue(boolean val) {
        SharedInstance.processingQueue = val;
    }

    public static synchronized boolean didAgreeToDisclaimer() {
        return didAgreeToDisclaimer;
    }

    public static synchronized void setDidAgreeToDisclaimer(boolean val) {
        SharedInstance.didAgreeToDisclaimer = val;
    }

    public static synchronized boolean isInBackgroundMode() {
        return inBackgroundMode;
    }

    public static synchronized void setInBackgroundMode(boolean inBackgroundMode) {
        SharedInstance.inBackgroundMode = inBackgroundMode;
    }

    public static synchronized float getDistanceTraveled() {
        return distanceTraveled;
    }

    public static synchronized void setDistanceTraveled(float val) {
        SharedInstance.distanceTraveled = val;
    }

    public static synchronized int getMenuItemSelected() {
        return menuItemSelected;
    }

    public static synchronized void setMenuItemSelected(int menuItemSelected) {
        SharedInstance.menuItemSelected = menuItemSelected;
    }

    /**
     * Instance accessors; each object keeps its own path.
     */
    public synchronized String getDbPath() {
        return dbPath;
    }

    public synchronized void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    public static synchronized String getFont() {
        return SharedInstance.font;
    }

    /**
     * Returns 24 for the exact text "Large" and 20 for anything else; font must be set first,
     * because equals is called on it.
     */
    public static synchronized float getFontFloat() {
        if (SharedInstance.font.equals("Large")) {
            return 24;
        }
        return 20;
    }

    public static synchronized void setFont(String val) {
        SharedInstance.font = val;
    }

    public static synchronized int getMaximumAccuracy() {
        return SharedInstance.maximumAccuracy;
    }

    public static synchronized void setMaximumAccuracy(int val) {
        SharedInstance.maximumAccuracy = val;
    }

    public static synchronized int getAllowedFixAttempts() {
        return SharedInstance.allowedFixAttempts;
    }

    public static synchronized void setAllowedFixAttempts(int val) {
        SharedInstance.allowedFixAttempts = val;
    }

    public static synchronized boolean haveReceivedLBSTable() {
        return haveReceivedLBSTable;
    }

    public static synchronized void setHaveReceivedLBSTable(boolean val) {
        SharedInstance.haveReceivedLBSTable = val;
    }

    public static synchronized boolean isClockedIn() {
        return SharedInstance.isClockedIn;
    }

    public static synchronized void setIsClockedIn(boolean val) {
        SharedInstance.isClockedIn = val;
    }

    /**
     * Reads and writes of the tracking type take GPSLock, so they cannot interleave with
     * isTrackingEnabled.
     */
    public static GPSTrack getTrackingType() {
        synchronized (GPSLock) {
            return SharedInstance.trackingType;
        }
    }

    /**
     * Stores the new tracking type in memory and in the Settings table; for TRACKING_ASK_USER it
     * first posts a notice and opens the tracking settings screen if one can handle the intent.
     */
    public static void setTrackingType(GPSTrack newType) {
        synchronized (GPSLock) {
            Log.v("SharedInstance", "SettingTrackingType - " + newType.intValue());

            if (newType == GPSTrack.TRACKING_ASK_USER) {
                // The message carries the NOTICE and ASKUSERTRACK string resource IDs in arg1 and
                // arg2 for the app's message handler.
                Message msg = Message.obtain();
                msg.what = HandlerAction.SHOW_MESSAGE.intForHandlerAction();
                msg.arg1 = R.string.NOTICE;
                msg.arg2 = R.string.ASKUSERTRACK;
                Almezo.handleServiceConnectorMessage(msg);

                // The screen opens only when resolveActivity finds a handler for the
                // SettingsTrackingType action; any exception from the lookup or launch is ignored
                // and the type is still saved.
                try {
                    Intent setTracking;
                    setTracking = new Intent("SettingsTrackingType");
                    if (setTracking.resolveActivity(mContext.getPackageManager()) != null) {
                        Almezo.currentActivity.startActivity(setTracking);
                    }
                } catch (Exception e) {
                }
            }

            SharedInstance.trackingType = newType;

            // The enum's int value is concatenated into the SQL, and every row of Settings is
            // updated.
            String updTracking = "UPDATE Settings SET trackingType = "
                    + newType.intValue();
            Almezo.getDb().execSQL(updTracking);

            Log.v("SharedInstance", "SettingTrackingType Finished - " + newType.intValue());
        }
    }

    /**
     * Decides whether location tracking may run now: never while the app is disabled, by the
     * user's choice under TRACKING_ASK_USER, and by the day's configured window under
     * TRACKING_BUSINESS_HOURS.
     */
    public static boolean isTrackingEnabled() {
        synchronized (GPSLock) {
            if(!Almezo.isEnabled()){
                Log.v("SharedInstance", "isTrackingEnabled: NO, Almezo disabled");
                return false;
            }
            switch (SharedInstance.trackingType) {
                case TRACKING_ASK_USER:
                    Log.v("SharedInstance", "isTrackingEnabled: " + (trackingEnabledByUser ? "YES" : "NO") + ", tracking " + (trackingEnabledByUser ? "ENABLED" : "DISABLED") + " by user");
                    return trackingEnabledByUser;
                case TRACKING_BUSINESS_HOURS:
                    // Start and end default to one second before and after now; a setting that
                    // fails to parse keeps its default bound.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date startDate = new Date();
                    Date endDate = new Date();
                    Date now = new Date();
                    startDate.setTime(now.getTime() - 1000);
                    endDate.setTime(now.getTime() + 1000);

                    ConfigTableObject config = getConfig();
                    String startDateStr;
                    String endDateStr;
                    // Saturday and Sunday have their own start and end settings, and every other
                    // day uses the Monday-to-Friday pair.
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                    boolean inBusinessHours = false;

                    switch (day) {
                        case Calendar.SATURDAY:
                            startDateStr = config.getSatAutoStart();
                            endDateStr = config.getSatAutoEnd();
                            break;
                        case Calendar.SUNDAY:
                            startDateStr = config.getSunAutoStart();
                            endDateStr = config.getSunAutoEnd();
                            break;
                        default:
                            startDateStr = config.getMonFriAutoStart();
                            endDateStr = config.getMonFriAutoEnd();
                            break;
                    }

                    try {
                        startDate = format.parse(startDateStr);
                        endDate = format.parse(endDateStr);
                    } catch (Exception e) {

                    }

                    // Inside business hours means the start is before now and now is before the
                    // end, as judged by AlmezoDateTime.timeIsBefore.
                    if (AlmezoDateTime.timeIsBefore(startDate, now) && AlmezoDateTime.timeIsBefore(now, endDate)) {
                        inBusinessHours = true;
                    }

                    Log.v("SharedInstance", "isTrackingEnabled: " + (inBusinessHours ? "YES" : "NO") + ". start:" + startDate + " now:" + now + " end:" + endDate);

                    return inBusinessHours;
                // UNKNOWN falls through to TRACKING_NEVER and then to default, so it logs both
                // messages and returns false.
                case UNKNOWN:
                    Log.v("SharedInstance", "isTrackingEnabled: NO, UNKNOWN");
                case TRACKING_NEVER:
                    Log.v("SharedInstance", "isTrackingEnabled: NO, TRACKING_NEVER");
                default:
                    return false;
            }
        }
    }

    /**
     * Replaces the tableVersions row with one row that gives every table the same fixed baseline
     * version, and empties the in-memory map.
     */
    public static synchronized void resetTableVersions() {
        Almezo.getDb().execSQL("DELETE FROM tableVersions");
        Almezo.getDb().execSQL("INSERT INTO tableVersions (GeofenceTable, RuleTable, LBSControlTable, JobTypeTable, TeamMemberTable, OnHoldReasonTable, RejectReasonTable, ConfigTable, ResourceGroupTable, ResourceTable, AttributeTypeTable) VALUES ('2001-01-01 00:00:01', '2001-01-01 00:00:01', '2001-01-01 00:00:01', '2001-01-01 00:00:01', '2001-01-01 00:00:01', '2001-01-01 00:00:01', '2001-01-01 00:00:01', '2001-01-01 00:00:01', '2001-01-01 00:00:01', '2001-01-01 00:00:01', '2001-01-01 00:00:01')");
        if (tableVersions != null && tableVersions.size() > 0) {
            tableVersions.clear();
        }
    }

    /**
     * Stores the choice and saves it in Settings as 1 or 0; it only matters while trackingType is
     * TRACKING_ASK_USER.
     */
    public static void setTrackingEnabledByUser(boolean enabled) {
        synchronized (GPSLock) {
            SharedInstance.trackingEnabledByUser = enabled;

            String updTracking = "UPDATE Settings SET trackingEnabledByUser = "
                    + (enabled ? 1 : 0);
            Almezo.getDb().execSQL(updTracking);
        }
    }

    public static synchronized String getDeviceID() {
        return SharedInstance.deviceID;
    }

    /**
     * Stores the ID and writes it to the settings table through DatabaseManager; String.valueOf
     * turns a null ID into the text "null" in the stored row.
     */
    public static synchronized void setDeviceID(String val) {
        SharedInstance.deviceID = val;
        ArrayList<String> queryArray = new ArrayList<>();
        // quotes are doubled so the value stays inside the SQL literal
        String updateSql = "UPDATE settings SET deviceID = '" + String.valueOf(val).replace("'", "''") + "'";
        queryArray.add(updateSql);
        DatabaseManager dbm = new DatabaseManager();
        dbm.processTransactions(queryArray);
    }

    public static synchronized String getPassword() {
        return SharedInstance.password;
    }

    /**
     * Keeps the password in memory and writes it to the settings table in the same way as
     * setDeviceID.
     */
    public static synchronized void setPassword(String val) {
        SharedInstance.password = val;
        ArrayList<String> queryArray = new ArrayList<>();
        // quotes are doubled so the value stays inside the SQL literal; a cleared password is stored empty
        String updateSql = "UPDATE settings SET password = '" + (val == null ? "" : val).replace("'", "''") + "'";
        queryArray.add(updateSql);
        DatabaseManager dbm = new DatabaseManager();
        dbm.processTransactions(queryArray);
    }

    public static synchronized String getServerVersion() {
        return SharedInstance.serverVersion;
    }

    public static synchronized void setServerVersion(String val) {
        SharedInstance.serverVersion = val;
    }

    public static synchronized String getAppVersion() {
        return SharedInstance.appVersion;
    }

    public static synchronized void setAppVersion(String val) {
        SharedInstance.appVersion = val;
    }

    public static synchronized Bundle getConfiguration() {
        return configuration;
    }

    public static synchronized void setConfiguration(Bundle newConfiguration) {
        SharedInstance.configuration = newConfiguration;
    }

    public static synchronized boolean isAuthenticated() {
        return isAuthenticated;
    }

    public static synchronized void setIsAuthenticated(boolean val) {
        SharedInstance.isAuthenticated = val;
    }

    public static synchronized int getNumberBadFixes() {
        return numberBadFixes;
    }

    public static synchronized void setNumberBadFixes(int numberBadFixes) {
        SharedInstance.numberBadFixes = numberBadFixes;
    }

    public static synchronized int getNumberFailedFixes() {
        return numberFailedFixes;
    }

    public static synchronized void setNumberFailedFixes(int numberFailedFixes) {
        SharedInstance.numberFailedFixes = numberFailedFixes;
    }

    /**
     * Returns a copy, so callers cannot change the stored Date; the setter below keeps the
     * caller's object itself.
     */
    public static Date getLastPositionNotification() {
        synchronized (GPSLock) {
            return lastPositionNotification != null
                    ? new Date(lastPositionNotification.getTime())
                    : null;
        }
    }

    public static void setLastPositionNotification(Date lastPositionNotification) {
        synchronized (GPSLock) {
            SharedInstance.lastPositionNotification = lastPositionNotification;
        }
    }

    /**
     * Returns a copy under GPSLock; null stays null.
     */
    public static Date getLastBreadCrumbCollection() {
        synchronized (GPSLock) {
            return lastBreadCrumbCollection != null
                    ? new Date(lastBreadCrumbCollection.getTime())
                    : null;
        }
    }

    public static void setLastBreadCrumbCollection(Date val) {
        synchronized (GPSLock) {
            lastBreadCrumbCollection = val;
        }
    }

    /**
     * Returns a copy under GPSLock; null stays null.
     */
    public static Date getLastBreadCrumbTime() {
        synchronized (GPSLock) {
            return lastBreadCrumbTime != null
                    ? new Date(lastBreadCrumbTime.getTime())
                    : null;
        }
    }

    public static void setLastBreadCrumbTime(Date val) {
        synchronized (GPSLock) {
            lastBreadCrumbTime = val;
        }
    }

    /**
     * Returns a copy under GPSLock; null stays null.
     */
    public static Date getLastTimerDate() {
        synchronized (GPSLock) {

            return lastTimerDate != null
                    ? new Date(lastTimerDate.getTime())
                    : null;
        }
    }

    public static void setLastTimerDate(Date val) {
        synchronized (GPSLock) {
            lastTimerDate = val;
        }
    }

    public static ActionWaitingObject getActionWaiting() {
        synchronized (ConfigLock) {
            return SharedInstance.actionWaiting;
        }
    }

    public static void setActionWaiting(ActionWaitingObject newActionWaiting) {
        synchronized (ConfigLock) {
            SharedInstance.actionWaiting = newActionWaiting;
        }
    }

    public static Job getCurrentJob() {
        synchronized (JobLock) {
            return SharedInstance.currentJob;
        }
    }

    /**
     * Stores a new Job filled from the given one through initWithJobObject, so later changes to
     * the argument do not reach the shared job.
     */
    public static void setCurrentJob(Job newJob) {
        synchronized (JobLock) {
            SharedInstance.currentJob = new Job();
            SharedInstance.currentJob.initWithJobObject(newJob);
        }
    }

    /**
     * Replaces the current job with a new, unfilled Job.
     */
    public static void resetCurrentJob() {
        synchronized (JobLock) {
            SharedInstance.currentJob = new Job();
        }
    }

    public static ConfigTableObject getConfig() {
        synchronized (ConfigLock) {
            return SharedInstance.config;
        }
    }

    public static void setConfig(ConfigTableObject val) {
        synchronized (ConfigLock) {
            SharedInstance.config = val;
        }
    }

    /**
     * Creates an empty control object on first use, so this never returns null.
     */
    public static LBSControlTableObject getLBSControl() {
        synchronized (LBSLock) {
            if (LBSControl == null) {
                LBSControl = new LBSControlTableObject();
            }
            return LBSControl;
        }
    }

    /**
     * Stores a copy made by the copy constructor, not the caller's object.
     */
    public static void setLBSControl(LBSControlTableObject lbsControl) {
        synchronized (LBSLock) {
            SharedInstance.LBSControl = new LBSControlTableObject(lbsControl);
        }
    }

    public static synchronized MessageObject getCurrentMessage() {
        return SharedInstance.currentMessage;
    }

    /**
     * Stores a copy; resetCurrentMessage instead stores a new empty message.
     */
    public static synchronized void setCurrentMessage(MessageObject messageObject) {
        SharedInstance.currentMessage = new MessageObject(messageObject);
    }

    public static synchronized void resetCurrentMessage() {
        SharedInstance.currentMessage = new MessageObject();
    }

    /**
     * Writes into the current message, which must already exist; init creates it through
     * resetCurrentMessage.
     */
    public static synchronized void setserialNumber(String val) {
        SharedInstance.currentMessage.serialNumber = val;
    }

    public static synchronized ALMEZOObject getALMEZO() {
        return ALMEZO;
    }

    public static synchronized void resetALMEZO() {
        SharedInstance.ALMEZO = new ALMEZOObject();
    }

    /**
     * Swaps in a new empty map and refills it from the database, so each call reads tableVersions
     * again and callers who kept the old map no longer see updates to it.
     */
    public static synchronized HashMap<String, String> getTableVersions() {
        tableVersions = new HashMap<String, String>();
        if (tableVersions.size() <= 0) {
            loadTableVersions();
        }
        return SharedInstance.tableVersions;
    }


    /**
     * Reads versionName and versionCode from the package manager for this app; if the package is
     * not found, both map values stay empty strings. mContext must be set.
     */
    public static synchronized HashMap<String, String> getSoftwareVersion() {
        String sv = "";
        String svc = "";

        PackageManager packageManager = mContext.getPackageManager();

        try {
            PackageInfo pInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

            sv = pInfo.versionName;
            svc = "" + pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("versionName", sv);
        hm.put("versionCode", svc);

        return hm;
    }

    /**
     * Returns the live queue, which may be null before initDB or queueTransactions runs.
     */
    public static synchronized ArrayList<String> getTransactionQueue() {
        return SharedInstance.transactionQueue;
    }

    /**
     * Hands the current queue to the caller and starts a new list when it holds entries; an empty
     * queue is returned as is and stays shared.
     */
    public static synchronized ArrayList<String> resetTransactionQueue() {
        synchronized (TransactionLock) {
            if (SharedInstance.transactionQueue == null) {
                SharedInstance.transactionQueue = new ArrayList<String>();
            }
            ArrayList<String> returnArray = SharedInstance.transactionQueue;
            if (SharedInstance.transactionQueue.size() > 0) {
                SharedInstance.transactionQueue = new ArrayList<String>();
            }
            return returnArray;
        }
    }

    public static synchronized Context getmContext() {
        return mContext;
    }

    public static synchronized void setmContext(Context context) {
        mContext = context;
    }

    public static synchronized Boolean getIsHoneycombOrLater() {
        return isHoneycombOrLater;
    }

    /**
     * Any API level below Honeycomb's code sets false; that level or higher sets true.
     */
    public static synchronized void setIsHoneycombOrLater(int apiLevel) {
        if (apiLevel < android.os.Build.VERSION_CODES.HONEYCOMB) {
            isHoneycombOrLater = false;
        } else {
            isHoneycombOrLater = true;
        }
    }

    public SharedInstance(Context context) {
        setmContext(context);
    }

    /**
     * Restores the disclaimer, authentication and clock-in flags from the first savedState row; a
     * null or 0 value means false, and with no row all three become false.
     */
    public static synchronized void initPositionInformation() {
        String posInfoQuery = "SELECT clockedIn, didAgreeToDisclaimer, lastPositionTime, lastBreadCrumbCollection, lastPositionLatitude, lastPositionLongitude, lastPositionNotification FROM savedState";
        Cursor posInfoCursor = Almezo.getDb().rawQuery(posInfoQuery, null);
        if (posInfoCursor.getCount() > 0 && posInfoCursor.moveToFirst()) {
            if (posInfoCursor.getString(posInfoCursor.getColumnIndex("didAgreeToDisclaimer")) == null) {
                setDidAgreeToDisclaimer(false);
                setIsAuthenticated(false);
            } else {
                // Integer.valueOf throws NumberFormatException for non-numeric text, so the column
                // must hold digits whenever it is non-null.
                if (Integer.valueOf(posInfoCursor.getString(posInfoCursor.getColumnIndex("didAgreeToDisclaimer"))) == 0) {
                    setDidAgreeToDisclaimer(false);
                    setIsAuthenticated(false);
                } else {
                    // Agreeing to the disclaimer also marks the user as authenticated; the two
                    // flags are always set together here.
                    setDidAgreeToDisclaimer(true);
                    setIsAuthenticated(true);
                }
            }
            if (posInfoCursor.getString(posInfoCursor.getColumnIndex("clockedIn")) == null) {
                setIsClockedIn(false);
            } else {
                if (Integer.valueOf(posInfoCursor.getString(posInfoCursor.getColumnIndex("clockedIn"))) == 0) {
                    setIsClockedIn(false);
                } else {
                    setIsClockedIn(true);
                }
            }
        } else {
            setDidAgreeToDisclaimer(false);
            setIsAuthenticated(false);
            setIsClockedIn(false);
        }

        posInfoCursor.close();
    }

    /**
     * Loads tracking, device, password, font and GPS-fix settings from the first settings row;
     * with no row, all of these keep their current values.
     */
    public static synchronized void initSettings() {
        String devId = "0000000000";
        String settingsQuery = "SELECT * FROM settings";
        Cursor settingsCursor = Almezo.getDb().rawQuery(settingsQuery, null);
        Bundle row;
        if (settingsCursor.getCount() > 0) {
            if (settingsCursor.moveToFirst()) {

                SharedInstance.trackingEnabledByUser = settingsCursor.getInt(settingsCursor.getColumnIndex("trackingEnabledByUser")) == 1 ? true : false;
                SharedInstance.trackingType = GPSTrack.actionForInt(settingsCursor.getInt(settingsCursor.getColumnIndex("trackingType")));
                // setDeviceID and setPassword also write their value back to the settings table,
                // so loading saves the same values again.
                setDeviceID(settingsCursor.getString(settingsCursor.getColumnIndex("deviceID")));
                setPassword(settingsCursor.getString(settingsCursor.getColumnIndex("password")));
                setFont(settingsCursor.getString(settingsCursor.getColumnIndex("font")));
                // A stored value below 1 falls back to 100; for example 0 or -5 gives 100, while
                // 30 is kept.
                if (settingsCursor.getInt(settingsCursor.getColumnIndex("maximumAccuracy")) == 0 || settingsCursor.getInt(settingsCursor.getColumnIndex("maximumAccuracy")) < 1) {
                    setMaximumAccuracy(100);
                } else {
                    setMaximumAccuracy(settingsCursor.getInt(settingsCursor.getColumnIndex("maximumAccuracy")));
                }
                // A stored value below 1 falls back to 10 attempts.
                if (settingsCursor.getInt(settingsCursor.getColumnIndex("allowedFixAttempts")) == 0 || settingsCursor.getInt(settingsCursor.getColumnIndex("allowedFixAttempts")) < 1) {
                    setAllowedFixAttempts(10);
                } else {
                    setAllowedFixAttempts(settingsCursor.getInt(settingsCursor.getColumnIndex("allowedFixAttempts")));
                }

                // The configuration bundle holds only uniqueID, set to the devId string declared
                // at the top of this method.
                row = new Bundle();
                row.putString("uniqueID", devId);
                SharedInstance.configuration = row;
            }
        }
        settingsCursor.close();
    }

    /**
     * Builds a new current job filled by initWithLastObject, under JobLock.
     */
    public static void initLastJobObject() {
        synchronized (JobLock) {
            SharedInstance.currentJob = new Job();
            SharedInstance.currentJob.initWithLastObject();
        }
    }

    /**
     * Same rules as the cursor version but reads from a Bundle, where a missing int key gives 0
     * and so the fallbacks of 100 and 10; uniqueID comes from TelephonyManager.getDeviceId, which
     * needs mContext.
     */
    public static synchronized void initSettings(Bundle row) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String devId = telephonyManager.getDeviceId();
        SharedInstance.trackingEnabledByUser = row.getInt("trackingEnabledByUser") == 1 ? true : false;
        SharedInstance.trackingType = GPSTrack.actionForInt(row.getInt("trackingType"));
        setDeviceID(row.getString("deviceID"));
        setPassword(row.getString("password"));
        setFont(row.getString("font"));
        if (row.getInt("maximumAccuracy") == 0 || row.getInt("maximumAccuracy") < 1) {
            setMaximumAccuracy(100);
        } else {
            setMaximumAccuracy(row.getInt("maximumAccuracy"));
        }
        if (row.getInt("allowedFixAttempts") == 0 || row.getInt("allowedFixAttempts") < 1) {
            setAllowedFixAttempts(10);
        } else {
            setAllowedFixAttempts(row.getInt("allowedFixAttempts"));
        }

        // Reuses the parameter variable for the new configuration bundle; the caller's bundle is
        // not changed.
        row = new Bundle();
        row.putString("uniqueID", devId);
        SharedInstance.configuration = row;
    }

    /**
     * Discards any queued transactions by starting a new empty queue.
     */
    public static void initDB() {
        synchronized (TransactionLock) {
            SharedInstance.transactionQueue = new ArrayList<String>();
        }
    }

    /**
     * Resets flags and counters, creates new job, config, message, LBS and ALMEZO objects, and
     * only then loads from the database, because loadConfig fills the config object created here.
     */
    public static synchronized void init() {
        logger = null;
        setLastLogonTimestamp(null);
        setIsClockedIn(false);
        setIsAuthenticated(false);
        setIsChangingTeamTask(false);
        setIsChangingAllTeamTask(false);
        setDistanceTraveled(0f);
        setLastBreadCrumbTime(null);
        setNumberBadFixes(0);
        setNumberFailedFixes(0);
        setNetworkConnectionIssues(false);
        setProcessingQueue(false);
        setActionWaiting(new ActionWaitingObject());
        setMenuItemSelected(-1);
        initLastJobObject();
        setConfig(new ConfigTableObject());
        setLastTimerDate(null);
        resetCurrentMessage();
        setLBSControl(new LBSControlTableObject());
        resetALMEZO();
        // Must stay last, so stored values override the defaults set above.
        loadFromDB();
    }

    /**
     * Copies each table's version from the first tableVersions row it can read into the map; if
     * reading a row throws, it moves to the next one, and it stops after the first success.
     */
    public static synchronized void loadTableVersions() {
        String sql = "SELECT * FROM tableVersions";
        Cursor c = Almezo.getDb().rawQuery(sql, null);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                while (c.isAfterLast() == false) {
                    try {
                        tableVersions.put("GeofenceTable", c.getString(c.getColumnIndex("GeofenceTable")));
                        tableVersions.put("RuleTable", c.getString(c.getColumnIndex("RuleTable")));
                        tableVersions.put("LBSControlTable", c.getString(c.getColumnIndex("LBSControlTable")));
                        tableVersions.put("JobTypeTable", c.getString(c.getColumnIndex("JobTypeTable")));
                        tableVersions.put("TeamMemberTable", c.getString(c.getColumnIndex("TeamMemberTable")));
                        tableVersions.put("OnHoldReasonTable", c.getString(c.getColumnIndex("OnHoldReasonTable")));
                        tableVersions.put("RejectReasonTable", c.getString(c.getColumnIndex("RejectReasonTable")));
                        tableVersions.put("ConfigTable", c.getString(c.getColumnIndex("ConfigTable")));
                        tableVersions.put("ResourceGroupTable", c.getString(c.getColumnIndex("ResourceGroupTable")));
                        tableVersions.put("ResourceTable", c.getString(c.getColumnIndex("ResourceTable")));
                        tableVersions.put("AttributeTypeTable", c.getString(c.getColumnIndex("AttributeTypeTable")));
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        c.moveToNext();
                    }
                }
            }
        }
        c.close();

    }

    /**
     * Replaces the LBS control with one built by the boolean constructor, under LBSLock.
     */
    public static synchronized void loadLBSControl() {

        synchronized (LBSLock) {
            LBSControl = new LBSControlTableObject(true);
        }

    }

    /**
     * Fills the existing config object in place, so config must be non-null, as init ensures.
     */
    public static synchronized void loadConfig() {
        synchronized (ConfigLock) {
            config.loadFromDB();
        }
    }

    /**
     * The order matters only in that initSettings sets tracking and device values before the table
     * versions, LBS control and config are loaded.
     */
    public static synchronized void loadFromDB() {
        initPositionInformation();
        initSettings();
        loadTableVersions();
        loadLBSControl();
        loadConfig();
    }

    /**
     * The read and the write happen under the same class lock, so concurrent calls do not lose
     * distance.
     */
    public static synchronized void addToDistanceTraveled(float val) {
        float curDistance = SharedInstance.distanceTraveled;
        setDistanceTraveled(curDistance + val);
    }

    /**
     * Replaces apostrophes with %44 and NUL characters with <NULL>; null becomes an empty string.
     * decodeString reverses this, so text that already contains %44 decodes to an apostrophe.
     */
    public static synchronized String encodeString(String val) {
        String encode = (val == null) ? "" : val;
        encode = encode.replace("'", "%44").replace("\0", "<NULL>");
        return encode;
    }

    public static synchronized String decodeString(String val) {
        String decode = (val == null) ? "" : val;
        decode = decode.replace("%44", "'").replace("<NULL>", "\0");
        return decode;
    }

    /**
     * Round-trips the text through US-ASCII bytes, so any character outside ASCII comes back as
     * the charset's replacement character '?'.
     */
    public static synchronized String encodeMessage(String val) {
        byte[] newArray = null;

        try {
            newArray = val.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String encodedString = "";
        try {
            encodedString = new String(newArray, "US-ASCII");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return encodedString;
    }

    /**
     * Reads every line, trims it and joins the lines with no separator, so "  <a>\n  <b/>" becomes
     * "<a><b/>"; an IOException ends reading and keeps what was read. The reader is not closed
     * here.
     */
    public static synchronized StringReader collectData(InputStreamReader isr) {
        BufferedReader br = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String aLine = null;
        while (true) {
            try {
                aLine = br.readLine();
                if (aLine != null) {
                    sb.append(aLine.trim());
                }
            } catch (IOException e) {
                aLine = null;
            }
            if (aLine == null) {
                break;
            }
        }
        StringReader sr = new StringReader(sb.toString());
        return sr;
    }

    /**
     * Same reading rules as collectData, but returns the joined text itself.
     */
    public static synchronized String collectDataString(InputStreamReader isr) {
        BufferedReader br = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String aLine = null;
        while (true) {
            try {
                aLine = br.readLine();
                if (aLine != null) {
                    sb.append(aLine.trim());
                }
            } catch (IOException e) {
                aLine = null;
            }
            if (aLine == null) {
                break;
            }
        }

        return sb.toString();
    }

    public static synchronized String checkStringValue(String val) {
        if (val == null) {
            return "";
        } else {
            return val;
        }
    }

    /**
     * Null or empty gives 0; any other text must be a valid long, or Long.parseLong throws
     * NumberFormatException.
     */
    public static synchronized long checkLongValue(String val) {
        if (val == null || val.equals("")) {
            return 0;
        } else {
            return Long.parseLong(val);
        }
    }

    /**
     * Null or empty gives 0; other text must be a valid int, or parseInt throws.
     */
    public static synchronized int checkIntValue(String val) {

        if (val == null || val.equals("")) {
            return 0;
        } else {
            return Integer.parseInt(val);
        }
    }

    /**
     * Null or empty gives 0; other text must parse as a float, or Float.valueOf throws.
     */
    public static synchronized float checkFloatValue(String val) {
        if (val == null || val.equals("")) {
            return 0f;
        }
        return Float.valueOf(val);
    }

    /**
     * Only null, empty or exactly "false" give false; "0", "no" or "FALSE" all give true.
     */
    public static synchronized boolean checkBoolValue(String val) {
        if (val == null || val.equals("") || val.equals("false")) {
            return false;
        }

        return true;
    }

    /**
     * Text with a decimal point is parsed as is; text without one is read as a fixed-point value
     * with seven implied decimals.
     */
    public static synchronized float checkGeoValue(String val) {
        String right;
        String left;
        String geo;
        float floatValue = 0;

        if (val == null || val.equals("")) {
            return 0;
        } else {
            // Parsing the raw text first makes non-numeric input throw before any digit handling.
            floatValue = Float.valueOf(val);
            if (!val.contains(".")) {
                // "-1234567890" becomes digits "1234567890", split into "123" and "4567890",
                // giving -123.456789; "12345" is padded to "0012345" and gives 0.0012345. A float
                // keeps only about seven significant digits.
                String digits = val.replace("-", "");
                while (digits.length() < 7) {
                    digits = "0" + digits;
                }
                right = digits.substring(digits.length() - 7);
                left = digits.substring(0, digits.length() - 7);
                geo = (val.startsWith("-") ? "-" : "") + left + "." + right;
                floatValue = checkFloatValue(geo);
            }

            return floatValue;
        }
    }

    /**
     * Appends all the given statements in order under TransactionLock, creating the queue if it is
     * null; val must not be null.
     */
    public static synchronized void queueTransactions(ArrayList<String> val) {
        synchronized (TransactionLock) {
            if (transactionQueue == null) {
                transactionQueue = new ArrayList<String>();
            }

            int numNew = val.size();
            for (int i = 0; i < numNew; i++) {
                transactionQueue.add(val.get(i));
            }
        }
    }

    /**
     * Parses on a new thread and returns at once; a parse exception is only printed, and the
     * caller is not told whether the table was stored.
     */
    public static synchronized void parseResourceTable(final String tableXML) {
        final ResourceTableObject obj = new ResourceTableObject();

        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXml(tableXML);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public static synchronized void parseResourceGroupTable(final String tableXML) {
        final ResourceGroupTableObject obj = new ResourceGroupTableObject();

        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXml(tableXML);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public static synchronized void parseRejectReasonTable(final String tableXML) {
        final RejectReasonTableObject obj = new RejectReasonTableObject();

        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXML(tableXML);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public static synchronized void parseAttributeTable(final String tableXML) {
        final AttributeTypeTableObject obj = new AttributeTypeTableObject();
        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXml(tableXML);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Unlike the other parse methods, this one parses on the caller's thread under LBSLock and
     * replaces the LBS control directly.
     */
    public static void parseLBSControlTable(final String tableXML) {
        synchronized (LBSLock) {
            LBSControl = new LBSControlTableObject(tableXML);
        }
    }

    public static synchronized void parseJobTypeTable(final String tableXML) {
        final JobTypeTableObject obj = new JobTypeTableObject();
        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXML(tableXML);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Parses the config on a new thread, replaces the shared config and notifies the background
     * service; when the server base URL changes it also resets the table versions and queues a
     * logon.
     */
    public static synchronized void parseConfigTable(final String tableXML) {

        // The old URL is read before the thread starts, so the comparison is with the server in
        // use when the call was made.
        final String oldServerURL = Server.getServerBaseUrl();

        final ConfigTableObject obj = new ConfigTableObject();

        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXML(tableXML);

                    String newServerURL = Server.getServerBaseUrl(obj);

                    // Only a change between two non-null URLs counts; if either is null, the
                    // config is just replaced.
                    if (oldServerURL != null && newServerURL != null && !oldServerURL.equals(newServerURL)) {
                        //server changed: wait 5 seconds, then reset table versions and queue a new logon
                        sleep(5000);
                        resetTableVersions();
                        setConfig(obj);
                        Almezo.queueLogon();
                        Almezo.sendServiceMessage(BackgroundService.MSG_TABLE_UPDATED, TableObject.CONFIG.intValue());
                    } else {
                        setConfig(obj);
                        Almezo.sendServiceMessage(BackgroundService.MSG_TABLE_UPDATED, TableObject.CONFIG.intValue());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Parses on a new thread and then sends MSG_TABLE_UPDATED with the CONFIG table value.
     */
    public static synchronized void parseGeofenceTable(final String tableXML) {

        final GeofenceTableObject obj = new GeofenceTableObject();

        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXML(tableXML);
                    Almezo.sendServiceMessage(BackgroundService.MSG_TABLE_UPDATED, TableObject.CONFIG.intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public static synchronized void parseRuleTable(final String tableXML) {

        final RuleTableObject obj = new RuleTableObject();

        Thread thread = new Thread() {
            public void run() {
                try {
                    // Parsing holds RuleLock; the update message is sent after the lock is
                    // released.
                    synchronized (RuleLock) {
                        obj.parseXML(tableXML);
                    }

                    Almezo.sendServiceMessage(BackgroundService.MSG_TABLE_UPDATED, TableObject.CONFIG.intValue());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public static synchronized void parseOnHoldReasonTable(final String tableXML) {
        final OnHoldReasonTableObject obj = new OnHoldReasonTableObject();

        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXML(tableXML);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public static synchronized void parseTeamTable(final String tableXML) {
        final TeamMemberTableObject obj = new TeamMemberTableObject();

        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXML(tableXML);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public static synchronized void parseNewJobTable(final String tableXML) {
        final JobTableObject obj = new JobTableObject();

        Thread thread = new Thread() {
            public void run() {
                try {
                    obj.parseXml(tableXML);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Starts a bread-crumb run on a new thread only when the LBS table has arrived and
     * isTrackingEnabled allows tracking now.
     */
    public static synchronized void forceBreadCrumbCollection() {
        if (haveReceivedLBSTable() && isTrackingEnabled()) {
            new Thread(new BreadCrumbProcessor()).start();
        }
    }

    /**
     * Wraps the single value as the extraInfo entry and uses the map version.
     */
    public static synchronized String calculateTriggerID(String LBSType, String extraInfo) {
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("extraInfo", extraInfo);
        return calculateTriggerID(LBSType, hm);
    }

    /**
     * Picks the ID to send with a location update: job updates use the current job's ID, on-hold
     * and resume use the job ID plus the break ID, and other types use the map's entries.
     * Attachment always takes extraInfo when given.
     */
    public static synchronized String calculateTriggerID(String LBSType, HashMap<String, String> hm) {

        String triggerID = null;
        Job currentJob;

        String extraInfo = hm.get("extraInfo");
        if (extraInfo != null) {
            triggerID = extraInfo;
        }

        // For these job update types, the ID is the current job's external ID, else its response
        // ID, else its local ID.
        if (LBSType.equals("LBSUpdateReceive")
                || LBSType.equals("LBSUpdateEnroute")
                || LBSType.equals("LBSUpdateCreate")
                || LBSType.equals("LBSUpdateReject")
                || LBSType.equals("LBSUpdateRecall")
                || LBSType.equals("LBSUpdateCancel")
                || LBSType.equals("LBSUpdateAccept")
                || LBSType.equals("LBSUpdateComplete")
                || LBSType.equals("LBSUpdateStart")) {
            currentJob = SharedInstance.getCurrentJob();
            getDeviceID();

            if (currentJob.getJobExternalID() != null) {
                triggerID = currentJob.getJobExternalID();
            } else {
                if (currentJob.getJobResponseID() != null) {
                    triggerID = currentJob.getJobResponseID();
                } else {
                    triggerID = currentJob.getId();
                }
            }

            // The job received, recalled or completed is not (or no longer) the current job, so
            // the request names it.
            if (extraInfo != null && (LBSType.equals("LBSUpdateComplete") || LBSType.equals("LBSUpdateReceive")
                    || LBSType.equals("LBSUpdateRecall"))) {
                triggerID = extraInfo;
            }

        } else if (LBSType.equals("LBSUpdateOnHold") || LBSType.equals("LBSUpdateResume")) {
            // For on-hold and resume, external ID "J42" with break ID "B7" gives "J42,B7"; with no
            // job ID the result starts with the comma.
            triggerID = "";
            if (SharedInstance.currentJob.getJobExternalID() != null) {
                triggerID = SharedInstance.currentJob.getJobExternalID();
            } else if (SharedInstance.currentJob.getId() != null) {
                triggerID = SharedInstance.currentJob.getId();
            }

            if (SharedInstance.currentJob.getBreakID() != null) {
                triggerID = triggerID + "," + SharedInstance.currentJob.getBreakID();
            }
        } else {
            // Other types keep a given extraInfo; without it, team clock-in uses the map's
            // externalID, which may be null, and the rest use the map's triggerID or an empty
            // string.
            if (extraInfo == null && LBSType.equals("LBSUpdateTeamClockIn")) {
                triggerID = hm.get("externalID");
            } else if (extraInfo == null) {
                if (hm.get("triggerID") == null) {
                    triggerID = "";
                } else {
                    triggerID = hm.get("triggerID");
                }
            }
        }

        if ((extraInfo != null) && (LBSType != null) && (LBSType.equals("Attachment"))) {
            triggerID = "" + extraInfo;
        }

        return triggerID;
    }

    /**
     * Appends one timestamped line to the debug log, moving a log over 6 MiB (6,291,456 bytes) to
     * the archive file first; the block locks on the log file object.
     */
    public static void appendLog(String source, String entry) {
        synchronized (logFile) {
            try {
                if (logFile.exists() && logFile.length() > (1024 * 1024 * 6)) {
                    // Only one archive is kept, so the previous archive is deleted before the
                    // rename.
                    File logFileArchive = new File(Environment.getExternalStorageDirectory().getPath() + "/econzlog/EService/debug-archive.log");
                    if (logFileArchive.exists()) {
                        logFileArchive.delete();
                    }
                    logFile.renameTo(logFileArchive);
                    logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/econzlog/EService/debug.log");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If rotation throws, this entry is dropped instead of being written.
                return;
            }

            if (!logFile.exists()) {
                try {
                    // Creates the log directory and file on first use; a failure is printed, and
                    // the write below is still tried.
                    if (!logFile.getParentFile().exists()) {
                        logFile.getParentFile().mkdirs();
                    }
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                String s = logFmt.format(new Date()) + " - " + source + ": " + entry;
                // Opens in append mode and closes after each line, so every entry is written out
                // before the method returns.
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(s);
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static final int NOTSENT = 0;
    public static final int SENT = 1;
    public static final int FAILED = 2;
    public static final int REST = -1;

    //For TimeSync
    public static long timeSyncRequestReceived = -1;
    /**
     * These time-sync values are public, unsynchronized static fields, unlike most state here,
     * which goes through synchronized accessors.
     */
    public static long timeSyncDeviceSysMilliStamp = -1;
    public static long timeSyncServerTimeVal = -1;
    public static long timeSyncRequestMade = -1;
    public static String timeSyncRequestId = "";
    public static boolean timeSyncThenLogon = false;
}
