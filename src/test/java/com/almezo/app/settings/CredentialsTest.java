/*
 * Opens Settings (main menu item 2) without logging on, then tries to save an empty device ID and
 * an empty password. Each is refused with a toast and the screen stays open. Saving real values
 * finishes each screen; the saved password triggers a Logon that the server records, and the
 * settings table then holds both values.
 */
package com.almezo.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings -> Device ID and Password; an empty field is refused, saving the password sends a Logon. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    @Test
    public void emptyFieldsAreRefusedAndSavedPasswordLogsOn() throws Exception {
        AppRun run = AppRun.start();
        // logOnWithJobs is not called here, so the credentials come only from these screens.
        Activity settings = AppRun.menu(run.main(), 2);

        AppRun.clickRow(settings, 0);
        Activity deviceId = AppRun.next(settings);
        TextView idText = deviceId.findViewById(R.id.SettingsDeviceIDEditText);
        deviceId.findViewById(R.id.SettingsDeviceIDSaveButton).performClick();
        assertEquals("Invalid Entry. Please enter a valid DeviceID.", ShadowToast.getTextOfLatestToast());
        assertFalse(deviceId.isFinishing());
        idText.setText(AppRun.DEVICE);
        deviceId.findViewById(R.id.SettingsDeviceIDSaveButton).performClick();
        // Finishing shows that the save was accepted, where the empty attempt left the screen
        // open.
        assertTrue(deviceId.isFinishing());

        AppRun.clickRow(settings, 1);
        Activity password = AppRun.next(settings);
        password.findViewById(R.id.SettingsPasswordSaveButton).performClick();
        assertEquals("Invalid Entry. Please enter a valid password.", ShadowToast.getTextOfLatestToast());
        assertFalse(password.isFinishing());
        ((TextView) password.findViewById(R.id.SettingsPasswordEditText)).setText(AppRun.PASSWORD);
        password.findViewById(R.id.SettingsPasswordSaveButton).performClick();
        assertTrue(password.isFinishing());

        // The stand-in records a Logon only when its password hash matches the device's.
        assertEquals(AppRun.DEVICE, run.awaitMessage("Logon", 60000).deviceId);
        // The first settings row must hold exactly the device ID and password just entered.
        try (Cursor c = Almezo.getDb().rawQuery("SELECT deviceID, password FROM settings", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(AppRun.DEVICE, c.getString(0));
            assertEquals(AppRun.PASSWORD, c.getString(1));
        }
        run.stop();
    }
}
