package com.almezo.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import com.almezo.AppRun;
import com.almezo.app.R;
import com.almezo.app.jobs.MoreJobDetails;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;


/** LBS-triggered Position messages, breadcrumbs as PositionList, geofence rules firing their outcomes. */
@RunWith(RobolectricTestRunner.class)
public class PositionReportingTest {

    @Test
    public void fixesFromTheDeviceGoOutAsPositionsAndFireGeofenceRules() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // The dispatcher asks for a fix every few seconds and a breadcrumb every 50 m.
        String lbs = table("LBSControlTableDownload").replace("<TimerPeriodSec>300<", "<TimerPeriodSec>5<")
                .replace("<TimeoutSec>60<", "<TimeoutSec>10<").replace("<ExpectTimeToFixSec>30<", "<ExpectTimeToFixSec>5<")
                .replace("<GetFixIfNoTimeLeft>true<", "<GetFixIfNoTimeLeft>false<").replace("<TrackMaxDist>1000<", "<TrackMaxDist>50<")
                .replace("<TrackMinTimeSec>30<", "<TrackMinTimeSec>1<").replace("<MinAgeSecsBeforeNewFix>10<", "<MinAgeSecsBeforeNewFix>0<");
        // A replace that finds no default leaves the table unchanged without error; the wait on
        // timerPeriodSec() == 5 is what shows the edits took.
        run.server.queue(AppRun.DEVICE, "System", "LBSControlTableDownload", "<MessageBody>" + lbs + "</MessageBody>");
        // Kept by reference: a reloaded job is a different object, which the wait below uses to
        // see the poll happen.
        Object jobBefore = SharedInstance.getCurrentJob();
        ((Button) run.main().findViewById(R.id.ClockInOutButton)).performClick();
        // the table is read back on the next empty poll, which also reloads the current job
        AppRun.waitFor(() -> SharedInstance.getLBSControl().timerPeriodSec() == 5 && SharedInstance.getCurrentJob() != jobBefore, 30000);
        // ... and tracking by business hours, the whole day
        String config = table("ConfigTableDownload").replaceAll("AutoStart>[^<]*<", "AutoStart>2000-01-01 00:00:00<")
                .replaceAll("AutoEnd>[^<]*<", "AutoEnd>2000-01-01 23:59:59<");
        run.server.queue(AppRun.DEVICE, "System", "ConfigTableDownload",
                "<MessageBody><Host>" + run.server.getAddress() + "</Host>" + config + "</MessageBody>");
        run.server.queue(AppRun.DEVICE, "System", "TrackingSettings",
                "<MessageBody><TrackingSettings><WhenToTrack>1</WhenToTrack></TrackingSettings></MessageBody>");

        MoreJobDetails details = run.openJob("Harbour View");
        AppRun.menu(details, 0);
        run.main.pause().resume();
        AppRun.waitFor(() -> SharedInstance.getConfig().getSunAutoEnd().endsWith("23:59:59") && SharedInstance.isTrackingEnabled(), 30000);

        // At the depot: the accept and the three receipts are answered, the next fix pops up the depot rule
        fixAt(lm, -36.8485, 174.7633);
        assertTrue(position(run, "J1001", "LBSUpdateAccept").contains("<Latitude>-36.8485</Latitude><Longitude>174.7633</Longitude>"));
        for (String job : new String[] {"J1001", "J1002", "J1003"}) {
            position(run, job, "LBSUpdateReceive");
        }
        // A second fix at the same place is what brings up the depot rule.
        fixAt(lm, -36.8485, 174.7633);
        position(run, "SF:G-DEPOT,R-ARRIVE", "Rule");
        dialog("You have arrived at the depot").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Breadcrumbs carry six decimals that differ from the fix in the last places (174.7633
        // comes back as 174.763306), so the match is on that exact text.
        assertTrue(crumbs(run).get(0).contains(",-36.848499,174.763306,"));

        // At Greenlane Medical Centre: its job's fence fires the arrival pop-up and calls the customer ahead
        fixAt(lm, -36.8890, 174.7970);
        position(run, "Job:J1002,R-ARRIVE", "Rule");
        // The J1002 arrival pop-up has the same text as the depot's; this only waits for it and
        // leaves it open.
        dialog("You have arrived at the depot");
        position(run, "Job:J1002,R-CALLAHEAD", "Rule");
        // peek leaves the intent in place; getNextStartedActivity below takes it.
        AppRun.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The spaces in 09 555 0200 arrive encoded as %20 in the tel: URI.
        assertEquals("tel:09%20555%200200", dial.getData().toString());
        // one breadcrumb per place: fixes repeated at a place within the LBS limits add none
        AppRun.waitFor(() -> crumbs(run).size() == 2, 10000);
        assertTrue(crumbs(run).get(1).contains(",-36.889000,174.796997,"));
        // fixAt sends two fixes at Greenlane, yet only one arrival Position may go out for J1002.
        assertEquals(1, run.server.recorded("Position").stream().filter(r -> r.body.contains("Job:J1002,R-ARRIVE")).count());
        run.stop();
    }

    /** Waits until the app listens for fixes, then reports the place twice (speed 0) as a GPS receiver would. */
    private static void fixAt(LocationManager lm, double lat, double lon) {
        // Fixes simulated before the app registers a GPS listener reach no one and are lost.
        AppRun.waitFor(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 30000);
        for (int i = 0; i < 2; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(10 + i);
            l.setSpeed(0);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
    }

    /** The shown dialog whose texts hold the text, waited for. */
    private static AlertDialog dialog(String text) {
        AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && AppRun.texts(d.getWindow().getDecorView()).contains(text)), 20000);
        // With several matching dialogs showing, the first one shown is returned.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && AppRun.texts(d.getWindow().getDecorView()).contains(text)).findFirst().get();
    }

    /** The Position with that trigger and trigger id, waited for at the stand-in. */
    private static String position(AppRun run, String triggerId, String trigger) {
        // Relies on TriggerID coming directly before Trigger in the body; only the first match is
        // returned, so a repeat of the same Position is not seen here.
        String wanted = "<TriggerID>" + triggerId + "</TriggerID><Trigger>" + trigger + "</Trigger>";
        AppRun.waitFor(() -> run.server.recorded("Position").stream().anyMatch(r -> r.body.contains(wanted)), 30000);
        return run.server.recorded("Position").stream().filter(r -> r.body.contains(wanted)).findFirst().get().body;
    }

    private static List<String> crumbs(AppRun run) {
        AppRun.waitFor(() -> !run.server.recorded("PositionList").isEmpty(), 30000);
        return run.server.recorded("PositionList").stream().map(r -> r.body).collect(Collectors.toList());
    }

    private static String table(String name) throws Exception {
        // Relative path: the test must run with the project root as working directory.
        return new String(Files.readAllBytes(Paths.get("stubs/dispatch/data/tables/" + name + ".xml")), StandardCharsets.UTF_8);
    }
}
