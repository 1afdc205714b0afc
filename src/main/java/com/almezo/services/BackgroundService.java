/*
 * Runs a foreground service that owns the consumer, producer, GPS and business-rule worker
 * handlers and routes control codes to them through one Messenger-backed handler. Bound clients
 * register reply Messengers and get alerts echoed back, while worker threads post into the same
 * queue through handleThreadMessage, so all dispatch runs on the looper the handler was created
 * on. onCreate prepares the database and shared state before creating the workers, goes foreground
 * with an ongoing notification, holds a partial wake lock until onDestroy, and starts the security
 * confirmation timer, which is re-evaluated whenever the config table is reported updated.
 * Notifications take their text either from string resources or from a bundle, and only
 * bundle-based ones are also queued in the AlertQueue table.
 */
package com.almezo.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.app.Notification;

import com.almezo.app.Almezo;
import com.almezo.app.MainActivity;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.dialog.Dialog_Type;
import com.almezo.enumerations.HandlerAction;
import com.almezo.enumerations.TableObject;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.receivers.PanicBroadcastReceiver;
import com.almezo.threads.BusinessRuleThreadHandler;
import com.almezo.threads.ConsumerThreadHandler;
import com.almezo.threads.GPSThreadHandler;
import com.almezo.threads.ProducerThreadHandler;
import com.almezo.util.Log;
import com.almezo.util.RuleContext;
import com.almezo.util.RuleHandler;
import com.almezo.util.SharedInstance;
import com.almezo.util.SoundManager;
import com.almezo.util.TableObjects.ConfigTableObject;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundService extends Service {
	/**
	 * Set in onCreate; every notify and cancel in this service goes through it.
	 */
	NotificationManager mNM;
	/**
	 * Each worker is created once by initThreads and stays null until then, which is why most
	 * dispatch cases check for null first.
	 */
	private ConsumerThreadHandler consumerThread;
	private ProducerThreadHandler producerThread;
	private GPSThreadHandler gpsThread;
	private BusinessRuleThreadHandler businessThread;
	/**
	 * Partial wake lock acquired in onCreate and released in onDestroy.
	 */
	private PowerManager.WakeLock wl;
	private PanicBroadcastReceiver pbr;
	/**
	 * Single-thread scheduler for the periodic security check and its response deadline; null
	 * whenever the check is disabled.
	 */
	private ScheduledThreadPoolExecutor securityTimer;
	
	/**
	 * Frequency and response time, in minutes, that the current securityTimer was built with;
	 * compared with the config to decide on a rebuild, and zeroed when the timer is torn down.
	 */
	private int securityTimerResponseTime  = 0 ;
	private int securityTimerFreq = 0;

	/**
	 * Reply Messengers of bound clients, added and removed by the register and unregister codes
	 * and pruned when a send fails.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	int mValue = 0;
	
	// Standard Context commands
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	/**
	 * MSG_SET_VALUE stores arg1 and echoes it to every client.
	 */
	public static final int MSG_SET_VALUE = 3;

	// Action Commands
	public static final int MSG_FIRE_THREAD = 4;
	public static final int MSG_ALERT_MAIN = 5;
	public static final int MSG_SHOW_NOTIFICATION = 6; 
	public static final int MSG_NETWORK_ACTIVE = 7;
	public static final int MSG_ENABLE = 8;
	public static final int MSG_TABLE_UPDATED = 9;

	/**
	 * Bound clients reach this Messenger through onBind and worker threads through
	 * handleThreadMessage, so both kinds of message are handled in queue order on one handler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	class IncomingHandler extends Handler {
		/**
		 * Builds a new Message for each client and copies only what and arg1, so arg2, obj and
		 * data of msg are never forwarded.
		 */
		private void sendMessageToClients(Message msg) {
			for (int i=mClients.size()-1; i >= 0; i--) {
                try {
                    Message message = Message.obtain(null, msg.what, msg.arg1, 0);
                    mClients.get(i).send(message);
                } catch (RemoteException e) {
                    // The client is dead.  Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    mClients.remove(i);
                }
            }
		}
        @Override
        public void handleMessage(Message msg) {
            Log.v("BackgroundService", "Handling message. What: " + msg.what + " arg1: " + msg.arg1 + "arg2: " + msg.arg2);
        	switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Duplicates are not checked, so a client registered twice receives each
                    // message twice.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // ArrayList.remove drops only the first matching entry.
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SET_VALUE:
                	{
                    mValue = msg.arg1;
                    // The echo carries the UNKNOWN handler action as what and the stored value as
                    // arg1.
                    final Message messageValue = Message.obtain(null, HandlerAction.UNKNOWN.intForHandlerAction(), mValue, 0);
                    sendMessageToClients(messageValue);
                	}
                    break;
            	case MSG_FIRE_THREAD:
            		mValue = msg.arg1;
            		Log.v("BackgroundService", "Firing thread " + msg.arg1 + " with arg2: " + msg.arg2);
            		
            		// arg1 selects the worker; arg2 is an extra argument whose meaning depends on
            		// which worker it is.
            		switch (ThreadIdentifier.threadForInt(mValue)) {
            		case ConsumerThread:
            			if (consumerThread != null) {
            				// An arg2 of -1 first clears the sleep flag on the consumer and
            				// producer for one minute through awakenThreads, then fires the
            				// consumer.
            				if(msg.arg2 == -1){
            					awakenThreads();
            				}
            				consumerThread.fireHandler();
            			}
            			break;
            		case ProducerThread:
            			if (producerThread != null) {
            				producerThread.fireHandler();
            				// Unlike the consumer case, the producer is always followed by
            				// breakSleep after firing.
            				producerThread.breakSleep();
            			}
            			break;
            		case GPSThread:
            			if (gpsThread != null) {
            				// arg2 becomes the what of a new message for the GPS worker, with obj
            				// and data carried over; msg itself is recycled by the looper once
            				// handleMessage returns, so its fields are copied rather than passing
            				// msg on.
            				Message gpsMessage = Message.obtain();
            				gpsMessage.what = msg.arg2;

            				if (msg.obj != null) {
            					gpsMessage.obj = msg.obj;
            				}

            				if (msg.getData() != null) {
            					gpsMessage.setData(msg.getData());
            				}

            				gpsThread.handleServiceMessage(gpsMessage);
            				gpsThread.breakSleep();
            			}
            			break;
            		case BusinessThread:
            			businessThread.fireHandler();
            			break;
            		default:
            			break;
            		}
            		break;
            	case MSG_ALERT_MAIN:
            		mValue = msg.arg1;
            		// Reshapes the message because only what and arg1 reach clients: arg1 becomes
            		// what and arg2 becomes arg1, so arg1 12 with arg2 3 arrives at clients as
            		// what 12, arg1 3.
            		Message messageAlertMain = Message.obtain();
            		messageAlertMain.what = msg.arg1;
            		messageAlertMain.arg1 = msg.arg2;
            		sendMessageToClients(messageAlertMain);
            		
            		break;
            	case MSG_SHOW_NOTIFICATION:
            		// If not 0, we can assume the following:
            		// arg1 - contains the resourceID of the notification title
            		// arg2 - contains the rule message to be displayed
            		
            		if (msg.arg1 == msg.arg2 && msg.arg2 == 0) {
            			// Reached only when both args are zero: title and text come from the
            			// bundle's "title" and "message" keys and the alert is queued; a missing
            			// bundle shows nothing.
            			Bundle b = msg.getData();
            			if (b != null) {
            				showNotification(b.getString("title"), b.getString("message"), true);
            			}
            		} else {
	            		// Any non-zero pair is resolved as string resource ids, so both must name
	            		// string resources or getString throws.
	            		showNotification(getApplicationContext().getString(msg.arg1), getApplicationContext().getString(msg.arg2), false);
            		}
            		break;
            	case MSG_NETWORK_ACTIVE:
            		// Only an arg1 of 1 counts as active; any other value makes setNetworkActive
            		// do nothing.
            		setNetworkActive(msg.arg1 == 1);
            		break;
            	case MSG_ENABLE:
            		// arg1 and arg2 are independent flags: 1 in arg1 starts the workers if the app
            		// is enabled, and 1 in arg2 queues a logon and a tracking settings download.
            		if (msg.arg1 == 1) {
            			checkEnabled();
            		}
            		if (msg.arg2 == 1) {
            			Almezo.queueLogon();
            			Almezo.queueTrackingSettingsDownload();
            		}
            		break;
            	case MSG_TABLE_UPDATED:
            		// Check to see if this was config. Re-init security timer

            		switch(TableObject.actionForInt(msg.arg1)) {
            		// A config change can alter the security frequency, response time or rules, so
            		// the timer is re-evaluated together with the week-limit and
            		// continuous-minutes timers.
            		case CONFIG:
            			initSecurityTimer();
            			SharedInstance.refreshWeekLimitTimer();
            			SharedInstance.refreshContinuousMinutesTimer();
            			break;
            		default:
            			break;
            		}
            		break;
                default:
                    // Unknown codes fall through to the default Handler behaviour.
                    super.handleMessage(msg);
        	} 
        	Log.v("BackgroundService", "Message handled");
        }
    }

	/**
	 * Starts the threads if the app is enabled.
	 */
	public void checkEnabled() {
		Log.v("BackgroundService", "Enabling: " + (Almezo.isEnabled() ? "true" : "false"));
		// initThreads creates only missing workers, so repeated enable messages never duplicate
		// them.
		if (Almezo.isEnabled()) {
			initThreads();
		}
	}
	
	/**
	 * Only reinitialises shared settings; this method itself makes no database call.
	 */
	public void resetDB() {
		SharedInstance.initSettings();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v("BackgroundService", "LOW MEMORY WARNING RECEIVED!");
	}

	@Override
	public boolean onUnbind(Intent i) {
		Log.v("BackgroundService", "Client unbound!");
		// Returning true makes the system call onRebind instead of onBind when a client binds
		// again.
		return true;
	}

	@Override
	public void onRebind(Intent i) {
		Log.v("BackgroundService", "Client rebound!");
	}
	
	@Override
	public void onCreate() {
        
		Log.v("BackgroundService", "Background Service Starting");
		android.os.Process.setThreadPriority(-20);
		
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Context ctx = getApplicationContext();
		// Database setup runs before SharedInstance.init and initThreads, the later steps of this
		// method.
		Almezo.checkAndCreateDatabase(ctx);
		
        // Ensures code reaching Almezo.mainActivity finds an object even when the service starts
        // with no activity running.
        if (Almezo.mainActivity == null) {
            Almezo.mainActivity = new MainActivity();
        }

        // Once the service is started we'll set the service on the Almezo object.
        Almezo.setBackgroundService(this);

        // Init SharedInstance
        SharedInstance.init();



        // Workers are created here without the Almezo.isEnabled check that checkEnabled applies.
        initThreads();

        // Build notification intent. (Allows it to reopen the app)
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity in the task instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification.Builder mBuilder =
                new Notification.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("EService")
                        .setContentText(getString(R.string.RUNNING))
                        .setOngoing(true);
        mBuilder.setContentIntent(pendIntent);

       // Foreground status with an ongoing notification makes the system less likely to stop the
       // service; the string resource id also serves as the notification id.
       startForeground(R.string.remote_service_started, mBuilder.build());


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TimeCard Background Service");

        // Held while the service runs; released in onDestroy.
        wl.acquire();
        
        // Runs after SharedInstance.init because it reads the config through
        // SharedInstance.getConfig.
        initSecurityTimer();
        
        Log.v("BackgroundService", "Background Service Started");
	}

	@Override
	public void onDestroy() {
		if(wl != null) {
			wl.release();
		}
		if(securityTimer != null){
			// shutdown stops the periodic check, and because delayed tasks were set not to run
			// after shutdown, a pending response deadline is dropped as well.
			securityTimer.shutdown();
			securityTimer = null;
		}
		Log.v("BackgroundService", "Destroying");
	}

	/**
	 * Worker threads call this to hand a message to the service handler; the fields are copied
	 * into a new Message, so the caller's own Message is never enqueued here, and obj and the data
	 * bundle are shared by reference.
	 */
	public void handleThreadMessage(Message inputMsg) {
		Log.v("BackgroundService", "Handling thread message. Msg what: " + inputMsg.what + " arg1: " + inputMsg.arg1 + " arg2: " + inputMsg.arg2);
		// Copy the content into a new message.
		Message msg = Message.obtain();
		msg.what = inputMsg.what;
		msg.arg1 = inputMsg.arg1;
		msg.arg2 = inputMsg.arg2;
		if (inputMsg.obj != null) {
			msg.obj = inputMsg.obj;
		}
		if (inputMsg.getData() != null) {
			msg.setData(inputMsg.getData());
		}
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			// The exception is only printed and the message is lost.
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every binding gets the same Messenger binder; clients talk to the service only through
		// messages.
		return mMessenger.getBinder();
	}

	private void showNotification(String NotificationTitle, String notificationText, boolean addToQueue)
	{
		Log.v("BackgroundService", "Showing notification with text: " + notificationText);
		// Proceeds when either title or text is present, and a null one is passed on as it is.
		if(NotificationTitle != null || notificationText != null){
			// Id taken from the current time, so notifications sent in different milliseconds get
			// different ids and don't replace each other; the int cast keeps only the low 32 bits
			// of the sum.
			int mId = (int) (2131558802L + System.currentTimeMillis());

			int notificationCount = 1;

			// Queued alerts share one fixed id, so each new one replaces the previous notification
			// and shows the unshown count instead.
			if (addToQueue) {
				// Set a new static id
				mId = -31849916;

				// Add the alert to the queue and mark it hasShown = 0.
				String query = "INSERT INTO AlertQueue (ruleID, message, hasShown) VALUES (0, '" + SharedInstance.encodeString(notificationText) + "', 0)";

				// The insert runs as a one-item transaction list; the text goes through
				// SharedInstance.encodeString before it is placed in the SQL string.
				ArrayList<String> queryArray = new ArrayList<String>();
				queryArray.add(query);

				DatabaseManager dbm = new DatabaseManager();
				dbm.processTransactions(queryArray);
			}

			Notification.Builder mBuilder =
					new Notification.Builder(this)
							.setSmallIcon(R.drawable.icon)
							.setContentTitle("EService")
							.setContentText(notificationText)
							.setAutoCancel(true);

			// Query for the number of unhandled intents.
			String query = "SELECT * FROM AlertQueue WHERE hasShown = 0";
			// Counts every unshown row in AlertQueue, including the one just inserted when
			// queuing.
			Cursor c = Almezo.getDb().rawQuery(query, null);

			// notificationCount stays at 1 when no row is unshown.
			if (c.getCount() > 0) { notificationCount = c.getCount(); }

			// Close the cursor.
			c.close();

			// Only queued alerts set the badge number on the notification.
			if (addToQueue) {
				// Set the notification count.
				mBuilder.setNumber(notificationCount);
			}

			// Build a notification intent, launch main view.
			Intent notifyIntent = new Intent(this, MainActivity.class);

			Bundle b = new Bundle();

			// NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, clearing the
			// activities already in it.
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			b.putString("dialog_title", NotificationTitle);
			b.putString("dialog_text", notificationText);
			b.putInt("dialog_type", Dialog_Type.MESSAGE.getInt());
			b.putInt("notification_id", mId);

			notifyIntent.putExtras(b);

			// Using mId as the request code keeps PendingIntents of different notifications apart,
			// and FLAG_UPDATE_CURRENT rewrites the extras of a matching one, so the fixed queued
			// id always opens with the latest text.
			PendingIntent contentIntent = PendingIntent.getActivity(this,
					mId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(contentIntent);

			// Build Notification
			// Pass the Notification to the NotificationManager:
			mNM.notify(mId, mBuilder.build());

			Log.v("BackgroundService", "Shown notification with text: " + notificationText);
		}
	}

	/**
	 * Each worker is created only while its field is null, so calls from onCreate and later from
	 * checkEnabled leave one instance each.
	 */
	private void initThreads() {
		Log.v("BackgroundService", "InitThreads");
		if(consumerThread == null) {
			consumerThread = new ConsumerThreadHandler(this);
		}
		if(producerThread == null) {
			producerThread = new ProducerThreadHandler(this);
		}
		if(gpsThread == null) {
			gpsThread = new GPSThreadHandler(this);
		}

		if((businessThread == null) && ("EService".equals("EService"))) {
			businessThread = new BusinessRuleThreadHandler(this);
		}
		Log.v("BackgroundService", "InitThreadsDone");
	}

	/**
	 * Wakes the consumer and producer when the network becomes active; an inactive report does
	 * nothing.
	 */
	public void setNetworkActive(boolean isActive) {
		Log.v("BackgroundService", "SetNetworkActive: consumerThread is " + (consumerThread == null ? "NULL" : "NOT NULL") + " producerThread is " + (producerThread == null ? "NULL" : "NOT NULL"));
		if (isActive){
			// Interrupt threads, if null, then ignore.
			if (consumerThread != null) {
				consumerThread.breakSleep();
			}
			if (producerThread != null) {
				producerThread.breakSleep();
			}
		}
	}

	/**
	 * Clears the sleep flag on both workers, then posts on the calling thread's looper a runnable
	 * that sets it again after 60000 ms; each call posts its own runnable, so with two calls 30 s
	 * apart the first runnable sets the flag back at 60 s, only 30 s after the second call.
	 */
	private void awakenThreads(){
		Log.v("BackgroundService", "AwakenThreads: consumerThread is " + (consumerThread == null ? "NULL" : "NOT NULL") + " producerThread is " + (producerThread == null ? "NULL" : "NOT NULL"));
		consumerThread.setShouldSleep(false);
		producerThread.setShouldSleep(false);

		Handler threadManager = new Handler();
		Runnable r = new Runnable(){
			public void run() {
				consumerThread.setShouldSleep(true);
				producerThread.setShouldSleep(true);
				Log.v("BackgroundService", "SlumberedThreads");
			}
		};
		threadManager.postDelayed(r, 1000*60);
	}
	
	/**
	 * Decides whether the periodic security confirmation should run and rebuilds securityTimer
	 * only when its settings change. Example: frequency 30 and response time 5 with one valid rule
	 * schedule a check every 30 minutes, the first after 30; a later call with the same numbers
	 * leaves the running timer alone, while a frequency of 45 replaces it.
	 */
	private void initSecurityTimer(){
		
        
        // The timer tasks capture this ruleHandler; when the timer is not rebuilt, the running
        // tasks keep using the handler from their own build and this new one is discarded.
        final RuleHandler ruleHandler = new RuleHandler(this.getApplicationContext());
        ruleHandler.refreshGeofences();
        ruleHandler.refreshRules();
		
		int validRuleCount = ruleHandler.getValidRuleCountFromCriteria("securityconfirmation", null, false);
		ConfigTableObject cfto = SharedInstance.getConfig();
        int confFreq = cfto.getSecurityConfFreq();
        int confResponseTime = cfto.getSecurityConfResponseTime();
        
        Log.v("Service-Security", "Freq: " + confFreq + " responseTime: " + confResponseTime + " ruleCount: " + validRuleCount);
        // Frequency or response time at zero or below, or no valid security rule, disables the
        // check and tears down any existing timer.
        if(!(confFreq > 0 && confResponseTime > 0 && validRuleCount > 0)){
			if(securityTimer != null){
		        securityTimer.shutdown();
		        securityTimer = null;
		        securityTimerFreq = 0;
		        securityTimerResponseTime = 0;
			}
			return;
		}
        
        // A change in the rules alone does not rebuild the timer, since each tick refreshes the
        // rules itself.
        if((securityTimer == null ) || !(securityTimerFreq == confFreq) || !(securityTimerResponseTime == confResponseTime) ){
	        if(securityTimer != null){
		        securityTimer.shutdown();
		        securityTimer = null;
		        
	        }
	        securityTimerFreq = confFreq;
	        securityTimerResponseTime = confResponseTime;
	        
	        securityTimer = new ScheduledThreadPoolExecutor(1);
	        
	        // Makes shutdown drop a scheduled response deadline instead of still running it.
	        securityTimer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
	       
	        securityTimer.scheduleAtFixedRate(new Runnable(){
				@Override
				public void run() {
					// Get our list of security rules FRESH.
					ruleHandler.refreshRules();
					// Rules are read again on every tick, so rule edits take effect without a
					// rebuild.
					final ArrayList<RuleContext> validRules = ruleHandler.getValidRulesFromCriteria("securityconfirmation");
					// The alert is raised only when the app is enabled, the user is clocked in and
					// at least one security rule is valid.
					if(Almezo.isEnabled() && SharedInstance.isClockedIn() && validRules.size() > 0){
						// securityAlert sets the pending flag, and the deadline task scheduled
						// next checks it confResponseTime minutes later on the same single
						// executor thread.
						securityAlert();
						// Use this timer to process out security alert system processing.
						securityTimer.schedule(new Runnable() {
							@Override
							public void run() {
								// If the notification STILL hasn't been triggered, raise the alarm.
								if(Almezo.isSecurityConfPending()){
									// System failure message ( No user interaction )
									Almezo.systemSendSecurityConf(false);
									// After the failure confirmation is sent the dialog is reset,
									// and then each rule read at this tick, not a fresh list, is
									// fired.
									Almezo.resetSecurityDialog();
									
									for (RuleContext r : validRules) {
										ruleHandler.fireRule(r);
									}
								}
								
							}
						}, confResponseTime, TimeUnit.MINUTES);
					}
				}
				
			}, confFreq, confFreq, TimeUnit.MINUTES);
        }
	}
	
	/**
	 * Shows the security confirmation notification and marks the confirmation as pending.
	 */
	@SuppressWarnings("deprecation")
	private void securityAlert() {
		SoundManager.setup(this.getApplicationContext());
		// Fixed id shared with cancelSecurityNotification, which removes it; auto-cancel is off,
		// so tapping does not dismiss it.
		int mId = -31849670;
		Notification.Builder mBuilder =
                new Notification.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("EService")
                        .setContentText(getText(R.string.security_notification))
                        .setAutoCancel(false)
                        .setPriority(Notification.PRIORITY_MAX );

		Intent notifyIntent = new Intent(this, MainActivity.class);

		Bundle b = new Bundle();

		// Reuses an existing MainActivity; unlike showNotification, no notification id is put in
		// the extras.
		notifyIntent
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// getText returns a CharSequence, so the cast relies on these resources being plain,
		// unstyled strings.
		b.putString("dialog_title", (String) getText(R.string.security_title));
		b.putString("dialog_text", (String) getText(R.string.security_message));
		b.putInt("dialog_type", Dialog_Type.MESSAGE.getInt());

		notifyIntent.putExtras(b);

		// The request code is the same fixed id and FLAG_UPDATE_CURRENT rewrites the extras, so
		// repeated alerts reuse one PendingIntent.
		PendingIntent pendIntent = PendingIntent.getActivity(this, mId,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendIntent);

		mNM.notify(mId, mBuilder.build());

		// Set only after the notification is posted; the deadline task in initSecurityTimer reads
		// this flag.
		Almezo.setSecurityConfPending(true);
    }
	
	/**
	 * Removes the security notification by its fixed id; the pending flag is left unchanged.
	 */
	public void cancelSecurityNotification(){
		int mId = -31849670;
		mNM.cancel(mId);
	}


}
