/*
 * After logon and a team clock-in, changes tasks twice from the team screen's menu: all clocked-in
 * members to a sub-task, then a single member to a custom task. Each change is checked on the next
 * TeamClockInOut message run.server records, taken by its position from waitForTeamClock.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.almezo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dispatch.Recorded;

/** Team change task, for all members to a sub-task and for one member to a custom task. */
@RunWith(RobolectricTestRunner.class)
public class TeamChangeTaskTest {

    @Test
    public void changesTheTaskOfAllToASubtaskAndOfOneToACustomTask() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        Activity team = run.clockInTeam();
        // The clock-in message is awaited so it is recorded first, making the change messages the
        // second and third.
        run.awaitMessage("TeamClockInOut", 60000);

        // All who are clocked in (Jo and Sam) move to Maintenance / Scheduled service.
        team = AppRun.menu(run.main(), 6);
        AppRun.menuItem(team, R.id.menu_change_task_all);
        AppRun.menuItem(team, R.id.menu_done);
        Activity task = AppRun.next(team);
        AppRun.tap(task, R.id.taskListView, "Maintenance");
        Activity sub = AppRun.next(task);
        AppRun.tap(sub, R.id.subTaskListView, "Scheduled service");
        AppRun.giveBack(task, sub);
        AppRun.giveBack(team, task);
        AppRun.menuItem(team, R.id.menu_save);
        List<Recorded> sent = waitForTeamClock(run, 2);
        String all = sent.get(1).body;
        // split with limit -1 keeps trailing empty parts, so parts minus one counts matches: two
        // members give three parts.
        assertEquals(2, all.split("<Task>Maintenance, Scheduled service</Task><TaskTypeID>JT-SERVICE</TaskTypeID>",
                -1).length - 1);
        assertTrue(all.contains("<DeviceID>DEV2</DeviceID>") && all.contains("<DeviceID>DEV3</DeviceID>"));

        // Sam alone moves to a typed custom task.
        team = AppRun.menu(run.main(), 6);
        AppRun.menuItem(team, R.id.menu_change_task);
        // Row 2 is the member whose DEV2 device ID the message must carry.
        AppRun.clickRow(team, 2);
        AppRun.menuItem(team, R.id.menu_done);
        task = AppRun.next(team);
        AppRun.tap(task, R.id.taskListView, "Custom Task");
        Activity custom = AppRun.next(task);
        ((EditText) custom.findViewById(R.id.customTaskEditText)).setText("Gutter clearing");
        AppRun.menuItem(custom, R.id.menu_save);
        AppRun.giveBack(task, custom);
        AppRun.giveBack(team, task);
        AppRun.menuItem(team, R.id.menu_save);
        String one = waitForTeamClock(run, 3).get(2).body;
        assertTrue(one.contains("<DeviceID>DEV2</DeviceID><WhenOccurred>"));
        assertTrue(one.contains("<Task>Gutter clearing</Task>"));
        // A single TeamMember element shows only the chosen member was sent.
        assertEquals(1, one.split("<TeamMember>", -1).length - 1);
        run.stop();
    }

    private static List<Recorded> waitForTeamClock(AppRun run, int n) {
        // Waits for at least n messages and returns all of them, so callers take the newest at
        // n-1.
        AppRun.waitFor(() -> run.server.recorded("TeamClockInOut").size() >= n, 60000);
        return run.server.recorded("TeamClockInOut");
    }



}
