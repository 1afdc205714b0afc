/*
 * Queues job J1009, whose only attribute is optional, logs on and waits for the job to reach the
 * list, then takes it through every status change in order. After each change, sent returns to the
 * list and waits for the server to record that step's message. It then checks the job's status and
 * its newest history row against a running count of history rows. A part added while the job is
 * started must appear in the final JobEnd message, and the completed job must leave the list.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.enumerations.JobStatus;
import com.almezo.util.ActivityCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.Recorded;

/** A job goes Accept, En route, Start, Hold, Resume, Pre-sign-off, Complete; each step stores, records and sends it. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTest {

    /** A job whose attributes are all optional, so Complete goes through. */
    private static final String JOB = "<Job><JobID>J1009</JobID><ExternalID>WO-55109</ExternalID><ExternalAlternateID>ALT-55109"
            + "</ExternalAlternateID><ExternalArea>West</ExternalArea><JobType>Inspection</JobType><JobTypeID>JT-INSPECT</JobTypeID>"
            + "<JobNotes>Check the roof drains.</JobNotes><Priority>2</Priority><CommitmentStart>{now+30m}</CommitmentStart>"
            + "<CommitmentEnd>{now+90m}</CommitmentEnd><CustomerReference>PO-88309</CustomerReference><JobResourceQty>1"
            + "</JobResourceQty><JobCost>0</JobCost><Customer><PK>C-900</PK><Name>Kingsland Bakery</Name><Type>Retail</Type>"
            + "<Description>Shop</Description><Attributes></Attributes></Customer><Location><Name>Shop</Name><Type>Site</Type>"
            + "<Description>Rear yard</Description><Address1>9 New North Road</Address1><Address2>Kingsland</Address2><Address3>"
            + "Auckland</Address3><Address4>New Zealand</Address4><PostCode>1021</PostCode><AccessPoint>Back door</AccessPoint>"
            + "<Coordinate>-36.8720,174.7430</Coordinate><NavigationHint>Lane at the side</NavigationHint></Location><Contact>"
            + "<Name>Ana Lopez</Name><Type>Owner</Type><Description>Early starts</Description><PhoneNumber>09 555 0909</PhoneNumber>"
            + "<MobileNumber>021 555 0909</MobileNumber><WorkNumber></WorkNumber><HomeNumber></HomeNumber><PageNumber></PageNumber>"
            + "</Contact><Attributes><Attribute><TypeID>AT-NOTES</TypeID><Name>Site notes</Name><Value>Dog on site</Value>"
            + "<Required>false</Required><OrderIndex>1</OrderIndex></Attribute></Attributes></Job>";

    /**
     * Shared by step and sent, which both need the running app and its server.
     */
    private AppRun run;
    /**
     * The expected number of history rows. sent raises it before comparing, so it is 2 after
     * Accept, 4 after Start, 5 after Hold and 8 after Complete.
     */
    private int historyRows = 1; // "Received"

    @Test
    public void jobGoesThroughEveryStatus() throws Exception {
        run = AppRun.start();
        run.server.queueJob(AppRun.DEVICE, JOB);
        run.logOnWithJobs();
        // The queued job only appears once the app has fetched it from the server, which is why
        // the wait is 150 seconds.
        AppRun.waitFor(() -> AppRun.texts(run.main().findViewById(R.id.JobListTable)).contains("Kingsland"), 150000);

        step(0, "JobAccept", JobStatus.ACCEPTED, "Accepted");
        step(2, "JobEnroute", JobStatus.ENROUTE, "En Route");
        step(3, "JobStart", JobStatus.START, "Started");

        // A part for the job: Parts and labour, Add Part, the first item, Save.
        Activity groups = AppRun.menu(AppRun.menu(run.openJob("Kingsland"), 15), 0);
        AppRun.clickRow(groups, 0);
        Activity part = AppRun.next(groups);
        // The part saved here appears in JobEnd as resource P100 with quantity 1.00.
        shadowOf(part).clickMenuItem(0);

        // Hold: a reason, then the resume time screen's Save; each screen hands its result back.
        MoreJobDetails d = run.openJob("Kingsland");
        assertTrue(shadowOf(d).getOptionsMenu().findItem(4).isEnabled());
        HoldJobReason reasons = (HoldJobReason) AppRun.menu(d, 4);
        AppRun.clickRow(reasons, 1);
        HoldJobResumeAt resumeAt = AppRun.next(reasons);
        resumeAt.findViewById(R.id.buttonHoldJobResumeAtSave).performClick();
        // Results go back by hand, innermost first: the resume-time screen's result goes to the
        // reason screen, then the reason screen's result goes to the details screen.
        reasons.onActivityResult(ActivityCode.ACTIVITY_HOLDJOBRESUMEAT.getValue(), shadowOf(resumeAt).getResultCode(), null);
        d.onActivityResult(ActivityCode.ACTIVITY_HOLDJOBREASON.getValue(), shadowOf(reasons).getResultCode(), null);
        assertTrue(d.isFinishing());
        Recorded hold = sent("JobOnHold", JobStatus.ONHOLD, "On Hold");
        // Row 1 of the hold reasons is sent as OH2.
        assertTrue(hold.body, hold.body.contains("<OnHoldReasonID>OH2</OnHoldReasonID>"));

        // Resume sets the job back to START and records the same history message as Start.
        step(6, "JobResume", JobStatus.START, "Started");
        step(7, "JobPreSignoff", JobStatus.PRESIGN, "Pre-Sign Off");
        // Complete goes through here because no attribute is required, unlike the Harbour View job
        // in CompleteRequiredAttributesTest.
        Recorded end = step(5, "JobEnd", JobStatus.COMPLETED, "Completed");
        assertTrue(end.body, end.body.contains("<Resources><Resource><Quantity>1.00</Quantity><ResourceID>P100</ResourceID>"));
        // Resuming the main screen has redrawn the list, and the completed job must no longer be
        // in it.
        assertFalse(AppRun.texts(run.main().findViewById(R.id.JobListTable)).contains("Kingsland"));
        run.stop();
    }

    /** Opens the job from the list, selects the menu item it offers, and checks what the step stored and sent. */
    private Recorded step(int item, String message, JobStatus status, String history) {
        MoreJobDetails d = run.openJob("Kingsland");
        // The step fails here if the job's current status does not enable this menu item.
        assertTrue(shadowOf(d).getOptionsMenu().findItem(item).isEnabled());
        AppRun.menu(d, item);
        // Every status step run through step finishes the details screen.
        assertTrue(d.isFinishing());
        return sent(message, status, history);
    }

    /**
     * Returns to the list and waits up to 60 seconds for a message of this type. It then checks
     * that the message is for J1009, that JobTable holds the new status, that the history count
     * has grown by one, and that the newest history row has this status and message.
     */
    private Recorded sent(String message, JobStatus status, String history) {
        run.main.pause().resume(); // back on the list, as the system would
        AppRun.waitFor(() -> !run.server.recorded(message).isEmpty(), 60000);
        // get(0) takes the first recorded message of this type; each type is used by only one step
        // in this flow.
        Recorded r = run.server.recorded(message).get(0);
        assertEquals("J1009", r.jobId);
        try (Cursor job = Almezo.getDb().rawQuery("SELECT jobStatus FROM JobTable WHERE jobID = 'J1009'", null);
                Cursor h = Almezo.getDb().rawQuery("SELECT historyType, historyMessage FROM history WHERE externalID = 'J1009'"
                        + " ORDER BY historyPK DESC", null)) {
            job.moveToFirst();
            assertEquals(status.StatusCode(), job.getInt(0));
            assertEquals(++historyRows, h.getCount());
            h.moveToFirst();
            assertEquals(status.StatusCode(), h.getInt(0));
            assertEquals(history, h.getString(1));
        }
        return r;
    }
}
