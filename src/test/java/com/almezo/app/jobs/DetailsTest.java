/*
 * Opens Greenlane from the job list and reads the text of four tables on its details screen: job
 * fields, customer and contact, phone numbers, and notes. The expected start and end times are
 * formatted from the current job itself, so the check follows whatever times the job carries.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.almezo.AppRun;
import com.almezo.app.R;
import com.almezo.util.SharedInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;

/** A current job opened from the list shows its number, status, times, type, cost, customer, contact and notes. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Test
    public void jobScreenShowsTheJobsDetails() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        MoreJobDetails d = run.openJob("Greenlane");
        // The single quotes make the comma literal. Formatting uses the JVM's default locale and
        // time zone.
        SimpleDateFormat shown = new SimpleDateFormat("dd MMM',' yyyy HH:mm");
        String start = shown.format(SharedInstance.getCurrentJob().getCommitmentStart());
        String end = shown.format(SharedInstance.getCurrentJob().getCommitmentEnd());

        String job = AppRun.texts(d.findViewById(R.id.MoreJobDetailsTable));
        // Each label is followed by its value on the next line, so matching the pair checks that
        // each value sits under the right label.
        for (String s : List.of("Job Number\nJ1002\n", "Status\nPending\n", "Start Time\n" + start + "\n",
                "End Time\n" + end + "\n", "Job Type\nScheduled service\n", "External ID\nWO-55102\n", "Cost\n$170.00\n")) {
            assertTrue(job, job.contains(s));
        }
        String contact = AppRun.texts(d.findViewById(R.id.MoreJobDetailsContactTable));
        assertTrue(contact, contact.contains("Customer\nGreenlane Medical Centre\n210 Great South Road\nGreenlane\n"
                + "Auckland, New Zealand\n-36.8890,174.7970\nContact\nPriya Shah\n"));
        String phones = AppRun.texts(d.findViewById(R.id.MoreJobDetailsPhoneNumberTable));
        assertTrue(phones, phones.contains("Phone Numbers\nWork\n09 555 0200\nMobile\n021 555 0202\n"));
        // Only Work and Mobile are expected in this contact's phone table.
        assertFalse(phones, phones.contains("Home"));
        String notes = AppRun.texts(d.findViewById(R.id.MoreJobDetailsNotesTable));
        assertTrue(notes, notes.contains("Notes\nSix-monthly service of the boiler and circulation pumps.\n"));
        run.stop();
    }
}
