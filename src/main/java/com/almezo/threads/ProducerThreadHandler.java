/*
 * Runs the outbound message queue on a background looper thread. A timer posts "FIRE" every five
 * seconds to the child thread's handler. The child then reads unsent MessageQueue rows bound for
 * the producer or acknowledger, posts the oldest eligible one over HTTP and passes the reply to a
 * ResponseHandler. When the queue is empty it either sleeps until the poll interval has passed or
 * queues a receive request to poll the server. The child handler also relays service-bound
 * messages to the BackgroundService. The outer class and the child share mChildHandler,
 * isPendingFire and lastPollTime, and mChildHandler stays null until the child's run has created
 * it.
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
import com.almezo.util.TableObjects.ConfigTableObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ProducerThreadHandler  {
	
	private ProducerChildThread childThread;
	/**
	 * Set when a FIRE is posted and cleared when the child handles any message or breakSleep runs,
	 * so timer ticks don't stack FIRE messages behind one that is still waiting.
	 */
	private boolean isPendingFire = false;
	/**
	 * Null until the first receive request is queued; that null state is what makes
	 * checkMessageQueue poll at once after authentication.
	 */
	public Date lastPollTime;
	private Handler mChildHandler;
	
	private static final String tag = "Timecard ProducerThread";
	
	private Timer timer = new Timer();
	
	private Handler mMainHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
						
		}
			
	};
	
	/**
	 * The timer starts with no delay, so early ticks can find mChildHandler still null, and
	 * fireHandler then does nothing.
	 */
	public ProducerThreadHandler(Context activity) {
		super();
		
		childThread = new ProducerChildThread(activity);
		childThread.setName("ProducerChild");
		childThread.start();
		
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				fireHandler();
			}
			
		}, 0, 5000);
	}
	
	/**
	 * Passing false also interrupts any sleep in progress, so the queue is checked again without
	 * waiting out the poll interval.
	 */
	public void setShouldSleep(boolean ss)
	{
		Log.v("ProducerThread", "Should sleep " + (ss ? "true" : "false") + " thread is " + (childThread == null ? "NULL" : "NOT NULL"));
		
		if(childThread != null)
		{
			childThread.shouldSleep = ss;
			
			if(!ss)
				breakSleep();
		}
	}
	
	/**
	 * Only a child in TIMED_WAITING is interrupted, which is the state Thread.sleep in
	 * checkMessageQueue leaves it in. Clearing isPendingFire lets the next timer tick post a fresh
	 * FIRE.
	 */
	public void breakSleep() {
		isPendingFire = false;
		Log.v("ProducerThread", "trying to breakSleep. thread is " + (childThread == null ? "NULL" : "NOT NULL") + " and is: " + childThread.getState().toString());
		
		if(childThread != null && childThread.isAlive() && childThread.getState() == Thread.State.TIMED_WAITING)
		{
			childThread.interrupt();
		}
	}
	
	/**
	 * The timer is cancelled first so no FIRE follows, then STOP is queued behind any waiting
	 * messages and quits the child looper when it is reached.
	 */
	public void stopHandler()
	{
		timer.cancel();
		Message msg = mChildHandler.obtainMessage();
		msg.obj = "STOP";
		mChildHandler.sendMessage(msg);
	}
	
	public void fireHandler()
	{
		if(mChildHandler != null)
		{
			if(!isPendingFire)
			{
				isPendingFire = true;
				
				Message msg = mChildHandler.obtainMessage();
				msg.obj = "FIRE";
				mChildHandler.sendMessage(msg);
			}
		}
	}
    
    /**
     * Owns its own Looper, so every message, including the blocking HTTP post and the poll sleep,
     * is handled one at a time on this thread.
     */
    class ProducerChildThread extends Thread {
		
		private ResponseHandler handler;
		private MessageObject currentMessage;
		private boolean shouldSleep = true;
		
		private static final String child_tag = "ProducerChildThread";
		
		private BackgroundService mActivity;
		
		private int minPollSecs = 60;
		/**
		 * Minimum poll interval in seconds; both the constructor and checkMessageQueue raise
		 * smaller configured values to it.
		 */
		private int pollCheck = minPollSecs;
		
		
		public ProducerChildThread(Context activity) {
			super();
			
			ConfigTableObject config = SharedInstance.getConfig();
			// For example, a configured 30 becomes 60 and a configured 120 stays 120.
			pollCheck = (config.getPollSecs() < minPollSecs ? minPollSecs : config.getPollSecs());
			// The context must be a BackgroundService, or this cast throws.
			this.mActivity = (BackgroundService)activity;
		}

		@Override
		public void run() {
			// Looper.prepare must run before the Handler below is created, because that Handler
			// binds to this thread's looper.
			Looper.prepare();
			
			currentMessage = null;
			
			mChildHandler = new Handler()
	        {

				@Override
				public void handleMessage(Message msg) {
					
					Log.v(child_tag, "ProducerThreadHandlingMessage. Msg what: " + msg.what +  " arg1: " + msg.arg1 + " arg2: " + msg.arg2);
					// Any handled message clears the pending flag, so the timer can post the next
					// FIRE.
					isPendingFire = false;
					
					// These codes are tested by what before any string in obj is checked, so such
					// messages always go to the service, even when obj holds a string.
					if(msg.what == BackgroundService.MSG_FIRE_THREAD || msg.what == BackgroundService.MSG_ALERT_MAIN || msg.what == BackgroundService.MSG_TABLE_UPDATED || msg.what == BackgroundService.MSG_SHOW_NOTIFICATION)
					{
						Message newmsg = Message.obtain();
						newmsg.what = msg.what;
						newmsg.arg1 = msg.arg1;
						newmsg.arg2 = msg.arg2;
						// For MSG_FIRE_THREAD, obj and the data bundle are copied only when
						// present. The other forwarded codes get obj copied as is.
						if(msg.what == BackgroundService.MSG_FIRE_THREAD)
						{
							if(msg.obj != null)
							{
								newmsg.obj = msg.obj;
							}
							if(msg.getData() != null)
							{
								newmsg.setData(msg.getData());
							}
						}
						else
						{
							newmsg.obj = msg.obj;
						}
						mActivity.handleThreadMessage(newmsg);
					}
					else if(msg.obj != null && msg.obj.equals("FIRE"))
					{
						checkMessageQueue();
					}
					else if(msg.obj != null && msg.obj.equals("STOP"))
					{
						Looper.myLooper().quit();
					}
					else if(msg.obj != null && msg.obj.equals("RESET_MESSAGE"))
					{
						// RESET_MESSAGE swaps in an empty MessageObject and checks the queue right
						// away instead of waiting for the next FIRE.
						currentMessage = null;
						
						currentMessage = new MessageObject();
						
						checkMessageQueue();
					}
					else if(msg.obj != null && msg.obj.equals("REQUEST_GPS_REFRESH"))
					{
						// A GPS refresh request is turned into a RESET action fired at the GPS
						// thread through the service.
						Message gpsmsg = Message.obtain(null, BackgroundService.MSG_FIRE_THREAD);
						gpsmsg.arg1 = ThreadIdentifier.GPSThread.intValue();
						gpsmsg.arg2 = GPSAction.RESET.intValue();
						gpsmsg.obj = "REQUEST_GPS_REFRESH";
						mActivity.handleThreadMessage(gpsmsg);
					}
					else if(msg.obj != null)
					{
						// Any other non-null obj becomes an alert to the main side. PERFORM_ACTION
						// keeps its own arg1 and obj, and everything else becomes SHOW_MESSAGE
						// with the obj text under the key "message".
						Message slmsg = Message.obtain(null, BackgroundService.MSG_ALERT_MAIN);
						if(msg.arg1 == HandlerAction.PERFORM_ACTION.intForHandlerAction())
						{
							slmsg.arg1 = msg.arg1;
							slmsg.obj = msg.obj;
						}
						else
						{
							slmsg.arg1 = HandlerAction.SHOW_MESSAGE.intForHandlerAction();
							HashMap<String, String> hm = new HashMap<String, String>();
							hm.put("message", msg.obj.toString());
							slmsg.obj = hm;
						}
						mActivity.handleThreadMessage(slmsg);
						
					}
					else
					{
						// A message with a null obj and no forwarded code is dropped.
						Log.v(child_tag, "Null message object...");
						return;
					}
					
					Log.v(child_tag, "ProducerThreadHandlingMessage - Handled");
					
				}
	        	
	        };
			
			// The ResponseHandler is given the child handler and the service; sendMessage and
			// messageFailure depend on it.
			handler = new ResponseHandler(mChildHandler, this.mActivity);
			
			// Blocks, handling messages, until STOP quits the looper.
			Looper.loop();
			
		}
		
		/**
		 * Does nothing unless both the device id and the password are set.
		 */
		private void checkMessageQueue()
		{
			
			String deviceID = SharedInstance.getDeviceID();
			String password = SharedInstance.getPassword();
			ConfigTableObject config = SharedInstance.getConfig();
			
			if(deviceID == null || deviceID.isEmpty() || password == null || password.isEmpty())
			{
				return;
			}
			try
			{
				// While an alert is shown and a message is in flight, that message is resent only
				// after more than 20 seconds. For example, a message sent at 0 s and checked at 25
				// s is resent, but at 15 s nothing happens. A NullPointerException here is
				// swallowed and normal queue processing follows.
				if(SharedInstance.isDisplayingAlert() && currentMessage != null && currentMessage.messageSendTime != null)
				{
					Date date = new Date();
					long secCheck = (date.getTime() - currentMessage.messageSendTime.getTime()) / 1000;
					if(secCheck > 20)
					{
						sendMessage();
					}
					return;
				}
			}
			catch(NullPointerException e)
			{
				
			}
			
			boolean isDbPresent = Almezo.checkDataBase();
			if(isDbPresent)
			{
				// Rows come back in messagePK order, so the oldest unsent message is considered
				// first.
				String selectQuery = "SELECT * FROM MessageQueue WHERE sendStatus = 0 AND (destination = " + Server.PRODUCER.getServerInt() + " OR destination = " + Server.ACKNOWLEDGER.getServerInt() + ") ORDER BY messagePK ASC";
				Cursor messageCursor = Almezo.getDb().rawQuery(selectQuery, null);
				
				// Stays 0 before the first poll, which fails the greater-than-zero test below, so
				// the thread never sleeps before it has polled.
				long tiSinceLastPoll = 0;
				Date dt = new Date();
				if(lastPollTime != null)
				{
					tiSinceLastPoll = (dt.getTime() - lastPollTime.getTime()) / 1000;
				}
				
				// Poll interval is never shorter than minPollSecs
				switch(config.getPollSecs())
				{
					// 0 means polling is off: wait a full day between polls
					case(0):
							pollCheck = 86400;
							break;
					default:
							pollCheck = (config.getPollSecs() < minPollSecs ? minPollSecs : config.getPollSecs());
							break;
				}
				
				// The thread sleeps only when the queue is empty, sleeping is allowed, and the
				// last poll lies within the interval. For example, with pollCheck 60 and a last
				// poll 45 s ago it sleeps 15 s. The sleep blocks this looper, so queued messages
				// wait until it ends or breakSleep interrupts it.
				if(messageCursor.getCount() < 1 && shouldSleep && (tiSinceLastPoll < pollCheck && tiSinceLastPoll > 0))
				{
					Log.v(child_tag, "ThreadSleep");
					messageCursor.close();
					try
					{
						Thread.sleep((long)(pollCheck - tiSinceLastPoll) * 1000);
					}
					catch(InterruptedException ie)
					{
						Log.v(child_tag, "ThreadInterrupted");
					}
				}
				else
				{
					
					if(messageCursor.getCount() > 0 && messageCursor.moveToFirst())
					{
						Log.v(child_tag, "Found " + messageCursor.getCount() + " messages.");
						
						boolean okToProcess = false;
						// Skips rows that can't be sent now. If the cursor moves past the last
						// row, nothing is sent this pass.
						while(!okToProcess)
						{
							if(messageCursor.getPosition() == messageCursor.getCount())
							{
								messageCursor.close();
								return;
							}
							
							// A logon queued after authentication has already succeeded is marked
							// SENT so it never goes out.
							if("logon".equals(AlmezoXml.extractElementFromXml("MessageType", messageCursor.getString(messageCursor.getColumnIndex("message")))) && SharedInstance.isAuthenticated())
							{
								Log.v(child_tag, "Duplicate logon message after already authenticating.  Ditching it.");
								MessageGenerator.markMessageQueueMessage(messageCursor.getString(messageCursor.getColumnIndex("messagePK")), SharedInstance.SENT);
								messageCursor.moveToNext();
							}
							else if("position".equals(AlmezoXml.extractElementFromXml("MessageType", messageCursor.getString(messageCursor.getColumnIndex("message")))) && !SharedInstance.isAuthenticated())
							{
								messageCursor.moveToNext();
							}
							else
							{
								// A row with retryPeriod above 3 is dealt with by its failure
								// reason and not sent this pass.
								if(Integer.parseInt(messageCursor.getString(messageCursor.getColumnIndex("retryPeriod"))) > 3)
								{
									if(messageCursor.getString(messageCursor.getColumnIndex("failureReason")).equals("Invalid Password"))
									{	
										// An authentication failure alert is shown, then every
										// queued message for the same credentials is marked -1.
										Message msg = Message.obtain(null, BackgroundService.MSG_ALERT_MAIN);
						    			msg.arg1 = HandlerAction.SHOW_ALERT.intForHandlerAction();
										msg.arg2 = R.string.AUTHFAIL;
										mActivity.handleThreadMessage(msg);
										ArrayList<String> queryArray = new ArrayList<String>();
										String msgDevId = "";
										
										String updateSql;
										try
										{
											String messageContent = messageCursor.getString(messageCursor.getColumnIndex("message"));
											// The text before the XML declaration is split on
											// "<NULL>". The second field is taken as the device
											// id, and the first three fields rebuild a prefix that
											// a LIKE matches, with single quotes doubled. Fewer
											// than three fields throw, and then the password is
											// cleared and only this row is marked.
											int endIndex = messageContent.indexOf("<?xml version=\"1.0\"?>");
											if(endIndex < 0)
												endIndex = messageContent.length();
											
											String msgStart = messageContent.substring(0, endIndex);
											String[] msgStartSplit = msgStart.split("<NULL>");
											msgDevId = msgStartSplit[1];
											msgStart = msgStartSplit[0] + "<NULL>" + msgDevId + "<NULL>" + msgStartSplit[2] + "<NULL>";
											updateSql = "UPDATE MessageQueue SET sendStatus = -1 WHERE message LIKE '" + msgStart.replace("'", "''") + "%'";
										}
										catch(Exception e)
										{
											SharedInstance.setPassword(null);
											updateSql = "UPDATE MessageQueue SET sendStatus = -1 WHERE messagePK = " + messageCursor.getString(messageCursor.getColumnIndex("messagePK"));
										}
										UserContext secondaryUser = SharedInstance.getSecondaryUser();
										
										// A secondary user whose device id matches is dropped.
										// Otherwise, if the id is the primary device's, the
										// primary password is cleared.
										if(secondaryUser != null && secondaryUser.getDeviceId() != null && secondaryUser.getDeviceId().equals(msgDevId))
										{
											SharedInstance.setSecondaryUser(null);
										}
										else if(msgDevId.equals(deviceID))
										{
											SharedInstance.setPassword(null);
										}
										queryArray.add(updateSql);
										DatabaseManager dbm = new DatabaseManager();
										dbm.processTransactions(queryArray);
									}
									else if(messageCursor.getString(messageCursor.getColumnIndex("failureReason")).equals("Exception"))
									{
										// An "Exception" failure retires the row for good by
										// setting sendStatus to -1.
										String updateSql = "UPDATE MessageQueue SET sendStatus = -1 WHERE messagePK = " + messageCursor.getString(messageCursor.getColumnIndex("messagePK"));
										ArrayList<String> queryArray = new ArrayList<String>();
										queryArray.add(updateSql);
										DatabaseManager dbm = new DatabaseManager();
										dbm.processTransactions(queryArray);
										currentMessage = null;
									}
									else
									{
										// Any other failure resets the retry counters, so the row
										// is tried again on a later pass.
										String updateSql = "UPDATE MessageQueue SET retryPeriod = 0, retryNumber = 0 WHERE messagePK = " + messageCursor.getString(messageCursor.getColumnIndex("messagePK"));
										ArrayList<String> queryArray = new ArrayList<String>();
										queryArray.add(updateSql);
										DatabaseManager dbm = new DatabaseManager();
										dbm.processTransactions(queryArray);
										currentMessage = null;
									}
									messageCursor.close();
									return;
								}
								okToProcess = true;
							}
						}
						
						// The MessageObject is built from the row under the cursor. The send time
						// feeds the 20-second resend check above.
						currentMessage = new MessageObject(messageCursor);
		    			currentMessage.messageSendTime = new Date();
		    			sendMessage();
		    			messageCursor.close();
						return;
					}
					else
					{
						// With an empty queue, the first poll happens as soon as the user is
						// authenticated. A secondary user on a different device id gets its own
						// receive request.
						if(lastPollTime == null && SharedInstance.isAuthenticated())
						{
							MessageGenerator.addToMessageQueueWithDestination(MessageGenerator.generateReceiveRequest(), Server.PRODUCER.getServerInt());
							UserContext secondaryUser = SharedInstance.getSecondaryUser();
							if(secondaryUser != null && !secondaryUser.getDeviceId().equals(SharedInstance.getDeviceID()))
							{
								//there is a secondary user here.  Poll for him!
								MessageGenerator.addToMessageQueueWithDestination(MessageGenerator.generateReceiveRequest(secondaryUser), Server.PRODUCER.getServerInt(), secondaryUser);
							}
							
							lastPollTime = new Date();
						}
						else
						{
							if(lastPollTime != null)
							{
								// Later polls are queued only once more than pollCheck seconds
								// have passed since the last one.
								if(tiSinceLastPoll > pollCheck)
								{
									MessageGenerator.addToMessageQueueWithDestination(MessageGenerator.generateReceiveRequest(), Server.PRODUCER.getServerInt());
									UserContext secondaryUser = SharedInstance.getSecondaryUser();
									if(secondaryUser != null && !secondaryUser.getDeviceId().equals(SharedInstance.getDeviceID()))
									{
										//there is a secondary user here.  Poll for him!
										MessageGenerator.addToMessageQueueWithDestination(MessageGenerator.generateReceiveRequest(secondaryUser), Server.PRODUCER.getServerInt(), secondaryUser);
									}
									
									lastPollTime = new Date();
								}
							}
						}
					
						// Every empty-queue pass ends by sending a PERFORM_ACTION with arg1 2 to
						// the app's service connector.
						Message msg = Message.obtain();
				        msg.what = HandlerAction.PERFORM_ACTION.intForHandlerAction();
				        msg.arg1 = 2;
				        msg.arg2 = 0;
				        
				        Almezo.handleServiceConnectorMessage(msg);
				        
				        messageCursor.close();
						
	            		Log.v(child_tag, "no messages");
					}
				}
			}
		}
    	
    	/**
    	 * An empty, "(null)" or destination-less message is reported as a failure through the
    	 * ResponseHandler. Otherwise the post blocks this thread until a reply string comes back,
    	 * and that reply is passed on with the message.
    	 */
    	public void sendMessage()
    	{
    		if(currentMessage == null || currentMessage.message == null || "".equals(currentMessage.message) || "(null)".equals(currentMessage.message) || currentMessage.destination == null)
			{
				messageFailure("Null Message");
			}
			else
			{
				String responseString = AlmezoHttp.postMessage(currentMessage);
				
				handler.handleResponse(currentMessage, responseString);
			}
			
    	}
    	
    	/**
    	 * Reports the failure for currentMessage through the ResponseHandler.
    	 */
    	private void messageFailure(String reason)
		{
			handler.messageFailure(currentMessage, reason);
		}
	}
    
}
