/*
 * Rejects the pending Harbour View job through menu item 1, choosing row 1 of the three reasons,
 * and hands the reason screen's result back to the details screen. It then checks the sent
 * JobReject message, the stored status, the last history message and the job list.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.enumerations.JobStatus;
import com.almezo.util.ActivityCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.Recorded;

/** A pending job rejected with a reason sends JobReject with that RejectReasonID and leaves the current list. */
@RunWith(RobolectricTestRunner.class)
public class RejectTest {

    @Test
    public void rejectWithReason() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        MoreJobDetails d = run.openJob("Harbour View");
        assertTrue(shadowOf(d).getOptionsMenu().findItem(1).isEnabled());
        Activity reasons = AppRun.menu(d, 1);
        // The exact text fixes both the reasons and their order. Row 1 is the second reason, which
        // the message below carries as RR2.
        assertEquals("Too far away\nNo suitable parts on van\nFinishing another job\n",
                AppRun.texts(reasons.findViewById(R.id.RejectReasonTable)));
        AppRun.clickRow(reasons, 1);
        assertTrue(reasons.isFinishing());
        // The reason screen's result is given to the details screen by hand. The details screen
        // finishing afterwards shows the reject was acted on.
        d.onActivityResult(ActivityCode.ACTIVITY_REJECTREASON.getValue(), shadowOf(reasons).getResultCode(), null);
        assertTrue(d.isFinishing());

        Recorded reject = run.awaitMessage("JobReject", 60000);
        assertEquals("J1001", reject.jobId);
        assertTrue(reject.body, reject.body.contains("<RejectReasonID>RR2</RejectReasonID>"));
        assertEquals(JobStatus.REJECT.StatusCode(), DatabaseUtils.longForQuery(Almezo.getDb(),
                "SELECT jobStatus FROM JobTable WHERE jobID = 'J1001'", null));
        assertEquals("Rejected", DatabaseUtils.stringForQuery(Almezo.getDb(),
                "SELECT historyMessage FROM history WHERE externalID = 'J1001' ORDER BY historyPK DESC LIMIT 1", null));
        // Resuming the main screen redraws the list, which must then leave out the rejected job.
        run.main.pause().resume(); // back on the list, as the system would
        assertFalse(AppRun.texts(run.main().findViewById(R.id.JobListTable)).contains("Harbour View"));
        run.stop();
    }
}
