/*
 * Shows the app's main screen, which lists jobs from the local JobTable and lets the user clock in
 * and out, take breaks and open other screens from the options menu. onCreate starts crash
 * reporting, registers a local broadcast receiver, starts BackgroundService and stores shared
 * state in the static SharedInstance and Almezo helpers. onResume then rebinds the buttons and
 * calls refreshJobTable, which queries jobs by status and builds one table row per job through
 * addJobToTable. Clock and break actions queue requests through MessageGenerator and report the
 * action to Almezo.systemActionPerformed. They then refresh the clock button and menu, and
 * clock-in and clock-out also save state through Almezo.saveState.
 */
package com.almezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.jobs.Details;
import com.almezo.app.jobs.MoreJobDetails;
import com.almezo.app.messages.MessagesView;
import com.almezo.app.objects.Job;
import com.almezo.enumerations.JobStatus;
import com.almezo.helpers.Cursor;
import com.almezo.services.BackgroundService;
import com.almezo.util.ActivityCode;
import com.almezo.util.Log;
import com.almezo.util.MessageGenerator;
import com.almezo.util.RuleContext;
import com.almezo.util.ServiceConnector;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Extends the support ActionBarActivity so getSupportActionBar can set the list title and
 * supportInvalidateOptionsMenu is available on older platforms.
 */
public class MainActivity extends ActionBarActivity {

    static final String tag = "EService MainActivity";

    /**
     * True while the table shows current jobs (pending and in progress) and false while it shows
     * old ones. refreshJobTable and onJobItemSelected both branch on it.
     */
    boolean currentJobsActive = true;
    /**
     * Static, so the chosen list survives a new instance of this activity in the same process.
     * onResume rebuilds currentJobsActive from it, and the list toggle button writes it.
     */
    private static int currentState = 0; // Current
    private final int STATE_CURRENT = 0;
    private final int STATE_OLD = 1;

    /**
     * Passed to Almezo.serviceInit in onStart. It is true only for the first start after a fresh
     * launch; onResume and onStop clear it.
     */
    private boolean didJustLaunchActivity = true;

    /**
     * Set in onCreate. The broadcast receiver refreshes the table only when it is non-null.
     */
    private Activity mActivity;

    /**
     * Holds messages that ShowAlert could not display. They are appended to the next alert that is
     * shown, and the cache is then cleared.
     */
    private ArrayList<String> alertCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before any other setup, so failures later in onCreate can be
        // reported.
        Fabric.with(this, new Crashlytics());

        Log.v("MainActivity", "Create started");
        setContentView(R.layout.main);

        mActivity = this;

