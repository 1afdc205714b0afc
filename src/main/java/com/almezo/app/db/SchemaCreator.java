/*
 * Builds the app's SQLite schema on an empty database and then seeds the single rows that the rest
 * of the app only updates. The only state is the SQLiteDatabase passed to the constructor.
 * createListTable must run before insertInitialValues, because the inserts write into the tables
 * it creates. Each method wraps its statements in its own transaction, so each one either applies
 * fully or leaves the database as it was. The CREATE statements have no IF NOT EXISTS, and no
 * table has a unique key, so both methods expect an empty database and should run once. A repeated
 * createListTable fails and rolls back; a repeated insertInitialValues adds a second row to each
 * table.
 */
package com.almezo.app.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Builds a new database: the tables as onUpgrade leaves them at version 8, and the single rows
 * the app expects to find. ProductVersion is set to 8, so the upgrade steps run on it find
 * nothing to do.
 */
public class SchemaCreator {

    /**
     * One timestamp-shaped text value, in "yyyy-MM-dd HH:mm:ss" form, written into all eleven
     * columns of the tableVersions row. Changing it changes the starting version of every table at
     * once.
     */
    private static final String INITIAL_TABLE_VERSION = "2001-01-01 00:00:01";

    /**
     * The statements run in array order, but no table references another, so the order only
     * affects readability. SQLite maps these declared types to affinities: nvarchar becomes TEXT,
     * float becomes REAL and integer becomes INTEGER. An "integer primary key" column becomes the
     * rowid, and autoincrement also stops the ids of deleted rows from being reused. The defaults
     * in ConfigTable and LBSControlTable fill any column an INSERT leaves out. For example,
     * updateSignoff becomes 1, while preventMultipleStartedJobs has no default and becomes NULL. A
     * column renamed here must also be renamed in insertInitialValues, whose INSERTs name their
     * columns.
     */
    private static final String[] TABLES = {
            "CREATE TABLE ProductVersion (version integer)",
            "CREATE TABLE settings (deviceID nvarchar, password nvarchar, font nvarchar, disclaimer nvarchar, didAgreeToDisclaimer integer, maximumAccuracy integer, allowedFixAttempts integer, trackingType integer, trackingEnabledByUser integer, administrator nvarchar, cannedNotesGroupResourceID nvarchar, jobList integer, purgeJobsInterval nvarchar)",
            "CREATE TABLE SavedState (saveStateTime nvarchar, active integer, onBreak integer, jobID nvarchar, taskID nvarchar, jobNotes nvarchar, jobResponseID nvarchar, jobExternalID nvarchar, breakID nvarchar, breakNotes nvarchar, jobStartTime nvarchar, breakStartTime nvarchar, breakTotalTime integer, byRuleID nvarchar, timeStamp nvarchar, lastPositionTime nvarchar, lastPositionLatitude nvarchar, lastPositionLongitude nvarchar, lastBreadCrumbCollection nvarchar, lastPositionNotification nvarchar, didAgreeToDisclaimer integer, stationaryFor float, stationaryStartTime nvarchar, distanceTraveled float, breakLastEndTime nvarchar, clockedIn integer)",
            "CREATE TABLE tableVersions (GeofenceTable nvarchar, RuleTable nvarchar, LBSControlTable nvarchar, JobTypeTable nvarchar, TeamMemberTable nvarchar, OnHoldReasonTable nvarchar, RejectReasonTable nvarchar, ConfigTable nvarchar, ResourceGroupTable nvarchar, ResourceTable nvarchar, AttributeTypeTable nvarchar)",
            "CREATE TABLE ConfigTable (host nvarchar, port nvarchar, dataTimeOut integer, callTimeout integer, ackTimeout integer, pollsecs integer, jobTimeout integer, maxmsgsize integer, canReassign integer, forceLogin integer, autoLogoutTime integer, commentRequired integer, warnLowDiskBytes integer, warnCriticalDiskBytes integer, allowJobAccept integer, allowJobReject integer, allowJobEnroute integer, allowJobStart integer, allowJobOnHold integer, allowJobPresignoff integer, allowJobComplete integer, retryPeriod1 integer, retryPeriod2 integer, retryPeriod3 integer, retryCount1 integer, retryCount2 integer, retryCount3 integer, clockInLock integer, allowDirectionRequest integer, allowCustomTask integer, logonPeriodMinutes integer, newJobAlertSecs integer, maxLogFileSizeBytes integer, monFriAutoStart nvarchar, monFriAutoEnd nvarchar, satAutoStart nvarchar, satAutoEnd nvarchar, sunAutoStart nvarchar, sunAutoEnd nvarchar, securityConfCode nvarchar default '', securityConfCodeReq integer default 0, securityConfFreq integer default 0, securityConfResponseTime integer default 0, maxContinuousMinutes integer default 0, maxMinutesPerWeek integer default 0, maxMinutesWarningMinutes integer default 0, enableTimesheetSignoff integer default 0, preventMultipleStartedJobs integer)",
            "CREATE TABLE LBSControlTable (pdeHost nvarchar, pdePort nvarchar, optimisation nvarchar, mode nvarchar, timerPeriodSec integer, requiredAccuracy integer, qualityOfService integer, maxLogFileSize integer, timeoutSec integer, numberOfFixes integer, intervalSec integer, shutdownSec integer, expectTimeToFixSec integer, minAgeSecsBeforeNewFix integer, maxAgeSecsForLastKnownGood integer, trackMinDist integer, trackMaxDist integer, trackMinTimeSec integer, trackMaxTimeSec integer, trackMinSendTimeSec integer, trackMaxDirectionChangeDegrees integer, trackMinSpeedForDirectionChange integer, maxHorizontalUncertainty float, hysteresisMetres float, minSpeed integer, frequentFixFenceDistMetres float, frequentTimerPeriodSec integer, maxMinsNotRunning integer, updateCreate integer, updateReceive integer, updateReject integer, updateRecall integer, updateCancel integer, updateAccept integer, updateEnroute integer, updateStart integer, updateOnHold integer, updateResume integer, updatePresignoff integer, updateComplete integer, updateRequest integer, updateTeamClockIn integer, updateTeamOnHold integer, updateTimer integer, updateMissed integer, updateConnectFailed integer, updateCommsFailed integer, updateAddPart integer, updateAddNote integer, updatePayment integer, updateAttribute integer, updateAppStart integer, updateAppEnd integer, updateRule integer, updateRuleEnd integer, allowUserEdit integer, getFixIfNoTimeLeft integer, sendAsBatch integer, updateSignoff integer default 1)",
            "CREATE TABLE GeofenceTable (oID nvarchar, geoType nvarchar, radiusMetres float)",
            "CREATE TABLE GeofencePointsTable (geoID nvarchar, lat float, long float)",
            "CREATE TABLE GeofenceRulesTable (geoID nvarchar, oID nvarchar, timeStateChanged nvarchar)",
            "CREATE TABLE GeofenceState (geoID nvarchar, hasFired integer, withinFence integer, fireTime nvarchar, timeStateChanged nvarchar)",
            "CREATE TABLE RuleTable (oID nvarchar, trigger nvarchar, ruleNot integer, minSecs integer, maxSpeed integer)",
            "CREATE TABLE RuleOutcomeTable (oPK integer primary key, oID nvarchar, outcomeType nvarchar, additionalData nvarchar, additionalData2 nvarchar, periodSecs integer)",
            "CREATE TABLE RuleRosterTable (oPK integer primary key, oID nvarchar, startTimeOfDayMins integer, durationMins integer, daysOfWeek nvarchar, startDateTime nvarchar, endDateTime nvarchar)",
            "CREATE TABLE JobTypeTable (jobTypeID nvarchar, description nvarchar, startDateTime nvarchar, endDateTime nvarchar, commentRequired integer, resourceGroupIDs nvarchar, jtrgRules nvarchar, jtrgQuantities nvarchar, allowJobAccept integer, allowJobReject integer, allowJobEnroute integer, allowJobStart integer, allowJobOnHold integer, allowJobPresignoff integer, allowJobComplete integer)",
            "CREATE TABLE JobTypeAttributeTable (jobID nvarchar, typeID nvarchar, typeValue nvarchar, required integer, minimum float, maximum float)",
            "CREATE TABLE JobTypeGeofenceTable (oID nvarchar, geoType nvarchar, radiusMetres float, jobTypeID nvarchar)",
            "CREATE TABLE JobTypeGeofencePointsTable (oPK integer primary key, geoID nvarchar, lat float, long float)",
            "CREATE TABLE JobTypeGeofenceRulesTable (oPK integer primary key, geoID nvarchar, oID nvarchar)",
            "CREATE TABLE JobJTLTable (jtlID nvarchar, description nvarchar, startDateTime nvarchar, endDateTime nvarchar)",
            "CREATE TABLE JobJTLETable (jtlID nvarchar, jtleID nvarchar, isList integer)",
            "CREATE TABLE JobJTLGeofenceTable (oID nvarchar, geoType nvarchar, radiusMetres float)",
            "CREATE TABLE JobJTLGeofencePointsTable (geoID nvarchar, lat float, long float)",
            "CREATE TABLE JobJTLGeofenceRulesTable (geoID nvarchar, oID nvarchar)",
            "CREATE TABLE TeamMemberTable (deviceID nvarchar, memberName nvarchar)",
            "CREATE TABLE TeamMemberStatus (deviceID nvarchar, memberName nvarchar, status nvarchar, timeStamp nvarchar, jobID nvarchar, jobDesc nvarchar, breakID nvarchar)",
            "CREATE TABLE OnHoldReasonTable (reasonID nvarchar, description nvarchar, orderIndex integer)",
            "CREATE TABLE RejectReasonTable (reasonID nvarchar, description nvarchar, orderIndex integer)",
            "CREATE TABLE ResourceGroupTable (resourceID nvarchar, description nvarchar)",
            "CREATE TABLE ResourceTable (resourceID nvarchar, groupID nvarchar, description nvarchar, chargeOutRate float, taxRate float, orderIndex integer)",
            "CREATE TABLE CannedNotes (chargeOutRate float, groupID nvarchar, orderIndex integer, resourceID nvarchar, rtDescription nvarchar, taxRate float)",
            "CREATE TABLE AttributeTypeTable (typeID nvarchar, typeValue nvarchar, required integer, typeType nvarchar, minimum float, maximum float)",
            "CREATE TABLE AttributeValueTable (typeID nvarchar, typeValue nvarchar)",
            "CREATE TABLE AttributeTable (typeID nvarchar, attributeName nvarchar, attributeValue nvarchar, orderIndex integer)",
            "CREATE TABLE JobAttributesTable (jobID nvarchar, attributeID nvarchar, attributeValue nvarchar)",
            "CREATE TABLE JobTable (jobPK integer primary key autoincrement, jobID nvarchar, alertEnd integer, alertStart integer, allowCommitChange integer, attachment nvarchar, commitmentEnd nvarchar, commitmentStart nvarchar, customerPK nvarchar, customerReference nvarchar, externalAlternateID nvarchar, externalArea nvarchar, externalID nvarchar, jobCost float, jobDetailsTitle nvarchar, jobNotes nvarchar, jobResource nvarchar, jobResourceQty float, jobStatus integer, jobType nvarchar, jobTypeID nvarchar, priority integer, receivedTimestamp nvarchar, signatureRequired integer, warnEarlyCommitStart integer, warnMinutesBeforeCommitEnd integer, warnMinutesBeforeCommitStart integer, whenBecameOldJob nvarchar, statusChangedTimestamp nvarchar)",
            "CREATE TABLE CustomerTable (ctDescription nvarchar, customerName nvarchar, pk nvarchar, customerType nvarchar)",
            "CREATE TABLE CustomerAttributeTable (customerID nvarchar, attribName nvarchar, orderIndex integer, required integer, typeID nvarchar, attribValue nvarchar)",
            "CREATE TABLE JobContactTable (homeNumber nvarchar, jctDescription nvarchar, jobID nvarchar, mobileNumber nvarchar, contactName nvarchar, pagerNumber nvarchar, phoneNumber nvarchar, contactType nvarchar, workNumber nvarchar)",
            "CREATE TABLE JobLocationTable (accessPoint nvarchar, address1 nvarchar, address2 nvarchar, address3 nvarchar, address4 nvarchar, coordinate nvarchar, jltDescription nvarchar, jobID nvarchar, locationName nvarchar, navigationHint nvarchar, postCode nvarchar, locationType nvarchar)",
            "CREATE TABLE JobAttributeTable (jobID nvarchar, attributeName nvarchar, orderIndex integer, required integer, typeID nvarchar, attributeValue nvarchar)",
            "CREATE TABLE JobAttributeValues (jobID nvarchar, attributeName nvarchar, attributeValue nvarchar)",
            "CREATE TABLE JobGeofenceTable (geoPK integer primary key autoincrement, geoID nvarchar, jobID nvarchar, radiusMetres float, geofenceType nvarchar)",
            "CREATE TABLE JobGeofencePointsTable (geoLat float, geoLong float, geoFK integer, jobID nvarchar)",
            "CREATE TABLE JobGeofenceRulesTable (geoFK integer, jobID nvarchar, oid nvarchar)",
            "CREATE TABLE JobNoteTable (jobID nvarchar, note nvarchar, timestamp nvarchar)",
            "CREATE TABLE JobResourceTable (jobID nvarchar, quantity float, resourceID nvarchar, description nvarchar, chargeOutRate float, taxRate float, groupID nvarchar)",
            "CREATE TABLE JobPaymentTable (jobID nvarchar, paymentAmount float, paymentType nvarchar)",
            "CREATE TABLE VoiceNoteLookup (jobID nvarchar, timestamp nvarchar, voiceNoteName nvarchar, voiceNotePath nvarchar)",
            "CREATE TABLE history (historyPK integer primary key, historyType integer, timeStamp nvarchar, historyMessage nvarchar, externalID nvarchar)",
            "CREATE TABLE MessageQueue (messagePK integer primary key autoincrement, sendStatus integer, message nvarchar, destination integer, retryNumber integer, retryPeriod integer, sendTime nvarchar, serialNumber nvarchar, failureReason nvarchar, timeStamp nvarchar)",
            "CREATE TABLE MessageHistory (messagePK integer primary key autoincrement, message nvarchar, timestamp nvarchar, messageID nvarchar)",
            "CREATE TABLE breadCrumbs (crumbPK integer primary key autoincrement, latitude float, longitude float, speed integer, direction float, horizontalUncertainty float, verticalUncertainty float, timestamp nvarchar, distance float)",
            "CREATE TABLE AlertQueue (ruleID nvarchar, message nvarchar, hasShown integer)",
            "CREATE TABLE ExternalIDs (externalID nvarchar, externalType nvarchar, externalNotes nvarchar, altID1 nvarchar)",
    };

