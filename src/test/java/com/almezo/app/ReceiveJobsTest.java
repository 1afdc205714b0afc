package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.ViewGroup;

import com.almezo.AppRun;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.Customer;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobAttribute;
import com.almezo.app.objects.JobGeofencePoint;
import com.almezo.enumerations.JobStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import dispatch.Recorded;

/** NewJob messages are stored, answered and listed; a JobRecall marks the job missed. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveJobsTest {

    @Test
    public void newJobsAreStoredAnsweredListedAndRecalled() throws Exception {
        AppRun run = AppRun.start();
        // The database file exists under the app's data directory before anyone logs on, so it is
        // made when the app starts.
        assertTrue(new File(run.main().getApplicationInfo().dataDir, "databases/eservice.db").isFile());
        run.logOnWithJobs();
        // Sorting makes the check independent of the order the replies arrived in; list equality
        // also rules out a fourth or duplicate reply.
        List<String> replies = run.server.recorded("NewJob").stream().map(r -> r.jobId).sorted().collect(Collectors.toList());
        assertEquals(List.of("J1001", "J1002", "J1003"), replies);
        // All pending, so by commitment start: yesterday's, the one an hour ago, then the one later today.
        AppRun.waitFor(() -> rows(run).equals(List.of("Manukau Garden Supplies", "Harbour View Apartments",
                "Greenlane Medical Centre")), 60000);

        // J1002 read back whole, the way MoreJobDetails, EditJobInformationList and RuleHandler read it.
        Job job = new Job("J1002");
        assertEquals(JobStatus.PENDING, job.getStatus());
        assertEquals("WO-55102", job.getExternalID());
        assertEquals("Greenlane Medical Centre", new Customer(job.getCustomerPK()).getName());
        assertEquals("210 Great South Road", job.getLocation().getAddress1());
        assertEquals("-36.8890,174.7970", job.getLocation().getCoordinate());
        assertEquals("021 555 0202", job.getContact().getMobileNumber());
        DatabaseAssistant da = new DatabaseAssistant();
        List<String> attributes = new ArrayList<>();
        // Rows come back in cursor order, and the expected attribute list below depends on that
        // order.
        com.almezo.helpers.Cursor c = da.query("JobAttributeTable", "jobID == 'J1002'");
        while (c.moveToNext()) {
            JobAttribute a = new JobAttribute(c);
            attributes.add(a.getName() + "=" + a.getValue());
        }
        c.close();
        // Each entry is name=value, so an attribute with an empty value ends in a bare "=".
        assertEquals(List.of("NADS::Edit=Meter reading=", "Boiler model=Condensing 40 kW"), attributes);
        c = da.query("CustomerAttributeTable", "customerID == 'C-200'");
        assertEquals(1, c.getCount());
        c.close();
        // SQLite treats "=" and "==" alike, so this filter matches the same way as the ones above.
        c = da.query("JobGeofencePointsTable", "jobID = 'J1002'");
        assertTrue(c.moveToFirst());
        JobGeofencePoint point = new JobGeofencePoint(c);
        assertEquals(-36.8890, point.getLatitude(), 1e-4);
        assertEquals(174.7970, point.getLongitude(), 1e-4);
        c.close();
        assertEquals(1, count("SELECT * FROM JobGeofenceTable WHERE jobID = 'J1002'"));
        assertEquals(1, count("SELECT * FROM JobGeofenceRulesTable WHERE jobID = 'J1002' AND oid = 'R-ARRIVE'"));
        // Three rows, one for each job received.
        assertEquals(3, count("SELECT * FROM history WHERE historyMessage = 'Received'"));

        // recall waits until J1001's passed start is flagged before it queues the recall, so the
        // flagging pass cannot overwrite the recalled row.
        run.recall("J1001");
        // Its passed start is flagged on its own: the end warning's flag stays unset.
        assertFalse(new Job("J1001").isAlertEnd());
        // Returns the first JobRecall the server recorded; waitFor turns the looper every 50 ms
        // until it appears or the time runs out.
        Recorded recall = run.awaitMessage("JobRecall", 150000);
        assertEquals("J1001", recall.jobId);
        assertTrue(recall.body, recall.body.contains("<RecallResult>Success</RecallResult>"));
        assertEquals(JobStatus.MISSED, new Job("J1001").getStatus());
        assertEquals(1, count("SELECT * FROM history WHERE externalID = 'J1001' AND historyMessage = 'Recalled'"));
        // J1001 is the Harbour View Apartments row, so only that row leaves and the other two keep
        // their order.
        AppRun.waitFor(() -> rows(run).equals(List.of("Manukau Garden Supplies", "Greenlane Medical Centre")), 60000);
        run.stop();
    }

    /**
     * Every child of JobListTable must carry a Job as its tag; any other tag fails the cast.
     */
    private static List<String> rows(AppRun run) {
        ViewGroup table = (ViewGroup) run.main().findViewById(R.id.JobListTable);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            names.add(((Job) table.getChildAt(i).getTag()).getCustomer().getName());
        }
        return names;
    }

    /**
     * The try-with-resources closes the cursor after it is counted; the result is the number of
     * rows the query matched.
     */
    private static int count(String sql) {
        try (Cursor c = Almezo.getDb().rawQuery(sql, null)) {
            return c.getCount();
        }
    }
}
