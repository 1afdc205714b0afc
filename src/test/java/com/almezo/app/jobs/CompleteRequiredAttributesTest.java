/*
 * Moves Harbour View to pre-sign-off and chooses Complete (menu item 5). It checks that the
 * editable attribute list opens with a notice naming the empty required attributes, and that the
 * job is not completed. The database checks then show that no part of the completion was written:
 * the status is still PRESIGN, there is no Completed history row and no JobEnd message is queued.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DatabaseUtils;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.enumerations.JobStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Complete with required attributes still empty opens the attribute list instead, and the job stays as it was. */
@RunWith(RobolectricTestRunner.class)
public class CompleteRequiredAttributesTest {

    @Test
    public void completeWithEmptyRequiredAttributesOpensTheList() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        // Accept, En route, Start, Pre-sign-off (Complete is offered after it), back on the list after each.
        for (int item : new int[] {0, 2, 3, 7}) {
            AppRun.menu(run.openJob("Harbour View"), item);
            // Pausing and resuming the main screen returns to the job list between steps, as
            // happens after a details screen closes, before the job is opened again.
            run.main.pause().resume();
        }
        // Complete is only tried once the server has recorded JobPreSignoff, so the pre-sign-off
        // has been sent before the attempt.
        AppRun.waitFor(() -> !run.server.recorded("JobPreSignoff").isEmpty(), 60000);

        MoreJobDetails d = run.openJob("Harbour View");
        assertTrue(shadowOf(d).getOptionsMenu().findItem(5).isEnabled());
        Activity list = AppRun.menu(d, 5);
        assertTrue(String.valueOf(list), list instanceof EditJobInformationList);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        String notice = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Each attribute name must be followed by a newline in the dialog text, so a name that
        // only appears as the start of a longer line does not match.
        assertTrue(notice, notice.contains("Meter reading\n") && notice.contains("Outcome\n"));

        // The other status steps finish the details screen; here it stays open, which shows
        // Complete did not go through.
        assertFalse(d.isFinishing());
        assertEquals(JobStatus.PRESIGN.StatusCode(), DatabaseUtils.longForQuery(Almezo.getDb(),
                "SELECT jobStatus FROM JobTable WHERE jobID = 'J1001'", null));
        assertEquals(0, DatabaseUtils.longForQuery(Almezo.getDb(),
                "SELECT COUNT(*) FROM history WHERE externalID = 'J1001' AND historyType = ?",
                new String[] {String.valueOf(JobStatus.COMPLETED.StatusCode())}));
        // The LIKE pattern matches any queued message whose MessageType element is JobEnd, so a
        // count of 0 means none was queued.
        assertEquals(0, DatabaseUtils.longForQuery(Almezo.getDb(),
                "SELECT COUNT(*) FROM MessageQueue WHERE message LIKE '%<MessageType>JobEnd<%'", null));
        run.stop();
    }
}
