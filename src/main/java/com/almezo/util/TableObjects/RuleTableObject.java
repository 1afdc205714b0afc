/*
 * Turns a rule-table XML document into RuleObject trees and then replaces the stored rule tables
 * with them. parseXML walks the pull-parser events: a start tag opens a new rule, outcome or
 * roster object, a leaf end tag fills a field, and a closing Outcome or Roster attaches that child
 * to the current rule. Only after the whole document has parsed does it queue SQL that clears
 * RuleTable, RuleOutcomeTable and RuleRosterTable, records the version and inserts one row per
 * rule, outcome and roster. It then hands the queue to DatabaseManager and resets it.
 */
package com.almezo.util.TableObjects;

import com.almezo.app.db.DatabaseManager;
import com.almezo.util.SharedInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RuleTableObject {

    /**
     * Text of the last Version element, written into the RuleTable column of tableVersions.
     */
    public String version;

    /**
     * Objects being filled; each is replaced when its start tag appears, so leaf tags always write
     * into the most recently opened one of their kind.
     */
    public RuleObject ruleObject;
    public RuleOutcomeObject outcomeObject;
    public RuleRosterObject rosterObject;

    public ArrayList<RuleObject> rules;

    public RuleTableObject(){
        super();
        rules = new ArrayList<RuleObject>();
    }

    /**
     * On an XmlPullParserException or IOException nothing is queued and the stored tables are left
     * as they were.
     */
    public void parseXML(String xml){

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            StringReader sr = new StringReader(xml);

            xpp.setInput(sr);

            int eventType = xpp.getEventType();
            // text is cleared only after an end tag, so an empty element takes whatever text
            // arrived after the previous end tag, such as indentation whitespace.
            String text="";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if(tag.equals("Rule")){
                        ruleObject = new RuleObject();
                    } else if (tag.equals("Outcome")){
                        outcomeObject = new RuleOutcomeObject();
                    } else if (tag.equals("Roster")) {
                        rosterObject = new RuleRosterObject();
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    text = xpp.getText();
                    // Text is encoded as it arrives, so every stored string field, Version
                    // included, holds the encoded form.
                    text = SharedInstance.encodeString(text);
                } else if (eventType == XmlPullParser.END_TAG){
                    String tagName = xpp.getName();
                    if(tagName.equals("Version")){
                        version = text;
                    } else if(tagName.equals("Rule")) {
                        rules.add(ruleObject);
                    } else if (tagName.equals("Outcome")) {
                        // The outcome copies the rule's oID when it closes, so an OID element must
                        // come before the Outcome inside the Rule, or the outcome keeps the empty
                        // default.
                        outcomeObject.oID = ruleObject.oID;
                        ruleObject.outcomes.add(outcomeObject);
                    } else if (tagName.equals("Roster")) {
                        rosterObject.oID = ruleObject.oID;
                        ruleObject.rosters.add(rosterObject);
                    } else if (tagName.equals("OID")) {
                        // Any OID end tag sets the current rule's oID, even one nested inside an
                        // Outcome or Roster.
                        ruleObject.oID = text;
                    } else if (tagName.equals("Trigger")) {
                        ruleObject.trigger = text;
                    } else if (tagName.equals("Not")) {
                        // Only text equal to true after encoding sets the flag; anything else,
                        // including an empty element, gives false.
                        ruleObject.ruleNot = text.equals("true") ? true : false;
                    } else if (tagName.equals("MinSecs")) {
                        ruleObject.minSecs = SharedInstance.checkIntValue(text);
                    } else if (tagName.equals("MaxSpeed")) {
                        ruleObject.maxSpeed = SharedInstance.checkIntValue(text);
                    } else if (tagName.equals("Type")) {
                        outcomeObject.outcomeType = text;
                    } else if (tagName.equals("AdditionalData")) {
                        outcomeObject.additionalData = text;
                    } else if (tagName.equals("AdditionalData2")) {
                        outcomeObject.additionalData2 = text;
                    } else if (tagName.equals("PeriodSecs")) {
                        outcomeObject.periodSecs = SharedInstance.checkIntValue(text);
                    } else if (tagName.equals("StartTimeOfDayMins")) {
                        rosterObject.startTimeOfDayMins = SharedInstance.checkIntValue(text);
                    } else if (tagName.equals("DurationMins")) {
                        rosterObject.durationMins = SharedInstance.checkIntValue(text);
                    } else if (tagName.equals("DaysOfWeek")) {
                        rosterObject.daysOfWeek = text;
                    } else if (tagName.equals("StartDateTime")) {
                        rosterObject.startDateTime = text;
                    } else if (tagName.equals("EndDateTime")) {
                        rosterObject.endDateTime = text;
                    }
                    text = "";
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
        }

        // Process queries
        ArrayList<String> toProcess= new ArrayList<String>();
        // The deletes are queued ahead of every insert, so the inserts land in emptied tables; a
        // document with no Rule elements leaves all three empty.
        toProcess.add("DELETE FROM RuleTable");
        toProcess.add("DELETE FROM RuleOutcomeTable");
        toProcess.add("DELETE FROM RuleRosterTable");
        toProcess.add("UPDATE tableVersions SET RuleTable = '" + this.version + "'");

        // Each rule's insert is followed by its outcome and roster inserts. A rule with oID R1,
        // trigger T, ruleNot true, minSecs 30 and maxSpeed 0 becomes VALUES ('R1', 'T', 1, 30, 0),
        // with the numbers unquoted.
        for(RuleObject child : this.rules){
            // Add RuleObject row query
            String tQuery = "INSERT INTO RuleTable (" +
                    "oID, " +
                    "trigger, " +
                    "ruleNot, " +
                    "minSecs, " +
                    "maxSpeed) VALUES ('" +
                    child.oID + "', '" +
                    child.trigger + "', " +
                    (child.ruleNot ? 1 : 0) + ", " +
                    child.minSecs + ", " + child.maxSpeed +
                    ")";
            toProcess.add(tQuery);

            for(RuleOutcomeObject outcome : child.outcomes){
                // Add OutcomeObject row query
                tQuery = "INSERT INTO RuleOutcomeTable (" +
                        "oID, " +
                        "outcomeType, " +
                        "additionalData, " +
                        "additionalData2, " +
                        "periodSecs) VALUES ('" +
                        outcome.oID + "', '" +
                        outcome.outcomeType + "', '" +
                        outcome.additionalData + "', '" +
                        outcome.additionalData2 + "', " +
                        outcome.periodSecs +
                        ")";
                toProcess.add(tQuery);
            }


            // A roster with startTimeOfDayMins 480 and durationMins 60 is written with 480, 60
            // unquoted, and the day and date strings quoted as read.
            for(RuleRosterObject roster : child.rosters){
                // Add RosterObject row query
                tQuery = "INSERT INTO RuleRosterTable (" +
                        "oID, " +
                        "startTimeOfDayMins, " +
                        "durationMins, " +
                        "daysOfWeek, " +
                        "startDateTime, " +
                        "endDateTime) VALUES ('" +
                        roster.oID + "', " +
                        roster.startTimeOfDayMins + ", " +
                        roster.durationMins + ", '" +
                        roster.daysOfWeek + "', '" +
                        roster.startDateTime + "', '" +
                        roster.endDateTime + "')";
                toProcess.add(tQuery);
            }


        }

        // Process transactions
        SharedInstance.queueTransactions(toProcess);
        // Statements reach DatabaseManager through the shared queue in SharedInstance, which is
        // reset once they have been processed.
        DatabaseManager dbm = new DatabaseManager();
        dbm.processTransactions(SharedInstance.getTransactionQueue());
        SharedInstance.resetTransactionQueue();

    }



}
