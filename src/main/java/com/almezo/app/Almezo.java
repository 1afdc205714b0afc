/*
 * Holds the application's process-wide state and the helpers that screens and the background
 * service share: the SQLite database handle, the current activity and context, the enabled flag
 * and the security-confirmation dialog. Most actions follow one path. Data goes into a table or
 * onto the MessageGenerator queue, and then a MSG_FIRE_THREAD message through serviceConnect wakes
 * a service thread (Consumer, Producer or GPS) to send it. UI work is posted to currentActivity's
 * UI thread, so most static methods expect currentActivity to be set first. validateTime runs on
 * its own thread under SharedInstance.TimeSyncLock and decides whether the device is enabled.
 */
package com.almezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.almezo.app.db.DatabaseHelper;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.dialog.Dialog_Type;
import com.almezo.app.objects.Job;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.HandlerAction;
import com.almezo.enumerations.Server;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.services.BackgroundService;
import com.almezo.util.AlmezoAlertMessage;
import com.almezo.util.AlmezoHttp;
import com.almezo.util.AlmezoXml;
import com.almezo.util.Log;
import com.almezo.util.MessageGenerator;
import com.almezo.util.RuleContext;
import com.almezo.util.ServiceConnector;
import com.almezo.util.SharedInstance;
import com.almezo.util.SoundManager;
import com.almezo.util.TableObjects.ConfigTableObject;
import com.almezo.util.TableObjects.LBSControlTableObject;

