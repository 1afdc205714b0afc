/*
 * Opens J1001 by its Harbour View row, picks options menu item 16 to reach the payment screen,
 * enters an amount and a method, and saves. The recorded Payment message and the JobPaymentTable
 * row are then checked. A second pass reopens the screen, sees the stored amount filled in, and
 * checks that 2.10 is sent as 210 cents.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.Recorded;

/** Payment sends the chosen method and the amount in cents, and stores the payment. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDetailsTest {

    @Test
    public void paymentIsSentAndStored() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        Activity payment = AppRun.menu(run.openJob("Harbour View"), 16);
        EditText amount = (EditText) payment.findViewById(R.id.PaymentDollarAmountText);
        // A job with no stored payment starts at 0.00.
        assertEquals("0.00", amount.getText().toString());

        amount.setText("125.50");
        ViewGroup methods = (ViewGroup) payment.findViewById(R.id.PaymentSpinnerLayout);
        // The method spinner is the first child of the layout's first child.
        Spinner spinner = (Spinner) ((ViewGroup) methods.getChildAt(0)).getChildAt(0);
        // Index 2 is the entry that the message below shows as Credit Card.
        spinner.setSelection(2);
        // The payment screen's save button uses the id SettingsDeviceIDSaveButton.
        payment.findViewById(R.id.SettingsDeviceIDSaveButton).performClick();
        assertTrue(payment.isFinishing());

        Recorded sent = run.awaitMessage("Payment", 60000);
        assertEquals("J1001", sent.jobId);
        // The amount goes out in cents: 125.50 dollars becomes 12550.
        assertTrue(sent.body, sent.body.contains("<Method>Credit Card</Method><Amount>12550</Amount>"));
        try (android.database.Cursor c = Almezo.getDb().rawQuery(
                "SELECT paymentType, paymentAmount FROM JobPaymentTable WHERE jobID = ?", new String[] {"J1001"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Credit Card", c.getString(0));
            // The table keeps dollars, so 12550 cents reads back as 125.5.
            assertEquals(125.5, c.getDouble(1), 0.001);
        }

        // 2.10 times 100 is 209.99998 as a float; the amount sent is rounded to the cent.
        payment = AppRun.menu(run.openJob("Harbour View"), 16);
        amount = (EditText) payment.findViewById(R.id.PaymentDollarAmountText);
        // The reopened screen shows the amount stored by the first payment.
        assertEquals("125.50", amount.getText().toString());
        amount.setText("2.10");
        payment.findViewById(R.id.SettingsDeviceIDSaveButton).performClick();
        // Waits for exactly two Payment messages; the second is this save.
        AppRun.waitFor(() -> run.server.recorded("Payment").size() == 2, 60000);
        String second = run.server.recorded("Payment").get(1).body;
        assertTrue(second, second.contains("<Amount>210</Amount>"));
        run.stop();
    }
}
