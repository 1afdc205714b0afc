/*
 * Drives one logon session through AppRun: a refused password, then the accepted one, then a
 * config-only download queued on run.server. Each stage waits on the UI or the database with
 * AppRun.waitFor, so assertions only run once the background exchange has landed. The helpers
 * storedPassword and version each read the first row of the settings or tableVersions table in
 * Almezo.getDb().
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;

import com.almezo.AppRun;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * A wrong password brings the authentication alert; the right one brings the disclaimer, Yes enables
 * Connect and Clock In, and the config and tables sent with the Logon reply are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class LogonTest {

    /**
     * Each name is both a table whose rows are counted and a column of tableVersions read by
     * version(), so an entry added here needs both to exist.
     */
    private static final String[] TABLES = {"ConfigTable", "JobTypeTable", "TeamMemberTable", "OnHoldReasonTable",
            "RejectReasonTable", "ResourceGroupTable", "ResourceTable", "AttributeTypeTable", "GeofenceTable",
            "RuleTable", "LBSControlTable"};

    @Test
    public void wrongPasswordAlertsThenLogonStoresTables() throws Exception {
        AppRun run = AppRun.start();
        MainActivity main = run.main();

        run.enterCredentials(AppRun.DEVICE, "wrong");
        // The refusal arrives asynchronously, so the dialog is polled for up to 60000 ms instead
        // of being read at once.
        AlertDialog alert = AppRun.waitForDialog(60000);
        assertEquals(main.getString(R.string.AUTHENTERROR), shadowOf(alert).getMessage().toString());
        // The refused password is dropped, and a restart must not read it back as the text "null".
        assertEquals("", storedPassword());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(main.findViewById(R.id.ClockInOutButton).isEnabled());

        run.enterCredentials(AppRun.DEVICE, AppRun.PASSWORD);
        AlertDialog disclaimer = AppRun.waitForDialog(60000);
        assertEquals(main.getString(R.string.DISCLAIMER), shadowOf(disclaimer).getTitle().toString());
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clock In becomes enabled some time after Yes is clicked, hence the wait before the
        // options menu is checked.
        AppRun.waitFor(() -> main.findViewById(R.id.ClockInOutButton).isEnabled(), 60000);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(0).isEnabled());

        // Rows are counted only once every table carries the downloaded version, so a table still
        // being written is not seen as empty.
        AppRun.waitFor(() -> Arrays.stream(TABLES).allMatch(t -> "2024-03-01 08:00:00".equals(version(t))), 60000);
        for (String table : TABLES) {
            try (Cursor c = Almezo.getDb().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
                c.moveToFirst();
                assertTrue(table, c.getInt(0) > 0);
            }
        }
        try (Cursor c = Almezo.getDb().rawQuery("SELECT host FROM ConfigTable", null)) {
            assertTrue(c.moveToFirst());
            // The host column must equal run.server's address, tying the stored config to this
            // session's Logon reply.
            assertEquals(run.server.getAddress(), c.getString(0));
        }
        assertTrue(SharedInstance.didAgreeToDisclaimer());

        // A config sent on its own (no table download after it) is stored too.
        String config = new String(Files.readAllBytes(Paths.get("stubs/dispatch/data/tables/ConfigTableDownload.xml")),
                StandardCharsets.UTF_8).replace("2024-03-01", "2024-03-02").replace("<PollSecs>60<", "<PollSecs>30<");
        run.server.queue(AppRun.DEVICE, "System", "ConfigTableDownload",
                "<MessageBody><Host>" + run.server.getAddress() + "</Host>" + config + "</MessageBody>");
        // The queued message is only delivered on a later exchange with run.server, so up to
        // 150000 ms are allowed; the changed version string shows this config, not the logon one,
        // was stored.
        AppRun.waitFor(() -> "2024-03-02 08:00:00".equals(version("ConfigTable")), 150000);
        try (Cursor c = Almezo.getDb().rawQuery("SELECT pollsecs FROM ConfigTable", null)) {
            assertTrue(c.moveToFirst());
            // 30 is the PollSecs value substituted for 60 above.
            assertEquals(30, c.getInt(0));
        }
        run.stop();
    }

    private static String storedPassword() {
        try (Cursor c = Almezo.getDb().rawQuery("SELECT password FROM settings", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static String version(String table) {
        // The table name is used as the column name, and only the first row is read.
        try (Cursor c = Almezo.getDb().rawQuery("SELECT " + table + " FROM tableVersions", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