    /**
     * Owned by the caller: this class never opens or closes it. Every statement in both methods
     * runs on it.
     */
    private final SQLiteDatabase db;

    /**
     * Only stores the database; nothing touches the schema until one of the two methods is called.
     */
    public SchemaCreator(SQLiteDatabase db) {
        // The reference is kept as given, so both methods act on whatever state the caller's
        // database is in at call time.
        this.db = db;
    }

    /**
     * All tables are created in one transaction, so a failure leaves none of them behind.
     */
    public void createListTable() {
        // If the caller already has a transaction open on this database, this one nests inside it,
        // and a failure here also makes the outer transaction roll back.
        db.beginTransaction();
        // An execSQL failure throws out of the loop before setTransactionSuccessful runs, so
        // endTransaction rolls back every table already created in this call.
        try {
            // Each statement is a plain CREATE TABLE, so an existing table with the same name
            // makes execSQL throw and aborts the whole batch.
            for (String sql : TABLES) {
                // execSQL takes no bind arguments here because the statements are fixed text with
                // no placeholders.
                db.execSQL(sql);
            }
            // Marks the batch for commit; it must be the last step inside the try block, or a
            // later failure would still commit.
            db.setTransactionSuccessful();
        } finally {
            // Commits if setTransactionSuccessful was reached and rolls back otherwise. Because it
            // sits in finally, the transaction is closed on both paths.
            db.endTransaction();
        }
    }

