package com.almezo.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.Spinner;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Old jobs are removed with their rows once older than the interval chosen in Settings. */
@RunWith(RobolectricTestRunner.class)
public class PurgeJobsTest {

    @Test
    public void oldJobsArePurgedAfterTheChosenTime() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        // Settings is closed again before the purge screen is opened from the main screen.
        run.main.pause().resume(); // back on the main screen once Settings has closed, as the system would

        Activity settings = AppRun.menu(run.main(), 2);
        AppRun.clickRow(settings, 3);
        Activity purge = AppRun.next(settings);
        Spinner interval = purge.findViewById(R.id.PurgeJobsSpinner);
        // Index 1 is "2 Days", as the next line checks.
        interval.setSelection(1);
        assertEquals("2 Days", interval.getSelectedItem());
        purge.findViewById(R.id.SettingsPurgeJobsSaveButton).performClick();
        assertTrue(purge.isFinishing());

        // Dispatch recalls two jobs, which makes them old jobs; then time passes: J1003 has been
        // old for three days, J1001 for one.
        run.recall("J1001");
        run.recall("J1003");
        // Recalls arrive through the app's poll, so this waits until both jobs carry a
        // whenBecameOldJob time.
        AppRun.waitFor(() -> count("JobTable WHERE whenBecameOldJob IS NOT NULL") == 2, 150000);
        // Rows are confirmed present first, so the zero counts after the purge show a removal.
        assertTrue(count("JobContactTable WHERE jobID = 'J1003'") > 0);
        assertTrue(count("history WHERE externalID = 'J1003'") > 0);
        // Three days is past the two-day interval, so J1003 goes. J1001, at one day, stays.
        daysOld("J1003", 3);
        daysOld("J1001", 1);

        // The purge runs every 20 s and removes the job's history last.
        AppRun.waitFor(() -> count("history WHERE externalID = 'J1003'") == 0, 45000);
        // History goes last, so once it is gone the job and contact rows should already be gone.
        assertEquals(0, count("JobTable WHERE jobID = 'J1003'"));
        assertEquals(0, count("JobContactTable WHERE jobID = 'J1003'"));
        assertEquals(1, count("JobTable WHERE jobID = 'J1001'"));
        assertTrue(count("JobContactTable WHERE jobID = 'J1001'") > 0);
        run.stop();
    }

    private static void daysOld(String jobId, int days) {
        // Local time in the stored format, days x 86400000 ms back; for 3 days that is 259200000
        // ms.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
        Almezo.getDb().execSQL("UPDATE JobTable SET whenBecameOldJob = ? WHERE jobID = ?", new Object[] {when, jobId});
    }

    /**
     * from is a table name with an optional WHERE clause, appended to the query unchanged.
     */
    private static int count(String from) {
        try (Cursor c = Almezo.getDb().rawQuery("SELECT count(*) FROM " + from, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
