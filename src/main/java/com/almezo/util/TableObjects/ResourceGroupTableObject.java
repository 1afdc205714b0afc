/*
 * Parses the resource group download into ResourceGroup objects and stores them. One pull-parser
 * pass creates an object per ResourceGroup start tag and, at each end tag, encodes the held text
 * before using it for Version, ID or Description. After parsing, the table is cleared and the
 * version update runs through the shared queue. The groups are then inserted one by one through
 * DatabaseAssistant, except any whose description contains "::CannedNotes", whose ID is kept in
 * SharedInstance instead.
 */
package com.almezo.util.TableObjects;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.objects.ResourceGroup;
import com.almezo.util.SharedInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResourceGroupTableObject {

    ResourceGroup curObject;
    String version;
    ArrayList<ResourceGroup> resourceGroups = new ArrayList<ResourceGroup>();
    String currentElementValue = "";

    public ResourceGroupTableObject() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the list itself, so callers see the groups that parseXml adds.
     */
    public ArrayList<ResourceGroup> getResourceGroups() {
        return resourceGroups;
    }

    /**
     * parseXml appends to whatever list was set here.
     */
    public void setResourceGroups(ArrayList<ResourceGroup> resourceGroups) {
        this.resourceGroups = resourceGroups;
    }

    public String getCurrentElementValue() {
        return currentElementValue;
    }

    public void setCurrentElementValue(String currentElementValue) {
        this.currentElementValue = currentElementValue;
    }

    /**
     * Any exception during parsing, including runtime errors, prints the stack trace and returns
     * before the table is touched.
     */
    public void parseXml(String xml) {


        try {
            String text = "";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            StringReader sr = new StringReader(xml);
            xpp.setInput(sr);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equals("ResourceGroup")) {
                        curObject = new ResourceGroup();
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // The raw text is kept here and encoded only at the next end tag.
                    text = xpp.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = xpp.getName();
                    if (text.equals(null)) {
                        text = "";
                    }
                    // Encoding runs at every end tag, including container tags, on whatever text
                    // is currently held.
                    text = SharedInstance.encodeString(text);
                    if (tagName.equals("Version"))
                        setVersion(text);
                    else if (tagName.equals("ResourceGroup"))
                        resourceGroups.add(curObject);
                    if (tagName.equals("ID"))
                        curObject.setResourceID(text);
                    else if (tagName.equals("Description"))
                        curObject.setDescription(text);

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
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The removal and the version update both run before the inserts below, and the inserts
        // are not part of the queued batch.
        DatabaseAssistant da = new DatabaseAssistant();
        da.deleteRow("ResourceGroupTable", null);

        ArrayList<String> toProcess = new ArrayList<String>();
        toProcess.add("UPDATE tableVersions SET ResourceGroupTable = '" + version + "'");
        SharedInstance.queueTransactions(toProcess);
        DatabaseManager dbm = new DatabaseManager();
        dbm.processTransactions(SharedInstance.getTransactionQueue());
        SharedInstance.resetTransactionQueue();

        // A description such as "Site::CannedNotes" matches anywhere in the text. If several
        // groups match, the last one's ID is the one kept.
        for (ResourceGroup child : resourceGroups) {
            // the canned notes group is remembered rather than stored
            if (child.getDescription().contains("::CannedNotes")) {
                SharedInstance.setCannedNotesResourceID(child.getResourceID());
                continue;
            }

            // Each remaining group is inserted directly, in the order parsed.
            da.insertNewRow("ResourceGroupTable", child.createContentValues());
        }

    }
}
