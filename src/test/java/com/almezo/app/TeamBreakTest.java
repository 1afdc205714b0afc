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

import java.util.List;

import dispatch.Recorded;

/** JOBS 27: team break started for all clocked-in members and ended for one, from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class TeamBreakTest {

    @Test
    public void startsAndEndsBreaksOfClockedInMembers() throws Exception {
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
        String jobIds = run.awaitMessage("TeamClockInOut", 60000).body;

        // Only the clocked-in members (Jo, Sam) are listed; all of them start a break.
        Activity breaks = AppRun.menu(run.main(), 7);
        String shown = AppRun.texts(breaks.findViewById(R.id.teamList));
        assertTrue(shown.contains("Jo Patel") && shown.contains("Sam Rivera") && !shown.contains("Alex Carter"));
        menuItem(breaks, R.id.menu_all_start_break);
        menuItem(breaks, R.id.menu_save);
        assertTrue(breaks.isFinishing());
        String start = run.awaitMessage("TeamBreak", 60000).body;
        assertEquals(2, start.split("<BreakStatus>true</BreakStatus>", -1).length - 1);
        String samJob = jobIds.replaceAll(".*<DeviceID>DEV2</DeviceID>.*?<ExternalID>(.*?)</ExternalID>.*", "$1");
        assertTrue(start.contains("<DeviceID>DEV2</DeviceID>") && start.contains("<ExternalID>" + samJob + "</ExternalID>"));

        // Sam ends his break.
        breaks = AppRun.menu(run.main(), 7);
        assertEquals(R.drawable.icon_startbreak, icon(breaks, "Sam Rivera"));
        AppRun.clickRow(breaks, 1);
        menuItem(breaks, R.id.menu_save);
        String end = waitFor(run, "TeamBreak", 2).get(1).body;
        assertTrue(end.contains("<DeviceID>DEV2</DeviceID>") && end.contains("<BreakStatus>false</BreakStatus>"));
        assertFalse(end.contains("DEV3"));
        breaks = AppRun.menu(run.main(), 7);
        assertEquals(R.drawable.icon_clockin, icon(breaks, "Sam Rivera"));
        assertEquals(R.drawable.icon_startbreak, icon(breaks, "Jo Patel"));

        // Clocking out Jo while on break ends the break first.
        team = AppRun.menu(run.main(), 6);
        AppRun.clickRow(team, 1);
        menuItem(team, R.id.menu_save);
        String off = waitFor(run, "TeamBreak", 3).get(2).body;
        assertTrue(off.contains("<DeviceID>DEV3</DeviceID>") && off.contains("<BreakStatus>false</BreakStatus>"));
        String out = waitFor(run, "TeamClockInOut", 2).get(1).body;
        assertTrue(out.contains("<DeviceID>DEV3</DeviceID>") && out.contains("<ClockInStatus>false</ClockInStatus>"));
        run.stop();
    }

    private static List<Recorded> waitFor(AppRun run, String type, int n) {
        AppRun.waitFor(() -> run.server.recorded(type).size() >= n, 60000);
        return run.server.recorded(type);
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