    /**
     * The rows below are only ever updated (never inserted) by the rest of the app, so they must
     * exist from the start. Text the app calls equals on is stored as '' or '(null)', not NULL.
     */
    public void insertInitialValues() {
        // Five rows are inserted in this order: ProductVersion, settings, SavedState,
        // tableVersions and ConfigTable. Columns an INSERT does not name take their table default
        // or NULL. So settings gets NULL administrator and cannedNotesGroupResourceID, and
        // ConfigTable gets the declared defaults for its security and time-limit columns.
        db.beginTransaction();
        // A failure in any one INSERT skips setTransactionSuccessful, so none of the five rows is
        // kept.
        try {
            // The Integer 8 is bound to the placeholder, so the row holds the integer 8, not text.
            db.execSQL("INSERT INTO ProductVersion (version) VALUES (?)", new Object[]{8});

            // maximumAccuracy and allowedFixAttempts stay 0, which makes initSettings use its
            // defaults (100 and 10).
            db.execSQL("INSERT INTO settings (deviceID, password, font, disclaimer, didAgreeToDisclaimer, maximumAccuracy, allowedFixAttempts, trackingType, trackingEnabledByUser, jobList, purgeJobsInterval) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{"", "", "Default", "", 0, 0, 0, 1, 0, 1, "1 Week"});

            // '(null)' is what Job.initWithLastObject and RuleHandler read as "no value".
            String none = "(null)";
            // All three parts line up position by position: 26 columns, 26 placeholders and 26
            // values. Integer and float columns such as active, breakTotalTime, stationaryFor and
            // clockedIn get 0, and every text column gets '(null)'. For example, the 13th value,
            // 0, goes into breakTotalTime, and the 14th, '(null)', into byRuleID. Adding a column
            // means adding it to all three lists at the same position.
            db.execSQL("INSERT INTO SavedState (saveStateTime, active, onBreak, jobID, taskID, jobNotes, jobResponseID, jobExternalID, breakID, breakNotes, jobStartTime, breakStartTime, breakTotalTime, byRuleID, timeStamp, lastPositionTime, lastPositionLatitude, lastPositionLongitude, lastBreadCrumbCollection, lastPositionNotification, didAgreeToDisclaimer, stationaryFor, stationaryStartTime, distanceTraveled, breakLastEndTime, clockedIn) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{none, 0, 0, none, none, none, none, none, none, none, none, none, 0, none, none, none, none, none, none, none, 0, 0, none, 0, none, 0});

            // The oldest version makes the server send every table on first logon.
            String v = INITIAL_TABLE_VERSION;
            // Eleven columns receive the same value v, one per table name listed in the
            // tableVersions definition.
            db.execSQL("INSERT INTO tableVersions (GeofenceTable, RuleTable, LBSControlTable, JobTypeTable, TeamMemberTable, OnHoldReasonTable, RejectReasonTable, ConfigTable, ResourceGroupTable, ResourceTable, AttributeTypeTable) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{v, v, v, v, v, v, v, v, v, v, v});

            // Same values as a new ConfigTableObject holds. An empty host keeps the built-in
            // server address.
            db.execSQL("INSERT INTO ConfigTable (host, port, dataTimeOut, callTimeout, ackTimeout, pollsecs, jobTimeout, maxmsgsize, canReassign, forceLogin, autoLogoutTime, commentRequired, warnLowDiskBytes, warnCriticalDiskBytes, allowJobAccept, allowJobReject, allowJobEnroute, allowJobStart, allowJobOnHold, allowJobPresignoff, allowJobComplete, retryPeriod1, retryPeriod2, retryPeriod3, retryCount1, retryCount2, retryCount3, clockInLock, allowDirectionRequest, allowCustomTask, logonPeriodMinutes, newJobAlertSecs, maxLogFileSizeBytes, monFriAutoStart, monFriAutoEnd, satAutoStart, satAutoEnd, sunAutoStart, sunAutoEnd) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{"", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "", "", "", "", ""});

            // Reached only after all five INSERTs succeed, so the database ends up with either all
            // the starting rows or none.
            db.setTransactionSuccessful();
        } finally {
            // As in createListTable, this commits or rolls back depending on whether the line
            // above was reached.
            db.endTransaction();
        }
    }
}
