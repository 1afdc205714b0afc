package com.almezo.threads;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.Button;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A clocked-in device logs on again every LogonPeriodMinutes and is warned near its weekly and continuous limits. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    @Test
    public void logsOnAgainAfterTheLogonPeriodAndWarnsNearTheWeeklyLimit() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();

        // The stand-in's Logon reply says 4 hours were worked this week; the limit is 4 h 10 min, warned 15 min ahead.
        String config = table("ConfigTableDownload").replace("<LogonPeriodMinutes>0<", "<LogonPeriodMinutes>1<")
                .replace("<MaxMinutesPerWeek>0<", "<MaxMinutesPerWeek>250<")
                .replace("<MaxMinutesWarningMinutes>0<", "<MaxMinutesWarningMinutes>15<")
                .replace("<MaxContinuousMinutes>0<", "<MaxContinuousMinutes>1<");
        run.server.queue(AppRun.DEVICE, "System", "ConfigTableDownload",
                "<MessageBody><Host>" + run.server.getAddress() + "</Host>" + config + "</MessageBody>");
        ((Button) run.main().findViewById(R.id.ClockInOutButton)).performClick();
        AppRun.waitFor(() -> SharedInstance.getConfig().getLogonPeriodMinutes() == 1, 30000);
        // 4 h worked leaves 10 of the 250 minutes, inside the 15-minute warning window, so the
        // warning comes right after clock-in.
        AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(SessionRulesTest::isWeekWarning), 10000);

        // Within the minute no new logon goes out ...
        Almezo.fireThread(ThreadIdentifier.BusinessThread, -1);
        Thread.sleep(3000);
        AppRun.idle();
        assertEquals(1, run.server.recorded("Logon").size());
        // ... after it, one does.
        AppRun.waitFor(() -> run.server.recorded("Logon").size() == 2, 80000);
        // A minute after the clock-in the continuous-work warning comes.
        String breakWarn = run.main().getString(R.string.EXCEEDBREAKWARN);
        AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> AppRun.texts(d.getWindow().getDecorView()).contains(breakWarn)), 30000);
        run.stop();
    }

    private static boolean isWeekWarning(Dialog d) {
        String text = AppRun.texts(d.getWindow().getDecorView());
        // The text must match exactly, including "4 hrs" worked and "4 hrs 10 mins" for the
        // 250-minute limit.
        return d.isShowing() && text.contains("You have worked 4 hrs this week. The weekly limit is 4 hrs 10 mins.");
    }

    private static String table(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/dispatch/data/tables/" + name + ".xml")), StandardCharsets.UTF_8);
    }
}
