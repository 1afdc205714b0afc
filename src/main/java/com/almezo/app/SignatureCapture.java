/*
 * Receives a drawn signature bitmap, records it as an attachment for the current job, and returns
 * a result to the activity that started it. receiveSignature either finishes with a cancel status
 * or calls submitSignature and then passes minValue and maxValue back. submitSignature works out
 * the numbering from JobAttributesTable and AttributeValueTable, builds the attachment names and
 * IDs, and hands the bitmap to SignatureFragment. It then stores the incremented counters in one
 * batch. submitSignatureOLD compresses, encodes, splits and queues the image itself, and then asks
 * the background service's GPS thread for a location.
 */
package com.almezo.app;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;

import com.almezo.app.db.DatabaseManager;
import com.almezo.app.fragments.SignatureFragment;
import com.almezo.app.objects.Job;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.interfaces.SignatureReceiver;
import com.almezo.objects.UserContext;
import com.almezo.util.AlmezoMD5;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.services.BackgroundService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class SignatureCapture extends ActionBarActivity implements SignatureReceiver
{
	
	Intent intent;
	
	/**
	 * Per-job signature number; each submit call recomputes it before use.
	 */
	private int signatureNum;
	
	/**
	 * Extras the activity was started with, or null when none were passed; submitSignature checks
	 * its "from" entry.
	 */
	private Bundle intentBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signaturecapture);
		intentBundle = getIntent().getExtras();
	}

	@Override
	public void receiveSignature(Bitmap signature, Bundle additionalInfo) 
	{
		// A null bitmap finishes the activity only when additionalInfo carries status "cancel";
		// otherwise the call does nothing and the screen stays open.
		if(signature == null){
			if(additionalInfo != null && additionalInfo.getString("status").equals("cancel")){
				Bundle b = new Bundle();
				b.putString("status", "cancel");
				Intent intent = new Intent();
				intent.putExtras(b);
				// Cancel is still reported as RESULT_OK, so the caller must read the "status"
				// extra to tell it apart from a saved signature.
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		
		if(signature != null)
		{	
			// The signature is recorded before the result is set and the activity closes;
			// additionalInfo must be non-null here for the extras below.
			submitSignature(signature);
			
			Intent intent = new Intent();
			intent.putExtra("minValue", additionalInfo.getString("minValue"));
			intent.putExtra("maxValue", additionalInfo.getString("maxValue"));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Numbering example: job J42 whose stored signature value is 2 gives signatureNum 3 and the
	 * description Signature3.jpg. A global signature count of 5 and a photo count of 3 give
	 * tSigNum 6 and totalAttachmentNum 9. With device ID D7 the file name is 9_J42D7 and the
	 * trigger ID is D7,J42,9_J42D7.
	 */
	private void submitSignature(Bitmap signature)
	{
		String triggerID;
		
		if(signature != null)
		{
			String jobID;
			
			Job j = SharedInstance.getCurrentJob();
			
			jobID = j.getAttributeKey();
			
			// Starts at 1 when the job has no signature row yet; otherwise it is the stored value
			// plus one.
			signatureNum = 1;
			String sql = "SELECT * FROM JobAttributesTable WHERE attributeID == 'signature' AND jobID == ?";

			Cursor sc = Almezo.getDb().rawQuery(sql, new String[]{String.valueOf(jobID)});
			
			if(sc.getCount() > 0)
			{
				sc.moveToFirst();
				// Only the first row is read, and only this job's signature row is selected, so
				// the number matches the row that is updated below. A non-numeric value
				// throws NumberFormatException.
				signatureNum = Integer.parseInt(sc.getString(sc.getColumnIndex("attributeValue")));
				signatureNum++;
			}
			
			// Device-wide signature and photo counters from AttributeValueTable; their sum, once
			// this signature is counted, prefixes the file name.
			int tSigNum = 0;
			int tPhNum = 0;
			
			sql = "SELECT * FROM AttributeValueTable WHERE typeID == 'signature'";
			
			sc = Almezo.getDb().rawQuery(sql, null);
			
			if(sc.getCount() > 0)
			{
				sc.moveToFirst();
				tSigNum = tSigNum + Integer.parseInt(sc.getString(sc.getColumnIndex("typeValue")));
			}
			
			sql = "SELECT * FROM AttributeValueTable WHERE typeID == 'photo'";
			
			sc = Almezo.getDb().rawQuery(sql, null);
			
			if(sc.getCount() > 0)
			{
				sc.moveToFirst();
				tPhNum = tPhNum + Integer.parseInt(sc.getString(sc.getColumnIndex("typeValue")));
			}
			
			// Counts the new signature before the total is formed and before tSigNum is written
			// back.
			tSigNum++;
			
			int totalAttachmentNum = tSigNum + tPhNum;
			
			sc.close();
			
			String fileName = Integer.toString(totalAttachmentNum) + "_" + jobID;
			String descrip = "Signature"+signatureNum+".jpg";
			String deviceID = SharedInstance.getDeviceID();
			
			// The device ID is appended straight after the job ID, so the file name reads
			// total_jobID followed by the device ID with no separator.
			fileName += deviceID;
			triggerID = "";
			triggerID += deviceID;
			triggerID += ","+jobID;
			triggerID += ","+fileName;
			
			String identifier = fileName;
			
			String attachToID = deviceID + "," + jobID;
			// Unless the launch extras set "from" to "job", the signature is attached to the
			// device-and-job pair as an external reference. Otherwise it is attached to the job
			// itself with a fixed per-job identifier.
			String attachToType = "EXT_REF";
			
			if(intentBundle != null && intentBundle.getString("from") != null && intentBundle.getString("from").equals("job"))
			{
				attachToType = "Job";
				identifier = "SignatureForJob"+jobID;
				attachToID = jobID;
			}
			
			Bundle sigBundle = new Bundle();
			sigBundle.putString("jobID", jobID);
			sigBundle.putString("attachToId", attachToID);
			sigBundle.putString("attachToType", attachToType);
			sigBundle.putString("descrip", descrip);
			sigBundle.putString("fileName", fileName);
			sigBundle.putString("identifier", identifier);
			sigBundle.putString("triggerID", triggerID);
			
			UserContext uc = new UserContext();
			
			SignatureFragment.submitSignature(signature, sigBundle, uc);
			
		    // Counters are written only after the hand-off, and both updates go to
		    // processTransactions together, so the next capture reads these values and adds one
		    // again.
		    String query = "UPDATE AttributeValueTable SET typeValue = '"+tSigNum+"' WHERE typeID == 'signature'";
		    ArrayList<String> queryArray = new ArrayList<String>();
		    queryArray.add(query);
		    // quotes in the job ID are doubled so they stay inside the SQL literal
		    query = "UPDATE JobAttributesTable SET attributeValue = '"+signatureNum+"' WHERE jobID == '"+String.valueOf(jobID).replace("'", "''")+"' AND attributeID == 'signature'";
		    queryArray.add(query);
		    DatabaseManager dbm = new DatabaseManager();
		    dbm.processTransactions(queryArray);
		}
				
	}

	/**
	 * Compresses, encodes and queues the image itself instead of handing it to SignatureFragment,
	 * then requests a location fix and updates the counters.
	 */
	private void submitSignatureOLD(Bitmap signature)
	{
		if(signature != null)
		{	
			Job j = SharedInstance.getCurrentJob();
			
			String jobID = j.getAttributeKey();
			
			signatureNum = 1;
			String sql = "SELECT * FROM JobAttributesTable WHERE attributeID == 'signature'";

			Cursor sc = Almezo.getDb().rawQuery(sql, null);
			
			if(sc.getCount() > 0)
			{
				sc.moveToFirst();
				signatureNum = Integer.parseInt(sc.getString(sc.getColumnIndex("attributeValue")));
				signatureNum++;
			}
			
			int tSigNum = 0;
			int tPhNum = 0;
			
			sql = "SELECT * FROM AttributeValueTable WHERE typeID == 'signature'";
			
			sc = Almezo.getDb().rawQuery(sql, null);
			
			if(sc.getCount() > 0)
			{
				sc.moveToFirst();
				tSigNum = tSigNum + Integer.parseInt(sc.getString(sc.getColumnIndex("typeValue")));
			}
			
			sql = "SELECT * FROM AttributeValueTable WHERE typeID == 'photo'";
			
			sc = Almezo.getDb().rawQuery(sql, null);
			
			if(sc.getCount() > 0)
			{
				sc.moveToFirst();
				tPhNum = tPhNum + Integer.parseInt(sc.getString(sc.getColumnIndex("typeValue")));
			}
			
			tSigNum++;
			
			int totalAttachmentNum = tSigNum + tPhNum;
			
			sc.close();
			
			// A configured maximum of 2000 or less makes this zero or below, which skips sending
			// and the counter update; only the final system action still fires.
			int maxMsgSize = SharedInstance.getConfig().getMaxMsgSize() - 2000;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compressed as JPEG at quality 50; the MD5 below is taken over these compressed
			// bytes, upper-cased, and stays empty if hashing throws.
			signature.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			byte[] b = baos.toByteArray();
			String md5 = "";
			
			try {
				md5 = AlmezoMD5.MD5FromBytes(b);
				md5 = md5.toUpperCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			String msgNumber = "0";
			String totalNumber = "1";
			String fileName = Integer.toString(totalAttachmentNum) + "_" + jobID;
			// NO_WRAP keeps the Base64 text on one line, so the chunk boundaries below count only
			// data characters.
			String fileData = Base64.encodeToString(b, Base64.NO_WRAP);
			String fileSize = b.length+"";
			String segmentSize = b.length+"";
			String segmentOffset = "0";
			String descrip = "Signature"+signatureNum+".jpg";
			
			HashMap<String, String> msgContents = new HashMap<String, String>();
			
			if(maxMsgSize > 0)
			{
				if(fileData.length() > maxMsgSize)
				{
					String imgData = "";
					imgData += fileData;
					int counter = fileData.length();
					
					int index = 0;
					
					String snippet;
					
					ArrayList<String> keeper = new ArrayList<String>();
					
					// Chunking example: 2500 characters with maxMsgSize 1000 take chunks [0,1000)
					// and [1000,2000) in the loop, leaving counter 500 and index 2000. The final
					// substring then takes [2000,2500), giving three segments.
					while(counter > maxMsgSize){
						snippet = fileData.substring(index, index + maxMsgSize);
						counter = fileData.length() - (index + maxMsgSize);
						index = index + maxMsgSize;
						keeper.add(snippet);
					}
					
					snippet = fileData.substring(index, index + counter);
					keeper.add(snippet);
					
					int msgCounter = 0;
					int rollingOffset = 0;
					
					for(String key : keeper){
						msgContents.put("jobID", jobID);
						msgContents.put("fileSize", fileSize);
						msgContents.put("description", descrip);
						msgContents.put("msgNumber", msgCounter+"");
						msgContents.put("totalNumber", keeper.size()+"");
						msgContents.put("segmentOffset", rollingOffset+"");
						// Segment size and offset are in decoded bytes, not Base64 characters;
						// rollingOffset sums the earlier segments' decoded lengths, so each
						// message states where its bytes start in the JPEG.
						msgContents.put("segmentSize", Base64.decode(key, Base64.NO_PADDING | Base64.NO_WRAP).length+"");
						msgContents.put("fileData", key);
						msgContents.put("fileName", fileName);
						// Only the last chunk, msgNumber totalNumber-1, is marked lastSegment
						// true.
						if(msgCounter == (keeper.size()-1)){
							msgContents.put("lastSegment", "true");
						}else{
							msgContents.put("lastSegment", "false");
						}
						msgContents.put("MD5", md5);
						msgContents.put("attachmentType", "Signature");
						msgCounter++;
						rollingOffset += Base64.decode(key, Base64.NO_PADDING | Base64.NO_WRAP).length;
						
						MessageGenerator.addToMessageQueue(MessageGenerator.generateAttachmentRequestWithFileData(msgContents, true));
						// The map is reused, so it is emptied after each message is queued.
						msgContents.clear();
					}
				}
				else
				{
					msgContents.put("jobID", jobID);
					msgContents.put("fileSize", fileSize);
					msgContents.put("description", descrip);
					msgContents.put("msgNumber", msgNumber);
					msgContents.put("totalNumber", totalNumber);
					msgContents.put("segmentOffset", segmentOffset);
					msgContents.put("segmentSize", segmentSize);
					msgContents.put("fileData", fileData);
					msgContents.put("fileName", fileName);
					msgContents.put("lastSegment", "true");
					msgContents.put("MD5", md5);
					msgContents.put("attachmentType", "Signature");
					
					MessageGenerator.addToMessageQueue(MessageGenerator.generateAttachmentRequestWithFileData(msgContents, false));
				}
				
				// After queuing, the background service's GPS thread is asked for a location. The
				// request carries LBSType LBSUpdateAttachment and a trigger ID of
				// deviceID,jobID,fileName+deviceID, the same shape submitSignature builds.
				Message msg = Message.obtain();
				msg.what = BackgroundService.MSG_FIRE_THREAD;
				msg.arg1 = ThreadIdentifier.GPSThread.intValue();
				msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
				
				Bundle bun = new Bundle();
				bun.putString("LBSType", "LBSUpdateAttachment");
				String deviceID = SharedInstance.getDeviceID();
				
				String triggerID = "";
				triggerID += deviceID;
				triggerID += ","+jobID;
				triggerID += ","+fileName+deviceID;
				
				bun.putString("TriggerID", triggerID);
				msg.setData(bun);
				Almezo.serviceConnect.sendMessage(msg);
				
			    String query = "UPDATE AttributeValueTable SET typeValue = '"+tSigNum+"' WHERE typeID == 'signature'";
			    ArrayList<String> queryArray = new ArrayList<String>();
			    queryArray.add(query);
			    // quotes in the job ID are doubled so they stay inside the SQL literal
			    query = "UPDATE JobAttributesTable SET attributeValue = '"+signatureNum+"' WHERE jobID == '"+String.valueOf(jobID).replace("'", "''")+"' AND attributeID == 'signature'";
			    queryArray.add(query);
			    DatabaseManager dbm = new DatabaseManager();
			    dbm.processTransactions(queryArray);
			}
			
			// Runs even when maxMsgSize is zero or below and nothing was sent.
			Almezo.systemActionPerformed("SignatureCaptured");
		}
	}
}
