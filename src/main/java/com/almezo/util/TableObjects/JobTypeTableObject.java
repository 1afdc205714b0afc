/*
 * Parses a job-type download in XML into lists of JTL objects and job types, each of which can
 * carry geofences with points and rules, and then replaces the matching local tables with that
 * content. A single pull-parser pass builds the object tree. Start tags create the current
 * temporary object and copy the enclosing object's ID into it. Text events hold the latest encoded
 * text, and end tags copy that text into fields or attach a finished object to its parent. After a
 * successful parse, one ordered list of SQL statements clears ten tables, records the version,
 * inserts every parsed row and runs as a queued batch.
 */
package com.almezo.util.TableObjects;

import com.almezo.app.db.DatabaseManager;
import com.almezo.app.objects.GeofencePoint;
import com.almezo.app.objects.GeofenceRule;
import com.almezo.util.SharedInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds parse state as fields, so a single parseXML call on an instance depends on the flags and
 * temporary pointers set by earlier events in the same document.
 */
public class JobTypeTableObject {

    /**
     * Takes the text of the Version end tag and is written into tableVersions; it stays null if
     * the document has no Version element.
     */
    private String version;
    /**
     * Filled at each JTL end tag and read when the insert statements are built.
     */
    private ArrayList<JTLObject> jtls = new ArrayList<JTLObject>();
    /**
     * Filled at each JobType end tag and read when the insert statements are built.
     */
    private ArrayList<JobTypeObject> jobs = new ArrayList<JobTypeObject>();
    /**
     * True only between the JTLEs start and end tags; while it is set, ID and IsList end tags go
     * to the current JTLE instead of the JTL.
     */
    private boolean processingJTLEs = false;
    /**
     * Set at the JobTypes start tag and never cleared in parseXML, so all JTL content must come
     * before the JobTypes section: afterwards, every Geofence, ID and Description is routed to job
     * types.
     */
    private boolean processingJobTypes = false;
    /**
     * True only inside a Rules element; OID end tags create geofence rules only while it is set.
     */
    private boolean processingRules = false;

    //temp pointers...
    JTLObject jtlObject;
    /**
     * Each of these temporary objects is replaced at its own start tag, and child tags read the
     * enclosing one's ID. A JTLE, Geofence, Point or Attribute that appears before its parent
     * leaves that parent pointer null, and the resulting NullPointerException is not caught by
     * parseXML.
     */
    JTLEObject jtleObject;
    JobTypeObject jobObject;
    GeofenceObject geoObject;
    GeofencePoint pointObject;
    GeofenceRule ruleObject;
    JobTypeAttributeObject attributeObject;

