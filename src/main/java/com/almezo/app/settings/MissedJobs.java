/*
 * Shows the configured job timeout in whole minutes on a disabled button; onResume re-registers
 * the context and sizes the text and button.
 */
package com.almezo.app.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Button;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.util.SharedInstance;

public class MissedJobs extends ActionBarActivity 
{	
	static final String tag = "EService Missed Jobs";
	String[] missedJobsSettings;
	/**
	 * Read once when the activity object is constructed, so a font change made while this instance
	 * stays alive is not picked up on resume.
	 */
	float fontSize = SharedInstance.getFontFloat();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_missedjobs);
		Button button = (Button)findViewById(R.id.MissedJobSettingsButton);
		button.setEnabled(false);
		String display;
		
		// Integer division drops the remainder, so a timeout of 150 shows 2 Minutes and anything
		// under 60 shows 0 Minutes.
		int dispMinutes = SharedInstance.getConfig().getJobTimeout()  / 60;
		display = dispMinutes + " Minutes";
		
		button.setText(display);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		SharedInstance.setmContext(this);
		
		TextView view = (TextView) findViewById(R.id.MissedJobsInstructionsText);
		view.setTextSize(this.fontSize);
		
		Button button = (Button)findViewById(R.id.MissedJobSettingsButton);
		button.setTextSize(fontSize);
	}
}
