package com.almezo.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Clock;
import java.time.Duration;

/** A clock change makes the app check its time with the server; a clock 10 minutes out disables it. */
@RunWith(RobolectricTestRunner.class)
public class ClockCheckTest {

    @Test
    public void timeChangeChecksTheClockWithTheServer() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        assertTrue(Almezo.isEnabled());

        // The server's clock is 10 minutes ahead of the device's: after the check the device is disabled.
        run.server.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(10)));
        // The broadcast alone starts the check, with one TimeSync per broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppRun.waitFor(() -> !Almezo.isEnabled(), 30000);
        assertEquals(1, run.server.recorded("TimeSync").size());
        // Tracking is switched off along with the device.
        assertTrue(!SharedInstance.isTrackingEnabled());

        // The device's clock is set again (by two minutes) and now agrees with the server's: enabled again.
        run.server.setClock(Clock.systemDefaultZone());
        // The device's clock moves two minutes and a second broadcast starts a new check.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppRun.waitFor(Almezo::isEnabled, 30000);
        // Exactly one more TimeSync, so each check is sent once.
        assertEquals(2, run.server.recorded("TimeSync").size());
        run.stop();
    }
}
