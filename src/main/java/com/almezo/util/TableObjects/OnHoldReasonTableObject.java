/*
 * Parses the on-hold reason download into OnHoldReasonObject entries and replaces
 * OnHoldReasonTable with them. One pull-parser pass creates an object at each OnholdReason start
 * tag and keeps the latest encoded text. On end tags it fills ID, Description or OrderIndex, or
 * adds the finished object. The table is then cleared, its version recorded and each reason
 * inserted in one queued batch.
 */
package com.almezo.util.TableObjects;

import com.almezo.app.db.DatabaseManager;
import com.almezo.util.Log;
import com.almezo.util.SharedInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OnHoldReasonTableObject {
	
	public String version;
	public ArrayList<OnHoldReasonObject> onHoldReasons = new ArrayList<OnHoldReasonObject>();
	
	//temp pointers
	public OnHoldReasonObject curObject;
	
	public OnHoldReasonTableObject() {}
	
	/**
	 * Parser and IO errors print the stack trace and return before any statement is built, so the
	 * table is left as it was.
	 */
	public void parseXML(String xml) {
		try {
			String text = "";
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			StringReader sr = new StringReader(xml);
			xpp.setInput(sr);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					String tagName = xpp.getName();
					if(tagName.equals("OnholdReason")) {
						curObject = new OnHoldReasonObject();
					}
				} else if (eventType == XmlPullParser.TEXT) {
					text = SharedInstance.encodeString(xpp.getText());
				}
				else if (eventType == XmlPullParser.END_TAG) {
					String tagName = xpp.getName();
					if(tagName.equals("Version"))
						version = text;
					else if(tagName.equals("OnholdReason"))
						onHoldReasons.add(curObject);
					// These tags are written to curObject, so an ID before any OnholdReason start
					// tag throws a NullPointerException that is not caught here.
					if(tagName.equals("ID"))
						curObject.reasonID = text;
					else if(tagName.equals("Description"))
						curObject.description = text;
					else if(tagName.equals("OrderIndex"))
						curObject.orderIndex = SharedInstance.checkIntValue(text);
					// Resetting the text stops a child's value from reaching its parent's end tag.
					text = "";
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		ArrayList<String> toProcess = new ArrayList<String>();
		// The delete is queued before the inserts so the table ends up with only this download's
		// reasons.
		toProcess.add("DELETE FROM OnHoldReasonTable");
		toProcess.add("UPDATE tableVersions SET OnHoldReasonTable = '" + version + "'");
        // Logs the version and the whole raw XML.
        Log.v("OnholdReasonTableDownload received", "version is: "+version+" data:"+xml);
		for (OnHoldReasonObject child : onHoldReasons) {
			String sql = "INSERT INTO OnHoldReasonTable (reasonID, description, orderIndex) VALUES "
						+ "('" + child.reasonID + "', '" + child.description + "', " + child.orderIndex + ")";
			toProcess.add(sql);
		}
		SharedInstance.queueTransactions(toProcess);
		DatabaseManager dbm = new DatabaseManager();
		dbm.processTransactions(SharedInstance.getTransactionQueue());
		SharedInstance.resetTransactionQueue();
	}
}
