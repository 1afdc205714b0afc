/*
 * Drives the main screen's clock button against the dispatch server: a click clocks in, a second
 * click asks for confirmation, Cancel leaves the clock-in in place and Yes clocks out, checked
 * through SharedInstance, the button text and the messages the server records.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;

import com.almezo.AppRun;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The ClockInOut button clocks in, and clocks out only after Yes (Cancel keeps the clock-in). */
@RunWith(RobolectricTestRunner.class)
public class ClockInOutTest {

    @Test
    public void clockInThenClockOutAfterConfirming() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        run.main.pause().resume(); // back on the main screen once Settings has closed, as the system would
        Button clock = (Button) run.main().findViewById(R.id.ClockInOutButton);
        assertTrue(clock.isEnabled());

        clock.performClick();
        // The clock-in counts only once the server has recorded a ClockIn message, so the later
        // state checks do not race the send.
        AppRun.waitFor(() -> !run.server.recorded("ClockIn").isEmpty(), 60000);
        assertTrue(SharedInstance.isClockedIn());
        assertEquals(run.main().getString(R.string.ClockOut), clock.getText().toString());

        clock.performClick();
        // The click shows a confirmation dialog; the latest dialog is taken as that one.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel sends nothing to wait for, so one idle pass runs the posted work before the
        // check.
        AppRun.idle();
        assertTrue(SharedInstance.isClockedIn());

        clock.performClick();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !run.server.recorded("ClockOut").isEmpty(), 60000);
        assertFalse(SharedInstance.isClockedIn());
        assertEquals(run.main().getString(R.string.ClockIn), clock.getText().toString());
        // Exactly one ClockOut shows the cancelled attempt sent none.
        assertEquals(1, run.server.recorded("ClockOut").size());
        run.stop();
    }
}
