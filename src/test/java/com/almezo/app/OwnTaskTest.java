package com.almezo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.almezo.AppRun;
import com.almezo.util.ActivityCode;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main menu's Select Task, while clocked out, clocks in and starts a task, a sub-task
 * or a custom task, each after a value for its required attribute is typed in; clocked in with no
 * job, it starts a sub-task once every required attribute has a value.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnTaskTest {

    @Test
    public void startsATaskASubtaskAndACustomTaskWithTheAttributeTypedIn() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        run.main.pause().resume(); // back on the main screen once Settings has closed, as the system would

        // Clocked in with the main screen's button, so no job is active: the sub-task starts one.
        run.main().findViewById(R.id.ClockInOutButton).performClick();
        AppRun.idle();
        // Clocked in, the screen stays open until every required attribute has a value.
        scheduledService(run, "88", "Outcome", "Site left safe");
        // First round: the first ClockIn, NewFieldJob and JobAttributes, with the reading 88.
        started(run, 1, "<TaskTypeID>JT-SERVICE</TaskTypeID>", "88");

        clockOut(run);
        // Menu item 8 is Select Task.
        Activity task = AppRun.menu(run.main(), 8);
        AppRun.tap(task, R.id.taskListView, "Repair");
        Activity info = AppRun.next(task);
        // Repair has no sub-task list, so the attribute screen comes straight after the task list.
        assertTrue(info instanceof TaskInfoSelect);
        typeMeterReading(info, "1234");
        // Results are handed back down the stack, innermost first, so each screen sees its child's
        // result.
        AppRun.giveBack(task, info);
        AppRun.giveBack(run.main(), task);
        started(run, 2, "<TaskTypeID>JT-REPAIR</TaskTypeID>", "1234");

        clockOut(run);
        // Clocked out, saving only the meter reading is enough to start the sub-task.
        scheduledService(run, "77");
        started(run, 3, "<TaskTypeID>JT-SERVICE</TaskTypeID>", "77");

        clockOut(run);
        task = AppRun.menu(run.main(), 8);
        AppRun.tap(task, R.id.taskListView, "Custom Task");
        Activity custom = AppRun.next(task);
        ((EditText) custom.findViewById(R.id.customTaskEditText)).setText("Gutter clearing");
        AppRun.menuItem(custom, R.id.menu_save);
        info = AppRun.next(custom);
        typeMeterReading(info, "55");
        AppRun.giveBack(custom, info);
        // CustomTask hands its own intent on to TaskInfoSelect, so its result is delivered by request code.
        assertTrue(custom.isFinishing());
        ((TaskSelectActivity) task).onActivityResult(ActivityCode.ACTIVITY_CUSTOMTASK.getValue(),
                shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
        AppRun.idle();
        // A custom task is known by its notes, not by a task type.
        started(run, 4, "<JobNotes>Gutter clearing</JobNotes>", "55");
        run.stop();
    }

    /** The n-th ClockIn and NewFieldJob, and a JobAttributes carrying the value, have reached the stand-in. */
    private static void started(AppRun run, int n, String job, String value) {
        // Message lists grow over the whole test, so the n-th one is at index n - 1.
        AppRun.waitFor(() -> run.server.recorded("ClockIn").size() >= n && run.server.recorded("NewFieldJob").size() >= n
                && run.server.recorded("JobAttributes").size() >= n, 60000);
        String sent = run.server.recorded("NewFieldJob").get(n - 1).body;
        assertTrue(sent, sent.contains(job));
        // An exact fragment, so Name, Value and TypeID must come in this order.
        String attribute = "<Name>Meter reading</Name><Value>" + value + "</Value><TypeID>AT-METER</TypeID>";
        // The value may be in any JobAttributes sent so far, so all of them are searched.
        AppRun.waitFor(() -> run.server.recorded("JobAttributes").stream().anyMatch(r -> r.body.contains(attribute)), 60000);
        // Every start leaves the device clocked in with an active job, so the next round must
        // clock out first.
        assertTrue(SharedInstance.isClockedIn() && SharedInstance.getCurrentJob().isActive());
    }

    private static void clockOut(AppRun run) {
        run.main().findViewById(R.id.ClockInOutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /** Select Task, Maintenance, Scheduled service: saves the named attributes as they are, then the meter reading. */
    private static void scheduledService(AppRun run, String reading, String... savedFirst) {
        Activity task = AppRun.menu(run.main(), 8);
        AppRun.tap(task, R.id.taskListView, "Maintenance");
        Activity sub = AppRun.next(task);
        AppRun.tap(sub, R.id.subTaskListView, "Scheduled service");
        Activity info = AppRun.next(sub);
        for (String name : savedFirst) {
            // null means nothing is typed, so the attribute is saved with the value it already
            // has.
            save(info, name, null);
        }
        typeMeterReading(info, reading);
        AppRun.giveBack(sub, info);
        AppRun.giveBack(task, sub);
    }

    /** Types the value for Meter reading in TaskInfoEdit and saves it; TaskInfoSelect then finishes. */
    private static void typeMeterReading(Activity info, String value) {
        save(info, "Meter reading", value);
    }

    /** Opens the named attribute in TaskInfoEdit, types the number if one is given, and saves. */
    private static void save(Activity info, String name, String number) {
        ListView list = info.findViewById(R.id.taskInfoList);
        // Only laid-out rows are children, so the named row must be on screen without scrolling.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(name)) {
                AppRun.clickRow(info, i);
                Activity edit = AppRun.next(info);
                if (number != null) {
                    ((EditText) edit.findViewById(R.id.editTextNumber)).setText(number);
                }
                AppRun.menuItem(edit, R.id.menu_save);
                AppRun.giveBack(info, edit);
                // Saving the last required value finishes TaskInfoSelect, and a finishing activity
                // is not resumed.
                if (!info.isFinishing()) { // back on top, as the system would resume it
                    InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
                }
                return;
            }
        }
        throw new AssertionError("no " + name + " row in " + AppRun.texts(list));
    }
}