        // Other components ask this screen to redraw by sending a local broadcast with the action
        // "AlmezoActivityCall".
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("AlmezoActivityCall"));

        getSupportActionBar().setTitle(R.string.CurrentJobListTitle);

        // check to do on app launch itself
        if (savedInstanceState == null || (savedInstanceState != null && !savedInstanceState.containsKey("didJustLaunch"))) {

            didJustLaunchActivity = true;

        } else
            didJustLaunchActivity = false;

        // onPause saves state only while this flag is set.
        Almezo.setEnabled(true);


        // Start the service.
        startService(new Intent(getApplicationContext(), BackgroundService.class));

        // The connector is static and created once per process. onPause calls isConnected on it,
        // so it must exist before the first pause.
        if (Almezo.serviceConnect == null)
            Almezo.serviceConnect = new ServiceConnector(this);

        // SET APP VERSION
        PackageInfo pInfo = null;
        try {
            // Reads this package's own version name and stores it in SharedInstance.
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        SharedInstance.setAppVersion(pInfo.versionName);

        // store the context in shared instance class
        SharedInstance.setmContext(this.getApplicationContext());

        Almezo.setCurrentContext(this);
        Almezo.setCurrentActivity(this);

        // Stores the SDK level. resetMenuOptions reads the derived flag to choose between the
        // framework and support menu invalidation.
        SharedInstance.setIsHoneycombOrLater(Build.VERSION.SDK_INT);


        Almezo.checkAndCreateDatabase(this);

        Almezo.initGlobalSettings();

        // check if terms and conditions have been approved before

        final String deviceID = SharedInstance.getDeviceID();
        final String password = SharedInstance.getPassword();
        // The disclaimer is requested only when it has not yet been accepted and both the device
        // ID and the password are non-empty. A device that is not yet set up skips it.
        if (!SharedInstance.didAgreeToDisclaimer()) {
            if (deviceID != null && !deviceID.equals("") && password != null && !password.equals("")) {
                // show terms
                Almezo.didGetDisclaimer();
            }
        }
        // Created before any alert can arrive, because ShowAlert's on-screen path reads its size
        // without a null check.
        alertCache = new ArrayList<String>();

        authenticationAlert = new AlertDialog.Builder(this).create();

        // Needs the layout set earlier by setContentView, because it looks up the clock button
        // with findViewById.
        updateClockInStatus();


        Log.v("MainActivity", "Create finished");

    }

    /**
     * Only the splash request is handled. Results from the team clock, team break and task
     * selection screens are ignored here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ActivityCode.ACTIVITY_SPLASH.getValue()) {
            // open the settings activity when no device ID is set yet
            if (resultCode == RESULT_OK) {
                // After a successful splash the app counts as just launched. The Settings screen
                // opens only when no device ID (null or empty) has been stored.
                SharedInstance.setDidJustLaunchApp(true);

                if (SharedInstance.getDeviceID() == null || SharedInstance.getDeviceID().equals(""))
                    startActivity(new Intent(getApplicationContext(),
                            Settings.class));

            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Runs again on every menu invalidation, so the break item's title and enabled state
        // follow the current shared flags.
        CreateMenu(menu);

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always writes false, so a recreated activity takes the not-fresh-launch branch in
        // onCreate.
        savedInstanceState.putBoolean("didJustLaunch", false);

        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Create the basic menu option
     */
    private void CreateMenu(Menu menu) {

        // The item IDs 0 to 4 and 6 to 8 must match the cases in MenuChoice. Connect is enabled only
        // after the disclaimer is accepted.
        MenuItem connectItem = menu.add(0, 0, 0, "Connect");
        // The Connect item stays disabled until the disclaimer is accepted.
        connectItem.setEnabled(SharedInstance.didAgreeToDisclaimer());
        // The title names the action that a tap will perform. The item can be used only while
        // clocked in, and updateClockInStatus invalidates the menu after each clock change so this
        // stays current.
        MenuItem breakItem = menu.add(0, 1, 1, SharedInstance.isOnBreak() ? "End Break" : "Start Break");
        breakItem.setEnabled(SharedInstance.isClockedIn());
        menu.add(0, 2, 2, "Settings");

        menu.add(0, 3, 3, "Help");
        menu.add(0, 4, 4, "About");
        menu.add(0, 6, 6, "Team Clock In / Out");
        menu.add(0, 7, 7, "Team Break");
        menu.add(0, 8, 8, "Select Task");

    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return MenuChoice(item);
    }

    /**
     * Returns false for IDs it does not know, so the framework's default menu handling still
     * applies.
     */
    private boolean
    MenuChoice(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case 0:
                // Queues a logon request, then shows the "connect requested" status text.
                Almezo.queueLogon();
                Almezo.displayStatusMessage(getResources().getString(R.string.REQCONNECT));
                break;
            case 1:
                // Flips the break flag and renames the item in place, then takeBreak sends the
                // matching request. For example, while not on break the flag becomes true, the
                // title becomes "End Break" and a take-break request is queued.
                SharedInstance.setOnBreak(!SharedInstance.isOnBreak());

                item.setTitle(SharedInstance.isOnBreak() ? "End Break" : "Start Break");

                takeBreak(SharedInstance.isOnBreak());


                break;

            case 2:
                startActivity(new Intent(getApplicationContext(),
                        Settings.class));

                break;

            case 3:
                startActivity(new Intent(getApplicationContext(),
                        Help.class));

                break;

            case 4:
                startActivity(new Intent(getApplicationContext(),
                        About.class));

                break;
            case 5:
                finish();
                break;
            case 6:
                // The page title is passed as a string resource ID, not as text.
                startActivityForResult(new Intent(getApplicationContext(),
                        TeamActionSelect.class).putExtra("pageTitle", R.string.TEAMCLOCK),
                        ActivityCode.ACTIVITY_TEAM_CLOCKINOUT.getValue());
                break;
            case 7:
                startActivityForResult(new Intent(getApplicationContext(),
                        TeamBreakSelect.class), ActivityCode.ACTIVITY_SELECTBREAK.getValue());
                break;
            case 8:
                // Clears both team-task flags so the task screen treats this as a change for the
                // current user only.
                SharedInstance.setIsChangingTeamTask(false);
                SharedInstance.setIsChangingAllTeamTask(false);
                startActivityForResult(new Intent(getApplicationContext(), TaskSelectActivity.class)
                        .putExtra("changeTask", true)
                        .putExtra("customTaskAllowed", SharedInstance.getConfig().isAllowCustomTask())
                        .putExtra("requiredFieldsFilled", false), ActivityCode.ACTIVITY_SELECTTASK.getValue());
                break;

            default:
                handled = false;

        }
        return handled;
    }

    /**
     * Sets the break flag and queues either an end-break or a take-break request. The take-break
     * request always uses the ID "StartBreak" and an empty description. The rule engine is told
     * "TakeBreak" in both directions. The on-break banner is then shown or hidden to match.
     */
    public void takeBreak(boolean breaking) {

        SharedInstance.setOnBreak(breaking);
        String breakID, breakDesc;

        breakID = "StartBreak";
        breakDesc = "";

        // take the break this is the implementation of the
        // menu selection for take break
        if (!breaking) {
            MessageGenerator.addToMessageQueue(MessageGenerator
                    .generateEndBreakRequest());

        } else {

            MessageGenerator.addToMessageQueue(MessageGenerator.generateTakeBreakRequest(breakID, breakDesc));

        }

        // check to see if the rule engine wants to action this system action
        Almezo.systemActionPerformed("TakeBreak");

        // The banner update is posted to the UI thread so that callers running on other threads
        // can use this method.
        runOnUiThread(new Runnable() {
            public void run() {

                LinearLayout onBreakLayout = (LinearLayout) findViewById(R.id.BreakNotifier);

                if (SharedInstance.isOnBreak())
                    onBreakLayout.setVisibility(View.VISIBLE);
                else
                    onBreakLayout.setVisibility(View.GONE);


            }

        });

    }

    /**
     * The row's tag holds the Job stored by addJobToTable. A row in the current list opens
     * MoreJobDetails, and a row in the old list opens Details.
     */
    public void onJobItemSelected(View v) {

        // The chosen job is passed to the next screen through SharedInstance, not as an intent
        // extra.
        SharedInstance.setCurrentJob((Job) v.getTag());

        if (currentJobsActive)
            startActivity(new Intent(getApplicationContext(),
                    MoreJobDetails.class));
        else
            startActivity(new Intent(getApplicationContext(),
                    Details.class));


    }

    private void displayStatusMessage(final String message) {

        // Toasts must be created on the UI thread, so the message is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG);
                t.show();
            }
        });
    }

    AlertDialog authenticationAlert;

    /**
     * In background mode the message is cached and the title is discarded. Otherwise a dialog is
     * built on the UI thread. If messages are cached, the title becomes the Information string and
     * each cached message follows the new one on its own line. For example, cache ["A","B"] and
     * message "C" give "C", "A", "B" on three lines, and the cache is then cleared.
     */
    public void ShowAlert(String Title, final String message) {

        if (SharedInstance.isInBackgroundMode()) {

            if (alertCache == null)
                alertCache = new ArrayList<String>();

            alertCache.add(message);
        } else {

            runOnUiThread(new Runnable() {
                public void run() {

                    final AlertDialog inner;

                    inner = new AlertDialog.Builder(MainActivity.this).create();

                    String theMessage = message;

                    if (alertCache.size() > 0) {
                        inner.setTitle(getResources().getString(R.string.INFORMATION));

                        for (String temp : alertCache) {
                            if (temp != "")
                                theMessage = theMessage.concat("\r\n" + temp);
                        }

                        inner.setMessage(theMessage);

                        alertCache.clear();

                    } else {

                        inner.setTitle(Title);
                        inner.setMessage(theMessage);
                    }


                    // The OK button has no action of its own. Pressing it only dismisses the
                    // dialog.
                    inner.setButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });


                    // If show throws, the whole combined text goes back into the cache so it
                    // appears with the next alert instead of being lost.
                    try {

                        inner.show();

                    } catch (Exception e) {

                        if (alertCache == null)
                            alertCache = new ArrayList<String>();

                        alertCache.add(theMessage);

                    }
                }
            });

        }
    }

    /**
     * Runs on the UI thread because it rebuilds views. The clock button is refreshed and enabled
     * only after the disclaimer is accepted. The table is then emptied and filled again for the
     * current or old list.
     */
    public void refreshJobTable() {


        runOnUiThread(new Runnable() {
            public void run() {

                updateClockInStatus();

                Button mainConnector = (Button) MainActivity.this
                        .findViewById(R.id.ClockInOutButton);

                mainConnector.setEnabled(SharedInstance.didAgreeToDisclaimer());

                TableLayout tl = (TableLayout) MainActivity.this
                        .findViewById(R.id.JobListTable);

                tl.removeAllViews();

                // if current view then show only current jobs otherwise show the
                // old jobs
                String selection = "";

                ArrayList<Job> jobList = new ArrayList<Job>();
                ArrayList<Job> outstandingJobs = new ArrayList<Job>();

                Context mainContext = getApplicationContext();

                if (currentJobsActive) {

                    // The current list is built from two queries, each sorted by commitmentStart
                    // ascending. Pending jobs come first, followed by accepted, en-route, started,
                    // pre-sign and on-hold jobs. Pending jobs therefore always sit on top: a
                    // pending job at 10:00 is listed above an accepted job at 08:00.
                    selection = selection.concat("jobStatus = "
                            + JobStatus.PENDING.StatusCode());

                    DatabaseAssistant da = new DatabaseAssistant();

                    Cursor jobCursor = da.query("JobTable", null, selection, null, "commitmentStart ASC");


                    // The count check skips the do-while on an empty result, which would otherwise
                    // read a row that does not exist.
                    if (jobCursor.getCount() > 0 && jobCursor.moveToFirst()) {
                        do {

                            Job pJob = new Job(jobCursor);

                            outstandingJobs.add(pJob);

                        } while (jobCursor.moveToNext());
                    }

                    // Each cursor is closed before the variable is reused for the next query.
                    jobCursor.close();


                    selection = "jobStatus = " + JobStatus.ACCEPTED.StatusCode();
                    selection = selection.concat(" OR jobStatus = " + JobStatus.ENROUTE.StatusCode());

                    selection = selection.concat(" OR jobStatus = " + JobStatus.START.StatusCode());
                    selection = selection.concat(" OR jobStatus = " + JobStatus.PRESIGN.StatusCode());
                    selection = selection.concat(" OR jobStatus = " + JobStatus.ONHOLD.StatusCode());

                    jobCursor = da.query("JobTable", null, selection, null, "commitmentStart ASC");


                    if (jobCursor.getCount() > 0 && jobCursor.moveToFirst()) {
                        do {

                            Job pJob = new Job(jobCursor);

                            jobList.add(pJob);

                        } while (jobCursor.moveToNext());
                    }

                    jobCursor.close();

                    // both lists are sorted by commitment start time;
                    // add the outstanding jobs first then the
                    // rest of the jobs

                    for (Job j : jobList) {
                        outstandingJobs.add(j);
                    }

                    // Counts rows so the last one can be flagged. With 3 jobs the isLast flags are
                    // false, false, true, so only the final row loses its separator padding.
                    int jobCount = 0;


                    for (Job j : outstandingJobs) {

                        jobCount++;

                        addJobToTable(j, tl, mainContext, (jobCount >= outstandingJobs.size()));


                    }

                } else {

                    // The old list covers cancelled, recalled, rejected, reassigned, missed and
                    // completed jobs. It uses the two-argument query, so no sort order is given
                    // here.
                    selection = selection.concat("jobStatus = "
                            + JobStatus.CANCEL.StatusCode());

                    selection = selection.concat(" OR jobStatus = " + JobStatus.RECALL.StatusCode());

                    selection = selection.concat(" OR jobStatus = " + JobStatus.REJECT.StatusCode());

                    selection = selection.concat(" OR jobStatus = "
                            + JobStatus.REASSIGN.StatusCode());

                    selection = selection.concat(" OR jobStatus = " + JobStatus.MISSED.StatusCode());
                    selection = selection.concat(" OR jobStatus = " + JobStatus.COMPLETED.StatusCode());


                    DatabaseAssistant da = new DatabaseAssistant();

                    Cursor jobCursor = da.query("JobTable", selection);

                    if (jobCursor.getCount() > 0 && jobCursor.moveToFirst()) {
                        do {

                            Job pJob = new Job(jobCursor);

                            // Here the cursor itself reports the last row, which plays the role
                            // that jobCount plays in the current list.
                            addJobToTable(pJob, tl, mainContext, jobCursor.isLast());

                        } while (jobCursor.moveToNext());

                    } else {

                        // Only the old list shows this "no jobs found" row. An empty current list
                        // leaves the table blank.
                        TableRow tr = new TableRow(mainContext);
                        TableRow.LayoutParams tableParams1 = new TableRow.LayoutParams(
                                TableRow.LayoutParams.FILL_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT);
                        tableParams1.topMargin = Tools.convertDPToInt(
                                getApplicationContext(), 2);

                        tableParams1.bottomMargin = tableParams1.topMargin;


                        tr.setLayoutParams(tableParams1);
                        // The dark row background shows only around the white inner layout, at the
                        // same colours that addJobToTable uses.
                        tr.setBackgroundColor(Color.parseColor("#333300"));

                        LinearLayout lin = new LinearLayout(mainContext);
                        lin.setOrientation(LinearLayout.HORIZONTAL);
                        lin.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.FILL_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT));
                        lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        lin.setPadding(0, 12, 0, 12);

                        TextView tv = new TextView(mainContext);

                        TableRow.LayoutParams tableParams2 = new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT,
                                TableRow.LayoutParams.WRAP_CONTENT);
                        // A weight below 1 lets the text take most of the row's width.
                        tableParams2.weight = 0.95f;

                        tv.setLayoutParams(tableParams2);
                        tv.setText(R.string.NoJobsFound);
                        tv.setTextSize(SharedInstance.getFontFloat());
                        tv.setTextColor(Color.parseColor("#000000"));

                        lin.addView(tv);

                        tr.addView(lin);

                        tl.addView(tr);
                    }

                    jobCursor.close();

                }
            }
        });
    }

    /**
     * Builds one row with three parts: a status icon, a text column and an arrow. The text column
     * holds the customer name and, when job summaries are on, the job type and the start time. The
     * row is tagged with the Job and routes clicks to onJobItemSelected.
     */
    private void addJobToTable(Job j, TableLayout tl, Context mainContext, boolean isLast) {


        TableRow.LayoutParams tableParams;
        TableRow tr;
        LinearLayout lin;

        tr = new TableRow(mainContext);

        tr.setTag(j);

        tableParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        // Both margins are 2dp, converted to pixels for this device.
        tableParams.topMargin = Tools.convertDPToInt(
                getApplicationContext(), 2);


        tableParams.bottomMargin = tableParams.topMargin;


        tr.setLayoutParams(tableParams);

        // The dark background shows through as a 1-pixel line below the white inner layout, acting
        // as a separator. The last row gets no padding, so it has no trailing line.
        tr.setBackgroundColor(Color.parseColor("#333300"));


        if (!isLast)
            tr.setPadding(0, 0, 0, 1);

        tr.setClickable(true);

        tr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                onJobItemSelected(v);

            }
        });

        lin = new LinearLayout(mainContext);
        lin.setOrientation(LinearLayout.HORIZONTAL);
        lin.setBackgroundColor(Color.parseColor("#FFFFFFFF"));

        lin.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        // IMAGE

        ImageView image1 = new ImageView(mainContext);

        TableRow.LayoutParams p = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.weight = 0.02f;

        image1.setLayoutParams(p);
        image1.setAdjustViewBounds(true);
        // The icon is capped at 50 pixels each way. Because of setAdjustViewBounds, it keeps its
        // aspect ratio when it shrinks.
        image1.setMaxWidth(50);
        image1.setMaxHeight(50);

        int resID = 0;


        // Maps each status to its icon. Rejected and recalled jobs share one icon. Any status not
        // listed leaves resID at 0.
        switch (j.getStatus()) {
            case ACCEPTED:
                resID = R.drawable.accepted;
                break;
            case CANCEL:
                resID = R.drawable.closed;
                break;
            case COMPLETED:
                resID = R.drawable.icon_complete;
                break;
            case ENROUTE:
                resID = R.drawable.enroute;
                break;
            case MISSED:
                resID = R.drawable.missed;
                break;
            case ONHOLD:
                resID = R.drawable.onhold;
                break;
            case PENDING:
                resID = R.drawable.pending;
                break;
            case PRESIGN:
                resID = R.drawable.presignoff;
                break;
            case REASSIGN:
                resID = R.drawable.reassigned;
                break;
            case REJECT:
            case RECALL:
                resID = R.drawable.rejected;
                break;
            case START:
                resID = R.drawable.started;
                break;
        }


        image1.setImageResource(resID);

        LinearLayout subLinearLayout = new LinearLayout(mainContext);
        subLinearLayout.setOrientation(LinearLayout.VERTICAL);

        TableRow.LayoutParams p1 = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p1.weight = 0.93f;


        subLinearLayout.setLayoutParams(p1);


        subLinearLayout.setPadding(0, 12, 0, 12);

        TextView tv = new TextView(mainContext);

        TableRow.LayoutParams p2 = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p2.weight = 0.93f;

        tv.setLayoutParams(p2);
        tv.setText(j.getCustomer().getName());
        tv.setTextSize(SharedInstance.getFontFloat());
        tv.setTextColor(Color.parseColor("#000000"));

        TextView subTV1 = null;
        TextView subTV2 = null;

        // The extra lines appear only when job summaries are enabled. The date is filled in only
        // when commitmentStart is set; otherwise the view is still added, with no text.
        if (SharedInstance.getJobSummary()) {

            subTV1 = new TextView(mainContext);

            TableRow.LayoutParams p5 = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p5.weight = 0.93f;

            subTV1.setLayoutParams(p5);

            if (j.getCommitmentStart() != null) {
                // The format gives day, short month name, a comma, the year and the time on a
                // 24-hour clock.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM',' yyyy HH:mm");
                String dateStr = sdf.format(j.getCommitmentStart());

                subTV1.setText(dateStr);
            }
            // The summary lines use a font 5 units smaller than the shared font size.
            subTV1.setTextSize(SharedInstance.getFontFloat() - 5);
            subTV1.setTypeface(Typeface.DEFAULT_BOLD);
            subTV1.setTextColor(Color.parseColor("#000000"));

            // The type line is created only for a non-null, non-empty type, so subTV2 stays null
            // otherwise.
            if (j.getType() != null && !j.getType().equals("") && j.getType() != "") {

                subTV2 = new TextView(mainContext);
                TableRow.LayoutParams p7 = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                p7.weight = 0.93f;

                subTV2.setLayoutParams(p7);

                subTV2.setText(j.getType());
                subTV2.setTextSize(SharedInstance.getFontFloat() - 5);
                subTV2.setTypeface(Typeface.DEFAULT_BOLD);
                subTV2.setTextColor(Color.parseColor("#000000"));

            }

        }

        // The arrow's height matches the row, and it takes a small share of the width.
        ImageView image2 = new ImageView(mainContext);

        TableRow.LayoutParams p3 = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        p3.weight = 0.05f;

        image2.setLayoutParams(p3);


        image2.setImageResource(R.drawable.listarrow);

        subLinearLayout.addView(tv);


        // Lines are added as name, then type, then date. The type therefore sits above the date
        // even though the date view is built first.
        if (subTV2 != null)
            subLinearLayout.addView(subTV2);


        if (subTV1 != null) {
            subLinearLayout.addView(subTV1);

        }

        lin.addView(image1);
        lin.addView(subLinearLayout);
        lin.addView(image2);

        tr.addView(lin);


        tl.addView(tr);
    }

    /**
     * The button shows Clock Out while clocked in and Clock In otherwise. The menu is then
     * invalidated so that the break item's enabled state matches.
     */
    public void updateClockInStatus() {

        Button btnClockInOut = (Button) findViewById(R.id.ClockInOutButton);

        if (SharedInstance.isClockedIn()) {
            btnClockInOut.setText(R.string.ClockOut);

        } else
            btnClockInOut.setText(R.string.ClockIn);

        resetMenuOptions();


    }

    /**
     * onCreate has already created the static connector, so the check here can call it directly.
     */
    public void onPause() {
        super.onPause();

        // State is saved on pause only while the service is connected and Almezo is enabled.
        if (Almezo.serviceConnect.isConnected() && Almezo.isEnabled()) {
            Almezo.saveState();
        }

    }

    public void onStart() {
        super.onStart();

        // Passes true only on the first start after a fresh launch. onResume and onStop clear the
        // flag before any later start.
        Almezo.serviceInit(didJustLaunchActivity);
    }

    public void onRestart() {
        super.onRestart();
    }

    /**
     * Makes this activity the shared context and current activity again. It syncs the break
     * banner, restores the list mode from the static state, installs the button listeners and
     * redraws the table.
     */
    public void onResume() {
        super.onResume();

        didJustLaunchActivity = false;
        // update the activity pointer
        SharedInstance.setmContext(this);

        Almezo.setCurrentContext(this);
        Almezo.setCurrentActivity(this);

        final Button currentJobsButton = (Button) findViewById(R.id.CurrentJobsButton);

        final Button messagesButton = (Button) findViewById(R.id.MessagesButton);

        final Button buttonClockInOut = (Button) findViewById(R.id.ClockInOutButton);

        LinearLayout onBreakLayout = (LinearLayout) findViewById(R.id.BreakNotifier);

        if (SharedInstance.isOnBreak())
            onBreakLayout.setVisibility(View.VISIBLE);
        else
            onBreakLayout.setVisibility(View.GONE);

        // Reset to the current list, then overwritten below from the static currentState.
        currentJobsActive = true;

        if (currentState == STATE_CURRENT) {
            currentState = STATE_CURRENT;

            currentJobsActive = true;

        } else {
            // The old-list title is set here. The current-list title comes from onCreate and from
            // the toggle handler.
            currentState = STATE_OLD;
            currentJobsActive = false;
            getSupportActionBar().setTitle(R.string.OldJobListTitle);

            refreshJobTable();
        }

        // The toggle relabels the button with the list it will switch to next and stores the new
        // mode in the static state. It flips the flag, sets the title and redraws. For example,
        // while the current list is shown, a click stores STATE_OLD, labels the button Current
        // Jobs, sets the old-list title and shows old jobs.
        currentJobsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Button currentJobsButton = ((Button) v);

                if (currentJobsActive == false) {
                    currentState = STATE_CURRENT;
                    currentJobsButton.setText(R.string.OldJobs);
                } else {
                    currentState = STATE_OLD;
                    currentJobsButton.setText(R.string.CurrentJobs);
                }

                currentJobsActive = currentJobsActive ? false : true;

                if (currentJobsActive)
                    getSupportActionBar().setTitle(R.string.CurrentJobListTitle);
                else
                    getSupportActionBar().setTitle(R.string.OldJobListTitle);

                refreshJobTable();
            }
        });

        messagesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MessagesView.class));
            }
        });

        buttonClockInOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The flag is flipped before acting. Clocking in calls systemClockIn at once.
                // Clocking out first asks for confirmation, with the flag already false.
                SharedInstance.setIsClockedIn(!SharedInstance.isClockedIn());

                // flip the status
                if (SharedInstance.isClockedIn()) {
                    systemClockIn();

                } else {

                    // Uses the shared context, which onResume set to this activity, as the
                    // dialog's context.
                    final AlertDialog inner = new AlertDialog.Builder(SharedInstance.getmContext()).create();
                    inner.setTitle(SharedInstance.getmContext().getResources().getString(R.string.ClockOut));
                    inner.setMessage(SharedInstance.getmContext().getResources().getString(R.string.ClockOutWarn));

                    // The back key cannot dismiss the dialog, so one of the two buttons always
                    // decides whether the flag stays cleared.
                    inner.setCancelable(false);

                    inner.setButton(SharedInstance.getmContext().getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            systemClockOut();

                        }
                    });

                    inner.setButton2(SharedInstance.getmContext().getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // retain the clock in
                            SharedInstance.setIsClockedIn(true);

                        }
                    });

                    inner.show();
                }
            }
        });

        // Redraws the table on every resume so that changes made on other screens are shown.
        refreshJobTable();


    }

    /**
     * Used when no rule context is available.
     */
    public void systemClockIn() {
        systemClockIn(null);
    }

    /**
     * Clocks in as Almezo.systemClockIn does (request, clock-in history row, location), lets the rule
     * engine react, refreshes the button and menu, then saves state. The context argument is not used here.
     */
    public void systemClockIn(RuleContext context) {

        Almezo.systemClockIn();
        // check to see if the rule engine wants to action this system action
        Almezo.systemActionPerformed("ClockIn");

        updateClockInStatus();
        Almezo.saveState();
    }

    public void systemClockOut() {
        systemClockOut(null);
    }

    /**
     * Does not change the clocked-in flag itself; the button handler clears it before confirming.
     * Any running break is ended first, so its end-break request and "TakeBreak" notice come
     * before the clock-out request and "ClockOut". Breadcrumb collection is then forced, the
     * button and menu are refreshed and state is saved.
     */
    public void systemClockOut(RuleContext context) {

        // end any running break before clocking out
        if (SharedInstance.isOnBreak()) {

            takeBreak(false);

        }
        MessageGenerator.addToMessageQueue(MessageGenerator.generateClockOutRequest());

        // check to see if the rule engine wants to action this system action
        Almezo.systemActionPerformed("ClockOut");

        SharedInstance.forceBreadCrumbCollection();

        updateClockInStatus();
        Almezo.saveState();
    }


    public void onStop() {
        super.onStop();

        // Ensures a later onStart after the activity was hidden reports that this is not a fresh
        // launch.
        didJustLaunchActivity = false;

    }

    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void resetMenuOptions() {

        // The stored SDK flag selects the framework menu invalidation on newer platforms and the
        // support library's version otherwise.
        if (SharedInstance.getIsHoneycombOrLater())
            this.invalidateOptionsMenu();
        else
            this.supportInvalidateOptionsMenu();


    }

    /**
     * Reacts to local "AlmezoActivityCall" broadcasts that carry a "call" extra. A
     * "refreshJobTable" call redraws the list when mActivity is set. A "checkEnabled" call
     * currently does nothing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("call")) {

                String messCall = intent.getStringExtra("call");

                if (messCall.equals("checkEnabled")) {



                }

                if (mActivity != null) {
                    if (messCall.equals("refreshJobTable")) {

                        // refreshJobTable posts its own work to the UI thread as well, so this
                        // outer post only defers the start of the refresh.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {

                                refreshJobTable();

                            }
                        });

                    }
                }
            }
        }
    };
}
