/*
 * Tests the config's security confirmation without waiting real minutes. The config enables a code
 * prompt with frequency 1 and response time 1, and reflection takes BackgroundService's
 * securityTimer to run its queued tasks at once. There are three rounds, each opened by prompt():
 * five wrong codes, then the right code, then no answer. Each round's Success value is read from
 * the matching SecurityConfirmation in the order the server recorded them.
 */
package com.almezo.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.services.BackgroundService;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** The config's security confirmation asks for the code with a looping alarm, allows 5 tries and reports the result. */
@RunWith(RobolectricTestRunner.class)
public class SecurityConfirmationTest {

    /**
     * This is an instance field because prompt() compares its size before and after the timer
     * runs.
     */
    private final List<MediaPlayer> sounds = new ArrayList<>();

    @Test
    public void codePromptLoopsItsAlarmAllowsFiveTriesAndSendsTheResult() throws Exception {
        // Every player reports a 500 ms length, and each one created is added to sounds in order
        // of creation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        // Every minute, answer within a minute with code 1234; the rule tables hold a securityconfirmation rule.
        String config = table("ConfigTableDownload").replace("<SecurityConfCodeReq>false<", "<SecurityConfCodeReq>true<")
                .replace("<SecurityConfFreq>0<", "<SecurityConfFreq>1<")
                .replace("<SecurityConfResponseTime>0<", "<SecurityConfResponseTime>1<");
        // The Host element carries the server's address, and the three security values are
        // replaced in the stub config.
        run.server.queue(AppRun.DEVICE, "System", "ConfigTableDownload",
                "<MessageBody><Host>" + run.server.getAddress() + "</Host>" + config + "</MessageBody>");
        ((Button) run.main().findViewById(R.id.ClockInOutButton)).performClick();
        // The config counts as loaded once the shared config reports frequency 1.
        AppRun.waitFor(() -> SharedInstance.getConfig().getSecurityConfFreq() == 1, 30000);

        // Four wrong codes keep the prompt open; the fifth ends it as a failure.
        AlertDialog prompt = prompt(run);
        // The newest player is the alarm that prompt() has just checked.
        MediaPlayer alarm = sounds.get(sounds.size() - 1);
        assertTrue(alarm.isLooping() && alarm.isPlaying());
        // i is the number of tries left after each answer. The first wrong code leaves 4, and the
        // toast says so. At i = 0, the fifth wrong code closes the prompt, so no toast check is
        // done for it.
        for (int i = 4; i >= 0; i--) {
            answer(prompt, "4321");
            if (i > 0) {
                assertTrue(prompt.isShowing());
                assertTrue(ShadowToast.getTextOfLatestToast().endsWith("You have " + i + " attempts remaining"));
            }
        }
        assertFalse(prompt.isShowing());
        // The failure after five tries is the first SecurityConfirmation sent.
        assertEquals("false", result(run, 1));
        assertFalse(alarm.isPlaying());

        // The right code confirms.
        prompt = prompt(run);
        // The right code is 1234, as set in the config's rule for this test.
        answer(prompt, "1234");
        assertFalse(prompt.isShowing());
        assertEquals("true", result(run, 2));

        // No answer within the response time: a failure, and the rule's outcome (a pop-up) fires.
        prompt = prompt(run);
        // Running the one-shot deadline task stands for the response time running out with no
        // answer.
        timerTask(false);
        assertFalse(prompt.isShowing());
        assertEquals("false", result(run, 3));
        // The rule's outcome is a pop-up, which may be shown after the deadline task, so it is
        // waited for.
        AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && AppRun.texts(d.getWindow().getDecorView()).contains("Security confirmation was not answered")), 10000);
        run.stop();
    }

    /** A minute passes: the timer's check runs and the prompt comes up with the alarm. */
    private AlertDialog prompt(AppRun run) throws Exception {
        // Exactly one new player must appear per prompt, and its source must be the default alarm
        // sound.
        int before = sounds.size();
        timerTask(true);
        // The newest dialog is taken as the prompt, and its texts must hold the security_message
        // string.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(d.getWindow().getDecorView()).contains(run.main().getString(R.string.security_message)));
        assertEquals(before + 1, sounds.size());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                shadowOf(sounds.get(before)).getSourceUri());
        return (AlertDialog) d;
    }

    private static void answer(AlertDialog prompt, String code) {
        ((EditText) ((ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0)).setText(code);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper, such as the toast and the
        // message, before the caller asserts.
        AppRun.idle();
    }

    /** The n-th SecurityConfirmation at the stand-in: its Success value. */
    private static String result(AppRun run, int n) {
        // Messages are counted from 1, so the n-th one is at index n - 1 once at least n have
        // arrived.
        AppRun.waitFor(() -> run.server.recorded("SecurityConfirmation").size() >= n, 20000);
        String body = run.server.recorded("SecurityConfirmation").get(n - 1).body;
        // Adding 9 skips the length of "<Success>". For example, "<Success>false</Success>" gives
        // "false".
        return body.substring(body.indexOf("<Success>") + 9, body.indexOf("</Success>"));
    }

    /** Runs the security timer's periodic check, or its response deadline, now instead of a minute later. */
    private static void timerTask(boolean periodic) throws Exception {
        // securityTimer is a private field, so it is read by reflection from the running service
        // instance.
        Field f = BackgroundService.class.getDeclaredField("securityTimer");
        f.setAccessible(true);
        ScheduledThreadPoolExecutor timer = (ScheduledThreadPoolExecutor) f.get(Almezo.backgroundService);
        for (Runnable r : timer.getQueue()) {
            // The task is removed before it runs, so the executor does not also run it. Periodic
            // tasks are the repeating check, and the one-shot task is the deadline. If remove
            // returns false, the next queued task is tried.
            if (((RunnableScheduledFuture<?>) r).isPeriodic() == periodic && timer.remove(r)) {
                r.run();
                AppRun.idle();
                return;
            }
        }
        // Reaching here means no task of the wanted kind was queued, and the test fails.
        throw new AssertionError("no " + (periodic ? "check" : "deadline") + " scheduled");
    }

    /**
     * This reads the named stub table as UTF-8, from a path relative to the working directory.
     */
    private static String table(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/dispatch/data/tables/" + name + ".xml")), StandardCharsets.UTF_8);
    }
}