    /**
     * Returns nothing; its effect is the table replacement. An XmlPullParserException or
     * IOException prints the stack trace and returns before any SQL is built, so the stored tables
     * are left as they were.
     */
    public void parseXML(String xml) {

        // Statements are appended in execution order: every delete and the version update come
        // first, then the inserts, so the new rows land in emptied tables.
        ArrayList<String> toProcess = new ArrayList<String>();
        try {
            String text = "";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName gives the local tag name without a prefix,
            // which is what the string comparisons below expect.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            StringReader sr = new StringReader(xml);
            xpp.setInput(sr);
            // The parser starts at START_DOCUMENT, and the loop advances by calling next() at the
            // end of each pass until END_DOCUMENT.
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();

                    if (tagName.equals("JTLEs")) {
                        processingJTLEs = true;
                    } else if (tagName.equals("JobTypes")) {
                        processingJobTypes = true;
                    }
                    if (tagName.equals("JTL")) {
                        jtlObject = new JTLObject();
                    } else if (tagName.equals("JTLE")) {
                        jtleObject = new JTLEObject();
                        // The JTLE inherits the JTL ID known at this moment, so a JTL's ID element
                        // must come before its JTLEs for the link to be correct.
                        jtleObject.jtlID = jtlObject.jtlID;
                    } else if (tagName.equals("JobType")) {
                        jobObject = new JobTypeObject();
                    } else if (tagName.equals("Geofence")) {
                        // The geofence's oID is its owner's ID, either the current JTL or the
                        // current job type depending on the section flag. Points and rules are
                        // keyed by that owner ID.
                        geoObject = new GeofenceObject();
                        if (!processingJobTypes)
                            geoObject.oID = jtlObject.jtlID;
                        else
                            geoObject.oID = jobObject.jobID;

                        if (!processingJobTypes) {
                        }
                    } else if (tagName.equals("Point")) {
                        pointObject = new GeofencePoint();
                        // The point is keyed by the geofence's oID, which is the owning JTL or job
                        // type ID.
                        pointObject.setGeoID(geoObject.oID);
                    } else if (tagName.equals("Rules")) {
                        processingRules = true;
                        ruleObject = new GeofenceRule();
                        ruleObject.setGeoID(geoObject.oID);
                    } else if (tagName.equals("Attribute")) {
                        attributeObject = new JobTypeAttributeObject();
                        // The attribute takes the current job's ID, so the JobType's ID element
                        // must come before its attributes.
                        attributeObject.jobID = jobObject.jobID;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Holds only the most recent TEXT event; end tags read it and then reset it.
                    text = SharedInstance.encodeString(xpp.getText());
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = xpp.getName();
                    // The JTLEs and Version checks form their own chain, separate from the object
                    // chain below, so one end tag can match in both chains.
                    if (tagName.equals("JTLEs")) {
                        processingJTLEs = false;
                    } else if (tagName.equals("Version")) {
                        version = text;
                    }
                    if (tagName.equals("JTLE")) {
                        // A JTLE is attached to whichever JTL is current when its end tag arrives.
                        jtlObject.jtles.add(jtleObject);
                    } else if (tagName.equals("JTL")) {
                        jtls.add(jtlObject);
                    } else if (tagName.equals("Geofence")) {
                        // A finished geofence goes to the JTL before the JobTypes section and to
                        // the current job type after it.
                        if (!processingJobTypes)
                            jtlObject.geofences.add(geoObject);
                        else
                            jobObject.geofences.add(geoObject);
                    } else if (tagName.equals("Attribute")) {
                        jobObject.attributes.add(attributeObject);
                    } else if (tagName.equals("JobType")) {
                        jobs.add(jobObject);
                    } else if (tagName.equals("Rules")) {
                        processingRules = false;
                    }
                    // Geofence and point fields are handled whatever the section flags are,
                    // because geofences appear under both JTLs and job types.
                    if (tagName.equals("Type"))
                        geoObject.type = text;
                    else if (tagName.equals("RadiusMetres")) {

                        // An empty or null radius is stored as 0 directly instead of being passed
                        // to checkFloatValue.
                        if (text == null || text.equals("")) {
                            geoObject.radiusMetres = (float) 0;
                        } else
                            geoObject.radiusMetres = SharedInstance.checkFloatValue(text);
                    } else if (tagName.equals("Lat"))
                        pointObject.setLatitude(SharedInstance.checkGeoValue(text));
                    else if (tagName.equals("Long"))
                        pointObject.setLongitude(SharedInstance.checkGeoValue(text));
                    else if (tagName.equals("OID")) {
                        // Each OID inside Rules gets a fresh rule object, so a Rules element with
                        // three OID children adds three rules to the current geofence. The rule
                        // made at the Rules start tag is replaced here.
                        if (processingRules) {
                            ruleObject = new GeofenceRule();
                            ruleObject.setGeoID(geoObject.oID);
                            ruleObject.setoID(text);
                            geoObject.rules.add(ruleObject);
                        }
                    } else if (tagName.equals("Point")) {
                        // A point is added at its end tag, after its Lat and Long have been set.
                        geoObject.points.add(pointObject);
                    }
                    // The flags pick the target for shared tag names. Neither flag means the JTL,
                    // only processingJTLEs means the JTLE, and only processingJobTypes means the
                    // job type. If both are set, this chain matches nothing and those tags are
                    // dropped.
                    if (!processingJTLEs && !processingJobTypes) {
                        if (tagName.equals("ID"))
                            jtlObject.jtlID = text;
                        else if (tagName.equals("Description"))
                            jtlObject.description = text;
                        else if (tagName.equals("StartDateTime"))
                            jtlObject.startDateTime = text;
                        else if (tagName.equals("EndDateTime"))
                            jtlObject.endDateTime = text;
                    } else if (processingJTLEs && !processingJobTypes) {
                        if (tagName.equals("ID"))
                            jtleObject.jtleID = text;
                        else if (tagName.equals("IsList")) {
                            // Any value other than exactly "false" counts as true. For example,
                            // "0", "" and "true" all set isList to true.
                            if (!text.equals("false"))
                                jtleObject.isList = true;
                            else
                                jtleObject.isList = false;
                        }
                    } else if (!processingJTLEs && processingJobTypes) {
                        if (tagName.equals("ID"))
                            jobObject.jobID = text;
                        else if (tagName.equals("Description"))
                            jobObject.description = text;
                        else if (tagName.equals("CommentRequired")) {
                            // Uses the same rule as IsList: only the exact text "false" gives
                            // false.
                            if (!text.equals("false"))
                                jobObject.commentRequired = true;
                            else
                                jobObject.commentRequired = false;
                        } else if (tagName.equals("StartDateTime"))
                            jobObject.startDateTime = text;
                        else if (tagName.equals("EndDateTime"))
                            jobObject.endDateTime = text;
                        else if (tagName.equals("TypeID"))
                            attributeObject.typeID = text;
                        else if (tagName.equals("Name"))
                            attributeObject.name = text;
                        else if (tagName.equals("Value"))
                            attributeObject.value = text;
                        else if (tagName.equals("Required")) {
                            // Only the exact text "false" clears required; any other text sets it.
                            if (!text.equals("false"))
                                attributeObject.required = true;
                            else
                                attributeObject.required = false;
                        } else if (tagName.equals("Minimum"))
                            attributeObject.minimum = SharedInstance.checkFloatValue(text);
                        else if (tagName.equals("Maximum"))
                            attributeObject.maximum = SharedInstance.checkFloatValue(text);
                        else if (tagName.equals("ResourceGroupIDs"))
                            jobObject.resourceGroupIDs = text;
                        else if (tagName.equals("JTRGRules"))
                            jobObject.jtrgRules = text;
                        else if (tagName.equals("JTRGQuantities") || tagName.equals("NUMBER_REQUIRED"))
                            jobObject.jtrgQuantities = text;
                        else if (tagName.equals("AllowJobAccept")) {
                            // Each Allow flag below uses the same rule: only the exact text
                            // "false" gives false.
                            if (!text.equals("false"))
                                jobObject.allowJobAccept = true;
                            else
                                jobObject.allowJobAccept = false;
                        } else if (tagName.equals("AllowJobReject")) {
                            if (!text.equals("false"))
                                jobObject.allowJobReject = true;
                            else
                                jobObject.allowJobReject = false;
                        } else if (tagName.equals("AllowJobEnroute")) {
                            if (!text.equals("false"))
                                jobObject.allowJobEnroute = true;
                            else
                                jobObject.allowJobEnroute = false;
                        } else if (tagName.equals("AllowJobStart")) {
                            if (!text.equals("false"))
                                jobObject.allowJobStart = true;
                            else
                                jobObject.allowJobStart = false;
                        } else if (tagName.equals("AllowJobOnHold")) {
                            if (!text.equals("false"))
                                jobObject.allowJobOnHold = true;
                            else
                                jobObject.allowJobOnHold = false;
                        } else if (tagName.equals("AllowJobPresignoff")) {
                            if (!text.equals("false"))
                                jobObject.allowJobPresignoff = true;
                            else
                                jobObject.allowJobPresignoff = false;
                        } else if (tagName.equals("AllowJobComplete")) {
                            if (!text.equals("false"))
                                jobObject.allowJobComplete = true;
                            else
                                jobObject.allowJobComplete = false;
                        }

                    }
                    // Resetting after every end tag stops a child's text from being read again at
                    // its parent's end tag, such as a Description value at the JTL end tag.
                    text = "";
                }
                eventType = xpp.next();

            }
        } catch (XmlPullParserException e) {
            // Objects parsed before the error stay in the lists, but nothing is written because
            // the method returns here.
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        //now write to database...
        toProcess.add("DELETE FROM JobTypeTable");
        toProcess.add("DELETE FROM JobJTLTable");
        toProcess.add("DELETE FROM JobJTLETable");
        toProcess.add("DELETE FROM JobJTLGeofenceTable");
        toProcess.add("DELETE FROM JobJTLGeofencePointsTable");
        toProcess.add("DELETE FROM JobJTLGeofenceRulesTable");
        toProcess.add("DELETE FROM JobTypeAttributeTable");
        toProcess.add("DELETE FROM JobTypeGeofenceTable");
        toProcess.add("DELETE FROM JobTypeGeofencePointsTable");
        toProcess.add("DELETE FROM JobTypeGeofenceRulesTable");
        // The version is put inside quotes; if no Version tag was seen, string concatenation
        // writes the text null.
        toProcess.add("UPDATE tableVersions SET JobTypeTable = '" + version + "'");

        // Each JTL row is followed by its JTLE, geofence, point and rule rows, so every parent row
        // is queued before its children.
        for (JTLObject jtl : jtls) {
            String sql = "INSERT INTO JobJTLTable (jtlID, description, startDateTime, endDateTime) "
                    + "VALUES ("
                    + "'" + jtl.jtlID + "', '" + jtl.description + "', "
                    + "'" + jtl.startDateTime + "', '" + jtl.endDateTime + "'" + ")";
            toProcess.add(sql);
            for (JTLEObject jtle : jtl.jtles) {
                sql = "INSERT INTO JobJTLETable (jtlID, jtleID, isList) "
                        + "VALUES ("
                        + "'" + jtle.jtlID + "', '" + jtle.jtleID + "', " + (jtle.isList ? "1" : "0") + ")";
                toProcess.add(sql);
            }
            for (GeofenceObject geo : jtl.geofences) {
                // The radius is appended using Java's float text, so a value of 150 becomes 150.0,
                // unquoted.
                String s = "'" + geo.oID + "', '" + geo.type + "', " + geo.radiusMetres;
                sql = "INSERT INTO JobJTLGeofenceTable (oID, geoType, radiusMetres) VALUES (" + s + ")";
                toProcess.add(sql);
                // Entries that are not GeofencePoint instances are skipped.
                for (Object point : geo.points) {
                    if (point instanceof GeofencePoint) {
                        GeofencePoint pnt = (GeofencePoint) point;
                        // Latitude and longitude are written as unquoted numbers, while the geoID
                        // is quoted.
                        String s1 = "'" + pnt.getGeoID() + "', " + pnt.getLatitude() + ", " + pnt.getLongitude();
                        sql = "INSERT INTO JobJTLGeofencePointsTable (geoID, lat, long) VALUES (" + s1 + ")";
                        toProcess.add(sql);
                    }
                }
                // Entries that are not GeofenceRule instances are skipped.
                for (Object rule : geo.rules) {
                    if (rule instanceof GeofenceRule) {
                        GeofenceRule rul = (GeofenceRule) rule;
                        String s1 = "'" + rul.getGeoID() + "', '" + rul.getoID() + "'";
                        sql = "INSERT INTO JobJTLGeofenceRulesTable (geoID, oID) VALUES (" + s1 + ")";
                        toProcess.add(sql);
                    }
                }
            }
        }
        // Each job-type row is followed by its geofences (with points and rules) and then its
        // attributes.
        for (JobTypeObject job : jobs) {
            String sql = "INSERT INTO JobTypeTable (jobTypeID, description, startDateTime, endDateTime, "
                    + "commentRequired, resourceGroupIDs, jtrgRules, jtrgQuantities, allowJobAccept, "
                    + "allowJobReject, allowJobEnroute, allowJobStart, allowJobOnHold, allowJobPresignoff, "
                    + "allowJobComplete) "
                    + "VALUES ("
                    + "'" + job.jobID + "', '" + job.description + "', '" + job.startDateTime + "', "
                    + "'" + job.endDateTime + "', " + (job.commentRequired ? "1" : "0") + ", "
                    + "'" + job.resourceGroupIDs + "', '" + job.jtrgRules + "', '" + job.jtrgQuantities + "', "
                    + (job.allowJobAccept ? "1" : "0") + ", " + (job.allowJobReject ? "1" : "0") + ", "
                    + (job.allowJobEnroute ? "1" : "0") + ", " + (job.allowJobStart ? "1" : "0") + ", "
                    + (job.allowJobOnHold ? "1" : "0") + ", " + (job.allowJobPresignoff ? "1" : "0") + ", "
                    + (job.allowJobComplete ? "1" : "0") + ")";
            toProcess.add(sql);
            for (GeofenceObject geo : job.geofences) {
                String s = "'" + geo.oID + "', '" + geo.type + "', " + geo.radiusMetres;
                sql = "INSERT INTO JobTypeGeofenceTable (oID, geoType, radiusMetres) VALUES (" + s + ")";
                toProcess.add(sql);
                for (Object point : geo.points) {
                    if (point instanceof GeofencePoint) {
                        GeofencePoint pnt = (GeofencePoint) point;
                        String s1 = "'" + pnt.getGeoID() + "', " + pnt.getLatitude() + ", " + pnt.getLongitude();
                        sql = "INSERT INTO JobTypeGeofencePointsTable (geoID, lat, long) VALUES (" + s1 + ")";
                        toProcess.add(sql);
                    }
                }
                for (Object rule : geo.rules) {
                    if (rule instanceof GeofenceRule) {
                        GeofenceRule rul = (GeofenceRule) rule;
                        String s1 = "'" + rul.getGeoID() + "', '" + rul.getoID() + "'";
                        sql = "INSERT INTO JobTypeGeofenceRulesTable (geoID, oID) VALUES (" + s1 + ")";
                        toProcess.add(sql);
                    }
                }
            }
            for (JobTypeAttributeObject att : job.attributes) {
                // When minimum equals maximum, for example both 5.0, the range is stored as null,
                // null. Otherwise both numbers are written, for example 1.0 and 10.0.
                if (att.maximum == att.minimum) {
                    sql = "INSERT INTO JobTypeAttributeTable (jobID, typeID, typeValue, required, minimum, maximum) "
                            + "VALUES ("
                            + "'" + att.jobID + "', '" + att.typeID + "', '" + att.value + "', "
                            + ((att.required == true) ? 1 : 0) + ", null, null" + ")";
                } else {
                    sql = "INSERT INTO JobTypeAttributeTable (jobID, typeID, typeValue, required, minimum, maximum) "
                            + "VALUES ("
                            + "'" + att.jobID + "', '" + att.typeID + "', '" + att.value + "', "
                            + ((att.required == true) ? 1 : 0) + ", " + att.minimum + ", " + att.maximum + ")";
                }
                toProcess.add(sql);
            }
        }
        // The statements go through SharedInstance's transaction queue and are processed by a new
        // DatabaseManager. The queue is reset only after processing.
        SharedInstance.queueTransactions(toProcess);
        DatabaseManager dbm = new DatabaseManager();
        dbm.processTransactions(SharedInstance.getTransactionQueue());
        SharedInstance.resetTransactionQueue();
    }
}
