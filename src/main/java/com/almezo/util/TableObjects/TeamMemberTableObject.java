/*
 * Parses a team-member XML document into TeamMemberObject entries, replaces TeamMemberTable with
 * them, reconciles the TeamMemberStatus table, and can reload the member list from the database.
 * parseXML first collects the members. It then builds one list of SQL statements: a full delete of
 * TeamMemberTable, the version update, an insert per member, and, for the status table, deletes of
 * rows whose device is not listed, name updates, and inserts that skip devices already present.
 * Status rows are read straight from the database while the list is built, and the whole list runs
 * through the SharedInstance queue at the end. getTeamMembers refills the same teamMembers list
 * from TeamMemberTable.
 */
package com.almezo.util.TableObjects;

import android.database.Cursor;

import com.almezo.app.Almezo;
import com.almezo.app.db.DatabaseManager;
import com.almezo.util.Log;
import com.almezo.util.SharedInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TeamMemberTableObject {

    public String version;
    public ArrayList<TeamMemberObject> teamMembers;

    /**
     * Member being filled; replaced on each TeamMember start tag.
     */
    public TeamMemberObject curObject;

    public TeamMemberTableObject(){
        super();
        teamMembers = new ArrayList<TeamMemberObject>();
    }

    /**
     * A pull-parser or reader failure returns before anything is queued, leaving both tables
     * unchanged.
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
            // text is cleared only after end tags, so an empty DeviceID or Name takes any
            // whitespace that followed the previous end tag.
            String text="";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if(tag.equals("TeamMember")){
                        curObject = new TeamMemberObject();
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    text = xpp.getText();
                    text = SharedInstance.encodeString(text);
                } else if (eventType == XmlPullParser.END_TAG){
                    String tagName = xpp.getName();
                    if(tagName.equals("Version")){
                        version = text;
                    } else if(tagName.equals("TeamMember")) {
                        teamMembers.add(curObject);
                    } else if (tagName.equals("DeviceID")) {
                        curObject.deviceID = text;
                    } else if (tagName.equals("Name")) {
                        curObject.name = text;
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
        // TeamMemberTable is emptied ahead of the inserts, but TeamMemberStatus is never cleared
        // as a whole; it is reconciled row by row below.
        toProcess.add("DELETE FROM TeamMemberTable");
        toProcess.add("UPDATE tableVersions SET TeamMemberTable = '" + this.version + "'");
        Log.v("TeamTableDownload received", "version is: "  + this.version + " data:" + xml);

        for(TeamMemberObject child : this.teamMembers) {

            String tQuery = "INSERT INTO TeamMemberTable" +
                    " (" +
                    "deviceID, " +
                    "memberName" +
                    ") VALUES " +
                    "('" + child.deviceID + "', '" +
                    child.name +
                    "')";
            toProcess.add(tQuery);

            // Now add the row to the team member status table if it doesn't exist.
            String tmSQL = "SELECT * FROM TeamMemberStatus";

            // The status table is queried once per parsed member. Because the queued statements
            // run only at the end, every query sees the rows as they were before this call.
            Cursor tmCursor = Almezo.getDb().rawQuery(tmSQL, null);

            // With an empty status table each member gets a plain insert in the else branch;
            // otherwise every existing row is checked against the full parsed list.
            if(tmCursor.getCount() > 0) {
                tmCursor.moveToFirst();

                // Each pass queues one statement per existing row: a DELETE when the row's device
                // is absent from the parsed list, otherwise an UPDATE. With two parsed members and
                // one unlisted row C, the DELETE for C is queued twice, once per member.
                while (!tmCursor.isAfterLast()) {
                    Boolean teamMemberExists = false;
                    String devID = tmCursor.getString(tmCursor.getColumnIndex("deviceID"));
                    for (TeamMemberObject tmo : teamMembers) {
                        if (devID.equals(tmo.deviceID)) {
                            teamMemberExists = true;
                            break;
                        }
                    }
                    if (!teamMemberExists) {
                        tQuery = "DELETE FROM TeamMemberStatus" +
                                " WHERE deviceID = '" + devID + "'";
                        toProcess.add(tQuery);
                    } else {
                        // The UPDATE targets the current member's deviceID, not devID, so it is
                        // queued once for every kept row.
                        tQuery = "UPDATE TeamMemberStatus" +
                                " SET memberName ='" + child.name +
                                "' WHERE deviceID = '" + child.deviceID + "'";
                        toProcess.add(tQuery);
                    }
                    tmCursor.moveToNext();
                }
                // The member's row is added once, after the loop, whether or not any kept row was seen.
                tQuery = "INSERT INTO TeamMemberStatus" +
                        " (deviceID, memberName, status" +
                        ", timeStamp, jobID, jobDesc, breakID" +
                        ") SELECT '" + child.deviceID + "', '" + child.name +
                        "', '', '', '', '', '' WHERE NOT EXISTS (SELECT 1 FROM TeamMemberStatus" +
                        " WHERE deviceID = '" + child.deviceID + "')";
                // NOT EXISTS is checked when the statement runs, so a device that already has a
                // status row keeps its status, job and break values.
                toProcess.add(tQuery);
            }
            else{
                // Add to team member status
                tQuery = "INSERT INTO TeamMemberStatus" +
                        " (" +
                        "deviceID, " +
                        "memberName, " +
                        "status, " +
                        "timeStamp, " +
                        "jobID, " +
                        "jobDesc, " +
                        "breakID" +
                        ") VALUES " +
                        "('" + child.deviceID + "', '" +
                        child.name + "','', '', '', '', '')";

                toProcess.add(tQuery);
            }
            // The cursor is closed on both branches before the next member opens a fresh one.
            tmCursor.close();
        }

        // Process transactions
        SharedInstance.queueTransactions(toProcess);
        DatabaseManager dbm = new DatabaseManager();
        dbm.processTransactions(SharedInstance.getTransactionQueue());
        SharedInstance.resetTransactionQueue();

    }

    /**
     * Clears and refills the same list object, so any list returned earlier, or filled by
     * parseXML, changes to match TeamMemberTable. An empty table yields an empty list because
     * isAfterLast is true on an empty cursor.
     */
    public ArrayList<TeamMemberObject> getTeamMembers() {
        // First clear all members in the current list
        teamMembers.clear();

        String tSQL = "SELECT * FROM TeamMemberTable";

        Cursor tCursor = Almezo.getDb().rawQuery(tSQL, null);

        tCursor.moveToFirst();

        while(!tCursor.isAfterLast()) {

            TeamMemberObject member = new TeamMemberObject();
            member.deviceID = tCursor.getString(tCursor.getColumnIndex("deviceID"));
            member.name = tCursor.getString(tCursor.getColumnIndex("memberName"));

            teamMembers.add(member);

            tCursor.moveToNext();
        }

        return this.teamMembers;
    }

}
