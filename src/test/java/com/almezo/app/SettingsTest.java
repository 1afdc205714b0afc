/*
 * After logon, queues a changed config on run.server, then opens every Settings row in order and
 * checks that the screens show that config and that two saved choices change other screens. opened
 * keeps each screen at its row index, so the later checks reach screens by position in the screens
 * list, and reordering that list moves those indexes.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.almezo.AppRun;
import com.almezo.app.settings.ClockInLock;
import com.almezo.app.settings.ConnectionInterval;
import com.almezo.app.settings.DeviceID;
import com.almezo.app.settings.FontSize;
import com.almezo.app.settings.JobList;
import com.almezo.app.settings.MissedJobs;
import com.almezo.app.settings.Password;
import com.almezo.app.settings.PurgeJobs;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Each Settings entry opens its screen; job list summary, font size and the config the server sent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void entriesOpenTheirScreensAndTakeEffect() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        run.main.pause().resume(); // back on the main screen once Settings has closed, as the system would
        assertTrue(AppRun.texts(run.main().findViewById(R.id.JobListTable)).contains("Repair"));

        // Dispatch changes the config after the logon one: missed-job timeout 15 minutes, clock-in locked.
        String config = new String(Files.readAllBytes(new File("stubs/dispatch/data/tables/ConfigTableDownload.xml").toPath()))
                .replace("<JobTimeout>0<", "<JobTimeout>900<").replace("<ClockInLock>false<", "<ClockInLock>true<");
        run.server.queue(AppRun.DEVICE, "System", "ConfigTableDownload",
                "<MessageBody><Host>" + run.server.getAddress() + "</Host>" + config + "</MessageBody>");
        // Settings is opened only after the new timeout reaches SharedInstance, so the screens
        // read the queued config rather than the logon one.
        AppRun.waitFor(() -> SharedInstance.getConfig().getJobTimeout() == 900, 150000);

        Activity settings = AppRun.menu(run.main(), 2);
        List<Class<?>> screens = List.of(DeviceID.class, Password.class, JobList.class, PurgeJobs.class,
                ConnectionInterval.class, MissedJobs.class, ClockInLock.class, FontSize.class);
        Activity[] opened = new Activity[screens.size()];
        // Row i must open screens.get(i); a mismatch fails on the class check.
        for (int i = 0; i < screens.size(); i++) {
            AppRun.clickRow(settings, i);
            opened[i] = AppRun.next(settings);
            assertEquals(screens.get(i), opened[i].getClass());
        }

        Button interval = opened[4].findViewById(R.id.ConnectionIntervalSettingsButton);
        // 60 matches the PollSecs value in the config file.
        assertEquals("60", interval.getText().toString());
        assertFalse(interval.isEnabled());
        // A JobTimeout of 900 seconds is shown as 15 Minutes.
        assertEquals("15 Minutes", ((Button) opened[5].findViewById(R.id.MissedJobSettingsButton)).getText().toString());
        ToggleButton lock = opened[6].findViewById(R.id.ClockInLockToggleButton);
        // Checked follows the ClockInLock true sent in the queued config.
        assertTrue(lock.isChecked());
        assertFalse(lock.isEnabled());

        // Job list: names only, so the main list drops the summary lines (date, job type).
        ((Spinner) opened[2].findViewById(R.id.JobListSpinner)).setSelection(0);
        opened[2].findViewById(R.id.SettingsJobListSaveButton).performClick();
        assertTrue(opened[2].isFinishing());
        // Pausing and resuming the main screen makes it rebuild its list with the saved setting.
        run.main.pause().resume();
        String list = AppRun.texts(run.main().findViewById(R.id.JobListTable));
        assertTrue(list, list.contains("Harbour View Apartments") && !list.contains("Repair"));

        // Font size Large: About, which checks it, takes the big-font theme.
        ((Spinner) opened[7].findViewById(R.id.FontSizeSpinner)).setSelection(1);
        opened[7].findViewById(R.id.SettingsFontSizeSaveButton).performClick();
        assertTrue(opened[7].isFinishing());
        Activity about = AppRun.menu(run.main(), 4);
        TextView version = about.findViewById(R.id.version);
        // The expected size is 22 sp converted to pixels with the display metrics; the 0.01
        // tolerance absorbs float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, about.getResources().getDisplayMetrics()),
                version.getTextSize(), 0.01f);
        run.stop();
    }
}
