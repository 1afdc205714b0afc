/*
 * Runs a fixed set of job and session checks on its own background looper thread, triggered every
 * 20 seconds by a Timer and on demand. The outer object owns the Timer and posts the string
 * messages "FIRE" or "STOP" to the child thread's handler. The child thread creates that handler,
 * holds a partial wake lock, and on each "FIRE" runs seven checks in a fixed order against the
 * local job database. Between them the checks time out pending jobs, purge finished jobs with
 * their related rows and voice-note files, log off or re-queue a logon by elapsed time, and raise
 * commitment alerts, with state shared through SharedInstance and per-job flags saved back to the
 * database.
 */
package com.almezo.threads;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.History;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.VoiceNote;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.HandlerAction;
import com.almezo.enumerations.JobStatus;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.helpers.Cursor;
import com.almezo.services.BackgroundService;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.SoundManager;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BusinessRuleThreadHandler
{

	// Define Tag
	private static final String tag = "EService ConsumerThread";

	/**
	 * The timer thread only posts messages; all database work runs on the child looper thread, so
	 * two passes of checks never overlap.
	 */
	private Timer timer = new Timer();
	/**
	 * Written by the child thread once its looper is prepared; until then it is null, and timer
	 * ticks and fireHandler calls are dropped by the null checks.
	 */
	private Handler mChildHandler;  
	private Handler mMainHandler = new Handler()
	{
		@Override
		public void handleMessage(Message queueMessage)
		{
		}
	};

	//Constructor
	public BusinessRuleThreadHandler(Context context) 
	{
		// The context passed in must be a BackgroundService, because the child thread casts it in
		// its constructor.
		BusinessRuleChildThread child = new BusinessRuleChildThread(context);
		child.start();   

		// The first tick has zero delay and can run before the child thread has created its
		// handler, in which case it is skipped; later ticks follow every 20000 ms.
		timer.scheduleAtFixedRate(new TimerTask() 
		{
			@Override
			public void run() 
			{
				if(mChildHandler != null)
				{
					Message queueMessage = mChildHandler.obtainMessage();  
					queueMessage.obj = "FIRE";  
					mChildHandler.sendMessage(queueMessage);  
				}
			}
		}, 0, 20000);
	}

	/**
	 * After cancel no more ticks are posted. The STOP message only releases the wake lock; the
	 * child looper keeps running, so fireHandler can still trigger checks afterwards.
	 */
	public void stopHandler()
	{
		// Cancel the Timer
		timer.cancel();
		
		if(mChildHandler != null)
		{
			Message queueMessage = mChildHandler.obtainMessage();  
			queueMessage.obj = "STOP";  
			mChildHandler.sendMessage(queueMessage);  
		}
	}
	
	/**
	 * Queues one FIRE immediately, behind any messages already waiting on the child thread, so it
	 * does not interrupt a pass in progress.
	 */
	public void fireHandler()
	{
		//Fire the handler immediately
		if(mChildHandler != null)
		{
			if(mChildHandler != null)
			{
				Message queueMessage = mChildHandler.obtainMessage();  
				queueMessage.obj = "FIRE";  
				mChildHandler.sendMessage(queueMessage);  
			}
		}
	}
	
	
	class BusinessRuleChildThread extends Thread
	{

		// Message Tag
		private static final String childTag = "Business Rule Child Thread";

		/**
		 * The cast in the constructor throws ClassCastException for any Context that is not a
		 * BackgroundService.
		 */
		private BackgroundService mActivity;

		public BusinessRuleChildThread(Context activity)
		{
			mActivity = (BackgroundService) activity;
		}

		@Override
		public void run() 
		{
			// Must call Looper.prepare() to create a Looper for this thread - since these are both background service threads, 
			// we must create a new Looper for them!
			Looper.prepare();

			PowerManager pm = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);
			// Partial wake lock keeps the CPU running so the 20-second checks keep firing with the
			// screen off; it is acquired here and released when a "STOP" message arrives.
			final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EService Consumer Messenger Service");
			wl.acquire();
			
			mChildHandler = new Handler()
			{
				@Override
				public void handleMessage( Message queueMessage )
				{
					// Matches by reference, not equals(); works only because the senders pass the
					// same interned literals "FIRE"/"STOP". A "STOP" message releases the wake
					// lock; the looper keeps running after stopHandler.
					if( queueMessage.obj == "FIRE")
					{
						fireBusinessTimer();
					}
					else if( queueMessage.obj == "STOP" && wl.isHeld())
					{
						wl.release();
					}
				}
			};

			// Start the Looper for this thread
			Looper.loop();
		}

		/**
		 * Order matters: checkForWarnStart runs before checkForExpiredStartTime, and both set the
		 * same alertStart flag, so a job whose warning window has opened gets the warning text
		 * rather than the commitment-passed text.
		 */
		private void fireBusinessTimer()
		{
			checkForPendingJobs();
			checkForPurgeJobs();
			checkForAutoLogout();
			checkForLogonUpdate();
			checkForWarnStart();
			checkForWarnEnd();
			checkForExpiredStartTime();
		}	
		
		private void checkForPendingJobs()
		{
			// A zero timeout disables the whole check, including the repeated new-job sound and
			// vibration.
			if (SharedInstance.getConfig().getJobTimeout() != 0){
				DatabaseAssistant da = new DatabaseAssistant();
				Cursor query = da.query("JobTable", "jobStatus" + "==" + JobStatus.PENDING.StatusCode());
				boolean audibleRequired = false;
				if (query.getCount() > 0 && query.moveToFirst())
				{
					do {
						Job j = new Job(query);
						// Seconds since the job was received. Example: received 125 s ago with a
						// 120 s timeout gives t = 125 >= 120, so the job is auto-rejected.
						long t = (new Date().getTime() - j.getReceivedTimestamp().getTime()) / 1000;
						if (t >= SharedInstance.getConfig().getJobTimeout())
						{
							// Job has timed out
							MessageGenerator.addToMessageQueue(MessageGenerator.generateJobReject(j.getId(), "FieldDeviceAutoReject",null));
							// Marking the job MISSED and stamping whenBecameOldJob starts the
							// purge clock that checkForPurgeJobs reads.
							j.setStatus(JobStatus.MISSED);
							j.setWhenBecameOldJob(new Date());
							j.save();
							Almezo.systemActionPerformed("Job-Reject");
							History h = new History();
							h.setJobID(j.getId());
							h.setType(JobStatus.MISSED);
							h.setMessage(SharedInstance.getmContext().getString(R.string.Missed));
							h.setTimestamp(new Date());
							// The history row is inserted first so its internal ID comes from
							// insertNewRow before save.
							h.setInternalID(da.insertNewRow("history", h.createContentValues()));
							h.save();
							// The location request goes to the GPS thread through the service
							// connection; a failed send is printed and the loop carries on with
							// the next job.
							if (SharedInstance.getLBSControl().updateMissed())
							{
								Message msg = Message.obtain();
								msg.what = BackgroundService.MSG_FIRE_THREAD;
								msg.arg1 = ThreadIdentifier.GPSThread.intValue();
								msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
								Bundle b = new Bundle();
								b.putString("LBSType", "LBSUpdateMissed");
								b.putString("JobID", j.getId());
								msg.setData(b);
								try 
								{
									Almezo.serviceConnect.sendMessage(msg);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						} else {
							// Job is new and awaiting response
							if (audibleRequired == false)
							{
								// We still need to alert the user to a new job
								if (j.getLastAlertTime() == null)
								{
									// Backdating a missing alert time makes t1 at least 76400
									// seconds on this pass, so the first alert fires at once
									// whenever newJobAlertSecs is no larger than that.
									j.setLastAlertTime(new Date(new Date().getTime() - 76400000L));
								}
								long t1 = (new Date().getTime() - j.getLastAlertTime().getTime()) / 1000;
								// Once one job sets audibleRequired, the remaining jobs skip this
								// block, so their alert times are not advanced this pass and only
								// one sound and vibration plays per pass.
								if (t1 >= SharedInstance.getConfig().getNewJobAlertSecs()) {
									// Alert the user again
									j.setLastAlertTime(new Date());
									j.save();
									audibleRequired = true;
								}
							}
						}
					} while(query.moveToNext());
					if (audibleRequired)
					{
						SoundManager.playSound(1, 1);
						Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(300);
					}
					// The job table refresh here happens only when pending jobs exist.
					Almezo.mainRefreshJobTable();
				}
				// Closed whether or not any rows matched.
				query.close();
			}
		}
		
		private void checkForPurgeJobs()
		{
			int timePeriod = 0;
			DatabaseAssistant da = new DatabaseAssistant();
			String predicate = "jobStatus" + " == " + JobStatus.CANCEL.StatusCode() + " OR " + "jobStatus" + " == " + 
					JobStatus.RECALL.StatusCode() + " OR " + "jobStatus" + " == " + JobStatus.REJECT.StatusCode() + " OR " + 
					"jobStatus" + " == " + JobStatus.REASSIGN.StatusCode() + " OR " + "jobStatus" + " == " + 
					JobStatus.MISSED.StatusCode() + " OR " + "jobStatus" + " == " + JobStatus.COMPLETED.StatusCode();
			// Candidates are jobs in any of the six terminal statuses listed in the predicate.
			Cursor query = da.query("JobTable", predicate);
			if (query.getCount() > 0 && query.moveToFirst())
			{
				// Ok lets get the defined age...

				if (SharedInstance.getPurgeJobsInterval() == null)
					SharedInstance.setPurgeJobsInterval("1 Week");
				// Periods are in seconds; a null setting is first stored as "1 Week", and any
				// unrecognised string falls back to 1209600 s, which is fourteen days.
				if (SharedInstance.getPurgeJobsInterval().equals("1 Day"))
					timePeriod = 86400;
				else if (SharedInstance.getPurgeJobsInterval().equals("2 Days"))
					timePeriod = 172800;
				else if (SharedInstance.getPurgeJobsInterval().equals("1 Week"))
					timePeriod = 604800;
				else 
					timePeriod = 1209600;
				do {
					// Loop through eligble jobs... delete old where appropriate
					Job j = new Job(query);
					// Jobs with no whenBecameOldJob stamp are never purged, however old.
					if (j.getWhenBecameOldJob() != null)
					{
						long t = (new Date().getTime() - j.getWhenBecameOldJob().getTime()) / 1000;
						if (t >= timePeriod)
						{
							// Okay lets delete this job out of the system then...
							predicate = "jobID" + " == " + DatabaseUtils.sqlEscapeString(j.getId());					 
							// The job row is deleted by its internal ID, while the related tables
							// are cleared with the escaped jobID predicate built just above.
							da.deleteRow("JobTable", j.getInternalID());

							da.deleteRow("JobAttributeTable", predicate);
							da.deleteRow("JobAttributeValues", predicate);
							da.deleteRow("JobContactTable", predicate);
							da.deleteRow("JobGeofenceTable", predicate);
							da.deleteRow("JobGeofencePointsTable", predicate);
							da.deleteRow("JobGeofenceRulesTable", predicate);
							da.deleteRow("JobNoteTable", predicate);
							da.deleteRow("JobPaymentTable", predicate);
							da.deleteRow("jobResourceTable", predicate);

							// Get the voice notes here and delete these off phone + from db
							Cursor query1 = da.query("VoiceNoteLookup", predicate);
							// Files are deleted before the lookup rows, because their path and
							// name are read from those rows; the result of File.delete is ignored.
							if (query1.getCount() > 0 && query1.moveToFirst())
							{
								do {
									// Delete the actual file
									VoiceNote v = new VoiceNote(query1);
									File temp = new File(v.getPath() + "/" + v.getName());
									temp.delete();
								} while(query1.moveToNext());
							}
							query1.close();
							da.deleteRow("VoiceNoteLookup", predicate);

							// And the history
							predicate = "externalID" + " == " + DatabaseUtils.sqlEscapeString(j.getId());
							// History rows are keyed by externalID, so the predicate is rebuilt
							// for that column.
							da.deleteRow("History", predicate);
						}
					}
				} while(query.moveToNext());
			}

			query.close();
			// Refreshes after every purge pass, even when nothing matched or nothing was deleted.
			Almezo.mainRefreshJobTable();
		}
		
		private void checkForAutoLogout()
		{
			// A zero auto-logout time disables this check.
			if (SharedInstance.getConfig().getAutoLogoutTime() != 0)
			{
				if (SharedInstance.getLastLogonTimestamp() != null)
				{
					Date now = new Date();
					// Example: with 3600 s configured and the last logon 3700 s ago, t = 3700 >=
					// 3600 and a logoff is queued. Clearing the timestamp stops a repeat on the
					// next pass and also pauses checkForLogonUpdate until a new timestamp is set.
					long t = (now.getTime() - SharedInstance.getLastLogonTimestamp().getTime()) / 1000;
					if (t >= SharedInstance.getConfig().getAutoLogoutTime())
					{
						// Need to logoff...
						MessageGenerator.addToMessageQueue(MessageGenerator.generateLogoffRequest());
						Almezo.systemActionPerformed("Logoff");
						SharedInstance.setLastLogonTimestamp(null);
					}
				}
			}
		}
		
		private void checkForLogonUpdate()
		{
			// Both a nonzero period and a known last logon are required.
			if (SharedInstance.getConfig().getLogonPeriodMinutes() != 0 && SharedInstance.getLastLogonTimestamp() != null)
			{
				Date now = new Date();
				long t = (now.getTime() - SharedInstance.getLastLogonTimestamp().getTime()) / 1000;
				// Minutes are converted to seconds: 30 minutes gives 1800 s. While the user stays
				// clocked in, the logon is re-queued on each pass until the last logon timestamp
				// changes.
				if (t >= SharedInstance.getConfig().getLogonPeriodMinutes() * 60L && SharedInstance.isClockedIn())
				{
					// Requeue a logon request
					Almezo.queueLogon();
				}
			}
		}
		
		private void checkForWarnStart()
		{
			DatabaseAssistant da = new DatabaseAssistant();
			String predicate = "jobStatus" + " == " + JobStatus.PENDING.StatusCode() + " OR " + "jobStatus" + " == " + 
					JobStatus.ACCEPTED.StatusCode() + " OR " + "jobStatus" + " == " + JobStatus.ENROUTE.StatusCode();
			Cursor query = da.query("JobTable", predicate);
			if (query.getCount() > 0 && query.moveToFirst())
			{
				Date now = new Date();
				do {
					Job j = new Job(query);
					// With warnEarlyCommitStart set but zero warn minutes, the window is t <= 0,
					// so the alert fires only once the start time has arrived.
					if (j.isAlertStart() == false && (j.getWarnMinutesBeforeCommitStart() != 0 || j.getWarnEarlyCommitStart()))
					{
						// A job with no commitment start defaults to now, giving t = 0, so the
						// alert fires on the first pass.
						Date jobStartCommitment = new Date();
						if (j.getCommitmentStart() != null)
							jobStartCommitment = j.getCommitmentStart();
						long t = (jobStartCommitment.getTime() - now.getTime()) / 1000;
						// t is the seconds left until the commitment start, so this holds from
						// the start of the warning window onward, including after the start has
						// passed. Example: start in 10 min gives t = 600, and with 15 warn
						// minutes 600 <= 900 fires.
						if (t <= (j.getWarnMinutesBeforeCommitStart() * 60))
						{
							// Display warning message
							String notice = SharedInstance.getmContext().getString(R.string.NOTICE);
							String message = SharedInstance.getmContext().getString(R.string.JobWarnStart);
							message = message.replace("[description]", j.getCustomer().getName());
							// Integer division truncates toward zero, so after the start has
							// passed the minutes are negative: t = -90 gives -1.
							message = message.replace("[time]", String.format("%d", (t/60)));
							Message msg = Message.obtain();
							msg.what = HandlerAction.SHOW_ALERT.intForHandlerAction();
							Bundle b = new Bundle();
							b.putString("title", notice);
							b.putString("message", message);
							msg.setData(b);
							// When the UI does not report handling the alert, the same title and
							// message are sent to the service as a notification in a fresh
							// Message.
							if (!Almezo.handleServiceConnectorMessage(msg))
							{
								// UI did not handle the alert, pass it to the service instead
								msg = Message.obtain();
								msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
								Bundle b1 = new Bundle();
								b1.putString("title", notice);
								b1.putString("message", message);
								msg.setData(b1);
								try 
								{
									Almezo.serviceConnect.sendMessage(msg);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}							
							// Saving the flag makes this a one-time alert per job; it is not
							// cleared anywhere in this class.
							j.setAlertStart(true);
							j.save();
						}
					}
				} while(query.moveToNext());
			}
			query.close();
		}
		
		private void checkForWarnEnd()
		{
			DatabaseAssistant da = new DatabaseAssistant();
			String predicate = "jobStatus" + " == " + JobStatus.PENDING.StatusCode() + " OR " + "jobStatus" + " == " + 
					JobStatus.ACCEPTED.StatusCode() + " OR " + "jobStatus" + " == " + JobStatus.ENROUTE.StatusCode() +
					" OR " + "jobStatus" + " == " + JobStatus.ONHOLD.StatusCode() + " OR " + 
					"jobStatus" + " == " + JobStatus.START.StatusCode();
			Cursor query = da.query("JobTable", predicate);
			if (query.getCount() > 0 && query.moveToFirst())
			{
				Date now = new Date();
				do {
					Job j = new Job(query);
					// Unlike the start warning, there is no early-warning option here; zero warn
					// minutes disables it.
					if (j.isAlertEnd() == false && j.getWarnMinutesBeforeCommitEnd() != 0)
					{
						// A missing commitment end defaults to now, so the end warning fires on
						// the first pass.
						Date jobEndCommitment = new Date();
						if (j.getCommitmentEnd() != null)
							jobEndCommitment = j.getCommitmentEnd();
						long t = (jobEndCommitment.getTime() - now.getTime()) / 1000;
						// Same window rule as the start warning: t counts seconds left until the
						// commitment end and goes negative after it.
						if (t <= (j.getWarnMinutesBeforeCommitEnd() * 60))
						{
							// Display warning message
							String notice = SharedInstance.getmContext().getString(R.string.NOTICE);
							String message = SharedInstance.getmContext().getString(R.string.JobWarnEnd);
							message = message.replace("[description]", j.getCustomer().getName());
							message = message.replace("[time]", String.format("%d", (t/60)));
							Message msg = Message.obtain();
							msg.what = HandlerAction.SHOW_ALERT.intForHandlerAction();
							Bundle b = new Bundle();
							b.putString("title", notice);
							b.putString("message", message);
							msg.setData(b);
							if (!Almezo.handleServiceConnectorMessage(msg))
							{
								// UI did not handle the alert, pass it to the service instead
								msg = Message.obtain();
								msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
								Bundle b1 = new Bundle();
								b1.putString("title", notice);
								b1.putString("message", message);
								msg.setData(b1);
								try 
								{
									Almezo.serviceConnect.sendMessage(msg);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
							// Saved so the end warning is shown once per job.
							j.setAlertEnd(true);
							j.save();
						}
					}
				} while(query.moveToNext());
			}
			query.close();
		}
		
		private void checkForExpiredStartTime()
		{
			DatabaseAssistant da = new DatabaseAssistant();
			String predicate = "jobStatus" + " == " + JobStatus.PENDING.StatusCode() + " OR " + "jobStatus" + " == " + 
					JobStatus.ACCEPTED.StatusCode() + " OR " + "jobStatus" + " == " + JobStatus.ENROUTE.StatusCode() + 
					" OR " + "jobStatus" + " == " + JobStatus.ONHOLD.StatusCode();
			// START jobs are excluded here, while checkForWarnEnd includes them.
			Cursor query = da.query("JobTable", predicate);
			if (query.getCount() > 0 && query.moveToFirst())
			{
				Date now = new Date();
				do {
					Job j = new Job(query);
					// Shares the alertStart flag with checkForWarnStart, so whichever of the two
					// start alerts comes first stops the other; the end warning keeps its own flag.
					if (j.isAlertStart() == false && j.getCommitmentStart() != null && now.after(j.getCommitmentStart()))
					{
						// Display warning message
						String notice = SharedInstance.getmContext().getString(R.string.NOTICE);
						String message = SharedInstance.getmContext().getString(R.string.JobCommitmentPassed);
						// No [time] placeholder is filled, since the commitment has already
						// passed.
						message = message.replace("[description]", j.getCustomer().getName());
						Message msg = Message.obtain();
						msg.what = HandlerAction.SHOW_ALERT.intForHandlerAction();
						Bundle b = new Bundle();
						b.putString("title", notice);
						b.putString("message", message);
						msg.setData(b);
						if (!Almezo.handleServiceConnectorMessage(msg))
						{
							// UI did not handle the alert, pass it to the service instead
							msg = Message.obtain();
							msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
							Bundle b1 = new Bundle();
							b1.putString("title", notice);
							b1.putString("message", message);
							msg.setData(b1);
							try 
							{
								Almezo.serviceConnect.sendMessage(msg);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						// Setting alertStart here also stops checkForWarnStart from alerting this
						// job later.
						j.setAlertStart(true);
						j.save();
					}
				} while(query.moveToNext());
			}
			query.close();
		}

	}

}
