/*
 * Recalls job J1001 after logon, then switches the main job list between old and current jobs with
 * the CurrentJobs button and opens the recalled job from the old list. The list helper flattens
 * the JobListTable's text with AppRun.texts, so every list check is a substring match on job
 * names.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.almezo.AppRun;
import com.almezo.app.jobs.Details;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CurrentJobs button toggles the main list to old jobs, and an old job opens jobs.Details. */
@RunWith(RobolectricTestRunner.class)
public class OldJobsTest {

    @Test
    public void toggleShowsOldJobsAndOpensDetails() throws Exception {
        AppRun run = AppRun.start();
        MainActivity main = run.main();
        run.logOnWithJobs();
        // A recalled job becomes an old one.
        run.recall("J1001");
        // Waiting for the JobRecall record and then for the list to drop the job keeps the toggle
        // from being pressed before the recall has been handled.
        AppRun.waitFor(() -> !run.server.recorded("JobRecall").isEmpty(), 150000);
        AppRun.waitFor(() -> !list(main).contains("Harbour View"), 60000);

        Button toggle = main.findViewById(R.id.CurrentJobsButton);
        toggle.performClick();
        // idle lets the click's queued work finish before the title and list are read.
        AppRun.idle();
        assertEquals(main.getString(R.string.OldJobListTitle), main.getSupportActionBar().getTitle().toString());
        assertEquals(main.getString(R.string.CurrentJobs), toggle.getText().toString());
        assertTrue(list(main).contains("Harbour View Apartments"));
        assertFalse(list(main).contains("Greenlane"));

        Activity details = run.openJob("Harbour View");
        assertTrue(details instanceof Details);
        assertTrue(AppRun.texts(details.getWindow().getDecorView()).contains("J1001"));

        // A second click returns to current jobs, restoring the original title and list.
        toggle.performClick();
        AppRun.idle();
        assertEquals(main.getString(R.string.CurrentJobListTitle), main.getSupportActionBar().getTitle().toString());
        assertTrue(list(main).contains("Greenlane"));
        run.stop();
    }

    private static String list(MainActivity main) {
        return AppRun.texts(main.findViewById(R.id.JobListTable));
    }
}
