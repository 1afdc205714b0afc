/*
 * Runs a background worker thread that takes unsent, consumer-bound rows from the MessageQueue
 * table one at a time, posts each over HTTP and passes the reply to a ResponseHandler. A Timer
 * asks the worker to check the queue every five seconds by sending "FIRE" to the worker's Looper
 * handler. isPendingFire holds back further timer FIREs until the worker handles a message or
 * breakSleep clears the flag. The worker's handler also passes some message codes straight to the
 * BackgroundService and turns other payloads into alerts. When the queue is empty the worker may
 * sleep for up to an hour, and breakSleep ends that sleep early.
 */
package com.almezo.threads;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseManager;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.HandlerAction;
import com.almezo.enumerations.Server;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.objects.UserContext;
import com.almezo.services.BackgroundService;
import com.almezo.util.AlmezoHttp;
import com.almezo.util.AlmezoXml;
import com.almezo.util.Log;
import com.almezo.util.MessageGenerator;
import com.almezo.util.MessageObject;
import com.almezo.util.SharedInstance;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ConsumerThreadHandler {
	private static final String tag = "ConsumerThread";
	private static Handler mMainHandler;
	/**
	 * Static and assigned inside the worker's run(), so it stays null until the worker has
	 * prepared its Looper.
	 */
	private static Handler mChildHandler;
	/**
	 * Set when a timer FIRE is queued and cleared by the worker's handler or by breakSleep, so
	 * ticks don't pile up FIREs while the worker is busy or asleep.
	 */
	private boolean isPendingFire = false;
	private Timer timer = new Timer();
	private ConsumerChildThread childThread;
	
	/**
	 * The timer starts with no delay, so the first ticks may find mChildHandler still null;
	 * fireHandler then does nothing.
	 */
	public ConsumerThreadHandler(Context activity) {
		this.mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				return;
			}
		};
		childThread = new ConsumerChildThread(activity);
		childThread.setName("ConsumerChild");
		childThread.start();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
		    public void run() {
		    	fireHandler();
		    }
		}, 0, 5000);
	}
	
	/**
	 * Turning sleep off also wakes a sleeping worker, so it checks the queue again at once.
	 */
	public void setShouldSleep(boolean sleep) {
		Log.v(tag,"Should sleep " + ((sleep)?"true":"false") + " thread is " + ((childThread == null)?"NULL":"NOT NULL"));
		if(childThread != null) {
			childThread.shouldSleep = sleep;
			if(!sleep) {
				breakSleep();
			}
		}
	}
	
	/**
	 * The worker is interrupted only in TIMED_WAITING, which is the state Thread.sleep in
	 * checkMessageQueue puts it in.
	 */
	public void breakSleep() {
		isPendingFire = false;
		Log.v(tag,"trying to breakSleep. thread is " + ((childThread == null)?"NULL":"NOT NULL") + " and is: " + childThread.getState().toString());
		if(childThread != null && childThread.isAlive()) {
			if(childThread.getState() == Thread.State.TIMED_WAITING) {
					childThread.interrupt();
				
			}
		}
	}
	
	/**
	 * Relies on mChildHandler having been set by the worker; "STOP" makes the worker quit its
	 * Looper.
	 */
	public void stopHandler() {
		timer.cancel();
		Message stopMessage = mChildHandler.obtainMessage();
	    stopMessage.obj = "STOP";
	    mChildHandler.sendMessage(stopMessage);
	}
	
	public void fireHandler() {
		if(mChildHandler != null && !isPendingFire) {
			isPendingFire = true;
			Message fireMessage = mChildHandler.obtainMessage();
		    fireMessage.obj = "FIRE";
		    mChildHandler.sendMessage(fireMessage);
		}
	}
	
	/**
	 * Owns the Looper that all queue work runs on, so only one message is sent at a time and
	 * currentMessage is touched only on this thread.
	 */
	class ConsumerChildThread extends Thread {
		private static final String child_tag = "ConsumerThread";
		private ArrayList<MessageObject> currentMessageQueue = new ArrayList<MessageObject>();
		private BackgroundService mActivity;
		private ResponseHandler handler;
		private MessageObject currentMessage;
		private boolean haveSentLogonRequest = false;
		/**
		 * One hour, in milliseconds.
		 */
		private long timeToSleep = 3600000;
		private boolean shouldSleep = true;
		
		public ConsumerChildThread(Context activity) {
			// The context passed in must be a BackgroundService, or this cast throws.
			mActivity = (BackgroundService)activity;
		}
		
		@Override
		public void run() {
			// Must run before the Handler below is created, because that Handler binds to this
			// thread's Looper.
			Looper.prepare();
			currentMessage = null;
			//Set up Threaded message handler
			mChildHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {	
					Log.v(tag,"HandlingMessage. Msg: " + msg.what + " arg1:" + msg.arg1  + " arg2:" + msg.arg2 + " obj:" + msg.obj);
					// Any handled message, not only FIRE, lets the timer send a new FIRE.
					isPendingFire = false;
					
					// These message types are passed on to the service unchanged
					if(msg.what == BackgroundService.MSG_FIRE_THREAD || msg.what == BackgroundService.MSG_ALERT_MAIN || msg.what == BackgroundService.MSG_TABLE_UPDATED || msg.what == BackgroundService.MSG_SHOW_NOTIFICATION) {
						// A fresh copy is passed on because the Looper recycles the incoming
						// Message once handleMessage returns.
						Message sendMsg = Message.obtain();
						sendMsg.what = msg.what;
						sendMsg.arg1 = msg.arg1;
						sendMsg.arg2 = msg.arg2;
						sendMsg.obj = msg.obj;
						mActivity.handleThreadMessage(sendMsg);
						return;
					}
					
					if(msg.obj != null && msg.obj.equals("FIRE")) {
						checkMessageQueue();
					} else if(msg.obj != null && msg.obj.equals("STOP")) {
						// Ends Looper.loop(), so run() returns and the thread finishes.
						Looper.myLooper().quit();
					} else if(msg.obj != null && msg.obj.equals("RESET_MESSAGE")) {
						// Clearing the in-flight message makes checkMessageQueue pick the next
						// unsent row.
						currentMessage = null;
						checkMessageQueue();
					} else if(msg.obj != null && msg.obj.equals("REQUEST_GPS_REFRESH")) {
						Message activityMsg = Message.obtain(null, BackgroundService.MSG_FIRE_THREAD);
				  	    activityMsg.arg1 = ThreadIdentifier.GPSThread.intValue();
				  	    activityMsg.arg2 = GPSAction.RESET.intValue();
				  	    activityMsg.obj = "REQUEST_GPS_REFRESH";
				  	    mActivity.handleThreadMessage(activityMsg);
					} else {
						if(msg.obj == null) {
							Log.v(tag,"Null message object...");
							return;
						}
						Message activityMsg = Message.obtain(null, BackgroundService.MSG_ALERT_MAIN);
						// A PERFORM_ACTION payload is forwarded as is; any other payload is shown
						// as text, e.g. obj "Timeout" becomes a map {"message": "Timeout"} with
						// SHOW_MESSAGE.
						if(msg.arg1 == HandlerAction.PERFORM_ACTION.intForHandlerAction()) {
							activityMsg.arg1 = msg.arg1;
							activityMsg.obj = msg.obj;
						} else {
				  	        activityMsg.arg1 = HandlerAction.SHOW_MESSAGE.intForHandlerAction();
				  	        HashMap<String, String> hm = new HashMap<String,String>();
				  	        hm.put("message", msg.obj.toString());
				  	        activityMsg.obj = hm;
						}
				  	    mActivity.handleThreadMessage(activityMsg);
					}
					
					Log.v(tag,"MessageHandled");
				}
			};
			// Created after mChildHandler so the response handler can post back into this thread's
			// queue.
			this.handler = new ResponseHandler(mChildHandler,mActivity);
			Looper.loop();
		}
		
		/**
		 * Does nothing unless both device ID and password are non-empty. It then sends at most one
		 * queued message, or deals with one row that has failed too often, or sleeps, or does
		 * upkeep when the queue is empty.
		 */
		private void checkMessageQueue() {
			String deviceID = SharedInstance.getDeviceID();
			String password = SharedInstance.getPassword();
			if(deviceID != null && password != null && deviceID.equals("") == false && password.equals("") == false) {
				try {
					// While an alert is shown and a message is in flight, nothing new is sent. If
					// the queue is marked as processing and the message was sent over 20 seconds
					// ago, it is resent. Example: sent 25 seconds ago gives diff 25 > 20, so it is
					// resent.
					if(SharedInstance.isDisplayingAlert() && currentMessage != null && currentMessage.messageSendTime != null) {
						Date currentTime = new Date();
						long diff = (currentTime.getTime() - currentMessage.messageSendTime.getTime()) / 1000;
						if(SharedInstance.isProcessingQueue()) {
							if(diff > 20) {
								SharedInstance.setProcessingQueue(false);
								sendMessage();
							}
						}
						Log.v(tag,"We're displaying an alert!");
						return;
					}
				} catch (NullPointerException ex) {
					
				}
				
				String selectQuery;
				boolean isDbPresent = Almezo.checkDataBase();
				Cursor messageCursor;
				if(isDbPresent == true) {
					// Takes rows still at sendStatus 0 for the consumer server, oldest messagePK
					// first.
					selectQuery = "SELECT * FROM MessageQueue WHERE sendStatus = 0 AND destination = " + Server.CONSUMER.getServerInt() + " ORDER BY messagePK ASC";
					messageCursor = Almezo.getDb().rawQuery(selectQuery, null);
				} else {
					return;
				}
				// The sleep blocks this Looper thread, so queued FIREs wait until the hour passes
				// or breakSleep interrupts it.
				if(messageCursor.getCount() < 1 && shouldSleep == true) {
					messageCursor.close();
					Log.v(tag,"No messages and wants to sleep");
					try {
			            Thread.sleep(timeToSleep);
			        } catch (InterruptedException e) {
			        	Log.v(tag,"Interupted");
			        }
				} else if(messageCursor.getCount() > 0 && messageCursor.moveToFirst()) {
					Log.v(tag,"Have messages: " + messageCursor.getCount());
					boolean okToProcess = false;
					// Skips logon rows once authenticated, marking them SENT. Skips position rows,
					// left unsent, until authenticated. Once the cursor passes the last row, it
					// returns without sending.
					while(okToProcess == false) {
						if(messageCursor.getPosition() == messageCursor.getCount()) {
							messageCursor.close();
							return;
						}
						if("logon".equals(AlmezoXml.extractElementFromXml("MessageType",messageCursor.getString(messageCursor.getColumnIndex("message")))) && SharedInstance.isAuthenticated()) {
							Log.v(tag,"Duplicate logon message after already authenticating. Ditching it.");
							MessageGenerator.markMessageQueueMessage(messageCursor.getString(messageCursor.getColumnIndex("messagePK")), SharedInstance.SENT);
							messageCursor.moveToNext();
						} else if("position".equals(AlmezoXml.extractElementFromXml("MessageType",messageCursor.getString(messageCursor.getColumnIndex("message")))) && !SharedInstance.isAuthenticated()) {
							messageCursor.moveToNext();
						} else {
							okToProcess = true;
						}
					}
					// A row with a retryPeriod above 3 is handled by its failureReason and not
					// sent on this pass.
					if(Integer.parseInt(messageCursor.getString(messageCursor.getColumnIndex("retryPeriod"))) > 3) {
						if(messageCursor.getString(messageCursor.getColumnIndex("failureReason")).equals("Invalid Password")) {
							Message activityMsg = Message.obtain(null, BackgroundService.MSG_ALERT_MAIN);
							activityMsg.arg1 = HandlerAction.SHOW_ALERT.intForHandlerAction();
							activityMsg.arg2 = R.string.AUTHFAIL;
							mActivity.handleThreadMessage(activityMsg);
							String query;
							ArrayList<String> queryArray = new ArrayList<String>();
							String msgDevId = "";
							try {
								String message = messageCursor.getString(messageCursor.getColumnIndex("message"));
								// The text before the XML declaration is split on "<NULL>", and
								// field 1 is the device ID. The first three fields are rebuilt as
								// a prefix, so the LIKE marks every queued row with that prefix as
								// -1. Single quotes are doubled to keep the SQL literal valid. If
								// there are fewer than three fields, the exception path clears the
								// password and marks only this row.
								int versionInt = message.indexOf("<?xml version=\"1.0\"?>");
								if(versionInt < 0) {
									versionInt = message.length();
								}
								String messageStart = message.substring(0,versionInt);
								String[] messageStartSplit = messageStart.split("<NULL>");
								msgDevId = messageStartSplit[1];
								messageStart = messageStartSplit[0] + "<NULL>" + msgDevId + "<NULL>" + messageStartSplit[2] + "<NULL>";
								query = "UPDATE MessageQueue SET sendStatus = -1 WHERE message LIKE '" + messageStart.replace("'", "''") + "%'";

							} catch (Exception e) {
								SharedInstance.setPassword(null);
								query = "UPDATE MessageQueue SET sendStatus = -1 WHERE messagePK = " + messageCursor.getString(messageCursor.getColumnIndex("messagePK"));
							}
							
							UserContext secondaryUser = SharedInstance.getSecondaryUser();
							// Credentials are cleared only for the user whose device ID matched
							// the failed message.
							if(secondaryUser != null && secondaryUser.getDeviceId() != null && secondaryUser.getDeviceId().equals(msgDevId) == true) {
								SharedInstance.setSecondaryUser(null);
							} else if(msgDevId.equals(deviceID) == true) {
								SharedInstance.setPassword(null);
							}
							queryArray.add(query);
							
							DatabaseManager dbm = new DatabaseManager();
							dbm.processTransactions(queryArray);
						} else if(messageCursor.getString(messageCursor.getColumnIndex("failureReason")).equals("Exception")) {
							// An "Exception" failure marks only this row -1 and clears the
							// in-flight message.
							String query = "UPDATE MessageQueue SET sendStatus = -1 WHERE messagePK = " + messageCursor.getString(messageCursor.getColumnIndex("messagePK"));
							ArrayList<String> queryArray = new ArrayList<String>();
							queryArray.add(query);
							DatabaseManager dbm = new DatabaseManager();
							dbm.processTransactions(queryArray);
							currentMessage = null;
						} else {
							// Any other reason resets the retry counters, so the row is tried
							// again from scratch.
							String query = "UPDATE MessageQueue SET retryPeriod = 0, retryNumber = 0 WHERE messagePK = " + messageCursor.getString(messageCursor.getColumnIndex("messagePK"));
							ArrayList<String> queryArray = new ArrayList<String>();
							queryArray.add(query);
							DatabaseManager dbm = new DatabaseManager();
							dbm.processTransactions(queryArray);
							currentMessage = null;
						}
						messageCursor.close();
						return;
					}
					
					// The send time stamped here is what the 20-second resend check measures from.
					currentMessage = new MessageObject(messageCursor);
					currentMessage.messageSendTime = new Date();
					if(currentMessage.messageType.equals("Logon")){
						// Recorded so the empty-queue branch doesn't queue a second logon.
						haveSentLogonRequest = true;
					}
					sendMessage();
					messageCursor.close();
					
				} else {
					Log.v(tag,"No messages to send");
					messageCursor.close();
					String query = "SELECT messagePK FROM MessageQueue";
					@SuppressWarnings("static-access")
					Cursor messageListCursor = Almezo.getDb().rawQuery(query, null);
					
					// Trim the queue down to the newest 400 messages once it grows past 500
					if(messageListCursor.getCount() > 500) {
						Log.v(tag,"More than 500 messages, deleting...");
						messageListCursor.moveToLast();
						// Example: if the cursor's last row has messagePK 1000, rows below 600 are
						// deleted.
						int lastMessagePK = Integer.parseInt(messageListCursor.getString(messageListCursor.getColumnIndex("messagePK")));
						lastMessagePK -= 400;
						String deleteString = "DELETE FROM MessageQueue WHERE messagePK < " + lastMessagePK;
						ArrayList<String> queryArray = new ArrayList<String>();
						queryArray.add(deleteString);
						
						DatabaseManager dbm = new DatabaseManager();
						dbm.processTransactions(queryArray);
					}
					messageListCursor.close();
					// With nothing to send, queues one logon if not yet authenticated and
					// credentials exist. Otherwise it tells the service connector PERFORM_ACTION
					// with arg1 2.
					if(haveSentLogonRequest == false && SharedInstance.isAuthenticated() == false && SharedInstance.getDeviceID().equals("") == false && SharedInstance.getDeviceID() != null && SharedInstance.getPassword().equals("") == false && SharedInstance.getPassword() != null) {
						Log.v(tag,"Creating logon request!");
						Almezo.queueLogon();
					} else {
						Message activityMsg = Message.obtain();
			  	        activityMsg.what = HandlerAction.PERFORM_ACTION.intForHandlerAction();
			  	        activityMsg.arg1 = 2;
			  	        activityMsg.arg2 = 0;
			  	        Almezo.handleServiceConnectorMessage(activityMsg);
					}
				}
			}
		}
		
		/**
		 * Posts synchronously on this thread and passes the raw response to the ResponseHandler.
		 * If there is no usable message or destination, it reports "Null Message" instead.
		 */
		public void sendMessage() {
			if(currentMessage != null && currentMessage.message != null && currentMessage.message != "" && currentMessage.message != "(null)" && currentMessage.destination != null) {
				String responseString = AlmezoHttp.postMessage(currentMessage);
				handler.handleResponse(currentMessage,responseString);
			} else {
				messageFailure("Null Message");
			}
		}
		
		private void messageFailure(String reason) {
			handler.messageFailure(currentMessage,reason);
		}
	}
}
