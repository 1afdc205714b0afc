package com.almezo.app.jobs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.History;
import com.almezo.app.objects.Job;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.JobStatus;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.util.Log;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.services.BackgroundService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen for choosing when a held job should resume; saving marks the current job on hold and
 * queues an on-hold message.
 */
public class HoldJobResumeAt extends ActionBarActivity implements View.OnClickListener
{
	/**
	 * Private Properties
	 */
	
	// Logging
	final static String tag = "eService Hold Job Resume At";
	
	// Fonts
	float fontSize = SharedInstance.getFontFloat();

	// Data
	private Date newDate;
	
	// Components
	private Button date, time, save;

	// Dialog IDs
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID = 1;
	
	// Date Information
	private Calendar cal;

	/**
	 * Overrides
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_holdjobreasondetails);

		// Load the date into the calendar so we can display it
        cal = Calendar.getInstance();
        Job currentJob = SharedInstance.getCurrentJob();
        // The job's commitment start is the starting value when set; otherwise the picker starts
        // at the current moment.
        if(currentJob.getCommitmentStart() != null && !currentJob.getCommitmentStart().equals(""))
        	newDate = currentJob.getCommitmentStart();
        else
        	newDate = new Date();

        // cal holds the selected moment. The pickers edit cal, and updateDisplay copies it back
        // into newDate.
        cal.setTime(newDate);

        // Get the date & time buttons from the layout
        date = (Button) findViewById(R.id.buttonResumeAtDate);
		time = (Button) findViewById(R.id.buttonResumeAtTime);
		save = (Button) findViewById(R.id.buttonHoldJobResumeAtSave);
        
		// Alter the text size
		TextView resumeAt = (TextView) findViewById(R.id.HoldJobReasonResumeAtText);
		resumeAt.setTextSize(fontSize);
        
        // Set the onClickListeners
		date.setOnClickListener(this);
		date.setTextSize(fontSize);
		time.setOnClickListener(this);
		time.setTextSize(fontSize);
		save.setOnClickListener(this);
		save.setTextSize(fontSize);

        // Display the date selected
        updateDisplay();
	}

	private void updateDisplay() 
	{
		// Display the date on the button
		SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");
        // newDate is refreshed from cal on every redisplay, so saveAndSend uses whatever the
        // pickers last set.
        newDate = cal.getTime();
        date.setText(f.format(newDate));
        
        // Display the time on the button
        f = new SimpleDateFormat("hh:mm a");
        time.setText(f.format(newDate));
    }

    // the call back received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
        {
            // monthOfYear is zero-based like Calendar.MONTH, so no offset is needed.
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cal.set(Calendar.YEAR, year);
        	
            // Redisplay the dates
        	updateDisplay();
        }
    };
    
    // The call back received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() 
    {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
        {
            // Seconds and milliseconds are not reset and keep the values from the starting date.
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            
            // Redisplay the dates
            updateDisplay();
        }
    };

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.buttonHoldJobResumeAtSave:
				saveAndSend();
				break;

			case R.id.buttonResumeAtDate:
				Log.i(tag, "Date dialog button clicked");
				showDialog(DATE_DIALOG_ID);
				break;

			case R.id.buttonResumeAtTime:
				Log.i(tag, "Time dialog button clicked");
				showDialog(TIME_DIALOG_ID);
				break;
		}
	}

	/**
	 * Android keeps the dialog made for each id and shows it again on later clicks. Its starting
	 * values come from cal when it is first opened.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Log.i(tag, "Creating dialog for id " + id);
		Dialog dialog = null;
		
        switch (id) 
        {
        case DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                        mDateSetListener,
                        cal.get(Calendar.YEAR), 
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
            break;
        
        case TIME_DIALOG_ID:
        	dialog = new TimePickerDialog(this, 
        					mTimeSetListener, 
        					cal.get(Calendar.HOUR_OF_DAY), 
        					cal.get(Calendar.MINUTE), 
        					false);
        	break;
        }
        
        return dialog;
	}
	
	/**
	 * User Actions
	 */

	// Once the information is filled in, we save the information and send a 
	// message containing the details
	private void saveAndSend() 
	{
		// Get details that are passed in from the previous intent
		String reason = this.getIntent().getStringExtra("reasonID");
		
		// Save the hold details against the current job
		String breakId = MessageGenerator.generateExternalID();
		Job currentJob = SharedInstance.getCurrentJob();
		// The chosen resume time becomes the job's commitment start, and the new break ID links
		// the job to the queued on-hold message.
		currentJob.setCommitmentStart(newDate);
		currentJob.setStatus(JobStatus.ONHOLD);
		currentJob.setBreakID(breakId);
		currentJob.save();
		
		// Queue the on-hold message with the start and end times
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// End time is start time plus 1 hr
        cal = Calendar.getInstance();
        cal.setTime(newDate);
        cal.add(Calendar.HOUR, 1);
		// Both times are sent in 24-hour "yyyy-MM-dd HH:mm:ss" form, unlike the on-screen format.
		MessageGenerator.addToMessageQueue( MessageGenerator.generateJobOnHold( currentJob.getId(), reason, null, f.format(newDate), f.format(cal.getTime()), null, breakId));

		// Record the system action
		Almezo.systemActionPerformed("Job-OnHold");

		// Update the history table
		DatabaseAssistant da = new DatabaseAssistant();
		History history = new History();
		history.setJobID(currentJob.getId());
		history.setType(JobStatus.ONHOLD);
		history.setMessage(SharedInstance.getmContext().getString(R.string.OnHold));
		history.setTimestamp(new Date());
		// The row is inserted first so its returned internal ID is on the object before save.
		history.setInternalID(da.insertNewRow("history", history.createContentValues()));
		history.save();
		
		// Call GPS once to update this
		if(SharedInstance.getLBSControl().updateOnHold()) {
			Message msg = Message.obtain();
			msg.what = BackgroundService.MSG_FIRE_THREAD;
			msg.arg1 = ThreadIdentifier.GPSThread.intValue();
			msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
			
			Bundle b = new Bundle();
			b.putString("LBSType", "LBSUpdateOnHold");
			b.putString("JobID", currentJob.getId());
			// The job ID is passed as both the job and the trigger of the location update.
			b.putString("TriggerID", currentJob.getId());
			msg.setData(b);
			
			try {
				Almezo.serviceConnect.sendMessage(msg);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Refresh the job list
		if(Almezo.mainActivity != null)
			Almezo.mainActivity.refreshJobTable();
		
		// Return successful
		this.setResult(RESULT_OK);
		
		// Finish this so the user is taken back to their status screen
		this.finish();
	}
}
