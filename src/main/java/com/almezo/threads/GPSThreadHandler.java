/*
 * Runs location tracking for the background service on a dedicated looper thread. The outer
 * handler copies service messages into the child thread's Handler, and the child thread owns all
 * GPS, timer, sensor and rule state. A one-shot Timer that re-arms itself in initTimer posts back
 * onto that handler. While tracking is off it sleeps or polls; while tracking is on it requests a
 * location at an interval that stretches when the device seems stationary and shrinks toward the
 * next breadcrumb when moving. Queued requests are filled by provider listeners, or by a timeout
 * that falls back to the best fix seen. Each filled request then either runs geofence rules or
 * sends an LBS position notification, while accepted fixes also feed the breadcrumb table and the
 * stationary/active state.
 */
package com.almezo.threads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.gps.GPSRequest;
import com.almezo.app.gps.GpsListener;
import com.almezo.app.gps.PositionData;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobGeofence;
import com.almezo.app.objects.JobTypeGeofence;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.GPSTrack;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.objects.UserContext;
import com.almezo.services.BackgroundService;
import com.almezo.util.AlmezoDateTime;
import com.almezo.util.GPSAccuracy;
import com.almezo.util.Log;
import com.almezo.util.MessageGenerator;
import com.almezo.util.RuleContext;
import com.almezo.util.RuleContextObject;
import com.almezo.util.RuleHandler;
import com.almezo.util.SharedInstance;
import com.almezo.util.SoundManager;
import com.almezo.util.TableObjects.GeofenceObject;
import com.almezo.util.TableObjects.LBSControlTableObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GPSThreadHandler {

	/**
	 * Set by the constructor from the same context that the child thread receives, so it is the
	 * same service object as the child's mActivity. The child thread uses it to reach the sensor
	 * and location system services. Being static, a second handler instance would replace it for
	 * every instance.
	 */
	public static BackgroundService mService;

	/**
	 * Created on the child thread's looper by createHandler, so it stays null until the child
	 * thread has started running. fireHandler and handleServiceMessage skip sending while it is
	 * null. Every timer task and listener callback posts through it, so their work is serialized
	 * onto the child thread.
	 */
	protected static Handler mChildHandler;

	Messenger mMainHandler;

	private GPSChildThread child;

	public static final String tag = "Timecard GPS Thread";

	/**
	 * Passed as the minimum time, together with a 0 minimum distance, to requestLocationUpdates,
	 * so listeners receive every update the provider delivers.
	 */
	private static final long GPS_UPDATE_TIME = 0;

	/**
	 * Rolling window of up to five raw speeds from listener callbacks, shared by every
	 * MyGPSListener. It is used to clip a single speed spike down to the second-fastest recent
	 * value.
	 */
	private static ArrayList<Float> speedCollection = new ArrayList<Float>();

    /**
     * Speeds of the last five fixes that positionChanged accepted. initTimer takes the largest of
     * them as the likely current speed when estimating the next capture time.
     */
    private static ArrayList<Float> speedHistory = new ArrayList<Float>();

	/**
	 * Serializes initTimer, which can be reached from the child thread and from posted timer
	 * tasks. Because it is static, the lock is shared across all instances.
	 */
	private static final Object initTimerLock = new Object();

	/**
	 * Constructor to start the GPS thread.
	 * 
	 * @param context
	 */
	public GPSThreadHandler(Context context) {

		// The cast requires the context to be a BackgroundService; any other Context fails here
		// with a ClassCastException.
		mService = (BackgroundService) context;

		child = new GPSChildThread(context);
		child.setName("GPSChild");
		// The child thread assigns mChildHandler asynchronously inside run. Messages that arrive
		// before then are dropped by the null checks in fireHandler and handleServiceMessage.
		child.start();

		// The no-argument Handler constructor binds to the calling thread's Looper. The
		// constructing thread must therefore have one, or the constructor throws.
		mMainHandler = new Messenger(new InnerMainHandler());

	}

	/**
	 * Handler on the thread that created this object. It forwards messages to
	 * the child thread.
	 * 
	 */
	class InnerMainHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			
			Log.v("GPSThread", "InnerMainHandler - handling message");

			/*
			 * Unpack the Message sent from the Service.
			 */
			Message msg = Message.obtain();
			// The fields are remapped rather than copied: the sender's arg1 becomes the action
			// code in what, and arg2 becomes arg1. The Bundle data is not carried over, only obj.
			msg.what = message.arg1;
			msg.arg1 = message.arg2;

			if (message.obj != null) {
				msg.obj = message.obj;
			}

			/*
			 * This mHandler is the one created in the Looper of our Thread,
			 * which is associated with our child Thread.
			 */
			mChildHandler.sendMessage(msg);

			// While the child sits in initTimer's long Thread.sleep, its looper cannot dispatch
			// anything. Interrupting the sleep lets the message just queued be handled now instead
			// of after the sleep.
			breakSleep();
			
			Log.v("GPSThread", "InnerMainHandler - handled message");
		}
	}

	/**
	 * Sends a STOP message to the child handler.
	 */
	public void stopHandler() {
		Message msg = mChildHandler.obtainMessage();
		// STOP is recognised by the string "STOP" in obj and is checked before the action switch,
		// so the value of what does not matter for this message.
		msg.obj = "STOP";
		mChildHandler.sendMessage(msg);
		breakSleep();
	}

	/**
	 * Asks the child thread to request the user location.
	 */
	public void fireHandler() {
		if (mChildHandler != null) {
			Message msg = mChildHandler.obtainMessage();
			// No data Bundle is attached. Message.getData creates an empty Bundle on demand, so
			// the REQUEST_LOCATION branch builds a GPSRequest from an empty bundle, which
			// requestedLocation treats as a plain, non-LBS request.
			msg.what = GPSAction.REQUEST_LOCATION.intValue();

			// Send a message to our child Handler to fire the action.
			mChildHandler.sendMessage(msg);
		}
	}

	/**
	 * A handle message was posted through the BackgroundService. It is
	 * forwarded to the child handler.
	 * 
	 * @param message
	 */
	public void handleServiceMessage(Message message) {
		// A fresh Message is obtained because the incoming one belongs to its sender's dispatch.
		// Unlike InnerMainHandler, this copies what, arg1 and arg2 unchanged and also carries the
		// data Bundle.
		Message msg = Message.obtain();
		msg.what = message.what;
		msg.arg1 = message.arg1;
		msg.arg2 = message.arg2;

		if (message.obj != null) {
			msg.obj = message.obj;
		}

		// Any exception while reading or copying the data is swallowed. The message is still
		// forwarded, just without its Bundle.
		try {
			if (message.getData() != null) {
				msg.setData(message.getData());
			}
		} catch (Exception e) {

		}

		if (mChildHandler != null) {
			Log.v("GPSThread",
					"Sending msg to child handler - what: " + msg.what);
			mChildHandler.sendMessage(msg);
		}

	}

	/**
	 * The child thread was purposely put to sleep. Wake it up.
	 */
	public void breakSleep() {
		Log.v("GPSThread", "BreakSleep - attempting. Child is: "
				+ (child.isAlive() ? "alive" : "dead")
				+ " and is currently: " + child.getState().toString());
		// Interrupts only when the child is in TIMED_WAITING, the state Thread.sleep puts it in.
		// Interrupting at any other time would leave the interrupt flag set, and the next sleep
		// would return at once.
		if (child != null && child.isAlive()
				&& child.getState() == Thread.State.TIMED_WAITING) {
			Log.v("GPSThread", "BreakSleep - interrupting");
			child.interrupt();
		}
	}


	/**
	 * THE CHILD THREAD CLASS...
	 */
	static class GPSChildThread extends Thread {
		/**
		 * The same service object as the outer class's mService. It is used for the RuleHandler,
		 * the sounds, the location manager and for starting the settings activity.
		 */
		private BackgroundService mActivity;
		private static final String child_tag = "GPSThread";
		public Handler innerHandler;
		public Timer gpsTimer;
		private MyAccelerometerListener accelerListener;
		private LocationManager locationManager;
		private HashMap<String, MyGPSListener> listeners;
		private boolean isListenerSet = false;
		private PositionData pd;
		public Timer gpsRequestTimer;
		/**
		 * True while a request round is open, meaning listeners and the timeout timer are armed.
		 * requestedLocation uses it to avoid restarting them, and initTimer refuses to sleep while
		 * it is set.
		 */
		public boolean isProcessingLocationRequest;
		/**
		 * newFix and oldFix are the last two positions passed through updateLocationHistory.
		 * curBestFix is the most accurate good fix in the current round. lastGoodFix is the latest
		 * good fix across rounds and is dropped once it is older than maxAgeSecsForLastKnownGood.
		 */
		public PositionData newFix;
		public PositionData oldFix;
		public PositionData curBestFix;
		public PositionData lastGoodFix;
		public ArrayList<GPSRequest> locationRequests;
		protected int locationsIndex;
		protected ArrayList<String> providerList;
		private int timerPeriod;
		public RuleHandler ruleHandler;
		public Date lastProcessedFix;
		public boolean didShowGPSAlert = false;
		
		/**
		 * In the stationary state this grows by 20 s per tick, giving periods of 60+20, 60+40 and
		 * so on with the default 60 s period. Once it would reach 900 it is pinned at 900. While
		 * moving, it is recomputed, and may be negative, so that the sum lands on the estimated
		 * next breadcrumb time.
		 */
		private int timerPeriodDelay = 0; //This is added to the timer period, which could be negative to go faster.
		private boolean isLikelyActive = true; //Starting off with this set to true so the timer gets initialized.
		/**
		 * Epoch milliseconds when the device first looked stationary; -1 means it is not currently
		 * stationary.
		 */
		private long stationaryStart = -1; //Single tick for determining length of stationary time.
		private double accelerationSensitivity = 13; //Bigger number means less sensitive.
        AlertDialog locationAlertDialog;
        AlertDialog gpsAlertDialog;
        /**
         * Epoch milliseconds when the last six-hour sleep began. It prevents another sleep within
         * 60 seconds of that start.
         */
        private long lastSleep = 0;
        
        /**
         * Switching to active clears the stationary start and calls initTimer at once, so a long
         * stationary delay is replaced by a normal schedule immediately. Repeated inactive calls
         * keep the first stationary timestamp, so the stationary duration keeps counting from the
         * original moment.
         */
        private void setIsLikelyActive(boolean likelyActive) {
            if (likelyActive) {
                if (!isLikelyActive) {
                    isLikelyActive = true;
                    stationaryStart = -1;
                    initTimer();
                }
            } else {
                isLikelyActive = false;
                if (stationaryStart == -1) {
                    stationaryStart = new Date().getTime();
                }
            }
        }
		
		public GPSChildThread(Context context) {
			mActivity = (BackgroundService) context;
		}

		public void run() {
			// The Looper must be prepared before createHandler builds a Handler on this thread.
			// Looper.loop then blocks until the STOP message quits it.
			Looper.prepare();

			locationRequests = new ArrayList<GPSRequest>();

			lastGoodFix = null;
			curBestFix = null;
			oldFix = null;
			newFix = null;
			gpsRequestTimer = new Timer();
			lastProcessedFix = null;

			ruleHandler = new RuleHandler(mActivity);
			// The rule state is loaded before the handler exists, so no message can reach the rule
			// code before it is refreshed.
			refreshRuleHandler();

			initSounds();

			createHandler();
			// When tracking is off, initTimer may sleep here for up to six hours before
			// Looper.loop starts. Messages sent in the meantime wait in the queue unless
			// breakSleep interrupts the sleep.
			initChildAfterLooper();
			Looper.loop();
		}

		private void createHandler() {
			mChildHandler = new Handler() {
				public void handleMessage(Message message) {
					
					Log.v("GPSThread", "mChildHandler - handling message");

					// The STOP path tears down location listeners, both timers and the
					// accelerometer registration before quitting the looper. Quitting the looper
					// lets run() return and the thread end.
					if ("STOP".equals(message.obj)) {
						removeListener();
						if (gpsTimer != null) {
							gpsTimer.cancel();
							gpsTimer = null;
						}
						if (gpsRequestTimer != null) {
							gpsRequestTimer.cancel();
							gpsRequestTimer = null;
						}
						if (accelerListener != null && accelerListener.isRegistered()) {
							((SensorManager) mService.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(accelerListener);
							accelerListener.setIsRegistered(false);
						}
						Looper.myLooper().quit();
						return;
					}

					// what carries a GPSAction code: either set directly by fireHandler and
					// handleServiceMessage, or remapped from the sender's arg1 by
					// InnerMainHandler.
					switch (GPSAction.actionForInt(message.what)) {
					case REQUEST_LOCATION:
						// A location is requested only when tracking is enabled or the tracking
						// type is not ask-user.
						if (SharedInstance.isTrackingEnabled()
								|| SharedInstance.getTrackingType() != GPSTrack.TRACKING_ASK_USER) {
							Log.v("REQUEST_LOCATION - bundle", message.getData().toString());
							requestedLocation(message.getData());
						}
						break;
					// RESET closes any open round, wipes the stored and in-memory geofence state
					// and reloads it, then reschedules the periodic timer. locationManager is
					// cleared so the next addListener fetches the service again.
					case RESET:
						removeListener();
						isProcessingLocationRequest = false;
						clearAndRefreshRuleHandler();
						initSounds();
						initTimer();
						locationManager = null;
						break;
					// Only the listeners are removed. The queue and the timeout timer stay in
					// place, so the timeout later resolves pending requests using the best fix
					// collected so far.
					case STOP_REQUEST:
						removeListener();
						break;
					case SAVE_STATE:
						requestSaveState();
						break;
					}	
					
					Log.v("GPSThread", "mChildHandler - handled message");

				}
			};
		}

		private void initChildAfterLooper() {
			checkLocationServices();
			initTimer();
		}
		
		/**
		 * Returns true when at least one queued, unprocessed request has an lbsType and a
		 * non-empty lbsTrigger. Callers use it to keep the periodic requests and the listeners
		 * going for LBS work even when the user is not clocked in.
		 */
		private Boolean areThereActiveLBSRequests() {
			Boolean rv = false;
			
			synchronized (locationRequests) {
				for (GPSRequest req: locationRequests) {
					if (!req.hasBeenProcessed && req.lbsType != null && req.lbsTrigger != null && !req.lbsTrigger.equals("")) {
						rv = true;
						break;
					}
				}
			}
			
			return rv;
		}

		/**
		 * Each call cancels the current periodic timer and schedules exactly one new one-shot
		 * task. That task calls initTimer again before doing anything else, which keeps the chain
		 * alive. With tracking off, the task only polls every second. With tracking on, the delay
		 * is timerPeriod plus timerPeriodDelay.
		 */
		private void initTimer() {
			Log.v("GPSThread", "InitTimer wait for lock on thread: " + java.lang.Thread.currentThread().getId() + " " + java.lang.Thread.currentThread().getName());
            synchronized (initTimerLock) {
				Log.v("GPSThread", "InitTimer got lock on thread: " + java.lang.Thread.currentThread().getId() + " " + java.lang.Thread.currentThread().getName());

                if (gpsTimer != null) {
                    gpsTimer.cancel();
                    gpsTimer.purge();
                    gpsTimer = null;
                }

				if (!SharedInstance.isTrackingEnabled()) {
					//We sleep for 6 hours - when we startup or come back from stationary, if we made the thread sleep, it would
					//wait even longer.  So again, we'll check to see if it's been 60 seconds since the last time we fell asleep 
					//for 6 hours and if it hasn't, then we won't tell it to sleep.  That way, if someone is exiting in and out of 
					//the app a lot, we won't sleep potentially forever.
					//Also, not to be used on the uiThread due to the .sleep
					if (!(Looper.myLooper() == Looper.getMainLooper()) && !isProcessingLocationRequest && (new Date().getTime() - lastSleep > 60000)) {
						try {
							Log.v("GPSThread", "ThreadSleep - lastsleep was " + (new Date().getTime() - lastSleep) + " seconds ago and " + (isProcessingLocationRequest ? "ARE" : "NOT") + " processingLocationRequest");
							lastSleep = new Date().getTime();
							// The sleep blocks the child looper. stopHandler and InnerMainHandler
							// call breakSleep to interrupt it, and an interrupted sleep falls
							// through to scheduling the one-second poll.
							Thread.sleep(21600000);
						} catch (InterruptedException e) {
							Log.v("GPSThread", "BreakSleep - ThreadInterrupted");
						}
					}
					// With tracking off, the code rechecks every second, going through the child
					// handler so the check runs on the child thread. The 60-second lastSleep guard
					// stops these polls from sleeping again straight away.
					gpsTimer = new Timer();
					gpsTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							mChildHandler.post(new Runnable() {

								@Override
								public void run() {
									initTimer();
								}
							});
						}
					}, 1000
							);
				} else {
					if (accelerListener == null) {
						accelerListener = new MyAccelerometerListener();
					}
					gpsTimer = new Timer();
					

					final LBSControlTableObject lbsControl = SharedInstance
							.getLBSControl();

					// A missing or zero period from the LBS control table falls back to 60
					// seconds.
					timerPeriod = lbsControl.timerPeriodSec() < 1 ? 60
							: lbsControl.timerPeriodSec();
					
					SensorManager mSensorManager = (SensorManager) mService.getSystemService(Context.SENSOR_SERVICE);
					
					//Here we place a cap on how long we can sleep for, and how long an interval must occur before we will allow it to sleep.
					int minStationarySecs = 60; //One minute at a single point
					int maxStationarySecs = 900; //Maximum stationary delay, in seconds
					
					Log.v("GPSThread", "InitTimer - Stationary/Moving check. LikelyActive: " + (isLikelyActive?"true":"false") + " TimeSinceStationaryStart" + ((new Date().getTime() - stationaryStart)/1000) + " MinStationarySecs" + minStationarySecs);
					// The stationary stretch applies only when the device is not likely active and
					// has been stationary for more than 60000 ms. Example: stationary since 90 s
					// ago gives delay 0 then 20, and the next tick comes after 80 s with a 60 s
					// period.
					if (!isLikelyActive && stationaryStart > 0 && (new Date().getTime() - stationaryStart) > 60000) {
						Log.v("GPSThread", "InitTimer - Stationary timerperiod modification");
						if (timerPeriodDelay + 20 < maxStationarySecs) {
							timerPeriodDelay += 20;
						} else {
							timerPeriodDelay = maxStationarySecs; //Max delay is maxStationarySecs
						}
						
						// While stationary, the accelerometer is registered so movement can cut
						// the long delay short through setIsLikelyActive(true).
						if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && !accelerListener.isRegistered()) {
							// The accelerometer is sampled every 500000 microseconds.
							// MyAccelerometerListener then posts setIsLikelyActive(true) when
							// movement crosses the sensitivity threshold.
							mSensorManager.registerListener(accelerListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 500000); //0.5 seconds
							accelerListener.setIsRegistered(true);
						}
					} else {
						//If we're active...
						
						timerPeriodDelay = 0; //Let's make it the default.. a regular timerperiod...
						
						// When active, the accelerometer is released because the movement checks
						// on each GPS fix take over from it.
						if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && accelerListener.isRegistered()) {
							mSensorManager.unregisterListener(accelerListener);
							accelerListener.setIsRegistered(false);
						}
						
						// Estimates, from the tracking thresholds, the number of seconds until the
						// next breadcrumb is due, and targets the timer at that moment. Without
						// any good fix the default period is used.
						if (lastGoodFix != null) {
							Log.v("GPSThread", "InitTimer - Moving timerperiod modification");
							//Find the speed we're most likely going...
							double maxRecentSpeed = findFastestFromRollingCollection(GPSThreadHandler.speedHistory);
							
							// A slow or missing recent speed is raised to 11, which keeps the
							// estimated times short rather than long.
							if (maxRecentSpeed < 11) { //Err on the side of caution
								maxRecentSpeed = 11;
							}
							
							double distanceTraveled = SharedInstance.getDistanceTraveled();
							double distRemainingToMax = lbsControl.trackMaxDist() - distanceTraveled;
							// These remaining distances go negative once the accumulated distance
							// already exceeds the threshold. A negative estimate leads to the
							// one-second floor below.
							double distRemainingToMin = lbsControl.trackMinDist() - distanceTraveled;
							
							long trackMaxTimeSec = lbsControl.trackMaxTimeSec();
							long trackMinTimeSec = lbsControl.trackMinTimeSec();
							
							// Becomes the seconds since the last breadcrumb. Without any
							// breadcrumb, it keeps the current epoch milliseconds, a very large
							// value that falls into the max-time branch for any ordinary
							// trackMaxTimeSec.
							long tiSinceLastTrack = new Date().getTime();
							
							Date lastBreadCrumbTime = SharedInstance.getLastBreadCrumbTime();
							
							if (lastBreadCrumbTime != null) {
								tiSinceLastTrack = (new Date().getTime() - lastBreadCrumbTime.getTime()) / 1000L;
							}
							
							int estDelay = 0;
							
							//First we will assume that we will NOT reach our max distance in the time period...
							if (tiSinceLastTrack >= trackMaxTimeSec) { //It's been max time, we're beyond the max!
								estDelay = (int) (distRemainingToMin / maxRecentSpeed);
							} else { //Still have some time left on the time counter
								int estTimeToReachMaxDist = (int) (distRemainingToMax / maxRecentSpeed);
								
								// Worked example with max dist 1000, max time 300, min time 60,
								// speed 20, 200 m and 100 s since the last crumb:
								// estTimeToReachMaxDist = 40, which is below 200 and above -40, so
								// the delay is 40. With 1000 m reached at 30 s, the estimate is 0
								// but min time has 30 s left, so the delay is 30.
								if (estTimeToReachMaxDist <= 0 && (trackMinTimeSec - tiSinceLastTrack) <= 0) { //We've reached our max distance and min time
									estDelay = 0; //Capture on very next chance (which is 1 second, the minimum)
								} else {
									if (estTimeToReachMaxDist < (trackMaxTimeSec - tiSinceLastTrack)) {
										//We reach max distance within max time
										if (estTimeToReachMaxDist > (trackMinTimeSec - tiSinceLastTrack)) {
											//We reach max distance after min time. 
											estDelay = estTimeToReachMaxDist;
										} else {
											//We'd reach max distance before min time, so wait for min time
											estDelay = (int) (trackMinTimeSec - tiSinceLastTrack);
										}
									} else {
										//We reach max time before reaching max distance, estimate max time
										estDelay = (int) (trackMaxTimeSec - tiSinceLastTrack);
									}
								}
							}
							// The estimate is stored as an offset from timerPeriod. For example,
							// estDelay 40 with period 60 gives -20, a total of 40 s. An estDelay
							// of -5 gives 1-60 = -59, clamped to a total of 1 s.
							timerPeriodDelay = estDelay - timerPeriod;
							//We can't go below 1 second...
							if ((timerPeriod + timerPeriodDelay) < 1) {
								timerPeriodDelay = 1 - timerPeriod;
							}
							
							// When not clocked in, the estimate is discarded and the plain period
							// is used.
							if (!SharedInstance.isClockedIn()) {
								timerPeriodDelay = 0; //Leave it as default if we're not clocked in...
							}
						}
					}

					Log.v("GPSThread", "InitTimer - scheduling... with delay of: " + (timerPeriod + timerPeriodDelay));
					
					// Runs on the Timer's own thread, so all real work is posted to the child
					// handler and runs on the looper thread. This avoids racing with fields that
					// the child thread changes.
					TimerTask gpsToSchedule = new TimerTask() {
						
						@Override
						public void run() {
							if (mChildHandler == null) { // Something went
								// wrong, recreate the
								// handler.
								createHandler();
							}
							mChildHandler.post(new Runnable() {
										public void run() {
											Log.v("GPSThread",
													"Scheduled timer executing...");
											// Rescheduling happens first, so the chain continues
											// even when this tick returns early because the last
											// fix is still fresh.
											initTimer();
											if (SharedInstance.isClockedIn()
													|| areThereActiveLBSRequests()) {
												
												if (lastGoodFix != null) {
													LBSControlTableObject lbsControl = SharedInstance.getLBSControl();
													
													long minAgeSecsBeforeNewFix = lbsControl.minAgeSecsBeforeNewFix();
													
													// Skips the request while the last good fix is
													// younger than minAgeSecsBeforeNewFix. For example,
													// with a 30 s limit, a fix 20 s old suppresses this
													// tick.
													if ((new Date().getTime() - lastGoodFix.getTimestamp().getTime()) < (minAgeSecsBeforeNewFix * 1000L)) {
														Log.v("GPSThread", "Still fresh - do not bother to try and get an updated fix");
														return;
													}
												}
												
												SharedInstance
														.setLastPositionNotification(new Date());
												requestedLocation(null);
												Log.v("GPSThread",
														"Scheduled - Location requested");
											}
										}
									});
						}
					};
					if (gpsToSchedule != null) {
						// The delay is converted from seconds to milliseconds. The clamp above
						// keeps it at least 1000 ms while tracking.
						gpsTimer.schedule(gpsToSchedule, (timerPeriod + timerPeriodDelay) * 1000);
					} else {
						Crashlytics.log("TimerTask in GPSThread IS NULL!");
					}
				}
            }
        }

		/**
		 * Creates the RuleHandler lazily in case it was never created, then asks it to persist its
		 * state.
		 */
		private void requestSaveState() {
			if (ruleHandler == null) {
				ruleHandler = new RuleHandler(mActivity);
			}
			ruleHandler.requestedSaveState();
		}

		private void initSounds() {
			SoundManager.setup(mActivity.getApplicationContext());
		}

		/**
		 * Processes a location update on the current thread.
		 * 
		 * @param locationInfo
		 */
		private void spawnUpdateLocationThread(final Bundle locationInfo) {
			updateLocationNoThread(locationInfo);
		}

		/**
		 * This method updates the location and gets the rules context situation.
		 * 
		 * @param locationInfo
		 */
		private void updateLocationNoThread(Bundle locationInfo) {
			// Takes the bundle built by postPositionUpdate and runs every geofence rule against
			// the new position. It does nothing unless the user is clocked in and the RuleHandler
			// reports itself initialized.
			Log.v("GPSThread", "Processing Update Location in GPS Handler!");
			
			if (SharedInstance.isClockedIn()) {
				PositionData newLocation = (PositionData) locationInfo
						.getSerializable("newLocation");
				PositionData oldLocation = (PositionData) locationInfo
						.getSerializable("oldLocation");

				if (ruleHandler == null) {
					ruleHandler = new RuleHandler(mActivity);
				}

				if (ruleHandler.isInitialized) {
					float speed = newLocation.speed;
					Date currentFix = new Date();
					Log.v("GPSThread",
							"Rule handler is initialized, proceeding with checks.");

					// Adjust position data (stationary vs moving)
					LBSControlTableObject lbsControl = SharedInstance.getLBSControl();
					float minSpeed = lbsControl.minSpeed();
					//MinSpeed is in 100th of meters / second.
					//So we convert it to 1 digit meters per second and compare the PositionData speed...
					
					
					if (newLocation.speed <= minSpeed / 100.0F) {
						if (ruleHandler.stationaryStartTime == null) {
							//We just found out we're stationary, huzzah!
							ruleHandler.setStationaryStartTime(currentFix);
						}
						//Set the speed 0 since we're stationary
						newLocation.speed = 0;
						//Set the amount of time we've been stationary for
						ruleHandler
								.setStationaryFor((currentFix.getTime() - ruleHandler.stationaryStartTime
										.getTime()) / 1000L);
						
						Log.v("GPSThread",
								"We're stationary, and have been so for "
										+ ruleHandler.stationaryFor
										+ " seconds.");
						
						setIsLikelyActive(false);
					} else {
						ruleHandler.setStationaryFor(0);
						ruleHandler.setStationaryStartTime(null);
						Log.v("GPSThread", "Looks like we have moved!");
						setIsLikelyActive(true);
					}

					// For all active geofences, rules, but use a local copy
					// then save it back when done
					ArrayList<GeofenceObject> geoFences = new ArrayList<GeofenceObject>();
					synchronized (ruleHandler.geofences) {
						geoFences = (ArrayList<GeofenceObject>) ruleHandler.geofences
								.clone();
					}

					ArrayList<JobGeofence> geoJobFences = new ArrayList<JobGeofence>();
					synchronized (ruleHandler.jobGeofences) {
						geoJobFences = (ArrayList<JobGeofence>) ruleHandler.jobGeofences
								.clone();
					}

					ArrayList<JobTypeGeofence> geoJobTypeFences = new ArrayList<JobTypeGeofence>();
					synchronized (ruleHandler.jobTypeGeofences) {
						geoJobTypeFences = (ArrayList<JobTypeGeofence>) ruleHandler.jobTypeGeofences
								.clone();
					}

					// Apply the rules
					for (int i = 0; i < geoFences.size(); i++) {
						GeofenceObject geoFence = geoFences.get(i);
						geoFence = checkRulesForGeofence(geoFence, speed,
								newLocation);
						geoFences.set(i, geoFence);
					}

					for (int i = 0; i < geoJobFences.size(); i++) {
						JobGeofence geoJobFence = geoJobFences.get(i);
						geoJobFence = (JobGeofence) checkRulesForGeofence(
								geoJobFence, speed, newLocation);
						geoJobFences.set(i, geoJobFence);
					}

					for (int i = 0; i < geoJobTypeFences.size(); i++) {
						JobTypeGeofence geoJobTypeFence = geoJobTypeFences
								.get(i);
						geoJobTypeFence = (JobTypeGeofence) checkRulesForGeofence(
								geoJobTypeFence, speed, newLocation);
						geoJobTypeFences.set(i, geoJobTypeFence);
					}

					// Save the fences back to RuleHandler
					synchronized (ruleHandler.geofences) {
						ruleHandler.geofences.clear();
						ruleHandler.setGeofences(geoFences);
					}
				}
			}
		}

		/**
		 * Evaluates each rule attached to one fence against the new position, then stores the new
		 * inside state. The fence's fired flag is cleared when the inside/outside state flips, and
		 * set only when an enter, exit or enterexit rule fires without a speed or time gate.
		 */
		private GeofenceObject checkRulesForGeofence(GeofenceObject geofence,
				float speed, PositionData newLocation) {
			// Check relation to fence
			boolean nowWithinFence = ruleHandler
					.isWithinGeofenceWithCoordinates(geofence, newLocation);
			boolean changeGeofenceFiredTo = geofence.hasFired(); //We save this, but we won't update geofence.setFired until the end.
 			

			boolean wasInsideFence = geofence.isInsideFence();

			Log.v("** ALMEZO", "Geofence " + geofence.getoID()
					+ " check! We are "
					+ (nowWithinFence ? "within" : "outside")
					+ " of this geofence, and we were "
					+ (geofence.isInsideFence() ? "inside" : "outside"));

			// If the state changed, reset fired flag
			if (wasInsideFence != nowWithinFence) {
				geofence.setTimeStateChanged(new Date());  //We need to keep this separate from FireTime, as FireTime is set only for rules we fire, whereas TimeStateChanged is set for every inside/outside state change. 
				changeGeofenceFiredTo = false;
			}

			// Iterate through the rules
			for (Object obj : geofence.getRules()) {
				if (obj instanceof RuleContextObject) {
					RuleContextObject rco = (RuleContextObject) obj;

					// Get the rule detailed context
					RuleContext r = ruleHandler.ruleContextForRuleID(rco.ruleID);
					// Rule IDs that the RuleHandler cannot resolve are skipped silently.
					if (r != null) {

						/* 
						 * hasTriggered is set to true if any of the following conditions are met:
						 * 1. Rule is set to enter, and we now are inside but were not inside.
						 * 2. Rule is set to exit, and we now are not inside but were inside.
						 * 3. Rule is set to enterexit, and we now are inside but were not inside.
						 * 4. Rule is set to enterexit, and we now are not inside but were inside.
						 * 5. Rule is set to inside, and we now are inside but were not inside.
						 * 6. Rule is set to inside, and we are now inside and were inside.
						 * 7. Rule is set to outside, and we are now outside and were outside.
						 * 8. Rule is set to stopped, and we now are inside and were not inside.
						 * 9. Rule is set to stopped, and we now are inside and were inside.
						 * 
						 * canFireFromSpeed - Should a set maxSpeed be observed? True for conditions 1 to 7.
						 * canFireWhenStationary - Should a set minTime be observed? True for conditions 1 to 9.
						 * canFireWhenStateChange - Should a set minTime be observed? True for conditions 6 and 7.
						 * shouldFireFence - Should this be recorded against the fence as "fired" if it fires? True for conditions 1 to 4.
						 */

						boolean hasTriggered = false;
						boolean shouldFireFence = false; //If we fire this rule, should we mark this Fence as having been fired? Not good if we're inside triggers.
						boolean canFireFromSpeed = false; //Should the maxSpeed flag be used?
						boolean canFireWhenStationary = false; //Should the minTime flag be used?
						boolean canFireWhenStateChange = false; //Should the minTime flag be used?

						// Trigger names are matched exactly and case-sensitively. An unrecognised
						// trigger never sets hasTriggered, so its rule never fires.
						if (r.trigger.equals("enter")) {

							if (!wasInsideFence && nowWithinFence) {
								hasTriggered = true;
								canFireFromSpeed = true;
								canFireWhenStationary = true;
								shouldFireFence = true;
							}

						} else if (r.trigger.equals("exit")) {

							if (wasInsideFence && !nowWithinFence) {
								hasTriggered = true;
								canFireFromSpeed = true;
								canFireWhenStationary = true;
								shouldFireFence = true;
							}

						} else if (r.trigger.equals("enterexit")) {

							if (!wasInsideFence && nowWithinFence) {
								hasTriggered = true;
								canFireFromSpeed = true;
								canFireWhenStationary = true;
								shouldFireFence = true;
							} else if (wasInsideFence && !nowWithinFence) {
								hasTriggered = true;
								canFireFromSpeed = true;
								canFireWhenStationary = true;
								shouldFireFence = true;
							}

						} else if (r.trigger.equals("inside")) {

							if (!wasInsideFence && nowWithinFence) {
								hasTriggered = true;
								canFireFromSpeed = true;
								canFireWhenStationary = true;
							} else if (wasInsideFence && nowWithinFence) {
								hasTriggered = true;
								canFireFromSpeed = true;
								canFireWhenStationary = true;
								canFireWhenStateChange = true;
							}

						} else if (r.trigger.equals("outside")) {

							if (!wasInsideFence && !nowWithinFence) {
								hasTriggered = true;
								canFireFromSpeed = true;
								canFireWhenStationary = true;
								canFireWhenStateChange = true;
							}

						} else if (r.trigger.equals("stopped")) {

							if (!wasInsideFence && nowWithinFence) {
								hasTriggered = true;
								canFireWhenStationary = true;
							} else if (wasInsideFence && nowWithinFence) {
								hasTriggered = true;
								canFireWhenStationary = true;
							}

						}

						if (hasTriggered) {
							// A nonzero maxSpeed takes precedence over minSecs and fires only when
							// speed in hundredths of m/s exceeds it. For example, maxSpeed 500 and
							// 6 m/s gives 600 > 500, so the rule fires. The fence's fired flag is
							// not set on this path.
							if (canFireFromSpeed && r.maxSpeed != 0) {
								float currentSpeedCS = 100 * speed;
								if (currentSpeedCS > r.maxSpeed) {
									fireRuleWithContextAndPosition(r, rco, newLocation);
								}
							} else if ((canFireWhenStationary || canFireWhenStateChange) && r.minSecs != 0) {
								// The stationary gate needs both stationaryFor >= minSecs and at
								// least minSecs since this fence last fired. For example, with
								// minSecs 120, a stay of 130 s and a last fire 200 s ago, the rule
								// fires and resets fireTime, so the next fire needs another 120 s.
								if (canFireWhenStationary && ruleHandler.stationaryFor >= r.minSecs) {
                                    if (geofence.getFireTime() == null || (geofence.getFireTime() != null && Math.abs(timeIntervalSinceNow(geofence.getFireTime())) >= r.minSecs)) {
                                        geofence.setFireTime(new Date());
                                        fireRuleWithContextAndPosition(r, rco, newLocation);
                                    }
								} else if (canFireWhenStateChange && (Math.abs(timeIntervalSinceNow(geofence.getTimeStateChanged())) >= r.minSecs)) {
									// This gate is reached by inside and outside rules whose fence
									// state has been unchanged for at least minSecs. It shares the
									// same per-fence fireTime spacing as the stationary gate.
									if (geofence.getFireTime() == null || (geofence.getFireTime() != null && Math.abs(timeIntervalSinceNow(geofence.getFireTime())) >= r.minSecs)) {
										geofence.setFireTime(new Date());
										fireRuleWithContextAndPosition(r, rco, newLocation);
									}
								}
							} else {
								// Ungated rules fire on every evaluation that triggers them. For
								// example, an inside rule with no maxSpeed or minSecs fires on
								// each fix taken inside the fence.
								if (shouldFireFence) {
									changeGeofenceFiredTo = true;
								}
								fireRuleWithContextAndPosition(r, rco, newLocation);
							}
						}

					}
				}
			}
			
			// The new inside state and the fired flag are written only after every rule has seen
			// the previous state.
			geofence.setInsideFence(nowWithinFence);
			geofence.setFired(changeGeofenceFiredTo);
			
			return geofence;
		}

		private void fireRuleWithContextAndPosition(RuleContext rule,
				RuleContextObject context, PositionData location) {
			ruleHandler.fireRule(rule, context, location);
		}

		/**
		 * Handles requests that carry an LBS type: it marks the device active and queues a
		 * position notification built from the request's position, its trigger ID and its LBS
		 * bundle. Requests without a type go through the geofence rules instead.
		 */
		private void returnPositionRequestNotification(GPSRequest locationInfo) {

			if (locationInfo != null && locationInfo.lbsType != null
					&& !locationInfo.lbsType.equals("")) {
				setIsLikelyActive(true);

                UserContext user = (UserContext) locationInfo.myLBSInfo
						.getSerializable("UserContext");

				// Falls back to a new UserContext when the request bundle does not carry one.
				if (user == null) {
					user = new UserContext();
				}

				Job currentJob = SharedInstance.getCurrentJob();

				String LBSType = locationInfo.lbsType;

				Log.v(child_tag, "LBS position request notification Type: "
                        + LBSType + " and LBS Trigger: "
						+ locationInfo.lbsTrigger);
				String triggerID = SharedInstance.calculateTriggerID(LBSType,
						locationInfo.lbsTrigger);

				PositionData location = locationInfo.position;

				if (LBSType != null) {
					if (LBSType.equals("LBSUpdateStart")) {
						currentJob.setSentLBSStart(true);
					}
				}

				MessageGenerator.addToMessageQueue(MessageGenerator
						.generateLBSPositionNotification(LBSType, location,
                                triggerID, locationInfo.myLBSInfo, user), user);

				// After the notification is queued, a pending on-hold flag on the current job
				// triggers a follow-up LBSUpdateOnHold request, and the flag is then cleared.
				if (currentJob.isSendLBSOnHold()) {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("LBSType", "LBSUpdateOnHold");
					LBSUpdatePositionFromHashMap(hm);

					currentJob.setSendLBSOnHold(false);
				}
			}
		}

		/**
		 * Packages an LBS type and its computed trigger ID into a Bundle. It hands the Bundle to
		 * the service as a fire-thread message that targets this GPS thread with a
		 * REQUEST_LOCATION action.
		 */
		private void LBSUpdatePositionFromHashMap(HashMap<String, String> hm) {

			String LBSType = hm.get("LBSType");
			String triggerID = SharedInstance.calculateTriggerID(LBSType, hm);
			Bundle bundle = new Bundle();
			bundle.putString("LBSType", LBSType);
			bundle.putString("TriggerID", triggerID);
			BackgroundService bs = mActivity;
			Message msg = Message.obtain();
			msg.what = BackgroundService.MSG_FIRE_THREAD;
			msg.arg1 = ThreadIdentifier.GPSThread.intValue();
			msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
			msg.obj = bundle;

			bs.handleThreadMessage(msg);
		}
		
		/**
		 * Returns whole elapsed seconds, truncated and positive for past dates; for example, 2.9 s
		 * ago gives 2.
		 */
		private long timeIntervalSinceNow(Date d) {
			return ((new Date()).getTime() - d.getTime()) / 1000L;
		}

		/**
		 * This method is to destroy and recreate the fences in the state
		 * machine.
		 */
		private void clearAndRefreshRuleHandler() {
			if (ruleHandler == null) {
				ruleHandler = new RuleHandler(mActivity);
			}
			ruleHandler.clearGeofenceState();

			ArrayList<String> sqlDeleteAL = new ArrayList<String>();
			String sqlDeleteStr = "DELETE FROM GeofenceState";
			sqlDeleteAL.add(sqlDeleteStr);

			DatabaseManager mgr = new DatabaseManager();
			mgr.processTransactions(sqlDeleteAL);

			refreshRuleHandler();
		}

		private void refreshRuleHandler() {
			if (ruleHandler == null) {
				ruleHandler = new RuleHandler(mActivity);
			}
			// A failed refresh is printed and ignored, leaving the RuleHandler in whatever state
			// refresh reached.
			try {
				ruleHandler.refresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private double toDegrees(double val) {
			return (val * 180 / Math.PI);
		}

		private double toRadians(double val) {
			return ((Math.PI / 180) * val);
		}

		/**
		 * Truncates to whole degrees and folds the -180..180 range of atan2 into 0..359. For
		 * example, -90.7 degrees becomes -90, then 270.
		 */
		private double toBearing(double val) {
			return (((int) toDegrees(val)) + 360) % 360;
		}

		/**
		 * Shifts the previous newFix into oldFix. On the very first call both are set to the same
		 * fix, so the computed distance is 0. It then derives speed and bearing, updates
		 * breadcrumbs and asks SharedInstance to force a breadcrumb collection.
		 */
		private void updateLocationHistory(PositionData updateLocation) {
			Log.v("GPSThread", "Executing update location history with:\n"
					+ updateLocation.description());
			if (oldFix == null) {
				oldFix = updateLocation;
			}

			if (newFix == null) {
				newFix = updateLocation;
			} else {
				oldFix = newFix;
				newFix = updateLocation;
			}
			calculateDistanceBetweenCurrentLocation(newFix, oldFix);
			SharedInstance.forceBreadCrumbCollection();
		}

		/**
		 * Initial great-circle bearing from the last location to the current one, in degrees
		 * clockwise from north; for example, a point due north gives 0.
		 */
		private double calcBearingWithCurrentLocationLastLocation(
				PositionData currentLocation, PositionData lastLocation) {

			double lat1 = toRadians(lastLocation.getLatitude());
			double lat2 = toRadians(currentLocation.getLatitude());

			double dLon = toRadians(currentLocation.getLongitude()
					- lastLocation.getLongitude());

			double y = Math.sin(dLon) * Math.cos(lat2);
			double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
					* Math.cos(lat2) * Math.cos(dLon);

			double bearingRad = Math.atan2(y, x);

			return toBearing(bearingRad);
		}

		/**
		 * Location.distanceBetween puts the metres between the two points into element 0. A
		 * missing bearing or speed, marked as negative, NaN or infinite, is derived from the two
		 * points; for example, 100 m over 20000 ms gives 5 m/s.
		 */
		private void calculateDistanceBetweenCurrentLocation(
				PositionData newPoint, PositionData oldPoint) {
			Log.v("GPSThread", "Calculating positions:\n"
					+ newPoint.description() + "\nand\n"
					+ oldPoint.description());

			float distance = 0;
			float bearing = newPoint.getBearing();
			float speed = newPoint.getSpeed();
			float[] distanceBetween = new float[5];
			Location.distanceBetween(newPoint.getLatitude(),
					newPoint.getLongitude(), oldPoint.getLatitude(),
					oldPoint.getLongitude(), distanceBetween);

			distance = distanceBetween[0];

			if (bearing < 0 || Float.isNaN(bearing) || Float.isInfinite(bearing)) {
				bearing = (float) calcBearingWithCurrentLocationLastLocation(
						newPoint, oldPoint);
			}
			if (speed < 0 || Float.isNaN(speed) || Float.isInfinite(speed)) {
				long t = newPoint.getTimestamp().getTime()
						- oldPoint.getTimestamp().getTime();
				if (t == 0) {
					speed = 0;
				} else {
					speed = Math.abs((float) 1000 * distance / t);
				}
			}
	
			int minStationaryDist = 50; //Traveling over 50 meters from the last fix
			int minStationarySpeed = 1; //Approximately walking speed
			
			// Moving more than 50 m since the previous fix, or going faster than 1 m/s, marks the
			// device active; otherwise it counts as stationary.
			if (distance > (float) minStationaryDist || speed > (float) minStationarySpeed) {
				Log.v("GPSThread", "Exceeded stationary params: now Likely Active");
				setIsLikelyActive(true);
			} else {
				Log.v("GPSThread", "Within stationary params: not Likely Active");
				setIsLikelyActive(false);
			}

			PositionData updatedLocation = new PositionData(
					newPoint.getLatitude(), newPoint.getLongitude(),
					newPoint.getAltitude(), speed, bearing,
					newPoint.getHorizontalAccuracy(),
					newPoint.getVerticalAccuracy(), newPoint.getTimestamp());

			Log.v("GPSThread", "Done calculating new position: "
					+ updatedLocation.description());

			// newFix is replaced with the completed copy, so later comparisons and request answers
			// use the derived speed and bearing.
			newFix = updatedLocation;
			String speedValue = "";

			// SQL Statements for inserting into database
			ArrayList<String> toProcess = new ArrayList<String>();

			// Breadcrumbs are recorded only after the LBS control table has arrived and while
			// tracking is enabled. Distance accumulates across fixes and resets to 0 whenever a
			// crumb is written.
			if (SharedInstance.haveReceivedLBSTable() && SharedInstance.isTrackingEnabled()) {

				// Add the delta to our distance past counter
				SharedInstance.addToDistanceTraveled(distance);

				// Get the current distance and the last bread crumb time
				float distanceTraveled = SharedInstance.getDistanceTraveled();
				Date lastBreadCrumbTime = SharedInstance.getLastBreadCrumbTime();

				// The first fix without any previous breadcrumb is stored immediately, which
				// starts the time and distance counters.
				if (lastBreadCrumbTime == null) {
					Log.v("GPSThread", "Adding our first breadcrumb!");
					// No previous breadcrumbs, so drop one.
					speedValue = String.format("%.0f",
							(100 * updatedLocation.getSpeed()));

					SharedInstance.setLastBreadCrumbTime(updatedLocation
							.getTimestamp());
					String sql = "INSERT INTO breadCrumbs (latitude, longitude, speed, direction, horizontalUncertainty, verticalUncertainty, timestamp, distance) VALUES "
							+ "(" + updatedLocation.getLatitude() + ", "
							+ updatedLocation.getLongitude() + ", "
							+ speedValue + ", "
							+ updatedLocation.getBearing() + ", "
							+ updatedLocation.getHorizontalAccuracy() + ", "
							+ updatedLocation.getVerticalAccuracy() + ", \""
							+ AlmezoDateTime.generateTimeStamp(updatedLocation.getTimestamp())
							+ "\", " + distanceTraveled + ")";

					// Do some database stuff.
					toProcess.add(sql);
					DatabaseManager dbm = new DatabaseManager();
					dbm.processTransactions(toProcess);

					SharedInstance.setDistanceTraveled(0);

				} else {

					// Get the delta time in seconds and the compass heading
					long ti = (updatedLocation.getTimestamp().getTime() - lastBreadCrumbTime
							.getTime()) / 1000L;

					float bearing1 = newPoint.getBearing();
					float bearing2 = oldPoint.getBearing();
					// Bearings under 180 get 360 added before differencing; e.g. 350 and 10 become
					// 350 and 370, a change of 20. A difference over 180 is taken the short way round.
					if (bearing1 < 180) {
						bearing1 = bearing1 + 360;
					}
					if (bearing2 < 180) {
						bearing2 = bearing2 + 360;
					}
					float changeInDirection = Math.abs(bearing1 - bearing2);
					if (changeInDirection > 180) {
						changeInDirection = 360 - changeInDirection;
					}

					// See if we need to drop a breadcrumb
					Log.v("GPSThread", "Checking for breadcrumb, have traveled "
							+ distanceTraveled
							+ " meters total, it's been "
							+ ti
							+ " seconds since our last breadcrumb, our heading has changed "
							+ changeInDirection
							+ " degrees in heading, and our speed is " + speed);
					
					LBSControlTableObject lbsControl = SharedInstance
							.getLBSControl();
					
					// A crumb is dropped when any of three conditions holds: min distance plus max
					// time, max distance plus min time, or a sharp turn at enough speed. For
					// example, with trackMinDist 100 and trackMaxTimeSec 300, 150 m after 310 s
					// qualifies. The turn speed is compared in hundredths of m/s.
					if (
							(
									distanceTraveled >= lbsControl.trackMinDist()
									&& ti >= lbsControl.trackMaxTimeSec()
							)
							|| (
									distanceTraveled >= lbsControl.trackMaxDist()
									&& ti >= lbsControl.trackMinTimeSec()
							)
							|| (
									changeInDirection >= lbsControl.trackMaxDirectionChangeDegrees()
									&& (100 * speed) >= lbsControl
											.trackMinSpeedForDirectionChange()
							)) {
						
						speedValue = String.format("%.0f",
								(100 * updatedLocation.getSpeed()));

						SharedInstance.setLastBreadCrumbTime(updatedLocation
								.getTimestamp());
						String sql = "INSERT INTO breadCrumbs (latitude, longitude, speed, direction, horizontalUncertainty, verticalUncertainty, timestamp, distance) VALUES "
								+ "("
								+ updatedLocation.getLatitude()
								+ ", "
								+ updatedLocation.getLongitude()
								+ ", "
								+ speedValue
								+ ", "
								+ updatedLocation.getBearing()
								+ ", "
								+ updatedLocation.getHorizontalAccuracy()
								+ ", "
								+ updatedLocation.getVerticalAccuracy()
								+ ", \""
								+ AlmezoDateTime.generateTimeStamp(updatedLocation
										.getTimestamp()) + "\", "
								+ distanceTraveled + ")";

						// Do some database stuff.
						Log.v(tag, "Adding breadcrumb");
						toProcess.add(sql);
						DatabaseManager dbm = new DatabaseManager();
						dbm.processTransactions(toProcess);
						
						SharedInstance.setDistanceTraveled(0);
					}
				}

			} else {
				Log.v("GPSThread",
						"We haven't received the LBS Control Table... or tracking is disabled");
			}

		}

		/**
		 * Queues a request and, for the first request of a round, resets the round's best fix,
		 * drops a stale last good fix, and arms the timeout timer and the listeners. Later
		 * requests only queue, unless the listeners are off while LBS requests are pending. The
		 * queue is resolved later by positionChanged or fireGPSRequestTimer.
		 */
		private void requestedLocation(Bundle bundle) {
			
			Log.v("GPSThread", "Location requested");
			LBSControlTableObject lbsControl = SharedInstance.getLBSControl();
			boolean wasProcessingLocationRequest = isProcessingLocationRequest; //Note if we were already processing a location request
			isProcessingLocationRequest = true;

			// Restarts the periodic timer if it is not running, so requests keep recurring.
			if (gpsTimer == null) {
				initTimer();
			}

			Log.v("GPSThread", "Location requested - adding request to Q - waiting for lock");
			synchronized (locationRequests) {
				// The bundle is null for timer-driven requests; GPSRequest carries the LBS fields
				// and request time that processNextLocationRequest checks.
				locationRequests.add(new GPSRequest(bundle));
			}
			Log.v("GPSThread", "Location requested - added request to Q");

			if (!wasProcessingLocationRequest) {
				curBestFix = null;
				if (lastGoodFix != null) {
					// For example, with a maximum age of 120 s, a last good fix taken 150 s ago is
					// discarded before the new round starts.
					if (Math.abs(lastGoodFix.getTimestamp().getTime()
							- new Date().getTime()) / 1000 > lbsControl
							.maxAgeSecsForLastKnownGood()) {
						lastGoodFix = null;
					}
				}
			}

			if (!wasProcessingLocationRequest
					|| (!isListenerSet && areThereActiveLBSRequests())) {
				Log.v("GPSThread",
						"Location requested - scheduling + adding listener");
				scheduleGPSReqTimer();
				addListener();
			}
			// If no listener could be attached, typically because the GPS provider is unavailable,
			// the round closes at once. The request stays queued for the next round.
			if (!wasProcessingLocationRequest && !isListenerSet) {
				isProcessingLocationRequest = false;
			}
			Log.v("GPSThread", "Location requested - fire completed");
		}

		/**
		 * Runs on the child thread, posted from a listener. It drops near-duplicates and stale
		 * fixes, checks accuracy and plausibility, records the speed, stops the listeners and
		 * timeout, and then resolves the queued requests.
		 */
		private void positionChanged(PositionData newLocation) {
			if (newLocation.getTimestamp() == null) {
				newLocation.setTimestamp(new Date());
			}

			if (pd != null && pd.getTimestamp() != null) {
				long diff = newLocation.getTimestamp().getTime()
						- pd.getTimestamp().getTime();

				// For example, a new fix 600 ms after the previous one with the same accuracy of
				// 10 is ignored, while an accuracy of 8 is processed.
				if (diff < 1000
						&& (newLocation.getHorizontalAccuracy() == pd
								.getHorizontalAccuracy())) {
					Log.v("GPSThread",
							"This position has the same timestamp (or within 1 second of the last) and accuracy is same as our last.  Ignoring.");
					return;
				}
			}

			// Check for timestamp
			Date now = new Date();
			long diff = now.getTime() - newLocation.getTimestamp().getTime();
			diff = diff / 1000L;

			LBSControlTableObject lbsControl = SharedInstance.getLBSControl();

			Log.v("GPSThread",
					"Checking for old fix, and this location's age in seconds is: "
							+ diff + ". " + "Max age is: "
							+ lbsControl.maxAgeSecsForLastKnownGood());

			// A fix older than maxAgeSecsForLastKnownGood is ignored without any processing.
			if (diff <= lbsControl.maxAgeSecsForLastKnownGood()) { // Fresh
																	// enough
				if (!isGoodFix(newLocation)) {
					Log.v("GPSThread", "Fix is not good, bail.");
					return;
				} else {
					if (!fixValidBasedOnLastFix(newLocation)) {
						return;
					}
					Float newSpeed = new Float(newLocation.getSpeed());
					speedHistory.add(newSpeed);

					// Keeps only the five newest accepted speeds, which initTimer uses as its
					// speed estimate.
					if (speedHistory.size() > 5) {
						speedHistory.remove(0);
					}
				}
				// The finally block runs even when the catch returns, so a fresh, good fix always
				// updates the history and resolves the queue.
				try {
					if (isListenerSet) {
						removeListener();
						if (gpsRequestTimer != null) {
							gpsRequestTimer.cancel();
							gpsRequestTimer.purge();
							gpsRequestTimer = null;
						}
					}
				} catch (NullPointerException e) {
					return;
				} finally {
					SharedInstance.setLastPositionNotification(new Date());
					Log.v("GPSThread", "Location changed: success");
					pd = newLocation;
					updateLocationHistory(newLocation);
					processNextLocationRequest();
				}
			}
		}

		/**
		 * Answers one request using newFix, or pd when newFix is null. Requests without an LBS
		 * type drive the geofence rules; the rest send a position notification.
		 */
		private void postPositionUpdate(GPSRequest request) {

			Bundle info = new Bundle();

			info.putSerializable("newLocation", newFix == null ? pd : newFix);

			info.putSerializable("oldLocation", oldFix);

			if (request.lbsType == null || request.lbsType.equals("")) {
				spawnUpdateLocationThread(info);
			} else {
				returnPositionRequestNotification(request);
			}
		}

		/**
		 * Rejects fixes whose accuracy value exceeds the limit from GPSAccuracy.getMetersForIndex.
		 * For example, 25 against a limit of 50 passes. A passing fix becomes lastGoodFix and
		 * replaces curBestFix when its accuracy value is smaller, and the timeout timer is
		 * cancelled.
		 */
		private boolean isGoodFix(PositionData fix) {
			LBSControlTableObject lbsControl = SharedInstance.getLBSControl();

			Log.v("GPSThread",
					"isGoodFix? accuracy: " + fix.getHorizontalAccuracy()
							+ ". Maximum Accuracy allowed: "
							+ GPSAccuracy.getMetersForIndex((int) lbsControl.maxHorizontalUncertainty()));

			if (fix.getHorizontalAccuracy() > GPSAccuracy
					.getMetersForIndex((int) lbsControl.maxHorizontalUncertainty())) {
				return false;
			}

			if (curBestFix == null) {
				curBestFix = fix;
			} else {
				if (fix.getHorizontalAccuracy() < curBestFix
						.getHorizontalAccuracy()) {
					curBestFix = fix;
				}
			}
			lastGoodFix = fix;

			if (gpsRequestTimer != null) {
				gpsRequestTimer.cancel();
				gpsRequestTimer.purge();
				gpsRequestTimer = null;
			}

			return true;
		}

		/**
		 * Resolves the queue with the current position and closes the round. Stale pd and newFix
		 * are cleared first, so a request is never answered with a position older than
		 * maxAgeSecsForLastKnownGood.
		 */
		private void processNextLocationRequest() {
			try {

				if (isListenerSet) {
					Log.v("GPSThread",
							"######### Processing next location request, removing listeners...");
					removeListener();
				}
			} catch (NullPointerException e) {

			}
			LBSControlTableObject lbsControl = SharedInstance.getLBSControl();

			if (pd != null) {
				Date pdTs = pd.getTimestamp();
				if ((new Date().getTime() - pdTs.getTime()) > (lbsControl
						.maxAgeSecsForLastKnownGood() * 1000)) {
					pd = null;
				}
			}

			if (newFix != null) {
				Date newFixTs = newFix.getTimestamp();
				if ((new Date().getTime() - newFixTs.getTime()) > (lbsControl
						.maxAgeSecsForLastKnownGood() * 1000)) {
					newFix = null;
				}
			}

			synchronized (locationRequests) {
				Boolean allProcessed = true;
				for (GPSRequest request : locationRequests) {
					Log.v("GPSThread", "Investigating request with LBS Type: "
							+ request.lbsType);

					if (request.hasBeenProcessed) {
						Log.v("GPSThread", "Request " + request.lbsType
								+ " has been processed");
						break;
					}

					// When neither newFix nor pd is set, the walk stops and the whole queue is
					// retried through a new round.
					request.position = newFix == null ? pd : newFix;
					if (request.position == null) {// We must not be processing
													// the location yet, so
													// return
						allProcessed = false;
						Log.v("GPSThread", "Request " + request.lbsType
								+ " has null position");
						break;
					}

					// Request might be already too old. If so, ignore it.
					Date posDate = request.position.getTimestamp();
					if (posDate == null) {
						posDate = new Date();
					}
					// For example, with a 120 s maximum age, a request made 90 s before the
					// position's time is answered. One made 150 s before is only marked processed.
					if ((posDate.getTime() - request.msTimestamp) < (lbsControl
							.maxAgeSecsForLastKnownGood() * 1000)) {
						postPositionUpdate(request);
					} else {
						Log.v("GPSThread",
								"Request too old, ignoring. Age: "
										+ (posDate.getTime() - request.msTimestamp)
										+ ". MaxAge: "
										+ (lbsControl
												.maxAgeSecsForLastKnownGood() * 1000));
					}
					request.hasBeenProcessed = true;
				}

				// The round is closed before any retry, so requestedLocation treats the retry as a
				// new round and re-arms the listeners and timeout.
				isProcessingLocationRequest = false;

				if (!allProcessed) {
					Log.v("GPSThread", "Unable to process all requests!");
					// There's more requests to process... process them.
					requestedLocation(null);
					return;
				}

				Log.v("GPSThread", "All requests processed!");
				locationRequests.clear();
			}
			// State is saved only after every queued request has been answered and the queue
			// cleared.
			requestSaveState();

			if (lastGoodFix != null) {
				if (Math.abs(lastGoodFix.getTimestamp().getTime()
						- new Date().getTime()) / 1000 > lbsControl
						.maxAgeSecsForLastKnownGood()) {
					lastGoodFix = null;
				}
			}

		}

		/**
		 * Computes the timeout for a round. Worked example: timeoutSec 3 with a 60 s period gives
		 * 30; getFixIfNoTimeLeft adds 60, giving 90; an expectTimeToFixSec of 120 raises it to
		 * 120. The value never drops below 6 s.
		 */
		private void scheduleGPSReqTimer() {
			LBSControlTableObject lbsControl = SharedInstance.getLBSControl();
			float t = (float) lbsControl.timeoutSec();

			if (t < 5) {
				t = (float) ((float) timerPeriod / 2);
			}

			if (lbsControl.getFixIfNoTimeLeft()) {
				t += 60;
			}

			if (t < lbsControl.expectTimeToFixSec()) {
				t = (float) lbsControl.expectTimeToFixSec();
			}

			if (t < 6) {
				t = 6;
			}

			if (gpsRequestTimer != null) {
				gpsRequestTimer.cancel();
				gpsRequestTimer.purge();
				gpsRequestTimer = null;
			}

			if (gpsRequestTimer == null) {
				gpsRequestTimer = new Timer();
			}

			Log.v("GPSThread", "GPS Request timer initializing at interval: "
					+ t);

			gpsRequestTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Posts to the child handler so the timeout runs on the looper thread rather
					// than on the Timer thread.
					mChildHandler.post(new Runnable() {

						@Override
						public void run() {
							fireGPSRequestTimer();
						}
					});
				}
			}, (int) (1000 * t)
					);
		}

		/**
		 * Timeout path for a round. It stops the listeners, and if no good fix arrived, takes the
		 * most accurate position any listener cached, which must still pass isGoodFix. The chosen
		 * fix, or else the last good one, feeds the history before the queue is resolved.
		 */
		private void fireGPSRequestTimer() {
			try {

				if (isListenerSet) {
					removeListener();
				}
			} catch (NullPointerException e) {

			}
			if (gpsRequestTimer != null) {
				gpsRequestTimer.cancel();
				gpsRequestTimer.purge();
			}
			gpsRequestTimer = null;
			if (curBestFix == null && lastGoodFix == null) {
				PositionData best = getBestPosition();
				if (best != null) {
					isGoodFix(best);
				}
			}

			if (curBestFix != null) {
				pd = curBestFix;
				lastGoodFix = curBestFix;
				updateLocationHistory(lastGoodFix);
			} else if (lastGoodFix != null) {
				pd = lastGoodFix;
				updateLocationHistory(lastGoodFix);
			}

			processNextLocationRequest();
		}

		private boolean getIsListenerSet() {
			return isListenerSet;
		}

		/**
		 * Shows an alert asking the user to switch on location services.
		 */

		private void showGPSAlert() {
			// Builds or reuses one dialog, attached to the main activity when one exists and
			// otherwise to the background service. The OK button opens the system location
			// settings. NEW_TASK is added because the activity is started from a service context.
			Runnable r = new Runnable() {

				@Override
				public void run() {
                    if (locationAlertDialog == null || locationAlertDialog.getContext() == null) {
                        if (Almezo.mainActivity != null) {
                            locationAlertDialog = new AlertDialog.Builder(Almezo.mainActivity).create();
                        } else {
                            locationAlertDialog = new AlertDialog.Builder(Almezo.backgroundService).create();
                        }
                    }

					if (!locationAlertDialog.isShowing()) {
						locationAlertDialog.setTitle(locationAlertDialog.getContext()
								.getResources().getString(R.string.SERVICESREQD));
                        locationAlertDialog.setMessage(locationAlertDialog.getContext()
                                .getResources().getString(R.string.APPREQUIRES));
						locationAlertDialog.setButton(locationAlertDialog.getContext()
								.getResources().getString(R.string.OK),
								new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mActivity.startActivity(intent);
								}

							});
						locationAlertDialog.show();
					}
				}
			};

			// The flag is set before the dialog appears, so calls from addListener and
			// checkLocationServices do not stack alerts until the GPS provider is seen enabled
			// again.
			didShowGPSAlert = true;
			Almezo.executeRunnable(r);
		}

		/**
		 * This method verifies that we have location services switched on, and
		 * warns the user if we don't.
		 */
		private void checkLocationServices() {
			LocationManager lm = (LocationManager) mService
					.getSystemService(Context.LOCATION_SERVICE);

			// The alert is shown only while the GPS provider is off and the main activity has a
			// base context. Seeing the provider enabled resets the flag, so a later disable alerts
			// again.
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !"".equals(SharedInstance.getPassword())) {
				if (!didShowGPSAlert) {
					if (Almezo.mainActivity != null && Almezo.mainActivity.getBaseContext() != null) {
						showGPSAlert();
					} else {
						didShowGPSAlert = false;
					}
				}
			} else {
				didShowGPSAlert = false;
			}

		}

		/**
		 * Collects enabled providers into providerList, which only ever grows, and makes sure each
		 * enabled provider has a MyGPSListener. It then starts updates on every enabled provider,
		 * but only when the GPS provider is in providerList; otherwise the user is alerted and no
		 * listener is set.
		 */
		private void addListener() {
			Log.v("GPSThread", "Adding listener and starting GPS service...");

			if (locationManager == null) {
				locationManager = (LocationManager) mActivity
						.getSystemService(Context.LOCATION_SERVICE);
			}
			List<?> providers = locationManager.getProviders(true);
			if (providerList == null) {
				providerList = new ArrayList<String>();
			}
			int k = 0;
			for (k = 0; k < providers.size(); k++) {
				String provider = providers.get(k).toString();
				if (!providerList.contains(provider)) {
					providerList.add(provider);
				}
			}

			if (listeners == null) {
				listeners = new HashMap<String, MyGPSListener>();
			}
			if (listeners != null) {
				Set<String> keys = listeners.keySet();
				k = 0;
				for (k = 0; k < providers.size(); k++) {
					String key = providers.get(k).toString();
					if (!keys.contains(key)) {
						listeners.put(key, new MyGPSListener(key));
					} else {
						if (listeners.get(key) == null) {
							listeners.remove(key);
							listeners.put(key, new MyGPSListener(key));
						}
					}
				}
			}
			
			boolean hasProvider = false;
			
			hasProvider = providerList.contains(LocationManager.NETWORK_PROVIDER);
			
			hasProvider = providerList.contains(LocationManager.GPS_PROVIDER);
			if (!hasProvider) {
                if (!didShowGPSAlert) {
                    showGPSAlert();
                }
				isListenerSet = false;
			} else {
				if (listeners != null && listeners.size() != 0) {
					k = 0;
					for (k = 0; k < providers.size(); k++) {
						String key = providers.get(k).toString();
						// Assumes every enabled provider has a listener, as filled in above.
						listeners.get(key).setMyCurrentPosition(null);
						locationManager.requestLocationUpdates(key,
								GPS_UPDATE_TIME, 0f, listeners.get(key));
					}
					isListenerSet = true;
				}
			}
		}

		/**
		 * Picks the cached listener position with the smallest accuracy value, ignoring null
		 * positions. It returns null when no listener has a position or when locationManager is
		 * null.
		 */
		private PositionData getBestPosition() {
			ArrayList<PositionData> pd = new ArrayList<PositionData>();
			Set<String> keys = listeners.keySet();
			PositionData best = null;

			if (locationManager != null) {
				for (String key : keys) {
					if (listeners.get(key) != null) {
						pd.add(listeners.get(key).myCurrentPosition);
					}
				}
			}

			for (PositionData d : pd) {
				if (d != null) {
					if (best == null) {
						best = d;
					} else if (d.getHorizontalAccuracy() < best
							.getHorizontalAccuracy()) {
						best = d;
					}
				}
			}
			return best;
		}

		/**
		 * The flag is cleared first. Each listener is unregistered from the location manager, but
		 * the map and the cached positions are kept so later rounds and getBestPosition can reuse
		 * them.
		 */
		private void removeListener() {
			Set<String> keys;
			isListenerSet = false;
			if (listeners != null) {
				keys = listeners.keySet();

				if (locationManager != null) {
					for (String key : keys) {
						if (listeners.get(key) != null) {
							locationManager
									.removeUpdates(listeners.get(key));
						}
					}
				}
			}
		}

		private float findFastestFromRollingCollection() {
			return findFastestFromRollingCollection(speedCollection);
		}

		/**
		 * Returns the largest value, or 0 for a null or empty list; for example, [3, 7, 5] gives
		 * 7.
		 */
		private float findFastestFromRollingCollection(
				ArrayList<Float> collection) {
			float max = 0;

			if (collection == null || collection.size() < 1) {
				return max;
			}
			max = collection.get(0);

			for (Float s : collection) {
				if (s > max) {
					max = s;
				}
			}

			return max;
		}

		private float findSecondFastestFromRollingCollection(float maxValue) {
			return findSecondFastestFromRollingCollection(
					speedCollection, maxValue);
		}

		/**
		 * Returns the largest value strictly below maxValue, or 0 if there is none; for example,
		 * [3, 7, 7, 5] with 7 gives 5.
		 */
		private float findSecondFastestFromRollingCollection(
				ArrayList<Float> collection, float maxValue) {
			float secondHighest = 0;

			for (Float s : collection) {
				if (s < maxValue && s > secondHighest) {
					secondHighest = s;
				}
			}

			return secondHighest;
		}

		private void testRogueGPS() {
			Log.v("Test-testRogueGPS", "Begin");
			Location loc1 = new Location("GPS");
			loc1.setLatitude(40.47976767);
			loc1.setLongitude(-76.27681964);
			loc1.setAltitude(168.60000000000002);
			loc1.setSpeed(25.25f);
			loc1.setBearing(258.5f);
			loc1.setAccuracy(3.0f);
			loc1.setTime(new Date().getTime());

			Location loc2 = new Location("GPS");
			loc2.setLatitude(40.47976767);
			loc2.setLongitude(-76.27681964);
			loc2.setAltitude(168.60000000000002);
			loc2.setSpeed(25.25f);
			loc2.setBearing(258.5f);
			loc2.setAccuracy(3.0f);
			loc2.setTime(new Date().getTime());

			Location loc3 = new Location("GPS");
			loc3.setLatitude(40.16583000000001);
			loc3.setLongitude(-75.29244);
			loc3.setAltitude(0.0f);
			loc3.setSpeed(-1.0f);
			loc3.setBearing(-1.0f);
			loc3.setAccuracy(60);
			loc3.setTime(new Date().getTime());

			Location loc4 = new Location("GPS");
			loc4.setLatitude(40.16583000000001);
			loc4.setLongitude(-75.29244);
			loc4.setAltitude(0.0f);
			loc4.setSpeed(-1.0f);
			loc4.setBearing(-1.0f);
			loc4.setAccuracy(60);
			loc4.setTime(new Date().getTime());

			Location loc5 = new Location("GPS");
			loc5.setLatitude(40.47972793999999);
			loc5.setLongitude(-76.27709811);
			loc5.setAltitude(169.19);
			loc5.setSpeed(25.25f);
			loc5.setBearing(258.5f);
			loc5.setAccuracy(3.0f);
			loc5.setTime(new Date().getTime());

			Location loc6 = new Location("GPS");
			loc6.setLatitude(40.47972793999999);
			loc6.setLongitude(-76.27709811);
			loc6.setAltitude(169.19);
			loc6.setSpeed(25.0f);
			loc6.setBearing(258.1f);
			loc6.setAccuracy(3.0f);
			loc6.setTime(new Date().getTime());

			// The listener's tag matches the "GPS" provider of these locations, so each call
			// passes the provider filter and updates speedCollection. From the second call on, it
			// also posts positionChanged to the child handler.
			MyGPSListener testGpl = new MyGPSListener("GPS");

			testGpl.onLocationChanged(loc1);
			testGpl.onLocationChanged(loc2);
			testGpl.onLocationChanged(loc3);
			testGpl.onLocationChanged(loc4);
			testGpl.onLocationChanged(loc5);
			testGpl.onLocationChanged(loc6);
			Log.v("Test-testRogueGPS", "End");
		}

		/**
		 * Repeats updateLocationHistory's shift on local copies to compare the candidate with the
		 * last recorded fix, without touching the fields. A missing speed is derived from distance
		 * and time. For example, 5000 m in 10000 ms gives 500 m/s, above 343, so the fix is
		 * rejected.
		 */
		private boolean fixValidBasedOnLastFix(PositionData newLocation) {

			float distance = 0;
			float speed;

			PositionData myOldFix = oldFix;
			PositionData myNewFix = newFix;

			if (myOldFix == null) {
				myOldFix = newLocation;
			}

			if (myNewFix == null) {
				myNewFix = newLocation;
			} else {
				myOldFix = myNewFix;
				myNewFix = newLocation;
			}

			speed = myNewFix.getSpeed();

			float[] distanceBetween = new float[5];
			Location.distanceBetween(myNewFix.getLatitude(),
					myNewFix.getLongitude(), myOldFix.getLatitude(),
					myOldFix.getLongitude(), distanceBetween);

			distance = distanceBetween[0];

			if (speed < 0 || Float.isNaN(speed) || Float.isInfinite(speed)) {
				long t = myNewFix.getTimestamp().getTime()
						- myOldFix.getTimestamp().getTime();
				if (t == 0) {
					speed = 0;
				} else {
					speed = Math.abs(1000 * distance / t);
				}
			}

			if (speed > 343) { // Speed of sound, rogue KO
				Log.v("GPSThread", "Throwing away point, speed is: " + speed
						+ ". " + myNewFix.description());
				return false;
			}

			return true;
		}

		private class MyAccelerometerListener implements SensorEventListener {

			private boolean isRegistered = false;
			
			public void setIsRegistered(boolean registered) {
				isRegistered = registered;
			}
			public boolean isRegistered() {
				return isRegistered;
			}
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// Reacts only while the device is considered not active, when the sum of the
				// absolute values on the three axes exceeds accelerationSensitivity. The state
				// change is posted so that initTimer runs on the child thread.
				if (!isLikelyActive && (Math.abs(event.values[0]) + Math.abs(event.values[1]) + Math.abs(event.values[2]) > accelerationSensitivity)) {
					Log.v("GPSThread", "Accelerometer triggered!");
					mChildHandler.post(new Runnable() {

						@Override
						public void run() {
							setIsLikelyActive(true);
						}
					});
				}
			}
		}
		
		private class MyGPSListener implements GpsListener {

			/**
			 * Each provider has one listener. The latest position is cached under ListenerLock,
			 * and getBestPosition falls back to it when a round times out.
			 */
			private PositionData myCurrentPosition;
			private String listener_tag = "GpsListener";
			private Object ListenerLock;

			public MyGPSListener(String provider) {
				this.listener_tag = provider;
				ListenerLock = new Object();
				setMyCurrentPosition(null);
			}

			public PositionData getMyCurrentPosition() {
				synchronized (ListenerLock) {
					return myCurrentPosition;
				}
			}

			public void setMyCurrentPosition(PositionData newMCP) {
				synchronized (ListenerLock) {
					myCurrentPosition = newMCP;
				}
			}

			@Override
			public void onLocationChanged(Location location) {

				String prov = location.getProvider();

				 // A passive listener accepts locations from any provider; the others accept only
				 // their own provider's locations.
				 if (prov.equals(listener_tag) || listener_tag.toLowerCase().equals("passive")) {
					synchronized (ListenerLock) {
						// Once five speeds are stored, a speed above all of them is replaced by
						// the second fastest for this location, but the raw value still enters the
						// window. For example, with a window of [10, 11, 12, 11, 10], a speed of
						// 40 is reported as 11 and the window becomes [11, 12, 11, 10, 40].
						if (speedCollection.size() == 5) {
							float maxSpeedInCollection = findFastestFromRollingCollection();
							float origLocationSpeed = location.getSpeed();
							if (location.getSpeed() > maxSpeedInCollection) {
								location.setSpeed(findSecondFastestFromRollingCollection(maxSpeedInCollection));
							}

							speedCollection.remove(0);
							speedCollection.add(new Float(origLocationSpeed));
						} else {
							speedCollection.add(location.getSpeed());
						}

						// The first callback only fills the cache. Later callbacks post an
						// independent copy to the child thread, so the listener's next update
						// cannot change what positionChanged receives.
						if (myCurrentPosition == null) {
							myCurrentPosition = calculatePositionData(location);
						} else {
							myCurrentPosition = calculatePositionData(location);
							if (myCurrentPosition != null) {
                                final PositionData mcp = new PositionData(myCurrentPosition.getLatitude(),
										myCurrentPosition.getLongitude(),
										myCurrentPosition.getAltitude(),
										myCurrentPosition.getSpeed(),
										myCurrentPosition.getBearing(),
										myCurrentPosition.getHorizontalAccuracy(),
										myCurrentPosition.getVerticalAccuracy(),
										myCurrentPosition.getTimestamp());

								Log.v("GPSThread",
                                        "Child handler is: "
                                                + (mChildHandler == null ? "NOT PRESENT"
														: "PRESENT"));

								mChildHandler.post(new Runnable() {

									@Override
									public void run() {
                                        positionChanged(mcp);
									}
								});
							}
						}
					}
				}

			}

			/**
			 * Missing bearing and speed are stored as -1, which the distance and validity checks
			 * treat as absent. The timestamp is the time the location was received, not the
			 * provider's own fix time.
			 */
			private PositionData calculatePositionData(Location location) {
                float bearing;
                if (location.hasBearing())
					bearing = location.getBearing();
				else
					bearing = -1;

                float speed = -1.0f;
				if (location.hasSpeed())
					speed = location.getSpeed();

				Date date = new Date();

				// The location accuracy is used for both horizontal and vertical accuracy
				PositionData positionData = new PositionData(
						location.getLatitude(), location.getLongitude(),
						location.getAltitude(), speed, bearing,
						location.getAccuracy(), location.getAccuracy(), date);

				Log.v("GPSThread", "Calculated position data:\n"
						+ positionData.description());
				return positionData;
			}

			@Override
			public void onProviderDisabled(String provider) {

				if (provider == listener_tag) {
				}
			}

			@Override
			public void onProviderEnabled(String provider) {

				if (provider == listener_tag) {
				}
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		}
	}

}
