package com.almezo.threads;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.dialog.Dialog_Type;
import com.almezo.app.objects.Job;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.GPSTrack;
import com.almezo.enumerations.HandlerAction;
import com.almezo.enumerations.Server;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.objects.Timesheet;
import com.almezo.objects.UserContext;
import com.almezo.services.BackgroundService;
import com.almezo.util.AlmezoDateTime;
import com.almezo.util.AlmezoXml;
import com.almezo.util.Log;
import com.almezo.util.MessageGenerator;
import com.almezo.util.MessageObject;
import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.ConfigTableObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ResponseHandler {

	private static final String tag = "ResponseHandler";
	private Handler threadHandler;
	private Context serviceContext;
	private boolean requireGlobalRefresh;
	
	public ResponseHandler(Handler _threadHandler, Context _serviceContext)
	{
		threadHandler = _threadHandler;
		serviceContext = _serviceContext;		
	}
	
	public void messageSuccess(MessageObject _messageObject)
	{	
		try
		{
			MessageGenerator.markMessageQueueMessage(_messageObject.pk, SharedInstance.SENT);
		}
		catch(NullPointerException NPE)
		{
			Log.v(tag, "Null pointer exception..." + NPE.toString());
		}
		// Only request more data once no messages are waiting to be sent to the producer
		String pendingQuery = "SELECT * FROM MessageQueue WHERE sendStatus = 0 AND destination = " + Server.PRODUCER.getServerInt();
		Cursor c = Almezo.getDb().rawQuery(pendingQuery, null);
		int pendingCount = c.getCount();
		c.close();
		if(pendingCount == 0)
		{
			MessageGenerator.addToMessageQueueWithDestination(MessageGenerator.generateReceiveRequest(), Server.PRODUCER.getServerInt());
			// Does current secondary user have a different device id to master
			UserContext u = SharedInstance.getSecondaryUser();
			if(u != null && !u.getDeviceId().equals(SharedInstance.getDeviceID()))
				MessageGenerator.addToMessageQueueWithDestination(MessageGenerator.generateReceiveRequest(u), 
						Server.PRODUCER.getServerInt(),						
						u);
		}
			
		resetMessage();
	}
	public void messageFailure(MessageObject _messageObject, String _failureReason)
	{		
		// Increase the retry count for the message and also if it has hit threshold then move onto the next retry period
				
		Log.v(tag, "Message Failure: " + _failureReason);	
		int retryPeriod = 1, retryCount = 1;	
		
		ConfigTableObject config = SharedInstance.getConfig();
		if(_messageObject.pk == null)
		{
			resetMessage();
			return; 
		}
		
		// Read the current retry information
		String retryQuery = "SELECT retryNumber, retryPeriod FROM MessageQueue WHERE messagePK = " + _messageObject.pk;
		Cursor messageRetryCursor = Almezo.getDb().rawQuery(retryQuery, null);		
		if(messageRetryCursor.getCount() == 0)
		{
			resetMessage();
			messageRetryCursor.close();
			return;
		}
		messageRetryCursor.moveToFirst();
		retryCount = Integer.parseInt(messageRetryCursor.getString(messageRetryCursor.getColumnIndex("retryNumber")));
		retryPeriod = Integer.parseInt(messageRetryCursor.getString(messageRetryCursor.getColumnIndex("retryPeriod")));
		// Update the retry info
		if(retryPeriod == 0)
		{
			retryCount = 0;
			retryPeriod = 1;
		}
		else if(retryPeriod == 1)
		{
			// Is at first interval - check if reached retry limit. If not, increase retry count. 
			// If so then reset and increase retry period
			if(retryCount > config.getRetryCount1())
			{
				retryPeriod = 2;
				retryCount = 0;
			}
			else
			{
				retryCount++;				
			}
		}
		else if(retryPeriod == 2)
		{
			if(retryCount > config.getRetryCount2())
			{
				retryPeriod = 3;
				retryCount = 0;
			}
			else
			{
				retryCount++;
			}
		}
		else if(retryPeriod == 3)
		{
			if(retryCount > config.getRetryCount3())
			{
				retryPeriod = 4;
				retryCount = 0;
			}
			else
			{
				retryCount++;
			}
		}
			ArrayList<String> queryArray = new ArrayList<String>();
			String retryUpdateQuery = "UPDATE MessageQueue SET retryNumber = " + retryCount + ", retryPeriod = " + retryPeriod;
			retryUpdateQuery = retryUpdateQuery + ", failureReason = '" + String.valueOf(_failureReason).replace("'", "''") + "' WHERE messagePK = " + _messageObject.pk;
			queryArray.add(retryUpdateQuery);
			DatabaseManager dbm = new DatabaseManager();
			dbm.processTransactions(queryArray);
		messageRetryCursor.close();
		resetMessage();
		
	}
	public void handleResponse(MessageObject _messageObject, String _response)
	{			
		if(_response.equals("<InvalidPassword/>"))
		{
			messageFailure(_messageObject, serviceContext.getString(R.string.AUTHFAIL));
		}
		else if(_response.contains("TIMEOUT"))
		{
			try
			{
				if(_messageObject.destination.equals(Server.PRODUCER))
				{
					MessageGenerator.markMessageQueueMessage(_messageObject.pk, SharedInstance.SENT);
					resetMessage();
					if(requireGlobalRefresh)
					{
						requireGlobalRefresh = false;
						Almezo.refreshGlobalSettings();
						Message m = threadHandler.obtainMessage();
						m.obj = "REQUEST_GPS_REFRESH";		
						threadHandler.sendMessage(m);
					}
				}
				else
				{
					SharedInstance.getALMEZO().setCurrentState(-1);					
					messageFailure(_messageObject, "TIMEOUT");
				}
			}
			catch(NullPointerException NPE)
			{
				
			}
		}
		else if(_response.equals("<Exception/>"))
		{
			// Display an alert and then mark the message as failed
			try
			{
				if(_messageObject.messageType.equals("AttributeEdit"))
				{
					Message msg = Message.obtain();
					msg.what = HandlerAction.SHOW_MESSAGE.intForHandlerAction();
					msg.arg1 = R.string.NOTICE;
					msg.arg2 = R.string.ATTRIBSAVEERR;
					if(!Almezo.handleServiceConnectorMessage(msg))
					{
						msg = Message.obtain();
						msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
						msg.arg1 = R.string.NOTICE;
						msg.arg2 = R.string.ATTRIBSAVEERR;
						threadHandler.sendMessage(msg);
					}
				}
			}
			catch(NullPointerException NPE)
			{
				
			}
			
			messageFailure(_messageObject, "Exception");
		}
		else if(_response.equals("<OK/>"))
		{
			try
			{
				if(_messageObject.destination.equals(Server.CONSUMER) && _messageObject.messageType.equals("JobAttributes"))
				{
					Message msg = Message.obtain();
					msg.what = HandlerAction.SHOW_MESSAGE.intForHandlerAction();
					msg.arg1 = R.string.NOTICE;
					msg.arg2 = R.string.ATTRIBSAVE;
					if(!Almezo.handleServiceConnectorMessage(msg))
					{
						msg = Message.obtain();
						msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
						msg.arg1 = R.string.NOTICE;
						msg.arg2 = R.string.ATTRIBSAVE;
						threadHandler.sendMessage(msg);
					}
				}
			}
			catch(NullPointerException NPE)
			{
				
			}
			messageSuccess(_messageObject);
		}
		else
		{
			// Handle the success
			// First extract the destination ID from the response:
			String messageType = "", messageDomain = "", destinationID = "";
			if(_response.indexOf("<DestinationID>") != -1)
				destinationID = AlmezoXml.extractElementFromXml("DestinationID", _response);
			if(_response.indexOf("<MessageType>") != -1)
				messageType = AlmezoXml.extractElementFromXml("MessageType", _response);
			if(_response.indexOf("<MessageDomain>") != -1)
				messageDomain = AlmezoXml.extractElementFromXml("MessageDomain", _response);
			if(messageType == null || messageType.equals("") || messageDomain == null || messageDomain.equals(""))
			{
				messageFailure(_messageObject, "Unknown");
				return;
			}
			
			UserContext u = SharedInstance.getSecondaryUser();
			// Create a default user which will be the current user unless the destinationID matches the secondary user
			UserContext user = new UserContext(SharedInstance.getDeviceID(), SharedInstance.getPassword());
			
			if(u != null && u.getDeviceId().equals(destinationID))
				user = u;
			
			int nulLoc = _response.indexOf('\u0000');
			String serialNumber = _response.substring(0, nulLoc);			
			
			try{
				if(_messageObject.serialNumber == null || _messageObject.serialNumber.equals("") || _messageObject.serialNumber.equals("(null)"))
				{
					_messageObject.serialNumber = serialNumber;
					String sQuery = "UPDATE MessageQueue SET serialNumber = '" + serialNumber.replace("'", "''") + "' WHERE messagePK = " + _messageObject.pk;
					ArrayList<String> queryArray = new ArrayList<String>();
					queryArray.add(sQuery);
					DatabaseManager dbm = new DatabaseManager();
					dbm.processTransactions(queryArray);
					
					MessageGenerator.addToMessageQueueWithDestination(MessageGenerator.generateAcknowledgeResponseWithSerialNumber(serialNumber, user), Server.ACKNOWLEDGER.getServerInt(), user);					
					Message m = Message.obtain();
					m.what = BackgroundService.MSG_FIRE_THREAD;
					m.arg1 = ThreadIdentifier.ProducerThread.intValue();
				}
			}
			catch(NullPointerException NPE)
			{
				
			}
			
			// We dont want to parse the serial number so lets chop it off...
			String xmlToParse = _response.substring((nulLoc + 1));
			
			// Determine where this message should be routed... are we looking at data for a TS user or the user that we are logged on with ?
			if(u != null && u.getDeviceId().equals(destinationID))
			{
				if(messageDomain.equals("Session"))
				{
					if(messageType.equals("Timesheet"))
					{
						String timeSheetXml = AlmezoXml.extractElementFromXml("MessageBody", xmlToParse);
						u.setAuthenticated(true);
						Timesheet t = new Timesheet(timeSheetXml);
						
						Message msg = Message.obtain();
						if(!timeSheetXml.equals("<Timesheet/>") && t.getStatus().equals("Pending"))
						{
							u.setTimesheet(t);
							msg.what = BackgroundService.MSG_ALERT_MAIN;
							msg.arg1 = HandlerAction.PERFORM_ACTION.intForHandlerAction();
							msg.arg2 = 4;
							threadHandler.sendMessage(msg);
						}
						else
						{
							// Display a message saying they have no pending timesheet...
							u.setAuthenticated(false);
							msg.what = HandlerAction.SHOW_ALERT.intForHandlerAction();
							msg.arg1 = R.string.NOTICE;
							if(timeSheetXml.equals("<Timesheet/>"))
								msg.arg2 = R.string.TIMESHEETNOSHEET;
							else
								msg.arg2 = R.string.TIMESHEETNOTPENDING;
							
							Bundle msgBundle = new Bundle();
							msgBundle.putString("title", Almezo.currentActivity.getResources().getString(R.string.NOTICE));
							if(timeSheetXml.equals("<Timesheet/>"))
								msgBundle.putString("message", Almezo.currentActivity.getResources().getString(R.string.TIMESHEETNOSHEET));
							else
								msgBundle.putString("message", Almezo.currentActivity.getResources().getString(R.string.TIMESHEETNOTPENDING));

							msg.setData(msgBundle);
							if(!Almezo.handleServiceConnectorMessage(msg))
							{
								msg = Message.obtain();
								msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
								msg.arg1 = R.string.NOTICE;
								if(timeSheetXml.equals("<Timesheet/>"))
									msg.arg2 = R.string.TIMESHEETNOSHEET;
								else
									msg.arg2 = R.string.TIMESHEETNOTPENDING;
								
								threadHandler.sendMessage(msg);
							}
						}
					}
					
				}
			}
			else if(destinationID.equals(SharedInstance.getDeviceID()))
			{
				if(messageDomain.equals("Session"))
				{
					if(messageType.equals("Timesheet"))
					{
						String timeSheetXml = AlmezoXml.extractElementFromXml("MessageBody", xmlToParse);
						SharedInstance.setTimesheet(new Timesheet(timeSheetXml));
						
						Message msg = Message.obtain();
						if(!timeSheetXml.equals("<Timesheet/>") && SharedInstance.getTimesheet().getStatus().equals("Pending"))
						{
							msg.what = BackgroundService.MSG_ALERT_MAIN;
							msg.arg1 = HandlerAction.PERFORM_ACTION.intForHandlerAction();
							msg.arg2 = 4;
							threadHandler.sendMessage(msg);
						}
						else
						{
							// Display a message saying they have no pending timesheet...
							if(timeSheetXml.equals("<Timesheet/>"))
								SharedInstance.setTimesheet(null);
							msg.what = HandlerAction.SHOW_ALERT.intForHandlerAction();
							msg.arg1 = R.string.NOTICE;
							if(timeSheetXml.equals("<Timesheet/>"))
								msg.arg2 = R.string.TIMESHEETNOSHEET;
							else
								msg.arg2 = R.string.TIMESHEETNOTPENDING;
							
							Bundle msgBundle = new Bundle();
							msgBundle.putString("title", Almezo.currentActivity.getResources().getString(R.string.NOTICE));
							if(timeSheetXml.equals("<Timesheet/>"))
								msgBundle.putString("message", Almezo.currentActivity.getResources().getString(R.string.TIMESHEETNOSHEET));
							else
								msgBundle.putString("message", Almezo.currentActivity.getResources().getString(R.string.TIMESHEETNOTPENDING));

							msg.setData(msgBundle);
							if(!Almezo.handleServiceConnectorMessage(msg))
							{
								msg = Message.obtain();
								msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
								msg.arg1 = R.string.NOTICE;
								if(timeSheetXml.equals("<Timesheet/>"))
									msg.arg2 = R.string.TIMESHEETNOSHEET;
								else
									msg.arg2 = R.string.TIMESHEETNOTPENDING;
								
								threadHandler.sendMessage(msg);
							}
						}
					}
					else if(messageType.equals("Logon"))
					{
						// Keep a record of the time of this logon
						SharedInstance.setLastLogonTimestamp(new Date());
						String disclaimer = "";
						// Read the stored disclaimer so it can be compared with the incoming <Disclaimer> element
						String dbQuery = "SELECT disclaimer FROM settings";
						Cursor c = Almezo.getDb().rawQuery(dbQuery, null);
						int count = c.getCount();
						String currentDisclaimer = "";		
						// There should only ever be one row in here
						if(count > 0)
						{
							if(c.moveToFirst())
								currentDisclaimer = c.getString(c.getColumnIndex("disclaimer"));
						}
						c.close();
						
						// Read the time worked this week and store it in shared Instance:
						try
						{
							SharedInstance.setMilliSecondsWorkedThisWeek(Long.parseLong(AlmezoXml.extractElementFromXml("SecondsWorkedThisWeek", xmlToParse)) * 1000L);
						}
						catch (Exception e)
						{
							Log.v(tag, "MilliSecondsThisWeek - Error parsing. Check: " + xmlToParse);
						}
						SharedInstance.setServerVersion(AlmezoXml.extractElementFromXml("ServerBuildNumber", xmlToParse));
						disclaimer = AlmezoXml.extractElementFromXml("Disclaimer", xmlToParse);
						Log.v( tag, "Disclaimer received. Is different: " + (currentDisclaimer.equals(disclaimer) ? "NO" : "YES")
								+ " Have agreed: " + (SharedInstance.didAgreeToDisclaimer() ? "YES" : "NO" ));
						if(disclaimer != null && !disclaimer.equals("")
								&& (!SharedInstance.didAgreeToDisclaimer() || !currentDisclaimer.equals(disclaimer)))
						{
							Log.v(tag, "Disclaimer not accepted and/or is different");
							HashMap<String, String> info = new HashMap<String, String>();
							info.put("disclaimer", disclaimer);
							String update = "UPDATE settings SET disclaimer='" + disclaimer.replace("'", "''") + "'";
							ArrayList<String> queryArray = new ArrayList<String>();
							queryArray.add(update);
							DatabaseManager dbm = new DatabaseManager();
							dbm.processTransactions(queryArray);
							// Need to display an alert dialog for any immediate disclaimer (updated or new)
							Message msg = Message.obtain();
							msg.what = BackgroundService.MSG_ALERT_MAIN;
							msg.arg1 = HandlerAction.PERFORM_ACTION.intForHandlerAction();
							msg.arg2 = 1;
							threadHandler.sendMessage(msg);	
							Log.v(tag, "Disclaimer alert sent to MAIN");
						}
						else if(!SharedInstance.isAuthenticated())
						{
							// No new disclaimer to agree to so set isAuthenticated
							SharedInstance.setIsAuthenticated(true);
						}
					}
				}
				else if(messageDomain.equals("System"))
				{
					if(messageType.equals("OnholdReasonTableDownload"))
					{
						Log.v("MessageType", "OnholdReasonTableDownload");
						SharedInstance.parseOnHoldReasonTable(xmlToParse);						
					}
					else if(messageType.equals("GeofenceTableDownload"))
					{
						Log.v("MessageType", "GeofenceTableDownload");
						SharedInstance.parseGeofenceTable(xmlToParse);
						Message msg = Message.obtain();
						msg.what = HandlerAction.SHOW_MESSAGE.intForHandlerAction();
						msg.arg1 = R.string.NOTICE;
						msg.arg2 = R.string.NEWFENCES;
						if(!Almezo.handleServiceConnectorMessage(msg))
						{
							msg = Message.obtain();
							msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
							msg.arg1 = R.string.NOTICE;
							msg.arg2 = R.string.NEWFENCES;
							threadHandler.sendMessage(msg);
						}
						requireGlobalRefresh = true;
					}
					else if(messageType.equals("RuleTableDownload"))
					{
						Log.v("Message Type", "RuleTableDownload: " + xmlToParse);
						SharedInstance.parseRuleTable(xmlToParse);
						Message msg = Message.obtain();
						msg.what = HandlerAction.SHOW_MESSAGE.intForHandlerAction();
						msg.arg1 = R.string.NOTICE;
						msg.arg2 = R.string.NEWRULES;
						if(!Almezo.handleServiceConnectorMessage(msg))
						{
							msg = Message.obtain();
							msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
							msg.arg1 = R.string.NOTICE;
							msg.arg2 = R.string.NEWRULES;
							threadHandler.sendMessage(msg);
						}
						requireGlobalRefresh = true;
					}
					else if(messageType.equals("JobTypeTableDownload"))
					{
						Log.v("Message Type", "JobTypeTableDownload: " + xmlToParse);
						SharedInstance.parseJobTypeTable(xmlToParse);
						Message msg = Message.obtain();
						msg.what = HandlerAction.SHOW_MESSAGE.intForHandlerAction();
						msg.arg1 = R.string.NOTICE;
						msg.arg2 = R.string.NEWTASKS;
						if(!Almezo.handleServiceConnectorMessage(msg))
						{
							msg = Message.obtain();
							msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
							msg.arg1 = R.string.NOTICE;
							msg.arg2 = R.string.NEWTASKS;
							threadHandler.sendMessage(msg);
						}
						requireGlobalRefresh = true;
					}
					else if(messageType.equals("AttributeTypeTableDownload"))
					{
						Log.v("Message Type", "AttributeTypeTableDownload");
						SharedInstance.parseAttributeTable(xmlToParse);
					}
					else if(messageType.equals("ResourceTableDownload"))
					{
						Log.v("Message Type", "ResourceTableDownload");
						if(SharedInstance.isRequestingSearchResource())
						{
							// Broadcast the search result instead of storing it
							Intent i = new Intent();
							i.setAction("com.almezo.app.SEARCH_RESULT");
							i.putExtra("tableData", xmlToParse);							
							serviceContext.sendBroadcast(i);
							SharedInstance.setRequestingSearchResource(false);
						}
						else
						{
							SharedInstance.parseResourceTable(xmlToParse);
						}
					}
					else if(messageType.equals("ResourceGroupTableDownload"))
					{
						Log.v("Message Type", "ResourceGroupTableDownload");
						SharedInstance.parseResourceGroupTable(xmlToParse);
					}
					else if(messageType.equals("ConfigTableDownload"))
					{
						Log.v("Message Type", "ConfigTableDownload");
						SharedInstance.parseConfigTable(xmlToParse);
					}
					else if(messageType.equals("RejectReasonTableDownload"))
					{
						Log.v("Message Type", "RejectReasonTableDownload");
						SharedInstance.parseRejectReasonTable(xmlToParse);
					}
					else if(messageType.equals("LBSControlTableDownload"))
					{
						Log.v("Message Type", "LBSControlTableDownload");
						SharedInstance.parseLBSControlTable(xmlToParse);
						requireGlobalRefresh = true;
					}
					else if(messageType.equals("TeamTableDownload"))
					{
						Log.v("Message Type", "TeamTableDownload");
						SharedInstance.parseTeamTable(xmlToParse);
						
					}
					else if(messageType.equals("MsgQHostTableDownload"))
					{
						Log.v("Message Type", "MsgQHostTableDownload");
					}
					else if(messageType.equals("PopUp"))
					{

						Log.v("Message Type", "PopUp");
						
						String msg = AlmezoXml.extractElementFromXml("Text",xmlToParse);
						String messageID = AlmezoXml.extractElementFromXml("ID",xmlToParse);
						// insert into messageHistory message
						String insertQuery = "INSERT INTO messageHistory (message, timestamp, messageID) VALUES ('"+SharedInstance.encodeString(msg)+"', '"+AlmezoDateTime.generateTimeStamp(false)+"', '"+String.valueOf(messageID).replace("'", "''")+"')";
						ArrayList<String> queryArray = new ArrayList<String>();
						queryArray.add(insertQuery);
						DatabaseManager dbm = new DatabaseManager();
						dbm.processTransactions(queryArray);

						SharedInstance.setIsDisplayingAlert(true);
						Message m = Message.obtain();
						m.what = HandlerAction.SHOW_ALERT.intForHandlerAction();
						Bundle b = new Bundle();
						b.putString("title", serviceContext.getString(R.string.INFORMATION));
						b.putString("message", msg);
						b.putString("messageID", messageID);
						m.setData(b);

						if(!Almezo.handleServiceConnectorMessage(m))
						{
							BackgroundService bs = (BackgroundService) serviceContext;
							m = Message.obtain();
							m.what = BackgroundService.MSG_SHOW_NOTIFICATION;
							m.arg1 = 0;
							m.arg2 = 0;
							Bundle b1 = new Bundle();
							b1.putString("title", serviceContext.getString(R.string.INFORMATION));
							b1.putString("message", msg);
							b1.putString("messageID", messageID);
							b1.putInt("dialog_type", Dialog_Type.POP_UP.getInt());
							m.setData(b1);
							bs.handleThreadMessage(m);								
						}
						
						MessageGenerator.addToMessageQueueWithDestination(MessageGenerator.generatePopupResponseWithResult(messageID, "Received"), SharedInstance.SEND);
						
						// The quoted user name in the pop up identifies the team member whose status must be restored
						if(msg.contains("can not clock-out user"))
						{
							String userID = msg.substring(msg.indexOf("\"") + 1);
							userID = userID.substring(0, userID.indexOf("\""));
							String updateQuery = "UPDATE TeamMemberStatus SET status = 'clockIn' WHERE memberName = '" + userID.replace("'", "''") + "'";
							ArrayList<String> updateArray = new ArrayList<String>();
							updateArray.add(updateQuery);
							DatabaseManager updateDbm = new DatabaseManager();
							updateDbm.processTransactions(updateArray);
						}
						if(msg.contains("can not clock-in user"))
						{
							String userID = msg.substring(msg.indexOf("\"") + 1);
							userID = userID.substring(0, userID.indexOf("\""));
							String updateQuery = "UPDATE TeamMemberStatus SET status = '', timeStamp = '', jobID = '', jobDesc = '', breakID = '' WHERE memberName = '" + userID.replace("'", "''") + "'";
							ArrayList<String> updateArray = new ArrayList<String>();
							updateArray.add(updateQuery);
							DatabaseManager updateDbm = new DatabaseManager();
							updateDbm.processTransactions(updateArray);
						}
					}
					else if(messageType.equals("TimeSync"))
					{
						String sTime = AlmezoXml.extractElementFromXml("ServerTime", xmlToParse);
						String timeSyncId = AlmezoXml.extractElementFromXml("TimeSent", xmlToParse);
						synchronized(SharedInstance.TimeSyncLock)
						{
							if(SharedInstance.timeSyncRequestId.equals(timeSyncId))
							{
								SharedInstance.timeSyncDeviceSysMilliStamp = 0L;
								SharedInstance.timeSyncServerTimeVal = 0L;
								// Only trust the server time if the reply came back within three minutes
								if(new Date().getTime() - SharedInstance.timeSyncRequestMade < 180000L)
								{
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
									try
									{
										Date sDate = format.parse(sTime);
										SharedInstance.timeSyncDeviceSysMilliStamp = SystemClock.elapsedRealtime();
										SharedInstance.timeSyncServerTimeVal = sDate.getTime();
									}
									catch(Exception e)
									{
										
									}
								}
								SharedInstance.timeSyncRequestReceived = new Date().getTime();
								Almezo.validateTime(SharedInstance.timeSyncThenLogon);
							}
						}
					}
					else if(messageType.equals("TrackingSettings"))
					{
						SharedInstance.setTrackingType(GPSTrack.actionForInt(Integer.parseInt(AlmezoXml.extractElementFromXml("WhenToTrack", xmlToParse))));
					}
				}
				else if(messageDomain.equals("Job"))
				{
					if(messageType.equals("NewFieldJob"))
					{
						if(!"EService".equals("EService"))
						{	
							Log.v("Message Type-messagegene", "NewFieldJob-handling: " + xmlToParse);
							String jobID = AlmezoXml.extractElementFromXml("JobID",xmlToParse);
							if(!jobID.equals("FAILED"))
							{
								Job currentJob = SharedInstance.getCurrentJob();
								currentJob.setJobResponseID(jobID);
								
								// Generate the job start request message...
								MessageGenerator.addToMessageQueue(MessageGenerator.generateJobStartRequest(jobID));
								Message m = Message.obtain();	
								m.what = HandlerAction.PERFORM_ACTION.intForHandlerAction();
								m.arg1 = 3;
								Almezo.handleServiceConnectorMessage(m);

								// If the LBS Control record says to send update start messages, ask the GPS thread for a location
								if(SharedInstance.getLBSControl().updateStart())
								{
									HashMap<String, String> lbsTypeDict = new HashMap<String, String>();
									lbsTypeDict.put("LBSType", "LBSUpdateStart");
									m = Message.obtain();
									m.what = BackgroundService.MSG_FIRE_THREAD;
									m.arg1 = ThreadIdentifier.GPSThread.intValue();
									m.arg2 = GPSAction.REQUEST_LOCATION.intValue();
									Bundle b = new Bundle();
									b.putString("LBSType", "LBSUpdateStart");
									m.setData(b);
									Log.v("ResponseHandler", "Firing LBSUpdateStart request to GPS and bundle is " + (m.obj != null ? "PRESENT" : "NOT PRESENT"));
									threadHandler.sendMessage(m);
									
								}
								else
									Log.v("ResponseHandler", "System does not send update start messages.");
								
							
							}
						}
							
					}			
					else if(messageType.equals("NewJob"))
					{
						SharedInstance.parseNewJobTable(xmlToParse);
					}
					else if(messageType.equals("JobRecall"))
					{
						// Send the recall response and refresh the job table
						MessageGenerator.addToMessageQueue(MessageGenerator.generateJobRecallResponse(AlmezoXml.extractElementFromXml("JobID",xmlToParse)));							
						Almezo.mainRefreshJobTable();
					}
				}
			}
			messageSuccess(_messageObject);			
		}			
	}
	
	private void resetMessage()
	{
		Message m = threadHandler.obtainMessage();
		m.obj = "RESET_MESSAGE";		
		threadHandler.sendMessage(m);
	}

}
