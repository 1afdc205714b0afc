/*
 * Parses the reject reason download into RejectReason objects and stores them. The parse works
 * like the other table parsers: one object per RejectReason start tag, fields set from the latest
 * encoded text at end tags. Unlike the others, the rows are written directly through
 * DatabaseAssistant, one insert per reason, and only the version update goes through the shared
 * transaction queue.
 */
package com.almezo.util.TableObjects;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.objects.RejectReason;
import com.almezo.util.SharedInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RejectReasonTableObject {
	
	public String version;
	public ArrayList<RejectReason> rejectReasons = new ArrayList<RejectReason>();
	
	//temp pointers
	public RejectReason curObject;
	
	public RejectReasonTableObject() {}
	
	/**
	 * Parser and IO errors print the stack trace and return before any database call.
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
					if(tagName.equals("RejectReason")) {
						curObject = new RejectReason();
					}
				} else if (eventType == XmlPullParser.TEXT) {
					text = SharedInstance.encodeString(xpp.getText());
				}
				else if (eventType == XmlPullParser.END_TAG) {
					String tagName = xpp.getName();
					if(tagName.equals("Version"))
						version = text;
					else if(tagName.equals("RejectReason"))
						rejectReasons.add(curObject);
					// An ID or Description outside a RejectReason element, before any start tag,
					// throws a NullPointerException because curObject is still null.
					if(tagName.equals("ID"))
						curObject.setReasonID(text);
					else if(tagName.equals("Description"))
						curObject.setDescription(text);
					else if(tagName.equals("OrderIndex"))
						curObject.setOrderIndex(SharedInstance.checkIntValue(text));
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
		
		//now write to database
		DatabaseAssistant da = new DatabaseAssistant();
		// The removal runs before any insert, so it cannot remove the new rows.
		da.deleteRow("RejectReasonTable", null);
		for(RejectReason child : rejectReasons) {
			// The value returned by insertNewRow becomes each object's internal ID, so the objects
			// in rejectReasons carry their stored IDs after this loop.
			child.setInternalID(da.insertNewRow("RejectReasonTable", child.createContentValues()));
		}
		ArrayList<String> toProcess = new ArrayList<String>();
		// If no Version tag was seen, concatenation writes the text null as the version.
		toProcess.add("UPDATE tableVersions SET RejectReasonTable = '" + version + "'");
		SharedInstance.queueTransactions(toProcess);
		DatabaseManager dbm = new DatabaseManager();
		dbm.processTransactions(SharedInstance.getTransactionQueue());
		SharedInstance.resetTransactionQueue();
	}
}
