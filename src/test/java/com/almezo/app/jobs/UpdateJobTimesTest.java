/*
 * Accepts Harbour View, opens Update Job Times (menu item 9), moves the start to 14:30 tomorrow
 * and then sets a duration of 3 h 15 min. After each save it reads commitmentStart and
 * commitmentEnd back from JobTable and waits for the matching EstimatedStartTime or
 * EstimatedEndTime message. Moving the start keeps the job's length, while setting the duration
 * changes only the end.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.Recorded;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Update Job Times moves the accepted job's start and sets its duration, and tells the server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTimesTest {

    /**
     * Matches the text form in which JobTable stores commitment times and in which the messages
     * carry them, so strings can be both compared and parsed.
     */
    private static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Test
    public void newStartAndDurationAreStoredAndSent() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        AppRun.menu(run.openJob("Harbour View"), 0);
        Activity times = AppRun.menu(run.openJob("Harbour View"), 9);
        String[] before = commitment();
        // The original length in milliseconds, kept to check the end after the start moves; for
        // example, 10:00 to 11:00 gives 3,600,000.
        long length = F.parse(before[1]).getTime() - F.parse(before[0]).getTime();

        AppRun.clickRow(times, 0);
        Activity start = AppRun.next(times);
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls over the ends of months and years, so the date picker always gets a
        // valid date.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) start.findViewById(R.id.ChangeStartTimeDate)).updateDate(
                tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) start.findViewById(R.id.ChangeStartTimeTime)).setHour(14);
        ((TimePicker) start.findViewById(R.id.ChangeStartTimeTime)).setMinute(30);
        start.findViewById(R.id.ChangeStartTimeSave).performClick();
        String newStart = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 14:30:00";
        assertEquals(newStart, commitment()[0]);
        // The end keeps the original length: for a one-hour job, a new start of 14:30 gives an end
        // of 15:30.
        assertEquals(F.parse(newStart).getTime() + length, F.parse(commitment()[1]).getTime());
        Recorded sentStart = run.awaitMessage("EstimatedStartTime", 60000);
        assertEquals("J1001", sentStart.jobId);
        assertTrue(sentStart.body, sentStart.body.contains("<EstimatedStartTime>" + newStart + "</EstimatedStartTime>"));

        AppRun.clickRow(times, 1);
        Activity duration = AppRun.next(times);
        ((NumberPicker) duration.findViewById(R.id.ChangeDurationHours)).setValue(3);
        ((NumberPicker) duration.findViewById(R.id.ChangeDurationMinutes)).setValue(15);
        duration.findViewById(R.id.ChangeDurationSave).performClick();
        // 3 h 15 min is (3*60+15)*60000 = 11,700,000 ms, so with a 14:30 start the end becomes
        // 17:45 on the same day.
        String newEnd = F.format(F.parse(newStart).getTime() + (3 * 60 + 15) * 60000L);
        assertEquals(newEnd, commitment()[1]);
        Recorded sentEnd = run.awaitMessage("EstimatedEndTime", 60000);
        assertEquals("J1001", sentEnd.jobId);
        assertTrue(sentEnd.body, sentEnd.body.contains("<EstimatedEndTime>" + newEnd + "</EstimatedEndTime>"));
        run.stop();
    }

    /**
     * Reads the two commitment strings for J1001 as {start, end} and expects the job's row to
     * exist.
     */
    private static String[] commitment() {
        Cursor c = Almezo.getDb().rawQuery("SELECT commitmentStart, commitmentEnd FROM JobTable WHERE jobID = ?",
                new String[] {"J1001"});
        c.moveToFirst();
        String[] both = {c.getString(0), c.getString(1)};
        c.close();
        return both;
    }
}
