/*
 * Starts the app and checks, by the class names of all live threads from Thread.getAllStackTraces,
 * that the background service's four worker threads run, and that the main screen opens on an
 * empty Current Jobs list.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;

import com.almezo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.stream.Collectors;

/** The launcher opens the job list, and the service runs its four threads. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensJobListWithServiceThreads() throws Exception {
        AppRun run = AppRun.start();
        assertTrue(Almezo.backgroundService != null);
        Set<String> threads = Thread.getAllStackTraces().keySet().stream()
                .map(t -> t.getClass().getSimpleName()).collect(Collectors.toSet());
        assertTrue(threads.toString(), threads.containsAll(Set.of("ConsumerChildThread", "ProducerChildThread",
                "GPSChildThread", "BusinessRuleChildThread")));
        TableLayout list = (TableLayout) run.main().findViewById(R.id.JobListTable);
        assertEquals("Current Jobs", run.main().getActionBar().getTitle().toString());
        // Before logon the table either shows the no-jobs row or has no rows; both count as empty.
        assertTrue(AppRun.texts(list).contains("No jobs found") || list.getChildCount() == 0);
        run.stop();
    }
}