import java.io.File;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Almezo extends Application {
	
	/**
	 * The activity most recently registered through setCurrentActivity. Alerts, toasts and the
	 * security dialog run on its UI thread and check its finishing state, so those methods expect
	 * it to be non-null.
	 */
	public static Activity currentActivity      = null;
	public static Context  databaseContext      = null;
    /**
     * Set while the authentication alert is on screen and cleared by its OK button, so repeated
     * calls do not stack more alerts.
     */
    public static boolean   isAuthenticationAlertShown = false;
    
    private static boolean 	isActivityVisible       = false;
	
	public boolean 			didShowGPSAlert         = false;
	public static ServiceConnector serviceConnect = null;
	/**
	 * Alerts now on screen, checked with the message's equals so the same title, text and ID are
	 * not shown twice at once. Entries are removed when the alert is cancelled or confirmed.
	 */
	private static ArrayList<AlmezoAlertMessage> curDisplayMsgs = new ArrayList<AlmezoAlertMessage>();
	/**
	 * Runnables waiting to be run when an activity resumes. The list is changed only inside the
	 * synchronized queue methods.
	 */
	private static ArrayList<Runnable> mainThreadRunnableQueue = new ArrayList<Runnable>();
	private static SQLiteDatabase db;
	private static DatabaseHelper dbHelper;
	public static BackgroundService backgroundService;
	public static MainActivity mainActivity;
	public static Context currentContext;
	private static boolean securityConfPending = false;
	private static AlertDialog securityAlertDialog;
	/**
	 * Number of code attempts for the current security confirmation. setSecurityConfPending resets
	 * it to 5 each time a new confirmation starts.
	 */
	private static int securityTriesLeft = 5;
	/**
	 * Device enabled state, copied from isTimeValid by computeEnabled. It is read and written
	 * through synchronized accessors.
	 */
	private static boolean isEnabled = false;
	/**
	 * Result of the last validateTime pass, guarded by SharedInstance.TimeSyncLock.
	 */
	private static boolean isTimeValid = false;
	
	/**
	 * Runs the runnable at the head of the queue and removes it only afterwards, then recurses
	 * until the queue is empty. A runnable that queues another one on this thread has it run in
	 * the same drain, because the lock is re-entrant. If a runnable throws, it stays at the head
	 * and the drain stops.
	 */
	public static synchronized void processMainRunnableQueue() {
		if (mainThreadRunnableQueue.size() >= 1) {
			Runnable r = mainThreadRunnableQueue.get(0);
			r.run();
			mainThreadRunnableQueue.remove(0);
			processMainRunnableQueue();
		}
	}
	
	public static synchronized void addToMainRunnableQueue(Runnable r) {
		mainThreadRunnableQueue.add(r);
	}
	
	public static boolean isSecurityConfPending() {
		return securityConfPending;
	}
	
	/**
	 * Starting a confirmation (true) resets the attempts to 5 and starts the alert sound loop. The
	 * dialog is shown only when the current activity is neither finishing nor changing
	 * configuration. Passing false only clears the flag.
	 */
	public static void setSecurityConfPending(boolean isNowPending) {
        
        securityConfPending = isNowPending;
		if (isNowPending) {
			securityTriesLeft = 5;
            // Background mode is recomputed here from the activity state, because the dialog must
            // not be built on an activity that is going away.
            if (currentActivity.isFinishing() || currentActivity.isChangingConfigurations()) {SharedInstance.setInBackgroundMode(true);} else {SharedInstance.setInBackgroundMode(false);}
            if (!SharedInstance.isInBackgroundMode()) {
                displaySecurityConfDialog();
            }
            // The stream ID is kept so that resetSecurityDialog and a tap on the code field can
            // stop this loop later.
            securityStreamId = SoundManager.loopSound(5, 1.0f);
		}
		
	}
    
    /**
     * Sound stream of the looping security alert, or whatever the last
     * setSecurityConfPending(true) returned.
     */
    private static int securityStreamId;
	
	public static void displaySecurityConfDialog() {
        
        displaySecurityConfDialog(currentActivity);
    }
	
	/**
	 * Builds and shows the confirmation dialog on currentActivity's UI thread, though with
	 * securityCtx as its context. Any earlier dialog and its sound are cleared first. The code
	 * comes from the config only when the config requires one; otherwise securityTextToMatch stays
	 * null and any press of Confirm succeeds.
	 */
	public static void displaySecurityConfDialog(final Context securityCtx) {
			
				currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						resetSecurityDialog();
						
						securityAlertDialog = new AlertDialog.Builder(securityCtx).create();
						
						ConfigTableObject config = SharedInstance.getConfig();
						
						boolean securityConfCodeReq = config.getSecurityConfCodeReq();
						String securityConfCode = null;
						if (securityConfCodeReq) {
							securityConfCode = config.getSecurityConfCode();
						}
						final String securityTextToMatch = securityConfCode;
						
		                // The input field is attached to the dialog only when a code is required.
		                // Tapping it stops the alert sound so the user can type in silence.
		                final EditText securityInput = new EditText(securityCtx);
		                securityInput.setInputType(InputType.TYPE_CLASS_TEXT);
		                if (securityConfCodeReq) {
			                securityAlertDialog.setView(securityInput);
			                securityInput.setOnClickListener(new View.OnClickListener() {
			    		            @Override
			    		            public void onClick(View view) {
			    		            	try {
				    		        		SoundManager.stopLoop(securityStreamId);
			    		            	} catch (Exception e) {
			    		            		Log.v("ECONZSOUND",e.getMessage());
			    		            	}
			    		            }
			    		    });
		                }

		                securityAlertDialog.setTitle(securityCtx.getResources().getString(R.string.security_title));
		                securityAlertDialog.setMessage(securityCtx.getResources().getString(R.string.security_message));
		                securityAlertDialog.setCancelable(false);
		                // A placeholder Message stands in for a listener so that the positive
		                // button exists. Its real click listener is set after show(), because
		                // getButton returns a button only once the dialog is shown. Setting the
		                // listener directly on the button keeps the dialog open after a wrong
		                // code.
		                securityAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm", new Message());
		                
		                securityAlertDialog.show();
		                securityAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
		                    .setOnClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
		                            boolean success = false;
		                        	String userText = securityInput.getText().toString();
		                        	if(securityTextToMatch != null){
		                        		if (userText.equals(securityTextToMatch)) {
		                            		success = true;
		                            	} else {
		                            		// With 5 attempts, the first four wrong codes lower
		                            		// the count 5→4→3→2→1, show the remaining count and
		                            		// return with the dialog still open. The fifth wrong
		                            		// code finds the count at 1, skips this branch and
		                            		// falls through to send a failed confirmation.
		                            		if (securityTriesLeft > 1) {
		                            			securityTriesLeft--;
		                        				displayStatusMessage("Code does not match! Please try again. You have " + securityTriesLeft + " attempts remaining");
		                        				return;
		                        			}		                            		
		                            	}
		                        	} else {
		                        		// no code required
		                        		success = true;
		                        	}
		                            
		                            // A result is reported only on success, on no code required,
		                            // or on the final wrong attempt. The dialog is then torn down.
		                            Almezo.systemSendSecurityConf( success );
		                            resetSecurityDialog();
		                        }
		                    });
					}
				});
		
	}
	
	/**
	 * Stops the alert sound and drops the dialog reference. The dialog is dismissed only when the
	 * activity is still in the foreground. Dismiss errors are ignored, because the window may
	 * already be gone.
	 */
	public static void resetSecurityDialog() {
		try {
			SoundManager.stopLoop(securityStreamId);
		} catch (Exception e) {
    		Log.v("ECONZSOUND",e.getMessage());
		}
		if (currentActivity.isFinishing() || currentActivity.isChangingConfigurations()) {SharedInstance.setInBackgroundMode(true);} else {SharedInstance.setInBackgroundMode(false);}
        if (!SharedInstance.isInBackgroundMode() && securityAlertDialog != null) {
            try {
				securityAlertDialog.dismiss();
			} catch (Exception e) {
			}
        }
        securityAlertDialog = null;
	}
	
	/**
	 * Clears the pending flag and queues the confirmation result for the server. It also cancels
	 * the service notification and shows a toast. Finally it wakes the consumer thread so the
	 * queued message is sent now.
	 */
	public static void systemSendSecurityConf(boolean success) {
		setSecurityConfPending(false);
        MessageGenerator.addToMessageQueue(MessageGenerator.generateSecurityConfirmation( success ));
        backgroundService.cancelSecurityNotification();
        if (success) {
            displayStatusMessage("Security confirmed!");
        } else {
            displayStatusMessage("Security confirmation failed!");
        }
        fireThread(ThreadIdentifier.ConsumerThread, -1);	
	}
	
	/**
	 * Does nothing when the service connector is missing or unbound, so the message is dropped
	 * rather than queued.
	 */
	public static synchronized void sendServiceMessage(int what, int arg1) {
		if (serviceConnect != null && serviceConnect.getIsBound()) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			serviceConnect.sendMessage(msg);
		}		
	}
	
	public static synchronized void fireThread(ThreadIdentifier threadId, int arg2) {
		fireThread(threadId, arg2, null);
	}
	
	/**
	 * Asks the background service to run one of its worker threads. arg1 carries the thread's
	 * integer ID and arg2 a thread-specific action, with -1 used by callers when there is none.
	 * Like sendServiceMessage, it is silently dropped when the service is not bound.
	 */
	public static synchronized void fireThread(ThreadIdentifier threadId, int arg2, Bundle data) {
		if (serviceConnect != null && serviceConnect.getIsBound()) {
			Message msg = Message.obtain();
			msg.what = BackgroundService.MSG_FIRE_THREAD;
			msg.arg1 = threadId.intValue();
			msg.arg2 = arg2;
			if (data != null) {msg.setData(data);}
			serviceConnect.sendMessage(msg);
		}
	}
	
	public static synchronized void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}
	
	public static synchronized boolean isEnabled() {
		Log.v("ALMEZO","Checking enabled. Device is: " + (isEnabled ? "enabled" : "disabled"));
		return isEnabled;
	}
	
	/**
	 * Taking TimeSyncLock here keeps isTimeValid from changing between the read and the write of
	 * the enabled flag.
	 */
	public static void computeEnabled() {
		synchronized(SharedInstance.TimeSyncLock) {
			if (isTimeValid) {
				setEnabled(true);
			} else {
				setEnabled(false);
			}
		}
	}
	
	public static void validateTime() {
		validateTime(false);
	}
	
	public static void validateTime(boolean thenLogon) {
		validateTime(thenLogon, false);
	}
	
	/**
	 * Runs on a new thread and holds TimeSyncLock for the whole pass, network post included.
	 * isTimeValid starts as true and is set to false only in the invalid cases. forceReq discards
	 * a finished request, so that this pass sends a new one. thenLogon is handed to the service
	 * (or saved for the reply) so a logon can follow once the device is enabled.
	 */
	public static void validateTime(final boolean thenLogon, final boolean forceReq) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized(SharedInstance.TimeSyncLock) {
					Log.d("Almezo-Validate", "Validating...");
					// The reset happens only once a reply has been received, so forceReq cannot
					// cancel a request that is still waiting for its reply.
					if (forceReq && SharedInstance.timeSyncRequestReceived != -1) {
						// force reset of time stamp request data
						SharedInstance.timeSyncRequestMade = -1;
						SharedInstance.timeSyncRequestReceived = -1;
						SharedInstance.timeSyncRequestId = "";
					}
					isTimeValid = true;
					String deviceID = SharedInstance.getDeviceID(), password = SharedInstance.getPassword();
					// validate
					// ----------- INVALID CASE: the build file ts >= the current system clock time
					long buildTimestamp = 1533777943072L;
					
					// A wall clock earlier than the fixed timestamp makes the time invalid
					// whatever the other state.
					if (new Date().getTime() < buildTimestamp) {
						isTimeValid = false;
						Log.d("Almezo-Validate", "INVALID: Date is before build timestamp!");
					}
					// ----------- setup credentials have not been entered: nothing more to check
					else if (deviceID == null || password == null || deviceID.equals("") || password.equals("")) {
					}
					// ----------- credentials present: request a time stamp or check the one received
					else {							
						// A value of -1 means no successful request is on record, so one is posted
						// synchronously to the consumer server. The TimeSent element of the
						// request becomes the ID used to match the reply.
						if (SharedInstance.timeSyncRequestMade == -1) {
							// service may have been started, entered credentials (or already present) but the request has not been done, or it failed for whatever reason. Send it. 
							Log.d("Almezo-Validate", "Credentials entered but TimeSync reply not yet received, requesting...");
							String tsReq = MessageGenerator.generateTimeSyncRequest();
							String result = AlmezoHttp.postMessage(tsReq, Server.CONSUMER.getServerURL());
							// timeSyncRequestId
							SharedInstance.timeSyncRequestId = AlmezoXml.extractElementFromXml("TimeSent", tsReq); 
							// On acceptance, the request time is stamped and a receive request is
							// queued for the producer, whose thread is woken so the reply is
							// collected. The method then returns early with isTimeValid false, and
							// neither computeEnabled nor the service notice runs. The enabled flag
							// therefore keeps its old value until a later pass handles the reply.
							if (result.equals("<OK/>")) {
								SharedInstance.timeSyncRequestMade = new Date().getTime();
								Log.d("Almezo-Validate", "Request OK");
								MessageGenerator.addToMessageQueueWithDestination(MessageGenerator.generateReceiveRequest(), Server.PRODUCER.getServerInt());
								if (serviceConnect != null && serviceConnect.getIsBound() && serviceConnect.isConnected()) {
									Log.d("Almezo-Validate", "Sending Producer thread fire");
									fireThread(ThreadIdentifier.ProducerThread, -1);
									Log.d("Almezo-Validate", "Sent Producer thread fire");
								}
								SharedInstance.timeSyncThenLogon = thenLogon;
								isTimeValid = false;
								return;
							} else {
								// Any other response leaves isTimeValid true, so an unreachable
								// server does not disable the device.
								Log.d("Almezo-Validate", "Something is wrong - can't halt the app due to server not responding");
							}
						} else {
							// ----------- INVALID CASE: a recent response (under 3 mins old) shows the clock is out by more than 6 mins
							if (SharedInstance.timeSyncRequestReceived > new Date().getTime() - 180000 && SharedInstance.timeSyncServerTimeVal != 0) {
								// Both offsets are wall time minus a monotonic stamp, so their
								// difference is the clock drift. For example, dTimeSync 1,000,000
								// and dcurTime 1,400,000 differ by 400,000 ms. That is more than
								// 360000 (6 minutes), so the time is invalid.
								long dTimeSync = SharedInstance.timeSyncServerTimeVal - SharedInstance.timeSyncDeviceSysMilliStamp;
								long dcurTime = new Date().getTime() - SystemClock.elapsedRealtime();
								if (Math.abs(dTimeSync-dcurTime) > 360000) {
									Log.d("Almezo-Validate", "INVALID: Time out by more than 6 mins");
									isTimeValid = false;
									Crashlytics.log("INVALID: Time out by more than 6 mins");
								}
							}
						}
						
					}
					
					// finally, set the status and notify the service.
					
					boolean wasEnabled = isEnabled();
					computeEnabled();
					
					// The service is told whether the state flipped (arg1) and whether to log on.
					// Logon (arg2) is requested only when thenLogon was asked for and the device
					// is now enabled.
					boolean enabledStateChanged = (wasEnabled != isEnabled());
					
					if (serviceConnect != null && serviceConnect.getIsBound() && serviceConnect.isConnected()) {
						Log.d("Almezo-Validate", "Sent service fire - enabled: " + (isTimeValid ? "valid" : "invalid") + " thenLogon: " + (thenLogon ? "true" : "false"));
						Message serviceMsg = Message.obtain();
						serviceMsg.what = BackgroundService.MSG_ENABLE;
						serviceMsg.arg1 = (enabledStateChanged ? 1 : 0);
						serviceMsg.arg2 = (thenLogon && isEnabled() ? 1 : 0);
						serviceConnect.sendMessage(serviceMsg);
						Log.d("Almezo-Validate", "Sent service fire");
					}
					// The main screen's enabled check is posted to the main looper, because this
					// code runs on the worker thread.
					if (mainActivity != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								mainCheckEnabled();
							}
						});
					}
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * The database setup through SharedInstance runs once, when the process starts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		SharedInstance.initDB();
		
	}
	
	/**
	 * The context must be the BackgroundService itself, or the cast throws. The service also
	 * becomes the current context.
	 */
	public static void setBackgroundService(Context context) {
		backgroundService = (BackgroundService)context;
		setCurrentContext(context);
	}
	
	public static void setCurrentContext(Context context) {
		currentContext = context;
	}
	
	/**
	 * Passing null makes the background service the current context, so context-based helpers
	 * still work with no activity on screen.
	 */
	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
		if (currentActivity != null) {
			setCurrentContext(activity.getBaseContext());
		} else {
			setCurrentContext(backgroundService);
		}
	}
	
	public static Context getCurrentContext() {
		return currentContext;
	}

	public static boolean isActivityVisible() {
		return isActivityVisible;
	}

	public static void activityPaused() {
		isActivityVisible = false;
	}

	/**
	 * Draining the queue on resume runs all work that was deferred while no activity was visible.
	 */
	public static void activityResumed() {
		isActivityVisible = true;
		processMainRunnableQueue();
	}
	
	/**
	 * Binds the connector if needed. The location request is sent only when the connector already
	 * reports itself connected, stateChanged is true and tracking is enabled. A call that has only
	 * just started binding therefore sends nothing more.
	 */
	public static synchronized void serviceInit(boolean stateChanged) {
		if (serviceConnect != null) {
			if (!serviceConnect.getIsBound()) {
				serviceConnect.bindService();
			}
			if (serviceConnect.isConnected()) {
				if (stateChanged && SharedInstance.isTrackingEnabled()) {
					Almezo.fireThread(ThreadIdentifier.GPSThread, GPSAction.REQUEST_LOCATION.intValue());
				}
			}
		}
	}
	
	/**
	 * Copies the fields into a new Message, because a handler's Message may be recycled once its
	 * dispatch returns. It forwards the copy only when there is an activity and a connected
	 * connector. It returns false when it dropped the message.
	 */
	public static boolean handleServiceConnectorMessage(Message msg) {
		boolean sent = false;
		if (currentActivity != null && serviceConnect != null && serviceConnect.isConnected()) {
			Message message = Message.obtain();
			message.what = msg.what;
			message.arg1 = msg.arg1;
			message.arg2 = msg.arg2;
			if (msg.obj != null) {
				message.obj = msg.obj;
			}
			if (msg.getData() != null) {
				message.setData(msg.getData());
			}
			serviceConnect.sendClientMessage(message);
			sent = true;
		}
		return sent;
	}
	
	/**
	 * Queues the tracking-settings request and wakes the consumer thread, as
	 * fireThread(ConsumerThread, -1) does, so the request goes out right away.
	 */
	public static void queueTrackingSettingsDownload() {
		
		MessageGenerator.addToMessageQueue(MessageGenerator.generateTrackingSettingsRequest());
		
		if (serviceConnect != null && serviceConnect.getIsBound()) {
			Message msg = Message.obtain();
			msg.what = BackgroundService.MSG_FIRE_THREAD;
			msg.arg1 = ThreadIdentifier.ConsumerThread.intValue();
			msg.arg2 = -1;
			serviceConnect.sendMessage(msg);
		}
		
	}
	
	/**
	 * Same queue-then-wake pattern as the tracking-settings download, for a logon request.
	 */
	public static void queueLogon() {
		
		MessageGenerator.addToMessageQueue(MessageGenerator.generateLogonRequest());
		
		if (serviceConnect != null && serviceConnect.getIsBound()) {
			Message msg = Message.obtain();
			msg.what = BackgroundService.MSG_FIRE_THREAD;
			msg.arg1 = ThreadIdentifier.ConsumerThread.intValue();
			msg.arg2 = -1;
			serviceConnect.sendMessage(msg);
		}
		
	}
	
	/**
	 * When mainActivity is unset, the runnable is posted to the main looper instead.
	 */
	public static void executeRunnable(Runnable r) {
		
		if (mainActivity == null) {
			new Handler(Looper.getMainLooper()).post(r);
			return;
		}
		// runOnUiThread runs r at once when called on the UI thread and posts it otherwise.
		mainActivity.runOnUiThread(r);
        
	}

    /**
     * Whether the database file exists must be checked before DatabaseHelper opens it, since the
     * helper may create the file. Tables are built only for a new file. A context that is not an
     * Activity makes the cast throw, and the catch branch then runs the same setup. An Activity
     * that is not MainActivity skips setup in the try and reuses any earlier dbHelper.
     */
    public static synchronized void checkAndCreateDatabase(Context context) {
    	setCurrentContext(context);
    	try {
	    	Activity mActivity = (Activity) context;
	    	if (mActivity instanceof MainActivity) {
	    		mainActivity = (MainActivity) mActivity;
	    		boolean isDbPresent = checkDataBase();
	    		dbHelper = DatabaseHelper.getInstance(context);
	            setDb(dbHelper.getDatabase());
	            if (!isDbPresent) {populateInitialDB();}
	    	}
    	} catch (Exception e) {
    		boolean isDbPresent = checkDataBase();
    		dbHelper = DatabaseHelper.getInstance(context);
            setDb(dbHelper.getDatabase());
            if (!isDbPresent) {populateInitialDB();}
    	}
    	// The stored ProductVersion (0 when the table has no row) is passed to onUpgrade with
    	// target 8. A database already at 8 goes from 8 to 8.
    	String sql = "SELECT version FROM ProductVersion";
	    Cursor c = dbHelper.getDatabase().rawQuery(sql, null);
		int version = 0;
	    if(c != null && c.moveToFirst()) {
	    	version = c.getInt(0);
	    }
	    c.close();
		int newVersion = 8;
		dbHelper.onUpgrade(dbHelper.getDatabase(), version, newVersion);
	}
    
    private static void populateInitialDB() {
    	
    	dbHelper.createTables();
    	
    }
    
    /**
     * Runs only for MainActivity, and any other context that is not an Activity makes the cast
     * throw. The helper is closed before the file is deleted. checkAndCreateDatabase then finds no
     * file and builds the tables again.
     */
    public static void resetDB(Context context) {
    	Activity mActivity = (Activity) context;
    	setCurrentContext(context);
    	if (mActivity instanceof MainActivity) {
    		dbHelper.close();
    		String strDBFilePath = context.getApplicationInfo().dataDir + "/databases/eservice.db";
    		File file = new File(strDBFilePath);
    		file.delete();
    		checkAndCreateDatabase(context);
    	}
    }

    public static void setDb(SQLiteDatabase db_) {
        db = db_;
    }

    public static SQLiteDatabase getDb() {
        return db;
    }
    
   
	public static void initGlobalSettings() {
		SharedInstance.init();
    }
	
	public static void refreshGlobalSettings() {
		SharedInstance.loadFromDB();
		SharedInstance.initLastJobObject();
	}
	
	/**
	 * Opens the file read-only only to prove that it exists, and closes it at once. It uses
	 * getCurrentContext, so a context must be set before it is called.
	 */
	public static boolean checkDataBase(){
		
	    SQLiteDatabase checkDB = null;
	 
	    try{
	    		String myPath = getCurrentContext().getApplicationInfo().dataDir + "/databases/eservice.db";
	            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	 
	    }catch(SQLiteException e){
	 
	    	//database does't exist yet.
	 
	    }
	 
	    if(checkDB != null){
	 
	        checkDB.close();
	 
	    }
	 
	    return checkDB != null ? true : false;
	}
	
	/**
	 * The float coordinates are widened to double. At most one address is requested, and null
	 * comes back when the geocoder throws IOException. mainActivity must be set.
	 */
	public static List<Address> makeGeocoderForCoordinates(float maxLat, float maxLon) {
		
		Geocoder gc = new Geocoder(mainActivity);
		List<Address> address = null;
		double lat = maxLat;
		double lon = maxLon;
		try {
			address = gc.getFromLocation(lat, lon, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return address;

	}
	
	
	/**
	 * Reports true only when there is an active network that is connected, not merely available.
	 */
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connec.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected()) ? true : false;
	}
	
	// Status & display only
	public void processStatusMessage(HashMap<String, String> hm) {
		
		String message = hm.get("message");
	
        if (!currentActivity.isFinishing()) {
            displayStatusMessage(message);
        }
		
	}
	
	// Status & display only
	public static void processStatusMessage(int titleResId, int messageResId) {
		
		String message = getCurrentContext().getString(messageResId);
		
        if (!currentActivity.isFinishing()) {
            displayStatusMessage(message);
        } else  {
        	Message msg = Message.obtain();
        	msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
        	msg.arg1 = titleResId;
        	msg.arg2 = messageResId;
        	serviceConnect.sendMessage(msg);
        }
		
	}

	// Status only
	public static void displayStatusMessage(final String message) {
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getCurrentContext(), message, Toast.LENGTH_LONG).show();
            }
        });
	}
	
	public static void showAuthenticationAlert() {
		
		currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// A builder is created on every call, but only the first call while no alert is on
				// screen configures and shows it.
				AlertDialog authenticationAlert = new AlertDialog.Builder(currentActivity).create();
				
				if (!isAuthenticationAlertShown){
			        isAuthenticationAlertShown = true;
			        authenticationAlert.setCancelable(false);
			        authenticationAlert.setMessage(currentActivity.getResources().getString(R.string.AUTHENTERROR));
			        authenticationAlert.setButton(
			        		currentActivity.getResources().getString(R.string.OK), 
			        		new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int id) {
				                isAuthenticationAlertShown = false;
				        	}
				        });
			        authenticationAlert.show();
				}
			}
		});
		
	}
	
	   public static void ShowAlert(final String Title, final String message) {
		   ShowAlert(Title, message, null);
	   }
	   
	   /**
	    * Does nothing when both title and message are null. In background mode, the text goes to
	    * the service as a notification, and a messageID also marks it as a pop-up. Otherwise an
	    * alert is shown on the UI thread, unless an equal one is already showing.
	    */
	   public static void ShowAlert(final String Title, final String message, final String messageID) {
		   
		if (   Title == null
			   && message == null) {
			return;
		}

		if (currentActivity.isFinishing() || currentActivity.isChangingConfigurations()) {SharedInstance.setInBackgroundMode(true);} else {SharedInstance.setInBackgroundMode(false);}
        if (SharedInstance.isInBackgroundMode()) {
        	// let the background service show the alert
    		Message msg = Message.obtain();
    		msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
    		msg.arg1 = 0;
    		msg.arg2 = 0;
    		Bundle b = new Bundle();
    		b.putString("title", Title);
    		b.putString("message", message);
    		if (messageID != null) {
    			b.putString("messageID", messageID);
    			b.putInt("dialog_type", Dialog_Type.POP_UP.getInt());
    		}
    		msg.setData(b);
            serviceConnect.sendMessage(msg);	
        } else {
        	currentActivity.runOnUiThread(new Runnable() {
                public void run() {
            		
                	final AlmezoAlertMessage eMsg = new AlmezoAlertMessage(Title, message, messageID);
                	if (!curDisplayMsgs.contains(eMsg)) {
                		
                		curDisplayMsgs.add(eMsg);

                		AlertDialog alertDialog = new AlertDialog.Builder(currentActivity).create();
                		alertDialog.setTitle(Title);
                		alertDialog.setMessage(message);
                		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								curDisplayMsgs.remove(eMsg);
							}
						});
                		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
                				curDisplayMsgs.remove(eMsg);
                            }
                		});
                		// show() can throw when the activity window is no longer valid, so the
                		// error is caught here.
                		try {
	                		alertDialog.show();
                		} catch (Exception e) {
                			// activity may be gone; the alert is dropped
                		}
                	}
                }
            });
        	
        }
        
	   }
	   
	/**
	 * Reads the stored disclaimer and shows it only when it is present and non-empty. With no
	 * settings row, nothing is shown.
	 */
	public static void didGetDisclaimer() {

		String selectQuery = "SELECT disclaimer FROM settings";
		
		Cursor disclaimerCursor = getDb().rawQuery(selectQuery, null);
		
		if (disclaimerCursor.getCount() > 0) {
			disclaimerCursor.moveToFirst();
			String disclaimerText = disclaimerCursor.getString(disclaimerCursor.getColumnIndex("disclaimer"));
			if (disclaimerText != null && !disclaimerText.equals("")) {
			    didGetDisclaimer(disclaimerText);
			} 
		}
		disclaimerCursor.close();
	}

	/**
	 * YES records the agreement and authentication and saves state. It then broadcasts a
	 * successful connection and either closes a secondary activity or asks the main screen to
	 * re-run initState. CANCEL shows a non-cancelable message that has no buttons.
	 */
	public static void didGetDisclaimer(final String disclaimer) {

		currentActivity.runOnUiThread(new Runnable() {
			public void run() {  
				SharedInstance.setIsDisplayingAlert(true);
				AlertDialog alertDialog = new AlertDialog.Builder(currentActivity).create();
				alertDialog.setTitle(currentActivity.getResources().getString(R.string.DISCLAIMER));
				
				String disclaimerMsg = currentActivity.getResources().getString(R.string.BYDOWNLOADING);
				if ("EService".equals("EService")) {
					disclaimerMsg = disclaimerMsg.replace("${appdesc}", "EService");
				} else if ("EService".equals("Lite")) {
					disclaimerMsg = disclaimerMsg.replace("${appdesc}", "Timecard GPS Lite");
				} else {
					disclaimerMsg = disclaimerMsg.replace("${appdesc}", "Timecard GPS");	
				}
				alertDialog.setMessage(disclaimerMsg);
				alertDialog.setCancelable(false);
				alertDialog.setButton(currentActivity.getResources().getString(R.string.YES), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								SharedInstance.setIsDisplayingAlert(false);
								SharedInstance.setDidAgreeToDisclaimer(true);
								SharedInstance.setIsAuthenticated(true);
								Almezo.saveState();
								
								Intent intent = new Intent("updateConnectionState");
								intent.putExtra("connectionSuccess", true);
								LocalBroadcastManager.getInstance(Almezo.currentActivity).sendBroadcast(intent);
								
								if (!(Almezo.currentActivity instanceof MainActivity)) {
									
									Almezo.currentActivity.finish();

								} else {
									
									Almezo.broadcastMessageCall("initState");
									
								}
							}
						});
				alertDialog.setButton2(currentActivity.getResources().getString(R.string.CANCEL), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedInstance.setIsDisplayingAlert(false);
				                AlertDialog alertDialog = new AlertDialog.Builder(currentActivity).create();
				                alertDialog.setCancelable(false);
				                alertDialog.setMessage(currentActivity.getResources().getString(R.string.MUSTAGREE));
				                
				                alertDialog.show();
							}
						});

				alertDialog.show();

				// Single quotes are doubled so that the text stays inside the SQL literal. Storing
				// the text is what lets the no-argument didGetDisclaimer show it again later.
				String query = "UPDATE settings SET disclaimer = '" + String.valueOf(disclaimer).replace("'", "''") + "'";

				ArrayList<String> queryArray = new ArrayList<String>();
				queryArray.add(query);
				DatabaseManager dbm = new DatabaseManager();
				dbm.processTransactions(queryArray);

			}
		});

	}
	
	/**
	 * Writes the current job and tracking state into SavedState. The statement has no WHERE
	 * clause, so every row of the table is updated. A GPS SAVE_STATE action is then fired when the
	 * service is bound.
	 */
	public static void saveState() {
	    						    							    						    	
	    // Null IDs and notes are replaced with empty strings on the snapshot, because replace() is
	    // called on each of them below.
	    Job jobSnapshot = new Job();
	    jobSnapshot.initWithJobObject(SharedInstance.getCurrentJob());
    	
	    jobSnapshot.setId(jobSnapshot.getId() == null ? "" : jobSnapshot.getId());
		jobSnapshot.setTaskID(jobSnapshot.getTaskID() == null ? "" : jobSnapshot.getTaskID());
		jobSnapshot.setJobNotes(jobSnapshot.getJobNotes() == null ? "" : jobSnapshot.getJobNotes());
		jobSnapshot.setJobExternalID(jobSnapshot.getJobExternalID() == null ? "" : jobSnapshot.getJobExternalID());
		jobSnapshot.setJobResponseID(jobSnapshot.getJobResponseID() == null ? "" : jobSnapshot.getJobResponseID());
		jobSnapshot.setBreakID(jobSnapshot.getBreakID() == null ? "" : jobSnapshot.getBreakID());
		jobSnapshot.setBreakNotes(jobSnapshot.getBreakNotes() == null ? "" : jobSnapshot.getBreakNotes());
		jobSnapshot.setByRuleID(jobSnapshot.getByRuleID() == null ? "" : jobSnapshot.getByRuleID());
		
		
		Date date = new Date();
		
		
		String save = "UPDATE SavedState SET saveStateTime = \"" + date +"\"";
		if(jobSnapshot.isActive()){
			save += ", active =1";
		} else {
			save += ", active =0";
		}
		if(jobSnapshot.isOnBreak()){
			save += ", onBreak =1";
		} else {
			save += ", onBreak =0";
		}
		// Text values sit inside double-quoted SQL literals, so each double quote is doubled.
		save+= ", jobID =\"" +jobSnapshot.getId().replace("\"", "\"\"")+"\"";
		save+= ", taskID =\"" +jobSnapshot.getTaskID().replace("\"", "\"\"")+"\"";
		save+= ", jobNotes =\"" +jobSnapshot.getJobNotes().replace("\"", "\"\"")+"\"";
		save+= ", jobResponseID =\"" +jobSnapshot.getJobResponseID().replace("\"", "\"\"")+"\"";
		save+= ", jobExternalID =\"" +jobSnapshot.getJobExternalID().replace("\"", "\"\"")+"\"";
		save+= ", breakID =\"" +jobSnapshot.getBreakID().replace("\"", "\"\"")+"\"";
		save+= ", breakNotes =\"" +jobSnapshot.getBreakNotes().replace("\"", "\"\"")+"\"";
		
		Object jobStartValue = "";
		String jobStartText = "";
		if (jobSnapshot.getJobStartTime() != null) {
			Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			jobStartText = format.format(jobSnapshot.getJobStartTime());
			jobStartValue = jobStartText;
		}
		
		Object breakStartValue = "";
		String breakStartText = "";
		if (jobSnapshot.getBreakStartTime() != null) {
			Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			breakStartText = format.format(jobSnapshot.getBreakStartTime());
			breakStartValue = breakStartText;
		}
		
		Object breakLastEndValue = "";
		String breakLastEndText = "";
		if (jobSnapshot.getBreakLastEndTime() != null) {
			Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			breakLastEndText = format.format(jobSnapshot.getBreakLastEndTime());
			breakLastEndValue = breakLastEndText;
		}
		// A set start time is written as yyyy-MM-dd HH:mm:ss. A null one makes the ternary pick
		// the null getter result, and string concatenation writes it as the text "null". The same
		// holds for the break start and last break end.
		save += ", jobStartTime =\"" + (jobStartText.equals("") ? jobSnapshot.getJobStartTime() : jobStartValue) + "\"";
		save += ", breakStartTime =\"" + (breakStartText.equals("") ? jobSnapshot.getBreakStartTime() : breakStartValue) + "\"";
		save += ", breakLastEndTime =\"" + (breakLastEndText.equals("") ? jobSnapshot.getBreakLastEndTime() : breakLastEndValue) + "\"";
		save += ", breakTotalTime =" + jobSnapshot.getBreakTotalTime();
		save += ", byRuleID =\"" + jobSnapshot.getByRuleID().replace("\"", "\"\"")+"\"";
		save += ", timeStamp =\"" + jobSnapshot.getTimeStamp()+"\"";
		save+= ", lastBreadCrumbCollection =\"" + SharedInstance.getLastBreadCrumbCollection() +"\"";
		save+= ", lastPositionNotification =\"" + SharedInstance.getLastPositionNotification() +"\"";
		
		if (SharedInstance.didAgreeToDisclaimer()){
			save += ", didAgreeToDisclaimer =1";
		} else 	{
			save += ", didAgreeToDisclaimer =0";
		}
		save += ", distanceTraveled =" + SharedInstance.getDistanceTraveled();
		save += ", clockedIn =\"" + (SharedInstance.isClockedIn() ? "1" : "0")+"\"";
		 
		
		ArrayList<String>queryArray = new ArrayList<String>();
		queryArray.add(save);
		DatabaseManager dbm = new DatabaseManager();
		dbm.processTransactions(queryArray);
		
		if (serviceConnect != null && serviceConnect.getIsBound()) {
			Message msg = Message.obtain();
			msg.what = BackgroundService.MSG_FIRE_THREAD;
			msg.arg1 = ThreadIdentifier.GPSThread.intValue();
			msg.arg2 = GPSAction.SAVE_STATE.intValue();
			serviceConnect.sendMessage(msg);
		}
					
	}
	
	/**
	 * The timestamp uses colons between the date fields, as in 2024:01:05 13:04:00 for that style.
	 * historyType must be a numeric string, because parseInt turns "0" into 0 and throws on
	 * anything else. The message has single quotes doubled.
	 */
	public static void StampHistory(HashMap<String,String> historyMap) {									// ADD HISTORY TO MASTER LIST
	    
		Calendar currentDate = Calendar.getInstance(); 													//Get day time of action
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss"); 
        String timestamp = formatter.format(currentDate.getTime()); 

        String message = historyMap.get("message").toString();
        int historyType = Integer.parseInt(historyMap.get("historyType").toString());	
		
		ArrayList<String> queryArray = new ArrayList<String>();

        String query = "INSERT INTO history (historyType, timeStamp, historyMessage) VALUES (" + Integer.toString(historyType) +",'" +  timestamp  + "','" + message.replace("'", "''") + "')";
		queryArray.add(query);
		DatabaseManager dbm = new DatabaseManager();
		dbm.processTransactions(queryArray);

	}
	
	public static void systemClockIn() {
		systemClockIn(null);
	}
	
	/**
	 * Queues a clock-in request, with the rule context if one is given, and keeps the timestamp of
	 * the queued message. It sets the clocked-in state, records history type 0 and saves state.
	 * Finally it asks for a location update tied to that timestamp. mainActivity and
	 * serviceConnect must be non-null here.
	 */
	public static void systemClockIn(RuleContext rule) {
		
        String messageTs;
		
		if (rule != null) {
			messageTs = MessageGenerator.addToMessageQueueGetTimestamp(MessageGenerator.generateClockInRequestWithRuleContext( rule ));
		} else {
			messageTs = MessageGenerator.addToMessageQueueGetTimestamp(MessageGenerator.generateClockInRequest());
		}
		
		// set clocked in status
		SharedInstance.setIsClockedIn(true);
		
		// history stamp
		HashMap<String,String> dict = new HashMap<String,String>();
		dict.put("historyType", "0");
		dict.put("message", mainActivity.getResources().getString(R.string.CLOCKIN));
		StampHistory(dict);
		// backup
		saveState();
		
		Message msg = Message.obtain();
		msg.what = BackgroundService.MSG_FIRE_THREAD;
		msg.arg1 = ThreadIdentifier.GPSThread.intValue();
		msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
		Bundle b = new Bundle();
	    b.putString("LBSType", "LBSUpdateClockIn");
	    b.putString("TriggerID", SharedInstance.getDeviceID());
	    b.putString("RequestedTimestamp", messageTs);
		msg.setData(b);
		
		serviceConnect.sendMessage(msg);
		
	}
	
	public static void systemJobEnd() {
		systemJobEnd(null);
	}
		
    /**
     * systemActionPerformed runs first, so the running time is updated before the end request is
     * queued. A location update is requested only when the LBS control asks for one on completion.
     * Its trigger ID is the device ID and the job's external ID joined by a comma. The current job
     * is reset before state is saved, so the saved row shows no active job.
     */
    public static void systemJobEnd(RuleContext rule) {
        
        systemActionPerformed("JobEnd");
        String messageTs;
        if (rule != null) {
        	messageTs = MessageGenerator.addToMessageQueueGetTimestamp(MessageGenerator.generateJobEndRequestWithRuleContext( rule ));
        } else {
            messageTs = MessageGenerator.addToMessageQueueGetTimestamp(MessageGenerator.generateJobEndRequest());
        }
        SharedInstance.forceBreadCrumbCollection();
        
        LBSControlTableObject lbsControl = SharedInstance.getLBSControl();
        Job currentJob = SharedInstance.getCurrentJob();
        String deviceID = SharedInstance.getDeviceID();
        if (lbsControl.updateComplete()) {
        	Message msg  = Message.obtain();
        	msg.what = BackgroundService.MSG_FIRE_THREAD;
	        msg.arg1 = ThreadIdentifier.GPSThread.intValue(); //GPSThread
	        msg.arg2 = GPSAction.REQUEST_LOCATION.intValue(); //REQUEST_LOCATION (Only send a message to the GPS consumer if necessary)
	        Bundle b = new Bundle();
		    b.putString("LBSType", "LBSUpdateComplete");
		    b.putString("TriggerID", deviceID + "," + currentJob.getJobExternalID()); // DeviceID + JobID
		    b.putString("RequestedTimestamp", messageTs);
	        msg.setData(b);
	        serviceConnect.sendMessage(msg);
        }
        SharedInstance.resetCurrentJob();
        saveState();

    }
    
    public static void systemStartJob() {
    	systemStartJob(null);
    }
    
    /**
     * The given job, which may be null, is passed only to the request generator. The job marked
     * active is the one held by SharedInstance. Its notes become a history entry of type 4, and
     * its start time and timestamp are set to now. The GPS thread is reset before the state is
     * saved.
     */
    public static void systemStartJob(Job job) {
     
        systemActionPerformed("JobStart");
        MessageGenerator.addToMessageQueueGetTimestamp(MessageGenerator.generateNewFieldJobRequest(job));
        Job currentJob = SharedInstance.getCurrentJob();
        currentJob.setActive(true);
        
        String message = currentJob.getJobNotes() == null ? "" : currentJob.getJobNotes();
        HashMap<String, String> dict = new HashMap<String,String>();
        dict.put("historyType", "4");
        dict.put("message", message);
        StampHistory(dict);
        
        currentJob.setJobStartTime(new Date());
        currentJob.setTimeStamp(new Date());
        Message msg = Message.obtain();
        if(serviceConnect != null && serviceConnect.getIsBound()) {
	        msg.what = BackgroundService.MSG_FIRE_THREAD;
	        msg.arg1 =  ThreadIdentifier.GPSThread.intValue();
	        msg.arg2 =  GPSAction.RESET.intValue();
	        serviceConnect.sendMessage(msg);
        }
        
        saveState();
                
        boolean hasService = serviceConnect != null;
        
        if (hasService && serviceConnect.getIsBound()) {
        	msg = Message.obtain();
        	msg.what = BackgroundService.MSG_FIRE_THREAD;
            msg.arg1 = ThreadIdentifier.ConsumerThread.intValue(); 
            msg.arg2 = -1;
            serviceConnect.sendMessage(msg);
        }
    }

    /**
     * JobEnd and JobOnHold update the running time. JobResume and ClockIn clear the break warning.
     * Every action except MultiLogon restarts the week-limit and continuous-minutes timers. Every
     * action then wakes the consumer thread if the service is bound.
     */
    public static void systemActionPerformed(String actionId) {
    
        if (actionId.equals("JobEnd") || actionId.equals("JobOnHold"))   {
            SharedInstance.updateSystemRunningTime();
        }

        if ((actionId.equals("JobResume") || actionId.equals("ClockIn")))   {
            SharedInstance.setIsWarnedAboutBreak(false);
        }

        if (!actionId.equals("MultiLogon")){
            SharedInstance.refreshWeekLimitTimer();
            SharedInstance.refreshContinuousMinutesTimer();
        }
        
		Log.v("SystemAction", actionId);
        
        if (serviceConnect != null && serviceConnect.getIsBound()) {
        	Message msg = Message.obtain();
        	msg.what = BackgroundService.MSG_FIRE_THREAD;
            msg.arg1 = ThreadIdentifier.ConsumerThread.intValue(); 
            msg.arg2 = -1;
            serviceConnect.sendMessage(msg);
        }

    }
    
    /**
     * Clears every row of JobAttributesTable in one transaction.
     */
    public static void DeleteJobAttributes() {
    	
        String updateSql;
		ArrayList<String>queryArray = new ArrayList<String>();
        updateSql =
                 "DELETE FROM JobAttributesTable";
		queryArray.add(updateSql);
		DatabaseManager dbm = new DatabaseManager();
		dbm.processTransactions(queryArray);

    }
    
    /**
     * Asks the main screen to run the named action. The method name travels in the "call" entry of
     * the bundle. The message goes through handleServiceConnectorMessage, so it is dropped when no
     * activity is set or the connector is not connected.
     */
    public static synchronized void broadcastMessageCall(String method) {
    	
    	Bundle refreshBundle = new Bundle();
		refreshBundle.putString("call", method);
		Message refreshMessage = Message.obtain();
		refreshMessage.what = HandlerAction.PERFORM_ACTION.intForHandlerAction();
		refreshMessage.arg1 = 5;
		refreshMessage.setData(refreshBundle);
		handleServiceConnectorMessage(refreshMessage);

    }
    
    public static synchronized void mainRefreshJobTable() {

    	broadcastMessageCall("refreshJobTable");
        
    }
    
    public static synchronized void mainCheckEnabled() {

    	broadcastMessageCall("checkEnabled");
        
    }

	
}
