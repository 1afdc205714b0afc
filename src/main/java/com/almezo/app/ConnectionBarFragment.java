/*
 * Drives a status bar shown inside each screen: the clock-in or break state with the job notes,
 * the elapsed job time, the count of unsent queued messages, and a connection icon. onResume
 * starts a Timer that refreshes the job time and message count every ten seconds, and registers a
 * local broadcast receiver; onPause undoes both and stops the connection timer. Connection changes
 * go through checkConnectionBar, which starts a half-second timer calling animateConnectionBar
 * until a state of 0 stops it. Timer callbacks run off the UI thread, so view changes are posted
 * through runOnUiThread, mostly on the activity Almezo records as current.
 */
package com.almezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almezo.app.objects.Job;
import com.almezo.util.SharedInstance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionBarFragment extends Fragment  {

    /**
     * These views are looked up in the host activity in onActivityCreated and stay null until
     * then; setJobTimeStatus, setMsgCount and setJobTimeVisible check for null, the other setters
     * do not.
     */
    private TextView activityStatus;
    private TextView jobTimestatus;
    private ImageView activityStatusIcon;
    private ImageView connectionStatusIcon;
    private TextView msgCountView;

    /**
     * True while connectionTimer is ticking; it is read and written on the UI thread, in onPause
     * and in runnables posted by checkConnectionBar and animateConnectionBar, and decides whether
     * checkConnectionBar starts a timer or stops one.
     */
    private Boolean connectionTimerActive=false;
    private Timer connectionTimer;
    AnimationDrawable connectionAnimation;
    Timer jobTimeTimer;

    /**
     * Holds the bundle so the posted runnable below can still read it after onActivityCreated
     * returns.
     */
    private Bundle tempSavedInst;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.connection_bar_fragment, container, false);
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activityStatus = (TextView) getActivity().findViewById(R.id.activityStatus);
        jobTimestatus = (TextView) getActivity().findViewById(R.id.jobTimestatus);
        msgCountView = (TextView) getActivity().findViewById(R.id.connectionMsgCount);
        activityStatusIcon = (ImageView) getActivity().findViewById(R.id.activityStatusIcon);
        connectionStatusIcon = (ImageView) getActivity().findViewById(R.id.connectionStatusIcon);
        connectionAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.connection_indicator);

        if (savedInstanceState != null) {

            tempSavedInst = savedInstanceState;
            // Restores the two status texts that onSaveInstanceState stored under the same keys,
            // so a recreated screen keeps showing them.
            getActivity().runOnUiThread(new Runnable() {
                @Override
            public void run() {
                    setActivityStatus(tempSavedInst.getCharSequence("activityStatus"));
                    setJobTimeStatus(tempSavedInst.getCharSequence("jobTimestatus"));
                }
            });

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("activityStatus", activityStatus.getText());
        outState.putCharSequence("jobTimestatus", jobTimestatus.getText());
    }

    public void onPause() {
        super.onPause();
        // Clearing the flag means the first checkConnectionBar after the next resume starts a
        // fresh timer instead of taking the stop branch.
        connectionTimerActive = false;
        connectionAnimation.stop();
        // The connection timer is not started while connection issues are flagged
        if (connectionTimer != null) {
            connectionTimer.cancel();
        }
        connectionTimer = null;
        // onResume always creates jobTimeTimer, so it is set here after a normal resume; nulling
        // it lets the next onResume replace it.
        jobTimeTimer.cancel();
        jobTimeTimer = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    public void onResume() {
        super.onResume();

        // Later UI updates post through Almezo.currentActivity, so it must point at this fragment's
        // host before any of them run.
        Almezo.setCurrentActivity(getActivity()); //Change the caller
        updateConnectionBar();

        jobTimeTimer = new Timer();
        // The first run is immediate (delay 0), then every 10000 ms on the Timer's own thread;
        // both update methods post their view work to the UI thread.
        jobTimeTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                        updateJobTime();
                        updateMsgCount();
                }

        }, 0, 10000);

        // Listens for the action "updateConnectionState"; mMessageReceiver reads the
        // connectionSuccess and connectionState extras.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("updateConnectionState"));
    }

     @Override
     public void onDestroy() {
       super.onDestroy();
     }

    public void updateConnectionBar() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The three checks are independent: when clocked in and the job reports both
                // active and on break, the break icon is set last and wins; clocked in with
                // neither leaves the previous status untouched.
                Job currentJob = SharedInstance.getCurrentJob();
                boolean isClockedIn = SharedInstance.isClockedIn();

                if (!isClockedIn) {
                    Resources r = Almezo.currentActivity.getResources();
                    setJobStatus(R.drawable.icon_clockout, r.getString(R.string.CLOCKEDOUT));
                }

                if (isClockedIn && currentJob.isActive()) {
                    setJobStatus(R.drawable.icon_clockin, currentJob.getJobNotes());
                }

                if (isClockedIn && currentJob.isOnBreak()) {
                    setJobStatus(R.drawable.icon_startbreak, currentJob.getJobNotes());
                }
            }
        });

        // State 0 either starts a timer whose every tick shows the success icon, or, if a timer is
        // already running, stops it and sets the final icon.
        if (!SharedInstance.isNetworkConnectionIssues()) {
            checkConnectionBar(0);
        }

    }

    public void setActivityStatus(CharSequence status) {
        activityStatus.setText(status);
    }

    public void setJobTimeStatus(CharSequence status) {
        if (jobTimestatus != null) {
            jobTimestatus.setText(status);
        }
    }

    public void setMsgCount(int count) {
        if (msgCountView != null) {
            msgCountView.setText(Integer.toString(count));
        }
    }

    public void setActivityStatusIcon(int res) {
        activityStatusIcon.setImageResource(res);
    }

    public void setConnectionStatusIcon(int res) {
        connectionStatusIcon.setImageResource(res);
    }

    public void setJobTimeVisible(Boolean visible) {
        int visibility = visible==true ? View.VISIBLE : View.GONE;

        if (jobTimestatus != null) {
            jobTimestatus.setVisibility(visibility);
        }
    }

    /**
     * The arguments are copied into final locals so the runnable can capture them; posting through
     * Almezo.currentActivity lets Timer threads call this method.
     */
    public void setJobStatus(int iconResource, String statusNotes) {
        final int icon = iconResource;
        final String notes = statusNotes;

        Almezo.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setActivityStatus(notes);
                setActivityStatusIcon(icon);
            }
        });
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Kept on the receiver so the posted runnable uses the value from the latest intent that
        // carried the extra.
        protected boolean connectionSuccess = false;

        @Override
        public void onReceive(Context context, Intent intent) {

            // The two extras are handled separately, so one intent can update the icon, drive the
            // connection timer, or both.
            if (intent.hasExtra("connectionSuccess")) {
                connectionSuccess = intent.getBooleanExtra("connectionSuccess", false);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int iconResource = connectionSuccess ?
                                R.drawable.connection_success : R.drawable.not_connected;
                        setConnectionStatusIcon(iconResource);
                    }
                });
            }

            if (intent.hasExtra("connectionState")){
                checkConnectionBar(intent.getIntExtra("connectionState", 0));
            }
        }

    };

    public void updateMsgCount() {
        Almezo.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int msgCount = 0;
                String msgCountQuery = "SELECT count(*) as count FROM MessageQueue WHERE SendStatus = 0";
                // Counts MessageQueue rows whose SendStatus is 0; the query runs on the UI thread
                // inside the posted runnable, and msgCount stays 0 if the cursor comes back with
                // no row.
                Cursor msgCountCursor = Almezo.getDb().rawQuery(msgCountQuery, null);

                msgCountCursor.moveToFirst();
                if (!msgCountCursor.isAfterLast()) {
                    msgCount = msgCountCursor.getInt(msgCountCursor.getColumnIndex("count"));
                }
                msgCountCursor.close();
                setMsgCount(msgCount);
            }
        });
    }

    public void updateJobTime() {
        Almezo.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Job currentJob = SharedInstance.getCurrentJob();


                    if (!currentJob.isActive() && !currentJob.isOnBreak()) {
                        setJobTimeVisible(false);
                        setJobTimeStatus("");
                        return;
                    }

                    if(!currentJob.isOnBreak() && currentJob.getJobStartTime() != null) {

                        // The time is hidden while Almezo reports the app as not enabled.
                        if (!Almezo.isEnabled()){
                            setJobTimeVisible(false);
                            setJobTimeStatus("");
                            return;
                        }

                        Date date = new Date();
                        long millis = date.getTime() - currentJob.getJobStartTime().getTime();

                        // Remove the total break time
                        millis = millis - (currentJob.getBreakTotalTime() * 1000L);
                        // getBreakTotalTime is treated as seconds; the 1000L makes the product a
                        // long. If breaks exceed the elapsed time, the raw elapsed time is used
                        // instead. For example, 600000 ms elapsed with 120 s of breaks gives
                        // 480000 ms, which is 8 minutes.
                        if (millis < 0) {
                            millis = date.getTime() - currentJob.getJobStartTime().getTime();
                        }

                        // Minutes are truncated, not rounded: 7530000 ms gives 125 minutes, which
                        // the block below splits into 2 hours and 5 minutes, giving the string
                        // "2:5".
                        int minutes = (int) ((millis / 1000) / 60);
                        // Instead of 61 minutes - 1 hour try 1:01
                        int hours = 0;
                        if (minutes > 59) {
                            hours = minutes / 60;
                            minutes = minutes - (hours * 60);
                        }
                        String time = hours + ":" + minutes;

                        // Create a date object with our format.
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                        // Parsing "2:5" and formatting it back with HH:mm zero-pads it to "02:05";
                        // if parsing fails, parsedDate stays null and the time is hidden.
                        Date parsedDate = null;
                        try {
                            parsedDate = (Date) formatter.parseObject(time);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (parsedDate == null) {
                            setJobTimeVisible(false);
                        } else {
                            setJobTimeVisible(true);
                            String st = formatter.format(parsedDate);
                            setJobTimeStatus(st);
                        }
                    } else {
                        // On break, or with no recorded start time, the elapsed time is hidden and
                        // blanked.
                        setJobTimeVisible(false);
                        setJobTimeStatus("");
                    }

                }
            }

        );
    }

    public void checkConnectionBar (final int state) {

        // A reachable network clears the connection-issues flag first, so the runnable below and
        // animateConnectionBar see it cleared.
        if(Almezo.isNetworkAvailable(Almezo.currentContext)) {
            // It's possible active EService is showing Connection Issues when there are none
            SharedInstance.setNetworkConnectionIssues(false);
        }

        Almezo.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only one connection timer runs at a time, and every tick passes the state
                // captured here to animateConnectionBar; while it runs, later calls with a
                // non-zero state change nothing, and a call with 0 stops it.
                if (!connectionTimerActive) {

                    connectionTimerActive = true;

                    // animateConnectionBar cancels the timer without nulling the field, so an old
                    // Timer may still be referenced here; it is cancelled and replaced.
                    if (connectionTimer != null) {
                        connectionTimer.cancel();
                        connectionTimer = null;
                    }

                    connectionTimer = new Timer();
                    connectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            animateConnectionBar(state);
                        }
                    }, 0, 500);

                } else {
                    if (state == 0) {
                        connectionTimerActive = false;
                        // connectionTimer is set here, because the flag is only set true right
                        // after a new timer is created.
                        connectionTimer.cancel();
                        if (SharedInstance.isNetworkConnectionIssues()) {
                            setConnectionStatusIcon(R.drawable.no_connection);
                        }
                        else {
                            setConnectionStatusIcon(R.drawable.connection_success);
                        }
                    }
                }
            }
        });
    }

    private void animateConnectionBar(final int state) {

        Almezo.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing changes while a shared alert is showing; the timer keeps ticking and the
                // next tick tries again.
                if (!SharedInstance.isDisplayingAlert()) {
                    // Flagged connection issues end the cycle: the no-connection icon is set and
                    // the flag is cleared, so a later checkConnectionBar starts a new timer.
                    if (SharedInstance.isNetworkConnectionIssues()) {
                        setConnectionStatusIcon(R.drawable.no_connection);
                        connectionTimerActive = false;
                        if (connectionTimer != null) {
                            connectionTimer.cancel();
                        }
                    } else {

                        // State 0 sets the success icon on every tick until the timer is stopped.
                        if (state == 0) {
                            setConnectionStatusIcon(R.drawable.connection_success);
                        } else {

                            if (!Almezo.isActivityVisible()) {
                                return;
                            }

                            // This object may still be running in background, so most importantly,
                            // only attempt to change the progress image if the activity is visible
                            // (otherwise leave it static)
                            if (state == 1 && Almezo.currentActivity.hasWindowFocus()) {
                                // State 1 with window focus sets the indicator drawable as the
                                // icon; any other non-zero state, or state 1 without focus, starts
                                // connectionAnimation unless it is already running.
                                setConnectionStatusIcon(R.drawable.connection_indicator);
                            } else {
                                if(!connectionAnimation.isRunning()) {
                                    connectionAnimation.start();
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
