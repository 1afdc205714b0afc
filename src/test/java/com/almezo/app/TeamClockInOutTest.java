package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.almezo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dispatch.Recorded;

/** Team clock in (members given a task) and clock out, from the main screen's menu. */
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
        AppRun.menuItem(team, R.id.menu_save);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Team Leader has no job assigned"));
        assertFalse(team.isFinishing());
        team.finish();

        // Clock in: Change Task for Jo and Sam, Done, pick Repair, Save.
        team = run.clockInTeam();
        assertTrue(team.isFinishing());
        Recorded in = run.awaitMessage("TeamClockInOut", 60000);
        assertEquals(2, in.body.split("<ClockInStatus>true</ClockInStatus>", -1).length - 1);
        assertTrue(in.body.contains("<DeviceID>DEV2</DeviceID>") && in.body.contains("<DeviceID>DEV3</DeviceID>"));
        assertTrue(in.body.contains("<Task>Repair</Task><TaskTypeID>JT-REPAIR</TaskTypeID>"));

        team = AppRun.menu(run.main(), 6);
        assertEquals(R.drawable.icon_clockin, AppRun.statusIcon(team, "Sam Rivera"));
        assertEquals(-1, AppRun.statusIcon(team, "Alex Carter"));

        // Clock out: all who are clocked in, then Save.
        AppRun.menuItem(team, R.id.menu_all_clock_out);
        AppRun.menuItem(team, R.id.menu_save);
        AppRun.waitFor(() -> run.server.recorded("TeamClockInOut").size() == 2, 60000);
        String out = run.server.recorded("TeamClockInOut").get(1).body;
        assertEquals(2, out.split("<ClockInStatus>false</ClockInStatus>", -1).length - 1);
        assertFalse(out.contains("<DeviceID>DEV1</DeviceID>"));

        team = AppRun.menu(run.main(), 6);
        assertEquals(-1, AppRun.statusIcon(team, "Sam Rivera"));
        assertEquals(-1, AppRun.statusIcon(team, "Jo Patel"));

        // Two members who share a name are each listed once.
        Almezo.getDb().execSQL("INSERT INTO TeamMemberStatus VALUES ('DEV4', 'Jo Patel', '', '', '', '', '')");
        team = AppRun.menu(run.main(), 6);
        assertEquals(2, AppRun.texts(team.findViewById(R.id.teamList)).split("Jo Patel", -1).length - 1);
        run.stop();
    }




}
