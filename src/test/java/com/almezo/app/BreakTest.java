package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import com.almezo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Menu item 1 starts and ends a break while clocked in; the BreakNotifier banner follows and says so. */
@RunWith(RobolectricTestRunner.class)
public class BreakTest {

    @Test
    public void startAndEndBreakWhileClockedIn() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        run.main.pause().resume(); // back on the main screen once Settings has closed, as the system would
        MainActivity main = run.main();
        View banner = main.findViewById(R.id.BreakNotifier);
        // The break item is disabled until the device is clocked in.
        assertFalse(breakItem(main).isEnabled());

        main.findViewById(R.id.ClockInOutButton).performClick();
        AppRun.waitFor(() -> !run.server.recorded("ClockIn").isEmpty(), 60000);
        assertTrue(breakItem(main).isEnabled());
        assertEquals("Start Break", breakItem(main).getTitle().toString());

        main.onOptionsItemSelected(breakItem(main)); // the item the menu shows, so its title follows
        AppRun.waitFor(() -> !run.server.recorded("StartBreak").isEmpty(), 60000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // texts ends each text with a newline, so the banner shows exactly one text.
        assertEquals("On Break\n", AppRun.texts(banner));
        assertEquals("End Break", breakItem(main).getTitle().toString());

        main.onOptionsItemSelected(breakItem(main)); // the item the menu shows, so its title follows
        AppRun.waitFor(() -> !run.server.recorded("EndBreak").isEmpty(), 60000);
        assertEquals(View.GONE, banner.getVisibility());
        // Exactly one StartBreak must be recorded: ending the break sends no second one.
        assertEquals(1, run.server.recorded("StartBreak").size());
        run.stop();
    }

    /**
     * Idles first so the menu reflects changes posted since; item id 1 is the break item.
     */
    private static android.view.MenuItem breakItem(MainActivity main) {
        AppRun.idle();
        Menu menu = shadowOf(main).getOptionsMenu();
        return menu.findItem(1);
    }
}
