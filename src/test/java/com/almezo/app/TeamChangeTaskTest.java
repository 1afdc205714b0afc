package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.almezo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import dispatch.Recorded;

/** JOBS 26: team change task, for all members to a sub-task and for one member to a custom task. */
@RunWith(RobolectricTestRunner.class)
public class TeamChangeTaskTest {

    @Test
    public void changesTheTaskOfAllToASubtaskAndOfOneToACustomTask() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        Activity team = AppRun.menu(run.main(), 6);
        menuItem(team, R.id.menu_change_task);
        AppRun.clickRow(team, 1);
        AppRun.clickRow(team, 2);
        menuItem(team, R.id.menu_done);
        Activity task = AppRun.next(team);
        tap(task, R.id.taskListView, "Repair");
        giveBack(team, task);
        menuItem(team, R.id.menu_save);
        run.awaitMessage("TeamClockInOut", 60000);

        // All who are clocked in (Jo and Sam) move to Maintenance / Scheduled service.
        team = AppRun.menu(run.main(), 6);
        menuItem(team, R.id.menu_change_task_all);
        menuItem(team, R.id.menu_done);
        task = AppRun.next(team);
        tap(task, R.id.taskListView, "Maintenance");
        Activity sub = AppRun.next(task);
        tap(sub, R.id.subTaskListView, "Scheduled service");
        giveBack(task, sub);
        giveBack(team, task);
        menuItem(team, R.id.menu_save);
        List<Recorded> sent = waitForTeamClock(run, 2);
        String all = sent.get(1).body;
        assertEquals(2, all.split("<Task>Maintenance, Scheduled service</Task><TaskTypeID>JT-SERVICE</TaskTypeID>",
                -1).length - 1);
        assertTrue(all.contains("<DeviceID>DEV2</DeviceID>") && all.contains("<DeviceID>DEV3</DeviceID>"));

        // Sam alone moves to a typed custom task.
        team = AppRun.menu(run.main(), 6);
        menuItem(team, R.id.menu_change_task);
        AppRun.clickRow(team, 2);
        menuItem(team, R.id.menu_done);
        task = AppRun.next(team);
        tap(task, R.id.taskListView, "Custom Task");
        Activity custom = AppRun.next(task);
        ((EditText) custom.findViewById(R.id.customTaskEditText)).setText("Gutter clearing");
        menuItem(custom, R.id.menu_save);
        giveBack(task, custom);
        giveBack(team, task);
        menuItem(team, R.id.menu_save);
        String one = waitForTeamClock(run, 3).get(2).body;
        assertTrue(one.contains("<DeviceID>DEV2</DeviceID><WhenOccurred>"));
        assertTrue(one.contains("<Task>Gutter clearing</Task>"));
        assertEquals(1, one.split("<TeamMember>", -1).length - 1);
        run.stop();
    }

    private static List<Recorded> waitForTeamClock(AppRun run, int n) {
        AppRun.waitFor(() -> run.server.recorded("TeamClockInOut").size() >= n, 60000);
        return run.server.recorded("TeamClockInOut");
    }

    /** Selects an item of the screen's options menu as built by its onCreate/onPrepareOptionsMenu. */
    private static void menuItem(Activity a, int id) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        RoboMenuItem item = (RoboMenuItem) menu.findItem(id);
        assertTrue(item.isVisible());
        item.click();
        AppRun.idle();
    }

    private static void tap(Activity a, int listId, String text) {
        ViewGroup list = (ViewGroup) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Hands the finished child's result to the parent, as the system would. */
    private static void giveBack(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        AppRun.idle();
    }
}
