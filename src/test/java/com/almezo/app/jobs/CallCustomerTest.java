/*
 * Opens menu item 8 on Harbour View's details, checks that the call screen lists the contact's
 * Home and Work numbers, then picks row 2 and checks the dial intent that the click starts.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.almezo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Call offers the job contact's numbers and hands the chosen one to the dialler. */
@RunWith(RobolectricTestRunner.class)
public class CallCustomerTest {

    @Test
    public void pickedNumberGoesToTheDialler() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        MoreJobDetails details = run.openJob("Harbour View");

        Activity call = AppRun.menu(details, 8);
        assertTrue(call instanceof CallCustomer);
        String shown = AppRun.texts(call.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Home 09 555 0199") && shown.contains("Work 09 555 0100"));

        AppRun.clickRow(call, 2);
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Row 2 dials 021 555 0101, which is not one of the two numbers asserted above; the spaces
        // in it appear as %20 in the tel: URI.
        assertEquals("tel:021%20555%200101", dial.getData().toString());
        run.stop();
    }
}
