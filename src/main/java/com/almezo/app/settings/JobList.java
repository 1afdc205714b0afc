/*
 * Edits the job summary flag in SharedInstance through a spinner filled by joblist_settings_array,
 * where position 0 stands for false and other positions for true. onCreate selects the stored
 * value and wires the save button, which writes the chosen flag and closes the screen; onResume
 * re-registers the activity and reapplies the instruction font size.
 */
package com.almezo.app.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.util.SharedInstance;

public class JobList extends ActionBarActivity 
{	
	static final String tag = "EService Job List";
	String[] jobListSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_joblist);
		
		TextView text = (TextView)findViewById(R.id.JobListInstructionsText);
		text.setTextSize(SharedInstance.getFontFloat());
		
		// The array's order must match the mapping used here: index 0 reads as false and index 1
		// as true.
		jobListSettings = getResources().getStringArray(R.array.joblist_settings_array);
		
		Spinner s = (Spinner) findViewById(R.id.JobListSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
		           android.R.layout.simple_spinner_dropdown_item,
		           jobListSettings);
		s.setAdapter(adapter);
		
		if(SharedInstance.getJobSummary())
			s.setSelection(1);
		else
			s.setSelection(0);
		
		Button save = (Button)findViewById(R.id.SettingsJobListSaveButton);
		save.setTextSize(SharedInstance.getFontFloat());
		save.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				Spinner s = (Spinner) findViewById(R.id.JobListSpinner);
				// Every position other than 0 counts as true, so a third entry in the array would
				// also save true.
				boolean newSetting = (s.getSelectedItemPosition() == 0) ? false : true;
				
				if(newSetting == SharedInstance.getJobSummary())
					finish();
		    	
		    	SharedInstance.setJobSummary(newSetting);	    	
		    	finish();
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		SharedInstance.setmContext(this);
		Almezo.setCurrentContext(this);
		Almezo.setCurrentActivity(this);
		
		TextView view = (TextView) findViewById(R.id.JobListInstructionsText);
		view.setTextSize(SharedInstance.getFontFloat());
	}
}
