package com.almezo.util.TableObjects;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.objects.CannedNote;
import com.almezo.app.objects.Resource;
import com.almezo.util.SharedInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a resource table download, records its version and writes each resource to either
 * CannedNotes or ResourceTable.
 */
public class ResourceTableObject {
	Resource curObject;
	String version;
	ArrayList<Resource> resources = new ArrayList<Resource>();
	String currentElementValue="";
	Boolean save = false;
	Boolean overwrite = false;
public ResourceTableObject(){
	
}
public String getVersion() {
	return version;
}
public void setVersion(String version) {
	this.version = version;
}
public ArrayList<Resource> getResources() {
	return resources;
}
public void setResources(ArrayList<Resource> resources) {
	this.resources = resources;
}
public String getCurrentElementValue() {
	return currentElementValue;
}
public void setCurrentElementValue(String currentElementValue) {
	this.currentElementValue = currentElementValue;
}
/**
 * Any exception while parsing returns before the database is touched, so a malformed document
 * leaves the stored tables as they were.
 */
public void parseXml(String xml){
	try
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		
		StringReader sr = new StringReader(xml);

		xpp.setInput(sr);

		int eventType = xpp.getEventType();
		String text="";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {

				// Child elements write to whichever object the most recent Resource start tag
				// created.
				if (xpp.getName().equals("Resource"))
				{
					// Start of a resource. Create a new data object.
					curObject = new Resource();
				}
			} else if (eventType == XmlPullParser.TEXT){
				// Holds the latest text event; it is cleared at every end tag so an empty element
				// reads as "" rather than the previous element's value.
				text = xpp.getText();
			} else if (eventType == XmlPullParser.END_TAG)
			{

				String tagName = xpp.getName();
				if (text.equals(null)) text = "";
				text = SharedInstance.encodeString(text);
				if (tagName.equals("Version"))
				{
					setVersion(text);
				}

				else if (tagName.equals("Resource"))
				{
					// End of the resource. Add the data object to the list of resources
					resources.add(curObject);
				}
				else if (tagName.equals("ID"))
				{
					// Resource ID. Add the value to the current object.
					curObject.setResourceID(text);
				}
				else if (tagName.equals("Description"))
				{
					// We encountered the description of a resource.
					curObject.setDescription(text);
				}
				else if (tagName.equals("OrderIndex"))
				{
					// Order index of the resource.
					curObject.setOrderIndex(SharedInstance.checkIntValue(text));
				}
				else if (tagName.equals("ResourceGroupID"))
				{
					// Resource group assignment
					curObject.setGroupID(text);
				}
				else if (tagName.equals("ChargeoutRate"))
				{
					// Resource charge-out rate.
					curObject.setChargeOutRate(SharedInstance.checkFloatValue(text));
				}
				else if (tagName.equals("TaxRate"))
				{
					// Tax rate of the resource.
					curObject.setTaxRate(SharedInstance.checkFloatValue(text));
				}
				else if (tagName.equals("Overwrite"))
				{
					// Flag to then delete any previous data in this table.
					overwrite=SharedInstance.checkBoolValue(text);
				}
				else if (tagName.equals("Save")){
					// Flag to then write new data to the table.
					save= SharedInstance.checkBoolValue(text);
				}
				// Clear the string
				text="";
			}
			eventType = xpp.next();
		}
	}
	catch (XmlPullParserException e)
	{
		e.printStackTrace();
		return;
	}
	catch (IOException e)
	{
		e.printStackTrace();
		return;
	} catch (Exception e){
        e.printStackTrace();
        return;
    }

	DatabaseAssistant da = new DatabaseAssistant();

	// Existing rows are cleared only when both Save and Overwrite are true; Overwrite on its own
	// deletes nothing.
	if(save && overwrite){
		da.deleteRow("ResourceTable", null);
	}

	ArrayList<String> toProcess= new ArrayList<String>();
	// Update the stored version of this table
	toProcess.add("UPDATE tableVersions SET ResourceTable = '" + version + "'");
	SharedInstance.queueTransactions(toProcess);
	DatabaseManager dbm = new DatabaseManager();
	dbm.processTransactions(SharedInstance.getTransactionQueue());
	SharedInstance.resetTransactionQueue();

	// Canned notes are inserted whatever the Save flag says; all other resources are inserted only
	// when Save is true.
	for(Resource child: resources){
	    if(child.getGroupID().equals(SharedInstance.getCannedNotesResourceID()) || child.getResourceID().contains("System::CannedNotes")){
	        da.insertNewRow("CannedNotes", new CannedNote(child).createContentValues());
        } else {
            if(save){
                da.insertNewRow("ResourceTable", child.createContentValues());
            }
        }
	}
}
}
