package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.almezo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import dispatch.Recorded;

/** JOBS 26: team clock in (members given a task) and clock out, from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class TeamClockInOutTest {

    @Test
    public void clocksMembersInWithATaskAndOutAgain() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();

        // The leader has no task of his own, so a ticked member cannot take it over.
        Activity team = AppRun.menu(run.main(), 6);
        assertTrue(AppRun.texts(team.getWindow().getDecorView()).contains("Team Clock In / Out"));
        AppRun.clickRow(team, 0);
        menuItem(team, R.id.menu_save);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Team Leader has no job assigned"));
        assertFalse(team.isFinishing());
        team.finish();

        // Clock in: Change Task for Jo and Sam, Done, pick Repair, Save.
        team = AppRun.menu(run.main(), 6);
        menuItem(team, R.id.menu_change_task);
        AppRun.clickRow(team, 1);
        AppRun.clickRow(team, 2);
        menuItem(team, R.id.menu_done);
        Activity task = AppRun.next(team);
        tap(task, R.id.taskListView, "Repair");
        giveBack(team, task);
        menuItem(team, R.id.menu_save);
        assertTrue(team.isFinishing());
        Recorded in = run.awaitMessage("TeamClockInOut", 60000);
        assertEquals(2, in.body.split("<ClockInStatus>true</ClockInStatus>", -1).length - 1);
        assertTrue(in.body.contains("<DeviceID>DEV2</DeviceID>") && in.body.contains("<DeviceID>DEV3</DeviceID>"));
        assertTrue(in.body.contains("<Task>Repair</Task><TaskTypeID>JT-REPAIR</TaskTypeID>"));

        team = AppRun.menu(run.main(), 6);
        assertEquals(R.drawable.icon_clockin, icon(team, "Sam Rivera"));
        assertEquals(-1, icon(team, "Alex Carter"));

        // Clock out: all who are clocked in, then Save.
        menuItem(team, R.id.menu_all_clock_out);
        menuItem(team, R.id.menu_save);
        AppRun.waitFor(() -> run.server.recorded("TeamClockInOut").size() == 2, 60000);
        String out = run.server.recorded("TeamClockInOut").get(1).body;
        assertEquals(2, out.split("<ClockInStatus>false</ClockInStatus>", -1).length - 1);
        assertFalse(out.contains("<DeviceID>DEV1</DeviceID>"));

        team = AppRun.menu(run.main(), 6);
        assertEquals(-1, icon(team, "Sam Rivera"));
        assertEquals(-1, icon(team, "Jo Patel"));
        run.stop();
    }

    /** The status icon the row of the member shows, -1 if none. */
    private static int icon(Activity a, String name) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.teamList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppRun.texts(row).contains(name)) {
                View icon = row.findViewById(R.id.statusIconImage);
                return icon.getVisibility() != View.VISIBLE ? -1
                        : shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no row shows " + name);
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
