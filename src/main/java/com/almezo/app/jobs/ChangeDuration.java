package com.almezo.app.jobs;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.almezo.app.Almezo;
import com.almezo.app.HeaderBarFragment;
import com.almezo.app.R;
import com.almezo.app.objects.Job;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sets how long the current job takes: its commitment end becomes its commitment start plus the
 * chosen hours and minutes, and the new end goes to the server as the estimated end time.
 */
public class ChangeDuration extends ActionBarActivity
{
	static final String tag = "eService Change Duration";

	HeaderBarFragment hFrag;
	private NumberPicker hours;
	private NumberPicker minutes;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_changeduration);
		hFrag = HeaderBarFragment.addBars(this);

		hours = (NumberPicker) findViewById(R.id.ChangeDurationHours);
		hours.setMinValue(0);
		// The hours picker tops out at 99, which also caps the duration shown below.
		hours.setMaxValue(99);
		minutes = (NumberPicker) findViewById(R.id.ChangeDurationMinutes);
		minutes.setMinValue(0);
		minutes.setMaxValue(59);

		// The pickers start at the job's current duration; without a start and a later end they
		// start at one hour, the length HoldJobResumeAt gives a held job.
		long durationMinutes = 60;
		Job currentJob = SharedInstance.getCurrentJob();
		Date start = currentJob.getCommitmentStart();
		Date end = currentJob.getCommitmentEnd();
		if (start != null && end != null && end.after(start))
		{
			// Seconds are dropped to whole minutes. For example, 10:00 to 12:45 gives 165 minutes,
			// shown as 2 h 45 min.
			durationMinutes = (end.getTime() - start.getTime()) / 60000;
		}
		// Longer durations show as 99 hours. For example, 6000 minutes is 100 h, which shows as 99
		// h 0 min.
		hours.setValue((int) Math.min(durationMinutes / 60, 99));
		minutes.setValue((int) (durationMinutes % 60));

		Button save = (Button) findViewById(R.id.ChangeDurationSave);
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
		hFrag.setPageTitle(R.string.ChangeDurationTitle, false);
	}

	private void saveAndSend()
	{
		Job currentJob = SharedInstance.getCurrentJob();
		// For a job without a commitment start the duration counts from now.
		Date start = currentJob.getCommitmentStart();
		if (start == null)
		{
			start = new Date();
		}
		// The long literals keep the sum in long arithmetic. For example, 2 h 30 min adds 150 *
		// 60000 = 9,000,000 ms to the start.
		Date newEnd = new Date(start.getTime() + (hours.getValue() * 60L + minutes.getValue()) * 60000L);
		currentJob.setCommitmentEnd(newEnd);
		currentJob.save();

		// The end is sent as device-local time, with no zone in the string.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MessageGenerator.addToMessageQueue(MessageGenerator.generateEstimatedEndWithJobID(currentJob.getId(), f.format(newEnd)));
		Almezo.systemActionPerformed("Job-EstimatedEnd");

		// mainActivity can be null, and then no job table is refreshed from here.
		if (Almezo.mainActivity != null)
			Almezo.mainActivity.refreshJobTable();

		setResult(RESULT_OK);
		finish();
	}
}
