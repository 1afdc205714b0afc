package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.almezo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dispatch.Recorded;

/** Team break started for all clocked-in members and ended for one, from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class TeamBreakTest {

    @Test
    public void startsAndEndsBreaksOfClockedInMembers() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        Activity team = run.clockInTeam();
        String jobIds = run.awaitMessage("TeamClockInOut", 60000).body;

        // Only the clocked-in members (Jo, Sam) are listed; all of them start a break.
        Activity breaks = AppRun.menu(run.main(), 7);
        String shown = AppRun.texts(breaks.findViewById(R.id.teamList));
        assertTrue(shown.contains("Jo Patel") && shown.contains("Sam Rivera") && !shown.contains("Alex Carter"));
        AppRun.menuItem(breaks, R.id.menu_all_start_break);
        AppRun.menuItem(breaks, R.id.menu_save);
        assertTrue(breaks.isFinishing());
        String start = run.awaitMessage("TeamBreak", 60000).body;
        // Splitting with limit -1 keeps trailing empty pieces, so the number of matches is always
        // pieces minus one; two matches give three pieces, hence 2.
        assertEquals(2, start.split("<BreakStatus>true</BreakStatus>", -1).length - 1);
        // The greedy lead skips to the DEV2 entry, and the lazy groups take the first ExternalID
        // after it; with no match, replaceAll returns the body unchanged.
        String samJob = jobIds.replaceAll(".*<DeviceID>DEV2</DeviceID>.*?<ExternalID>(.*?)</ExternalID>.*", "$1");
        assertTrue(start.contains("<DeviceID>DEV2</DeviceID>") && start.contains("<ExternalID>" + samJob + "</ExternalID>"));

        // Sam ends his break.
        breaks = AppRun.menu(run.main(), 7);
        // Sam's row shows the start-break icon while he is on break.
        assertEquals(R.drawable.icon_startbreak, AppRun.statusIcon(breaks, "Sam Rivera"));
        // Row 1 of the break list is Sam, so this toggles only his break before Save.
        AppRun.clickRow(breaks, 1);
        AppRun.menuItem(breaks, R.id.menu_save);
        // The helper returns everything recorded so far; index 1 is the second TeamBreak, the one
        // this Save sent.
        String end = waitFor(run, "TeamBreak", 2).get(1).body;
        assertTrue(end.contains("<DeviceID>DEV2</DeviceID>") && end.contains("<BreakStatus>false</BreakStatus>"));
        // Jo is still on break and unchanged, so the message leaves DEV3 out.
        assertFalse(end.contains("DEV3"));
        breaks = AppRun.menu(run.main(), 7);
        assertEquals(R.drawable.icon_clockin, AppRun.statusIcon(breaks, "Sam Rivera"));
        assertEquals(R.drawable.icon_startbreak, AppRun.statusIcon(breaks, "Jo Patel"));

        // Clocking out Jo while on break ends the break first.
        team = AppRun.menu(run.main(), 6);
        // Row 1 of the clock screen is Jo, as in clockInTeam.
        AppRun.clickRow(team, 1);
        AppRun.menuItem(team, R.id.menu_save);
        // The third TeamBreak, ending Jo's break, is sent before the second TeamClockInOut clocks
        // him out.
        String off = waitFor(run, "TeamBreak", 3).get(2).body;
        assertTrue(off.contains("<DeviceID>DEV3</DeviceID>") && off.contains("<BreakStatus>false</BreakStatus>"));
        String out = waitFor(run, "TeamClockInOut", 2).get(1).body;
        assertTrue(out.contains("<DeviceID>DEV3</DeviceID>") && out.contains("<ClockInStatus>false</ClockInStatus>"));

        // Two clocked-in members who share a name are each listed once.
        Almezo.getDb().execSQL("INSERT INTO TeamMemberStatus VALUES ('DEV4', 'Sam Rivera', 'clockIn', '', '', '', '')");
        // DEV4 is inserted directly with status clockIn, so the break screen lists it beside DEV2.
        breaks = AppRun.menu(run.main(), 7);
        // Two occurrences means both same-named members show, each once.
        assertEquals(2, AppRun.texts(breaks.findViewById(R.id.teamList)).split("Sam Rivera", -1).length - 1);
        run.stop();
    }

    /**
     * Waits up to 60 s for at least n messages of the type, then returns all of them.
     */
    private static List<Recorded> waitFor(AppRun run, String type, int n) {
        AppRun.waitFor(() -> run.server.recorded(type).size() >= n, 60000);
        return run.server.recorded(type);
    }




}
