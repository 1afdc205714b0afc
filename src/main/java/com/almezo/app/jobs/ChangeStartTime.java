/*
 * Opens date and time pickers at the job's commitment start, or at the current time when it has
 * none. On save, it builds a new start from the pickers, moves the commitment end by the same
 * shift, saves the job, and queues an estimated-start message with the start written as yyyy-MM-dd
 * HH:mm:ss. It then records the action and refreshes the main job table when that activity exists.
 */
package com.almezo.app.jobs;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.almezo.app.Almezo;
import com.almezo.app.HeaderBarFragment;
import com.almezo.app.R;
import com.almezo.app.objects.Job;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Sets a new commitment start for the current job, keeps it on the job and sends it to the server
 * as the estimated start time.
 */
public class ChangeStartTime extends ActionBarActivity
{
	static final String tag = "eService Change Start Time";

	HeaderBarFragment hFrag;
	private DatePicker datePicker;
	private TimePicker timePicker;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_changestarttime);
		hFrag = HeaderBarFragment.addBars(this);

		datePicker = (DatePicker) findViewById(R.id.ChangeStartTimeDate);
		timePicker = (TimePicker) findViewById(R.id.ChangeStartTimeTime);

		// The pickers start at the job's commitment start, or at the current time when it has none.
		Calendar cal = Calendar.getInstance();
		Job currentJob = SharedInstance.getCurrentJob();
		if (currentJob.getCommitmentStart() != null)
		{
			cal.setTime(currentJob.getCommitmentStart());
		}
		// Calendar.MONTH is zero-based, the same as DatePicker expects, so no adjustment is
		// needed.
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		Button save = (Button) findViewById(R.id.ChangeStartTimeSave);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndSend();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		hFrag.setPageTitle(R.string.ChangeStartTimeTitle, false);
	}

	private void saveAndSend()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		// The six-argument set leaves the milliseconds of "now" in place, so they are cleared here
		// to get a start that falls exactly on the minute.
		cal.set(Calendar.MILLISECOND, 0);
		Date newStart = cal.getTime();

		Job currentJob = SharedInstance.getCurrentJob();
		// The job keeps its duration, so its end moves with its start.
		Date oldStart = currentJob.getCommitmentStart();
		Date end = currentJob.getCommitmentEnd();
		if (oldStart != null && end != null)
		{
			// New end = new start + (old end - old start). For example, old 09:00 to 11:30 moved
			// to 13:00 gives an end of 15:30. If either old value is null, the end is left
			// unchanged.
			currentJob.setCommitmentEnd(new Date(newStart.getTime() + end.getTime() - oldStart.getTime()));
		}
		// The start is replaced only after the end is computed, because that calculation needs the
		// old start.
		currentJob.setCommitmentStart(newStart);
		currentJob.save();

		// The pattern is formatted in the device's default time zone, so the server receives local
		// time.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MessageGenerator.addToMessageQueue(MessageGenerator.generateEstimatedStartWithJobID(currentJob.getId(), f.format(newStart)));
		Almezo.systemActionPerformed("Job-EstimatedStart");

		// mainActivity is a static reference that can be null when the main screen is not alive,
		// hence the check.
		if (Almezo.mainActivity != null)
			Almezo.mainActivity.refreshJobTable();

		setResult(RESULT_OK);
		finish();
	}
}
