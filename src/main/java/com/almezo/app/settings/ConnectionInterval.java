/*
 * Shows the configured poll interval on a disabled button, so the value can be seen but not edited
 * here; onResume re-registers the activity and reapplies the font size to the text and button.
 */
package com.almezo.app.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Button;
import android.widget.TextView;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.util.SharedInstance;

public class ConnectionInterval extends ActionBarActivity 
{	
	static final String tag = "EService Connection Interval";
	
	String[] connectionIntervalSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_connectioninterval);
		
		Button button = (Button)findViewById(R.id.ConnectionIntervalSettingsButton);
		button.setEnabled(false);
		String display;
		
		// A poll value of 0 shows as Never, and any other value shows as the bare number, e.g. 300
		// shows 300.
		if(SharedInstance.getConfig().getPollSecs() == 0)
			display = "Never";
		else
			display = String.valueOf(SharedInstance.getConfig().getPollSecs());
		
		button.setText(display);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		SharedInstance.setmContext(this);
		Almezo.setCurrentContext(this);
		Almezo.setCurrentActivity(this);
		
		TextView view = (TextView) findViewById(R.id.ConnectionIntervalInstructionsText);
		view.setTextSize(SharedInstance.getFontFloat());
		
		// Sized in onResume rather than onCreate, so the current font size is read each time the
		// screen returns to the front.
		Button button = (Button)findViewById(R.id.ConnectionIntervalSettingsButton);
		button.setTextSize(SharedInstance.getFontFloat());
	}
}
