/*
 * Starts Harbour View, then sets its Meter reading attribute to 4521 through the attribute list
 * (menu item 10). It checks the value in JobAttributeValues and in the JobAttributes message. It
 * then opens More Job Information from the hub (menu item 13), which shows both the edited job
 * attribute and the customer's Account manager attribute. Finally it opens the customer attribute
 * and checks that it is shown without a Save button.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.Recorded;

/** An edited job attribute is stored and sent; More Information shows job and customer attributes read-only. */
@RunWith(RobolectricTestRunner.class)
public class EditJobInformationTest {

    @Test
    public void editedAttributeIsStoredSentAndShown() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        for (int status : new int[] {0, 2, 3}) {        // Accept, Enroute, Start
            AppRun.menu(run.openJob("Harbour View"), status);
        }
        // The same details screen is used for both menus, without reopening it from the list after
        // the edit.
        MoreJobDetails details = run.openJob("Harbour View");

        Activity list = AppRun.menu(details, 10);
        AppRun.tap(list, R.id.EditableJobInformationTable, "Meter reading");
        Activity edit = AppRun.next(list);
        ((TextView) edit.findViewById(R.id.JobInfoDetailsEntry)).setText("4521");
        edit.findViewById(R.id.JobInfoDetailsSave).performClick();
        // Attribute rows are keyed by job ID and the attribute name as stored with its prefix. The
        // same name appears in the Name element of the sent message.
        Cursor c = Almezo.getDb().rawQuery("SELECT attributeValue FROM JobAttributeValues WHERE jobID = ? AND attributeName = ?",
                new String[] {"J1001", "NADS::Edit=Meter reading"});
        assertTrue(c.moveToFirst());
        assertEquals("4521", c.getString(0));
        c.close();
        // The message may reach the server after the save returns, so the test waits up to 60
        // seconds for it to be recorded.
        Recorded sent = run.awaitMessage("JobAttributes", 60000);
        assertEquals("J1001", sent.jobId);
        assertTrue(sent.body, sent.body.contains("<Name>NADS::Edit=Meter reading</Name><Value>4521</Value>"));

        Activity hub = AppRun.menu(details, 13);
        AppRun.tap(hub, R.id.AddPartsNotesTable, "More Job Information");
        Activity info = AppRun.next(hub);
        String shown = AppRun.texts(info.findViewById(R.id.MoreJobInformationTable));
        assertTrue(shown, shown.contains("Meter reading\n4521") && shown.contains("Account manager\nDana Lee"));
        AppRun.tap(info, R.id.MoreJobInformationTable, "Dana Lee");
        Activity customer = AppRun.next(info);
        assertEquals("Dana Lee", ((TextView) customer.findViewById(R.id.JobInfoDetailsEntry)).getText().toString());
        // The customer attribute opens in the same details screen as the job attribute, but with
        // Save hidden, so it cannot be changed.
        assertEquals(View.GONE, customer.findViewById(R.id.JobInfoDetailsSave).getVisibility());
        run.stop();
    }

}
