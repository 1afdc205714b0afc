/*
 * Manages one shared SQLite connection to the eservice.db file and migrates its schema and stored
 * data from one version to the next. getInstance builds a single helper and opens the file
 * directly in read-write mode. If that gives no handle, it lets SQLiteOpenHelper create the file
 * and then opens it again. The handle lives in a static field that getDatabase returns and close
 * releases. Tables are built through createTables and SchemaCreator, while onUpgrade walks from
 * oldVersion to newVersion one step at a time, altering tables, rewriting stored dates as
 * yyyy-MM-dd HH:mm:ss text and recording each step reached in ProductVersion.
 */
package com.almezo.app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.almezo.app.Almezo;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/*
 * Database helper class.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Context given to the constructor; openDataBase reads its application data directory to build
     * the file path, and getMyContext returns it unchanged.
     */
    private final Context myContext;
    /**
     * Handle shared by every caller through getDatabase. It is static, so it outlives any one
     * helper instance and stays set until close clears it; each successful openDataBase call
     * overwrites it.
     */
    private static SQLiteDatabase myDataBase = null;
    /**
     * The single helper returned by getInstance; close resets it to null, so the next getInstance
     * call builds a fresh helper and opens the file again.
     */
    private static DatabaseHelper databaseHelper = null;


    /**
     * Registers the file name eservice.db with version 1 and the default cursor factory.
     * SQLiteOpenHelper compares that version with the one stored in the file when
     * getWritableDatabase runs, and that comparison decides whether onCreate or onUpgrade is
     * called.
     */
    DatabaseHelper(Context context) {
        super(context, "eservice.db", null, 1);
        this.myContext = context;
    }

    /**
     * Returns the shared helper and creates it on first use. Only the first call, or the first
     * call after close, does the opening work; later calls return the same object whatever context
     * they pass.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context);
            // First attempt opens an existing file directly. If the file does not exist yet,
            // SQLiteDatabase.openDatabase without the create flag throws; openDataBase prints and
            // swallows that, and myDataBase stays null.
            databaseHelper.openDataBase();

            // Reached when the direct open gave nothing, for example when the file does not exist
            // yet. getWritableDatabase creates the file through SQLiteOpenHelper, which calls the
            // empty onCreate, so the file then exists but holds no tables.
            if (myDataBase == null) {
                try {
                    // Exceptions from getWritableDatabase are printed and swallowed, so myDataBase
                    // can still be null when the second open attempt runs.
                    myDataBase = databaseHelper.getWritableDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Opens the now existing file a second time. On success myDataBase is replaced by
                // this separate read-write connection, while the connection from
                // getWritableDatabase stays with the helper until super.close. If this open fails,
                // the handle from getWritableDatabase is kept.
                databaseHelper.openDataBase();
            }
        }
        return databaseHelper;
    }

    /**
     * Left empty, so no tables are created when SQLiteOpenHelper creates the file. On a fresh file
     * the schema comes only from createTables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Returns the static handle. It is null after close until getInstance runs again, and also
     * when every open attempt in getInstance failed.
     */
    public SQLiteDatabase getDatabase() {
        return myDataBase;
    }

    /**
     * Opens dataDir/databases/eservice.db in read-write mode without creating it and stores the
     * handle in myDataBase. It returns whether myDataBase is non-null afterwards. Because the
     * field is static, a handle left from an earlier open also counts as success, and getInstance
     * does not use the result.
     */
    private boolean openDataBase() throws SQLException {
        boolean isCreated = false;
        // The file name must match the one given to the superclass constructor, so this path and
        // getWritableDatabase reach the same file under the app's databases directory.
        String myPath = myContext.getApplicationInfo().dataDir + "/databases/" + "eservice.db";

        try {
            myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException ignored) {
            ignored.printStackTrace();
        }

        if (myDataBase != null) {
            isCreated = true;
        }

        return isCreated;
    }

    /**
     * Builds the schema on the shared handle through SchemaCreator, running createListTable first
     * and insertInitialValues second. An SQLiteException from either is printed and swallowed, so
     * a failure in createListTable also skips insertInitialValues and the caller gets no signal.
     * Other runtime exceptions propagate. If myDataBase is null, SchemaCreator receives null.
     */
    public void createTables() throws SQLException {
        SchemaCreator listHelper = new SchemaCreator(myDataBase);
        try {
            listHelper.createListTable();
            listHelper.insertInitialValues();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the shared handle and clears both static fields so the next getInstance starts over.
     * It then lets SQLiteOpenHelper close the connection it opened in getWritableDatabase. When
     * myDataBase is already null, the statics are left as they are and only the superclass close
     * runs.
     */
    @Override
    public synchronized void close() {
        if (myDataBase != null) {
            myDataBase.close();
            myDataBase = null;
            databaseHelper = null;
        }
        super.close();
    }

    /**
     * Applies one migration step for each version between oldVersion and newVersion. Each case
     * moves the file from version i to i+1 and records i+1 in ProductVersion. Example: oldVersion
     * 2 and newVersion 5 run cases 2, 3 and 4 and write versions 3, 4 and 5 in turn. A failing
     * execSQL throws out of the method, and no later step runs.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;

        // The two string literals are equal, so only the version test matters. When the upgrade
        // starts from version 2, the SavedState table is created before any step runs, and later
        // steps then alter it and write rows into it.
        if ("EService".equals("EService") && newVersion > oldVersion && oldVersion == 2) {
            db.execSQL("CREATE TABLE SavedState (saveStateTime nvarchar, active integer, onBreak integer, jobID nvarchar, taskID nvarchar, jobNotes nvarchar, jobResponseID nvarchar, jobExternalID nvarchar, breakID nvarchar, breakNotes nvarchar, jobStartTime nvarchar, breakStartTime nvarchar, breakTotalTime integer, byRuleID nvarchar, timeStamp nvarchar, lastPositionTime nvarchar, lastPositionLatitude nvarchar, lastPositionLongitude nvarchar, lastBreadCrumbCollection nvarchar, lastPositionNotification nvarchar, didAgreeToDisclaimer integer, stationaryFor float, stationaryStartTime nvarchar, distanceTraveled float)");
        }

        // Counts upward until i equals newVersion. Cases exist only for 0 through 7, so a step
        // from 8 or above runs nothing.
        for (int i = oldVersion; i != newVersion; ++i) {
            switch (i) {
                case 0:
                    // Step 0 to 1 adds the timeStateChanged column to GeofenceState.
                    sql = "ALTER TABLE GeofenceState ADD COLUMN timeStateChanged nvarchar";
                    db.execSQL(sql);
                    // Each step ends by writing its target version into the ProductVersion table,
                    // a record kept in the data that is separate from the version SQLiteOpenHelper
                    // stores in the file header.
                    db.execSQL("UPDATE ProductVersion set version = 1");
                    break;
                case 1:
                    // Step 1 to 2 adds six columns to ConfigTable and two to Settings. Step 3
                    // repeats these same eight statements when the upgrade began above version 1.
                    String[] sqls = {
                            "ALTER TABLE ConfigTable ADD COLUMN monFriAutoStart nvarchar",
                            "ALTER TABLE ConfigTable ADD COLUMN monFriAutoEnd nvarchar",
                            "ALTER TABLE ConfigTable ADD COLUMN satAutoStart nvarchar",
                            "ALTER TABLE ConfigTable ADD COLUMN satAutoEnd nvarchar",
                            "ALTER TABLE ConfigTable ADD COLUMN sunAutoStart nvarchar",
                            "ALTER TABLE ConfigTable ADD COLUMN sunAutoEnd nvarchar",
                            "ALTER TABLE Settings ADD COLUMN trackingType integer",
                            "ALTER TABLE Settings ADD COLUMN trackingEnabledByUser integer",
                    };

                    // Every slot of this array is filled, so the null check never skips a
                    // statement here.
                    for (int j = 0; j < sqls.length; ++j) {
                        if (sqls[j] != null) {
                            sql = sqls[j];
                            db.execSQL(sql);
                        }
                    }
                    // Written only after all eight columns exist; an exception from any ALTER
                    // leaves this version unrecorded.
                    db.execSQL("UPDATE ProductVersion set version = 2");
                    break;
                case 2:
                    // Step 2 to 3 adds four securityConf columns to ConfigTable with defaults, so
                    // rows already present read '' or 0 instead of NULL.
                    sqls = new String[]{
                        "ALTER TABLE ConfigTable ADD COLUMN securityConfCode nvarchar default ''",
                        "ALTER TABLE ConfigTable ADD COLUMN securityConfCodeReq integer default 0",
                        "ALTER TABLE ConfigTable ADD COLUMN securityConfFreq integer default 0",
                        "ALTER TABLE ConfigTable ADD COLUMN securityConfResponseTime integer default 0",
                    };

                    for (int j = 0; j < sqls.length; ++j) {
                        if (sqls[j] != null) {
                            sql = sqls[j];
                            db.execSQL(sql);
                        }
                    }

                    db.execSQL("UPDATE ProductVersion set version = 3");
                    break;
                case 3:
                    // A 100-slot array filled from index 0. j counts the statements actually
                    // queued, and unused slots stay null for the loop below to skip.
                    sqls = new String[100];
                    int j = 0;

                    sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN maxContinuousMinutes integer default 0";
                    sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN maxMinutesPerWeek integer default 0";
                    sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN maxMinutesWarningMinutes integer default 0";
                    sqls[j++] = "ALTER TABLE SavedState ADD COLUMN breakLastEndTime nvarchar";

                    // The literal test always holds, so this depends only on oldVersion. If the
                    // upgrade began at 2 or later, step 1 never ran on this file, so its six
                    // ConfigTable columns and two Settings columns are added here. Example: with
                    // oldVersion 1, step 1 runs and this block is skipped; with oldVersion 3, the
                    // columns are added here, giving twelve statements instead of four.
                    if ("EService".equals("EService") && oldVersion > 1) {
                        sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN monFriAutoStart nvarchar";
                        sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN monFriAutoEnd nvarchar";
                        sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN satAutoStart nvarchar";
                        sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN satAutoEnd nvarchar";
                        sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN sunAutoStart nvarchar";
                        sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN sunAutoEnd nvarchar";
                        sqls[j++] = "ALTER TABLE Settings ADD COLUMN trackingType integer";
                        sqls[j++] = "ALTER TABLE Settings ADD COLUMN trackingEnabledByUser integer";
                    }

                    // Runs the queued statements in index order and skips the null slots from
                    // index j onward.
                    for (j = 0; j < sqls.length; ++j)
                    {
                        if (sqls[j] != null) {
                            sql = sqls[j];
                            db.execSQL(sql);
                        }
                    }

                    db.execSQL("UPDATE ProductVersion set version = 4");

                    break;
                case 4:
                    // Step 4 to 5 adds two integer columns with defaults. updateSignoff defaults
                    // to 1 and enableTimesheetSignoff to 0, and rows already present take those
                    // values.
                    sqls = new String[] {
                        "ALTER TABLE LBSControlTable ADD COLUMN updateSignoff integer default 1",
                        "ALTER TABLE ConfigTable ADD COLUMN enableTimesheetSignoff integer default 0"
                    };

                    for (j = 0; j < sqls.length; ++j)
                    {
                        if (sqls[j] != null) {
                            sql = sqls[j];
                            db.execSQL(sql);
                        }
                    }

                    db.execSQL("UPDATE ProductVersion set version = 5");
                    break;
                case 5:
                    // Step 5 to 6. The array has 100 slots so the clockedIn column can sit in the
                    // fixed last slot while the other statements fill from index 0.
                    sqls = new String[100];

                    // The last slot runs after all the others
                    sqls[99] = "ALTER TABLE SavedState ADD COLUMN clockedIn integer";

                    j=0;
                    // This branch queues 21 statements in slots 0 to 20 and leaves slots 21 to 98
                    // null.
                    if ("EService".equals("EService")) {
                        sqls[j++] = "ALTER TABLE GeofenceRulesTable ADD COLUMN timeStateChanged nvarchar";
                        // history gains an externalID column here, filled from jobID. The rebuild
                        // further down copies jobID into externalID again before dropping
                        // historyOLD, so the final table has externalID but no jobID column.
                        sqls[j++] = "ALTER TABLE history ADD COLUMN externalID nvarchar";
                        sqls[j++] = "UPDATE history SET externalID = jobID";
                        // Both JobTypeGeofence tables are rebuilt by rename, create, copy and drop
                        // so that each gains an oPK integer primary key. SQLite assigns oPK values
                        // to the copied rows, and only the named columns are kept.
                        sqls[j++] = "ALTER TABLE JobTypeGeofencePointsTable RENAME TO JobTypeGeofencePointsTableOLD";
                        sqls[j++] = "CREATE TABLE JobTypeGeofencePointsTable (oPK integer primary key, geoID nvarchar, lat float, long float)";
                        sqls[j++] = "INSERT INTO JobTypeGeofencePointsTable (geoID, lat, long) SELECT geoID, lat, long FROM JobTypeGeofencePointsTableOLD";
                        sqls[j++] = "DROP TABLE JobTypeGeofencePointsTableOLD";
                        sqls[j++] = "ALTER TABLE JobTypeGeofenceRulesTable RENAME TO JobTypeGeofenceRulesTableOLD";
                        sqls[j++] = "CREATE TABLE JobTypeGeofenceRulesTable (oPK integer primary key, geoID nvarchar, oID nvarchar)";
                        sqls[j++] = "INSERT INTO JobTypeGeofenceRulesTable (geoID, oID) SELECT geoID, oID FROM JobTypeGeofenceRulesTableOLD";
                        sqls[j++] = "DROP TABLE JobTypeGeofenceRulesTableOLD";
                        // SQLite matches table names without regard to case, so settings here is
                        // the same table as Settings in earlier steps.
                        sqls[j++] = "ALTER TABLE settings ADD COLUMN administrator nvarchar";
                        sqls[j++] = "ALTER TABLE JobTypeTable ADD COLUMN description nvarchar";
                        // Copies each row's existing jtDescription text into the new description
                        // column.
                        sqls[j++] = "UPDATE JobTypeTable SET description = jtDescription";
                        // Renames the stored attribute names to the keys 'photo' and 'signature';
                        // rows with any other name are left untouched.
                        sqls[j++] = "UPDATE JobAttributeTable SET attributeName = 'photo' WHERE attributeName = 'PHOTO CAPTURE'";
                        sqls[j++] = "UPDATE JobAttributeTable SET attributeName = 'signature' WHERE attributeName = 'SIGNATURE CAPTURE'";
                        sqls[j++] = "CREATE TABLE JobJTLGeofenceTable (oID nvarchar, geoType nvarchar, radiusMetres float)";
                        // history is rebuilt last in this list, after externalID was added and
                        // filled. The new table gets a historyPK integer primary key and keeps
                        // only historyType, timeStamp, historyMessage and the job reference now in
                        // externalID.
                        sqls[j++] = "ALTER TABLE history RENAME TO historyOLD";
                        sqls[j++] = "CREATE TABLE history (historyPK integer primary key, historyType integer, timeStamp nvarchar, historyMessage nvarchar, externalID nvarchar)";
                        sqls[j++] = "INSERT INTO history (historyType, timeStamp, historyMessage, externalID) SELECT historyType, timeStamp, historyMessage, jobID FROM historyOLD";
                        sqls[j++] = "DROP TABLE historyOLD";
                    } else {
                        sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN preventMultipleStartedJobs integer";
                        sqls[j++] = "ALTER TABLE JobTypeGeofenceTable ADD COLUMN jobTypeID nvarchar";
                        sqls[j++] = "ALTER TABLE MessageQueue ADD COLUMN timeStamp nvarchar";
                        sqls[j++] = "ALTER TABLE settings ADD COLUMN cannedNotesGroupResourceID nvarchar";
                        sqls[j++] = "ALTER TABLE settings ADD COLUMN jobList integer";
                        sqls[j++] = "ALTER TABLE settings ADD COLUMN purgeJobsInterval nvarchar";

                        // Create the new tables
                        sqls[j++] =  "CREATE TABLE CannedNotes (chargeOutRate float, groupID nvarchar, orderIndex integer, resourceID nvarchar, rtDescription nvarchar, taxRate float)";
                        sqls[j++] =  "CREATE TABLE CustomerAttributeTable (customerID nvarchar, attribName nvarchar, orderIndex integer, required integer, typeID nvarchar, attribValue nvarchar)";
                        sqls[j++] =  "CREATE TABLE CustomerTable (ctDescription nvarchar, customerName nvarchar, pk nvarchar, customerType nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobAttributeTable (jobID nvarchar, attributeName nvarchar, orderIndex integer, required integer, typeID nvarchar, attributeValue nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobAttributeValues (jobID nvarchar, attributeName nvarchar, attributeValue nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobContactTable (homeNumber nvarchar, jctDescription nvarchar, jobID nvarchar, mobileNumber nvarchar, contactName nvarchar, pagerNumber nvarchar, phoneNumber nvarchar, contactType nvarchar, workNumber nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobGeofencePointsTable (geoLat float, geoLong float, geoFK integer,jobID nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobGeofenceRulesTable (geoFK integer, jobID nvarchar, oid nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobGeofenceTable (geoPK integer primary key autoincrement, geoID nvarchar, jobID nvarchar, radiusMetres float, geofenceType nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobLocationTable (accessPoint nvarchar, address1 nvarchar, address2 nvarchar, address3 nvarchar, address4 nvarchar, coordinate nvarchar, jltDescription nvarchar, jobID nvarchar, locationName nvarchar, navigationHint nvarchar, postCode nvarchar, locationType nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobNoteTable (jobID nvarchar, note nvarchar, timestamp nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobResourceTable (jobID nvarchar, quantity float, resourceID nvarchar, description nvarchar, chargeOutRate float, taxRate float)";
                        sqls[j++] =  "CREATE TABLE JobTable (jobPK integer primary key autoincrement, jobID nvarchar, alertEnd integer, alertStart integer, allowCommitChange integer, attachment nvarchar, commitmentEnd nvarchar, commitmentStart nvarchar, customerPK nvarchar, customerReference nvarchar, externalAlternateID nvarchar, externalArea nvarchar, externalID nvarchar, jobCost float, jobDetailsTitle nvarchar, jobNotes nvarchar, jobResource nvarchar, jobResourceQty float, jobStatus integer, jobType nvarchar, jobTypeID nvarchar, priority integer, receivedTimestamp nvarchar, signatureRequired integer, warnEarlyCommitStart integer, warnMinutesBeforeCommitEnd integer, warnMinutesBeforeCommitStart integer,whenBecameOldJob nvarchar)";
                        sqls[j++] =  "CREATE TABLE VoiceNoteLookup (jobID nvarchar, timestamp nvarchar, voiceNoteName nvarchar, voiceNotePath nvarchar)";
                        sqls[j++] =  "CREATE TABLE JobPaymentTable (jobID nvarchar, paymentAmount float, paymentType nvarchar)";

                        // Copy the misspelled retryCout2 column into retryCount2
                        sqls[j++] = "ALTER TABLE ConfigTable ADD COLUMN retryCount2 nvarchar";
                        sqls[j++] = "UPDATE ConfigTable SET retryCount2 = retryCout2";

                        sqls[j++] = "ALTER TABLE JobTypeTable ADD COLUMN jobTypeID nvarchar";
                        sqls[j++] = "UPDATE JobTypeTable SET jobTypeID = jobID";
                    }

                    // Runs slots 0 to 98 in order and then slot 99, so clockedIn is added to
                    // SavedState only after every statement above. Null and empty slots are
                    // skipped.
                    for (j = 0; j < sqls.length; ++j)
                    {
                        if (sqls[j] != null && !sqls[j].equals(""))
                        {
                            sql = sqls[j];
                            db.execSQL(sql);
                        }
                    }

                    db.execSQL("UPDATE ProductVersion set version = 6");

                    break;
                case 6:
                    // Step 6 to 7 does its work only when the upgrade began at version 2. From any
                    // other starting version it only records version 7 below.
                    if ("EService".equals("EService") && oldVersion == 2) {
                        try {
                            // Carry the isClockedIn flag over from shared preferences
                            SharedPreferences prefs = SharedInstance.getmContext().getSharedPreferences("EServiceInstancePrefs", Context.MODE_PRIVATE);
                            SharedInstance.setIsClockedIn(prefs.getBoolean("isClockedIn", false));
                        } catch (Exception e) {
                        }

                        // Twenty slots, of which the statements below fill slots 1 to 11. The loop
                        // at the end of this step skips slot 0 and the null slots from 12 onward.
                        sqls = new String[20];

                        j = 0;
                        // Slot 0 is left empty
                        ++j;
                        // Each UPDATE replaces one numeric code in typeType with a type name and
                        // touches only rows still holding that digit, so a row that already holds
                        // a name is left as it is.
                        sqls[j++] = "UPDATE AttributeTypeTable SET typeType = 'String' WHERE typeType = '0'";
                        sqls[j++] = "UPDATE AttributeTypeTable SET typeType = 'Time' WHERE typeType = '1'";
                        sqls[j++] = "UPDATE AttributeTypeTable SET typeType = 'Decimal' WHERE typeType = '2'";
                        sqls[j++] = "UPDATE AttributeTypeTable SET typeType = 'Boolean' WHERE typeType = '3'";
                        sqls[j++] = "UPDATE AttributeTypeTable SET typeType = 'Integer' WHERE typeType = '4'";
                        sqls[j++] = "UPDATE AttributeTypeTable SET typeType = 'Currency' WHERE typeType = '5'";
                        sqls[j++] = "UPDATE AttributeTypeTable SET typeType = 'List' WHERE typeType = '6'";

                        sqls[j++] = "CREATE TABLE JobAttributesTable (jobID nvarchar, attributeID nvarchar, attributeValue nvarchar)";

                        // Inserts a placeholder SavedState row only when the table is empty, so
                        // SavedState holds at least one row afterwards. The text '(null)' is
                        // stored as a string, not as SQL NULL, and clockedIn starts at 0.
                        sqls[j++] = "INSERT INTO SavedState (saveStateTime, active, onBreak, jobID, taskID, jobNotes, jobResponseID, jobExternalID, breakID, breakNotes, jobStartTime, breakStartTime, breakLastEndTime, lastPositionTime, lastPositionLatitude, lastPositionLongitude, lastBreadCrumbCollection, timeStamp, stationaryFor, stationaryStartTime, distanceTraveled, clockedIn) " +
                                "SELECT '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', '(null)', 0 WHERE NOT EXISTS (SELECT 1 FROM SavedState)";
                        // The same guarded insert for settings: a default row is added only if
                        // none exists, with trackingType 1, trackingEnabledByUser 0, jobList 1 and
                        // the text '1 Week' for purgeJobsInterval.
                        sqls[j++] = "INSERT INTO settings (deviceID, password, font, disclaimer, trackingType, trackingEnabledByUser, purgeJobsInterval, jobList) " +
                                "SELECT '', '', 'Default', '', 1, 0, '1 Week', 1 WHERE NOT EXISTS (SELECT 1 FROM settings)";

                        // Copies didAgreeToDisclaimer from one settings row into every SavedState
                        // row. It runs after the two inserts above, so both tables have a row by
                        // then. LIMIT 1 without ORDER BY takes whichever row SQLite returns first.
                        sqls[j++] = "UPDATE SavedState SET didAgreeToDisclaimer = (SELECT didAgreeToDisclaimer FROM settings LIMIT 1)";

                        // toFormat sets no locale or zone, so output uses the device's default
                        // locale and time zone. fromFormat reads the Date.toString layout with
                        // English day and month names. A parsed value tagged with a zone is
                        // therefore shifted into the device's zone when it is written back.
                        SimpleDateFormat toFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat fromFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

                        String jobTableQuery = "SELECT * FROM JobTable";

                        // Rows are read through Almezo.getDb() but written through db.
                        Cursor jobTableCursor = new Cursor(Almezo.getDb().rawQuery(jobTableQuery, null));
                        // With an empty JobTable, the getCount check in the loop below stops it
                        // before any column is read.
                        jobTableCursor.moveToFirst();


                        int jobPK;
                        String commitmentEnd, commitmentStart, receivedTimestamp, whenBecameOldJob;

                        // Convert the JobTable dates to yyyy-MM-dd HH:mm:ss; values that fail to parse are left unchanged
                        while (jobTableCursor.getCount() > 0 && !jobTableCursor.isAfterLast()) {

                            // Each pass reads jobPK and the four date columns by name from the
                            // current row, rewrites them, and then advances. All this JobTable
                            // work finishes before any statement queued in sqls runs.
                            jobPK = jobTableCursor.getInt(jobTableCursor.getColumnIndex("jobPK"));
                            commitmentEnd = jobTableCursor.getString(jobTableCursor.getColumnIndex("commitmentEnd"));
                            commitmentStart = jobTableCursor.getString(jobTableCursor.getColumnIndex("commitmentStart"));
                            receivedTimestamp = jobTableCursor.getString(jobTableCursor.getColumnIndex("receivedTimestamp"));
                            whenBecameOldJob = jobTableCursor.getString(jobTableCursor.getColumnIndex("whenBecameOldJob"));

                            // A null column makes parse throw, and text that does not fit the
                            // pattern throws ParseException. Both end in the catch, which sets the
                            // local to null, so the column is left out of the UPDATE and keeps its
                            // stored text.
                            try {
                                commitmentEnd = toFormat.format(fromFormat.parse(commitmentEnd));
                            } catch (Exception e) {
                                commitmentEnd = null;
                            }

                            try {
                                commitmentStart = toFormat.format(fromFormat.parse(commitmentStart));
                            } catch (Exception e) {
                                commitmentStart = null;
                            }

                            try {
                                receivedTimestamp = toFormat.format(fromFormat.parse(receivedTimestamp));
                            } catch (Exception e) {
                                receivedTimestamp = null;
                            }

                            try {
                                whenBecameOldJob = toFormat.format(fromFormat.parse(whenBecameOldJob));
                            } catch (Exception e) {
                                whenBecameOldJob = null;
                            }

                            // Only converted columns are listed, in the order commitmentStart,
                            // commitmentEnd, receivedTimestamp, whenBecameOldJob. Example: if only
                            // commitmentStart and receivedTimestamp parse for jobPK 42, the
                            // statement becomes UPDATE JobTable SET commitmentStart =
                            // '<converted>', receivedTimestamp = '<converted>' WHERE jobPK = 42.
                            ArrayList<String> jUpdates = new ArrayList<String>();
                            if (commitmentStart != null) { jUpdates.add("commitmentStart = '" + commitmentStart + "'"); }
                            if (commitmentEnd != null) { jUpdates.add("commitmentEnd = '" + commitmentEnd + "'"); }
                            if (receivedTimestamp != null) { jUpdates.add("receivedTimestamp = '" + receivedTimestamp + "'"); }
                            if (whenBecameOldJob != null) { jUpdates.add("whenBecameOldJob = '" + whenBecameOldJob + "'"); }

                            // A row with no convertible column issues no statement at all.
                            if (jUpdates.size() > 0) {
                                String toExec = "UPDATE JobTable SET ";
                                for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                    if (ji != 0) { toExec += ", "; }
                                    toExec += jUpdates.get(ji);
                                }
                                toExec += " WHERE jobPK = " + jobPK;

                                db.execSQL(toExec);
                            }

                            jobTableCursor.moveToNext();
                        }



                        // The queued type renames, the new table, the guarded inserts and the
                        // disclaimer copy run only now, after every JobTable row has been
                        // rewritten.
                        for (j = 0; j < sqls.length; ++j) {
                            if (sqls[j] != null && !sqls[j].equals("")) {
                                sql = sqls[j];
                                db.execSQL(sql);
                            }
                        }
                    }
                    // Written for every starting version, including those for which this step
                    // changed nothing else.
                    db.execSQL("UPDATE ProductVersion set version = 7");
                    break;
                case 7:
                    // Step 7 to 8 converts stored date text in nine tables, one cursor at a time,
                    // with the same parse-then-format pattern as step 6. Each value that parses is
                    // rewritten as yyyy-MM-dd HH:mm:ss, and each value that does not parse is left
                    // as stored.
                    SimpleDateFormat toFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat fromFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);


                    // Update messageQueue table change the date to equivalent yyyy-MM-dd HH:mm:ss
                    String updQuery = "SELECT * FROM MessageQueue";

                    Cursor updCursor = new Cursor(Almezo.getDb().rawQuery(updQuery, null));
                    updCursor.moveToFirst();

                    // PK is reused as the integer key for MessageQueue, GeofenceState,
                    // MessageHistory, breadCrumbs, RuleRosterTable and history. Each loop
                    // overwrites it from its own row before building the WHERE clause.
                    int PK = 0;
                    String sendTime;
                    String timeStamp;

                    // sendTime and timeStamp are converted independently, so a row whose sendTime
                    // parses but whose timeStamp does not gets only sendTime rewritten.
                    while (updCursor.getCount() > 0 && !updCursor.isAfterLast()) {
                        PK = updCursor.getInt(updCursor.getColumnIndex("messagePK"));
                        sendTime = updCursor.getString(updCursor.getColumnIndex("sendTime"));
                        try {
                            sendTime = toFormat.format(fromFormat.parse(sendTime));
                        } catch (Exception e) {
                            sendTime = null;
                        }

                        timeStamp = updCursor.getString(updCursor.getColumnIndex("timeStamp"));
                        try {
                            timeStamp = toFormat.format(fromFormat.parse(timeStamp));
                        } catch (Exception e) {
                            timeStamp = null;
                        }

                        ArrayList<String> jUpdates = new ArrayList<String>();
                        if (sendTime != null) { jUpdates.add("sendTime = '" + sendTime + "'"); }
                        if (timeStamp != null) { jUpdates.add("timeStamp = '" + timeStamp + "'"); }

                        if (jUpdates.size() > 0) {
                            String toExec = "UPDATE MessageQueue SET ";
                            for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                if (ji != 0) { toExec += ", "; }
                                toExec += jUpdates.get(ji);
                            }
                            // messagePK is read as an int and joined into the WHERE clause, so the
                            // statement targets each row that has that key.
                            toExec += " WHERE messagePK = " + PK;

                            db.execSQL(toExec);
                        }

                        updCursor.moveToNext();
                    }


                    // Update JobTypeTable change the date to equivalent yyyy-MM-dd HH:mm:ss
                    updQuery = "SELECT * FROM JobTypeTable";

                    updCursor = new Cursor(Almezo.getDb().rawQuery(updQuery, null));
                    updCursor.moveToFirst();

                    String startDateTime;
                    String endDateTime;
                    // UPK holds a text key, jobTypeID here and jobID for voice notes. It is passed
                    // as a bind argument instead of being joined into the SQL.
                    String UPK = null;
                    while (updCursor.getCount() > 0 && !updCursor.isAfterLast()) {
                        UPK = updCursor.getString(updCursor.getColumnIndex("jobTypeID"));
                        startDateTime = updCursor.getString(updCursor.getColumnIndex("startDateTime"));
                        try {
                            startDateTime = toFormat.format(fromFormat.parse(startDateTime));
                        } catch (Exception e) {
                            startDateTime = null;
                        }

                        endDateTime = updCursor.getString(updCursor.getColumnIndex("endDateTime"));
                        try {
                            endDateTime = toFormat.format(fromFormat.parse(endDateTime));
                        } catch (Exception e) {
                            endDateTime = null;
                        }

                        ArrayList<String> jUpdates = new ArrayList<String>();
                        if (startDateTime != null) { jUpdates.add("startDateTime = '" + startDateTime + "'"); }
                        if (endDateTime != null) { jUpdates.add("endDateTime = '" + endDateTime + "'"); }

                        if (jUpdates.size() > 0) {
                            String toExec = "UPDATE JobTypeTable SET ";
                            for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                if (ji != 0) { toExec += ", "; }
                                toExec += jUpdates.get(ji);
                            }
                            // Every JobTypeTable row that shares this jobTypeID receives the same
                            // converted values.
                            toExec += " WHERE jobTypeID = ?";

                            db.execSQL(toExec, new Object[]{UPK});
                        }

                        updCursor.moveToNext();
                    }


                    // Update GeofenceState table change the date to equivalent yyyy-MM-dd HH:mm:ss
                    updQuery = "SELECT * FROM GeofenceState";

                    updCursor = new Cursor(Almezo.getDb().rawQuery(updQuery, null));
                    updCursor.moveToFirst();

                    String fireTime;
                    while (updCursor.getCount() > 0 && !updCursor.isAfterLast()) {
                        PK = updCursor.getInt(updCursor.getColumnIndex("geoID"));
                        fireTime = updCursor.getString(updCursor.getColumnIndex("fireTime"));
                        try {
                            fireTime = toFormat.format(fromFormat.parse(fireTime));
                        } catch (Exception e) {
                            fireTime = null;
                        }

                        ArrayList<String> jUpdates = new ArrayList<String>();
                        if (fireTime != null) { jUpdates.add("fireTime = '" + fireTime + "'"); }

                        if (jUpdates.size() > 0) {
                            String toExec = "UPDATE GeofenceState SET ";
                            for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                if (ji != 0) { toExec += ", "; }
                                toExec += jUpdates.get(ji);
                            }
                            toExec += " WHERE geoID = " + PK;

                            db.execSQL(toExec);
                        }

                        updCursor.moveToNext();
                    }


                    // Update SavedState table change the date to equivalent yyyy-MM-dd HH:mm:ss
                    fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

                    // SavedState is read with a different source pattern, yyyy-MM-dd HH:mm:ss
                    // followed by a zone, set just above with the default locale. For these values
                    // the conversion drops the zone text and shifts the time into the device's
                    // zone.
                    updQuery = "SELECT * FROM SavedState";

                    updCursor = new Cursor(Almezo.getDb().rawQuery(updQuery, null));
                    updCursor.moveToFirst();

                    String stationaryStartTime;
                    while (updCursor.getCount() > 0 && !updCursor.isAfterLast()) {
                        stationaryStartTime = updCursor.getString(updCursor.getColumnIndex("stationaryStartTime"));
                        try {
                            stationaryStartTime = toFormat.format(fromFormat.parse(stationaryStartTime));
                        } catch (Exception e) {
                            stationaryStartTime = null;
                        }

                        ArrayList<String> jUpdates = new ArrayList<String>();
                        if (stationaryStartTime != null) { jUpdates.add("stationaryStartTime = '" + stationaryStartTime + "'"); }

                        if (jUpdates.size() > 0) {
                            String toExec = "UPDATE SavedState SET ";
                            for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                if (ji != 0) { toExec += ", "; }
                                toExec += jUpdates.get(ji);
                            }

                            // No WHERE clause is added, so this statement applies to every
                            // SavedState row.
                            db.execSQL(toExec);
                        }

                        updCursor.moveToNext();
                    }


                    // Update MessageHistory table change the date to equivalent yyyy-MM-dd HH:mm:ss
                    fromFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

                    // fromFormat was set back to the Date.toString layout just above.
                    // MessageHistory, breadCrumbs and RuleRosterTable all use it.
                    updQuery = "SELECT * FROM MessageHistory";

                    updCursor = new Cursor(Almezo.getDb().rawQuery(updQuery, null));
                    updCursor.moveToFirst();

                    String timestamp;
                    while (updCursor.getCount() > 0 && !updCursor.isAfterLast()) {
                        PK = updCursor.getInt(updCursor.getColumnIndex("messagePK"));
                        timestamp = updCursor.getString(updCursor.getColumnIndex("timestamp"));
                        try {
                            timestamp = toFormat.format(fromFormat.parse(timestamp));
                        } catch (Exception e) {
                            timestamp = null;
                        }

                        ArrayList<String> jUpdates = new ArrayList<String>();
                        if (timestamp != null) { jUpdates.add("timestamp = '" + timestamp + "'"); }

                        if (jUpdates.size() > 0) {
                            String toExec = "UPDATE MessageHistory SET ";
                            for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                if (ji != 0) { toExec += ", "; }
                                toExec += jUpdates.get(ji);
                            }
                            toExec += " WHERE messagePK = " + PK;

                            db.execSQL(toExec);
                        }

                        updCursor.moveToNext();
                    }


                    // Update BreadCrumbs table change the date to equivalent yyyy-MM-dd HH:mm:ss
                    updQuery = "SELECT * FROM breadCrumbs";

                    // breadCrumbs rows are keyed by crumbPK and converted with the same pattern as
                    // MessageHistory.
                    updCursor = new Cursor(Almezo.getDb().rawQuery(updQuery, null));
                    updCursor.moveToFirst();

                    while (updCursor.getCount() > 0 && !updCursor.isAfterLast()) {
                        PK = updCursor.getInt(updCursor.getColumnIndex("crumbPK"));
                        timestamp = updCursor.getString(updCursor.getColumnIndex("timestamp"));
                        try {
                            timestamp = toFormat.format(fromFormat.parse(timestamp));
                        } catch (Exception e) {
                            timestamp = null;
                        }

                        ArrayList<String> jUpdates = new ArrayList<String>();
                        if (timestamp != null) { jUpdates.add("timestamp = '" + timestamp + "'"); }

                        if (jUpdates.size() > 0) {
                            String toExec = "UPDATE breadCrumbs SET ";
                            for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                if (ji != 0) { toExec += ", "; }
                                toExec += jUpdates.get(ji);
                            }
                            toExec += " WHERE crumbPK = " + PK;

                            db.execSQL(toExec);
                        }

                        updCursor.moveToNext();
                    }


                    // Update RuleRosterTable change the date to equivalent yyyy-MM-dd HH:mm:ss
                    updQuery = "SELECT * FROM RuleRosterTable";

                    // RuleRosterTable start and end times are converted independently, and each
                    // row is keyed by the integer oPK.
                    updCursor = new Cursor(Almezo.getDb().rawQuery(updQuery, null));
                    updCursor.moveToFirst();

                    while (updCursor.getCount() > 0 && !updCursor.isAfterLast()) {
                        PK = updCursor.getInt(updCursor.getColumnIndex("oPK"));
                        startDateTime = updCursor.getString(updCursor.getColumnIndex("startDateTime"));
                        try {
                            startDateTime = toFormat.format(fromFormat.parse(startDateTime));
                        } catch (Exception e) {
                            startDateTime = null;
                        }

                        endDateTime = updCursor.getString(updCursor.getColumnIndex("endDateTime"));
                        try {
                            endDateTime = toFormat.format(fromFormat.parse(endDateTime));
                        } catch (Exception e) {
                            endDateTime = null;
                        }

                        ArrayList<String> jUpdates = new ArrayList<String>();
                        if (startDateTime != null) { jUpdates.add("startDateTime = '" + startDateTime + "'"); }
                        if (endDateTime != null) { jUpdates.add("endDateTime = '" + endDateTime + "'"); }

                        if (jUpdates.size() > 0) {
                            String toExec = "UPDATE RuleRosterTable SET ";
                            for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                if (ji != 0) { toExec += ", "; }
                                toExec += jUpdates.get(ji);
                            }
                            toExec += " WHERE oPK = " + PK;

                            db.execSQL(toExec);
                        }

                        updCursor.moveToNext();
                    }


                    // Update VoiceNoteLookup table change the date to equivalent yyyy-MM-dd HH:mm:ss
                    SimpleDateFormat voiceNoteFromFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

                    // VoiceNoteLookup is parsed with its own formatter, whose zone field is a
                    // single z, and its rows are matched by text keys, not by an integer key.
                    updQuery = "SELECT * FROM VoiceNoteLookup";

                    updCursor = new Cursor(Almezo.getDb().rawQuery(updQuery, null));
                    updCursor.moveToFirst();

                    while (updCursor.getCount() > 0 && !updCursor.isAfterLast()) {
                        // UPK becomes the row's jobID. The WHERE clause below also needs the row's
                        // stored timestamp, because jobID alone is not used as a unique key here.
                        UPK = updCursor.getString(updCursor.getColumnIndex("jobID"));
                        timestamp = updCursor.getString(updCursor.getColumnIndex("timestamp"));
                        try {
                            timestamp = toFormat.format(voiceNoteFromFormat.parse(timestamp));
                        } catch (Exception e) {
                            timestamp = null;
                        }

                        ArrayList<String> jUpdates = new ArrayList<String>();
                        if (timestamp != null) { jUpdates.add("timestamp = '" + timestamp + "'"); }

                        if (jUpdates.size() > 0) {
                            String toExec = "UPDATE VoiceNoteLookup SET ";
                            for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                if (ji != 0) { toExec += ", "; }
                                toExec += jUpdates.get(ji);
                            }
                            // The key is jobID plus the stored timestamp, so only the voice notes
                            // of that job with this row's original timestamp are changed.
                            toExec += " WHERE jobID = ? AND timestamp = ?";

                            // The stored timestamp is read again from the cursor because the local
                            // timestamp now holds the converted text, which would not match the
                            // row as stored.
                            db.execSQL(toExec, new Object[]{UPK, updCursor.getString(updCursor.getColumnIndex("timestamp"))});
                        }

                        updCursor.moveToNext();
                    }


                    // Update history table change the date to equivalent yyyy-MM-dd HH:mm:ss
                    fromFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

                    // history is keyed by historyPK, the integer primary key that step 5 added
                    // when it rebuilt the table. fromFormat is recreated just above with the same
                    // pattern it already had.
                    updQuery = "SELECT * FROM history";

                    updCursor = new Cursor(Almezo.getDb().rawQuery(updQuery, null));
                    updCursor.moveToFirst();

                    while (updCursor.getCount() > 0 && !updCursor.isAfterLast()) {
                        PK = updCursor.getInt(updCursor.getColumnIndex("historyPK"));
                        timeStamp = updCursor.getString(updCursor.getColumnIndex("timeStamp"));
                        try {
                            timeStamp = toFormat.format(fromFormat.parse(timeStamp));
                        } catch (Exception e) {
                            timeStamp = null;
                        }

                        ArrayList<String> jUpdates = new ArrayList<String>();
                        if (timeStamp != null) { jUpdates.add("timeStamp = '" + timeStamp + "'"); }

                        if (jUpdates.size() > 0) {
                            String toExec = "UPDATE history SET ";
                            for (int ji = 0; ji <jUpdates.size(); ++ji) {
                                if (ji != 0) { toExec += ", "; }
                                toExec += jUpdates.get(ji);
                            }
                            toExec += " WHERE historyPK = " + PK;

                            db.execSQL(toExec);
                        }

                        updCursor.moveToNext();
                    }


                    // Recorded only after all nine tables have been processed; an exception from
                    // any execSQL leaves the recorded version at 7.
                    db.execSQL("UPDATE ProductVersion set version = 8");
                    break;
            }
        }
    }

    /**
     * Returns the context passed to the constructor, the same one openDataBase uses to build the
     * file path.
     */
    public Context getMyContext() {
        return myContext;
    }
}
