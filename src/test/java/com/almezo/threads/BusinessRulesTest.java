/*
 * Checks the business thread's timing rules. A config with JobTimeout 30 and AutoLogoutTime 40 is
 * queued and is in force once the shared config reports the timeout. Firing the thread right away
 * gives a 300 ms vibration and a notification sound with no JobReject yet. Later, three JobReject
 * messages with FieldDeviceAutoReject arrive, the jobs are MISSED, the newest history for J1002
 * reads "Missed", and a Logoff for DEV1 is sent. A further firing must not send a second Logoff.
 */
package com.almezo.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.widget.Button;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.enumerations.JobStatus;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import dispatch.Recorded;

/** Pending jobs beep until the config's JobTimeout rejects them (FieldDeviceAutoReject); AutoLogoutTime logs off. */
@RunWith(RobolectricTestRunner.class)
public class BusinessRulesTest {

    @Test
    public void pendingJobsAlertThenTimeOutAndTheSessionLogsOff() throws Exception {
        // Every MediaPlayer the app creates is collected here, so the first sound's source can be
        // checked; each one reports a 500 ms length.
        List<MediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        AppRun run = AppRun.start();
        run.logOnWithJobs();

        // Pending jobs time out 30 s after they arrived; the session ends 40 s after the logon.
        String config = table("ConfigTableDownload").replace("<JobTimeout>0<", "<JobTimeout>30<")
                .replace("<AutoLogoutTime>0<", "<AutoLogoutTime>40<");
        // The stub table's zero values are replaced first. The Host element carries the server's
        // own address.
        run.server.queue(AppRun.DEVICE, "System", "ConfigTableDownload",
                "<MessageBody><Host>" + run.server.getAddress() + "</Host>" + config + "</MessageBody>");
        ((Button) run.main().findViewById(R.id.ClockInOutButton)).performClick();
        // The config counts as applied only once the shared config reports a JobTimeout of 30; the
        // wait allows up to 30 s.
        AppRun.waitFor(() -> SharedInstance.getConfig().getJobTimeout() == 30, 30000);

        // Within the timeout the waiting jobs only call for attention: a sound and a short vibration.
        Almezo.fireThread(ThreadIdentifier.BusinessThread, -1);
        // The vibrator shadow keeps the last requested duration, which must be exactly 300 ms.
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        AppRun.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 300, 10000);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), shadowOf(sounds.get(0)).getSourceUri());
        // Within the 30 s timeout, the server must not have recorded any JobReject yet.
        assertTrue(run.server.recorded("JobReject").isEmpty());

        // Past it, each pending job is rejected, marked missed and leaves the current list.
        AppRun.waitFor(() -> run.server.recorded("JobReject").size() == 3 && !run.server.recorded("Logoff").isEmpty(), 60000);
        // The wait above needs exactly three rejects and a Logoff, so each of the three is checked
        // here.
        for (Recorded reject : run.server.recorded("JobReject")) {
            assertTrue(reject.body.contains("<RejectReasonID>FieldDeviceAutoReject</RejectReasonID>"));
            // Each rejected job's jobStatus in JobTable must equal the MISSED code.
            assertEquals(JobStatus.MISSED.StatusCode(), status(reject.jobId));
        }
        AppRun.waitFor(() -> !AppRun.texts(run.main().findViewById(R.id.JobListTable)).contains("Greenlane"), 10000);
        // Sorting by historyPK descending puts the newest entry first, so the first row is the
        // latest message for J1002.
        Cursor history = Almezo.getDb().rawQuery("SELECT historyMessage FROM history WHERE externalID = ? ORDER BY historyPK DESC",
                new String[] {"J1002"});
        assertTrue(history.moveToFirst());
        assertEquals("Missed", history.getString(0));
        history.close();
        // The Logoff names the logged-on user, DEV1.
        assertTrue(run.server.recorded("Logoff").get(0).body.contains("<UserID>DEV1</UserID>"));

        // The log-off is sent once.
        Almezo.fireThread(ThreadIdentifier.BusinessThread, -1);
        // The 2 s sleep and the idle give any second Logoff time to be posted and recorded before
        // the count is checked.
        Thread.sleep(2000);
        AppRun.idle();
        assertEquals(1, run.server.recorded("Logoff").size());
        run.stop();
    }

    /**
     * A row for the job is assumed to exist; with none, moveToFirst fails and getInt throws.
     */
    private static int status(String jobId) {
        Cursor c = Almezo.getDb().rawQuery("SELECT jobStatus FROM JobTable WHERE jobID = ?", new String[] {jobId});
        c.moveToFirst();
        int status = c.getInt(0);
        c.close();
        return status;
    }

    /**
     * The path is relative to the working directory, and the bytes are read as UTF-8.
     */
    private static String table(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/dispatch/data/tables/" + name + ".xml")), StandardCharsets.UTF_8);
    }
}
