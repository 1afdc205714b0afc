/*
 * Parses an XML feed of geofences, each with an OID, type, radius, points and rules, then replaces
 * GeofenceTable, GeofencePointsTable and GeofenceRulesTable with the result. The parser keeps the
 * current geofence, point and rule in fields, and processingRules decides whether an OID tag names
 * the geofence or one of its rules. After parsing, the SQL statements are built with quote for
 * text values, added to SharedInstance's transaction queue and run through DatabaseManager.
 */
package com.almezo.util.TableObjects;

import android.database.DatabaseUtils;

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

public class GeofenceTableObject {
    public String version;

    public ArrayList<GeofenceObject> geofences = new ArrayList<GeofenceObject>();

    private GeofenceRule ruleObject;
    private GeofencePoint pointObject;
    private GeofenceObject geofenceObject;

    /**
     * Set by the Rules start tag and cleared by the Geofence end tag, so it only covers one
     * geofence's rules.
     */
    private boolean processingRules = false;

    /**
     * sqlEscapeString wraps the text in single quotes and doubles any quote inside it, and
     * String.valueOf makes a null arrive as the text null.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public void parseXML(String xml) {
        // Becomes true only when the whole document was read without a parser or I/O exception.
        boolean parsed = false;
        try {
            // init xml factory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            // use Pull Parser
            XmlPullParser xpp = factory.newPullParser();

            // get xml
            StringReader sr = new StringReader(xml);

            // Process xml
            xpp.setInput(sr);
            int eventType = xpp.getEventType();
            String text = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // start of element
                if (eventType == XmlPullParser.START_TAG) {
                    String currentElementValue = xpp.getName();

                    if (currentElementValue.equals("Rules")) {
                        processingRules = true;
                    }
                    else if (currentElementValue.equals("Geofence"))
                    {
                        geofenceObject = new GeofenceObject();
                    }
                    else if (currentElementValue.equals("Point"))
                    {
                        pointObject = new GeofencePoint();
                        // Points and rules copy the geofence oID at their start tag, so the
                        // geofence's own OID element has to come before its Point and Rules
                        // elements; otherwise they carry whatever oID the geofence held at that
                        // moment.
                        pointObject.setGeoID(geofenceObject.oID);
                    }
                    else if (processingRules && currentElementValue.equals("OID")) {
                        ruleObject = new GeofenceRule();
                        ruleObject.setGeoID(geofenceObject.oID);
                    }

                    // text value
                } else if(eventType == (XmlPullParser.TEXT)) {
                    text = xpp.getText();

                    // end of element
                } else if (eventType == (XmlPullParser.END_TAG)) {
                    String currentElementValue = xpp.getName();

                    if (currentElementValue.equals("Geofence")) {
                        geofences.add(geofenceObject);

                        processingRules = false;
                    }
                    else if (currentElementValue.equals("Point")) {
                        geofenceObject.points.add(pointObject);
                    }
                    // populate object
                    else if (currentElementValue.equals("Version")){
                        version = text;
                    }
                    // now process geofences
                    else if (!processingRules && currentElementValue.equals("OID")) {
                        // Outside Rules the OID names the geofence itself.
                        geofenceObject.oID = text;
                    }
                    else if (processingRules && currentElementValue.equals("OID")) {
                        ruleObject.setoID(text);
                        geofenceObject.rules.add(ruleObject);
                    }
                    else if (currentElementValue.equals("Type")) {
                        geofenceObject.type = text;
                    }
                    else if (currentElementValue.equals("RadiusMetres")) {
                        // An empty or missing radius becomes 0 without being passed to
                        // checkFloatValue.
                        if (text != null && !text.equals("")) {
                            geofenceObject.radiusMetres = SharedInstance.checkFloatValue(text);
                        } else {
                            geofenceObject.radiusMetres = 0;
                        }
                    }
                    else if (currentElementValue.equals("Lat")) {
                        pointObject.setLatitude(SharedInstance.checkGeoValue(text));
                    }
                    else if (currentElementValue.equals("Long")) {
                        pointObject.setLongitude(SharedInstance.checkGeoValue(text));
                    }

                    // Cleared after each end tag so that a later end tag does not reuse the value
                    // just stored.
                    text = "";
                }

                //go to next available tag
                eventType = xpp.next();
            }
            parsed = true;
        } catch (XmlPullParserException ppe) {
            // Only parser and I/O exceptions are caught here, and parsed stays false, so no delete
            // or insert is queued.
            ppe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // queue the transactions to update table
        ArrayList<String> toProcess = new ArrayList<String>();

        // After a failed parse or empty input, toProcess stays empty and the tables keep their
        // rows, though the shared queue is still processed and reset below.
        if (parsed && xml != null && !xml.isEmpty()) {
            toProcess.add("DELETE FROM GeofenceTable");
            toProcess.add("DELETE FROM GeofencePointsTable");
            toProcess.add("DELETE FROM GeofenceRulesTable");
            toProcess.add("UPDATE tableVersions SET GeofenceTable = " + quote(version));

            String sql;

            for (GeofenceObject geo : geofences) {
                // Text columns go through quote, while radiusMetres, lat and long are appended as
                // plain numbers.
                sql = "INSERT INTO GeofenceTable (oID, geoType, radiusMetres) VALUES (" +
                        quote(geo.oID) + ", " +
                        quote(geo.type) + "," +
                        geo.radiusMetres + ")";
                toProcess.add(sql);

                // process points
                for (Object point : geo.points) {
                    if (point instanceof GeofencePoint) {
                        GeofencePoint pnt = (GeofencePoint) point;

                        sql = "INSERT INTO GeofencePointsTable (geoID, lat, long) VALUES (" +
                                quote(pnt.getGeoID()) + ", " +
                                pnt.getLatitude() + ", " +
                                pnt.getLongitude() + ")";
                        toProcess.add(sql);
                    }
                }

                // process rules
                for (Object rule : geo.rules) {
                    if (rule instanceof GeofencePoint) {
                        GeofencePoint rul = (GeofencePoint) rule;

                        sql = "INSERT INTO GeofenceRulesTable (geoID, oID) VALUES (" +
                                quote(rul.getGeoID()) + "," + quote(rul.getoID()) +
                                ")";
                        toProcess.add(sql);
                    } else if (rule instanceof GeofenceRule) {
                        GeofenceRule rul = (GeofenceRule) rule;

                        sql = "INSERT INTO GeofenceRulesTable (geoID, oID) VALUES (" +
                                quote(rul.getGeoID()) + "," + quote(rul.getoID()) +
                                ")";
                        toProcess.add(sql);
                    }
                }
            }
        }
        // Anything the shared queue already held runs together with these statements, and the
        // queue is then emptied.
        SharedInstance.queueTransactions(toProcess);

        // process the queued transactions
        DatabaseManager dbm = new DatabaseManager();
        dbm.processTransactions(SharedInstance.getTransactionQueue());
        SharedInstance.resetTransactionQueue();
    }

}
