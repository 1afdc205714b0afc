/*
 * Opens Greenlane, picks team member row 1 in the reassign list (menu item 11) and reason row 0,
 * and passes each screen's result back by hand. It then checks that the JobReassign message names
 * reason RR1 and device DEV2. It also checks that the job's status and latest history row record
 * the reassignment, and that the job has left the main list.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** A job reassigned to a team member with a reason sends JobReassign naming both. */
@RunWith(RobolectricTestRunner.class)
public class ReassignTest {

    @Test
    public void reassignToTeamMemberWithReason() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        MoreJobDetails d = run.openJob("Greenlane");
        assertTrue(shadowOf(d).getOptionsMenu().findItem(11).isEnabled());
        ReassignJob members = (ReassignJob) AppRun.menu(d, 11);
        assertTrue(AppRun.texts(members.findViewById(R.id.ReassignJobTable)).contains("Sam Rivera"));
        AppRun.clickRow(members, 1);
        ReassignJobReason reasons = AppRun.next(members);
        AppRun.clickRow(reasons, 0);
        assertTrue(reasons.isFinishing());
        // Results are passed back by hand, innermost first, so the member list has handled the
        // reason's result before its own result code is read and given to the details screen.
        members.onActivityResult(ActivityCode.ACTIVITY_REASSIGNREASON.getValue(), shadowOf(reasons).getResultCode(), null);
        d.onActivityResult(ActivityCode.ACTIVITY_REASSIGN.getValue(), shadowOf(members).getResultCode(), null);
        assertTrue(d.isFinishing());

        Recorded reassign = run.awaitMessage("JobReassign", 60000);
        assertEquals("J1002", reassign.jobId);
        assertTrue(reassign.body, reassign.body.contains("<ReassignReasonID>RR1</ReassignReasonID>"));
        assertTrue(reassign.body, reassign.body.contains("<DeviceID>DEV2</DeviceID>"));
        assertEquals(JobStatus.REASSIGN.StatusCode(), DatabaseUtils.longForQuery(Almezo.getDb(),
                "SELECT jobStatus FROM JobTable WHERE jobID = 'J1002'", null));
        // Ordering by historyPK in descending order and taking one row gives the job's most recent
        // history entry.
        assertEquals("Reassigned", DatabaseUtils.stringForQuery(Almezo.getDb(),
                "SELECT historyMessage FROM history WHERE externalID = 'J1002' ORDER BY historyPK DESC LIMIT 1", null));
        run.main.pause().resume(); // back on the list, as the system would
        // Resuming the main screen redraws the list, and the reassigned job must no longer be in
        // it.
        assertFalse(AppRun.texts(run.main().findViewById(R.id.JobListTable)).contains("Greenlane"));
        run.stop();
    }
}
