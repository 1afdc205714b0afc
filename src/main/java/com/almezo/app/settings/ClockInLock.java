/*
 * Shows the clockInLock flag from ConfigTable on a toggle that cannot be changed, with the save
 * button both disabled and hidden, so the screen only reflects the stored value. onResume
 * registers the activity with SharedInstance and Almezo and applies the shared font size to the
 * instructions.
 */
package com.almezo.app.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.util.SharedInstance;

public class ClockInLock extends ActionBarActivity 
{	
	static final String tag = "EService Clock In Lock";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_clockinlock);
		
		// Get the clock in lock, this can not be modified
		ToggleButton toggle = (ToggleButton)findViewById(R.id.ClockInLockToggleButton);
		toggle.setEnabled(false);
		
		// Hide the save button
		Button s = (Button)findViewById(R.id.SettingsClockInLockSaveButton);
		s.setVisibility(View.INVISIBLE);
		s.setEnabled(false);
		
		// Set the toggle button to whatever value is set
		String lockQuery = "SELECT clockInLock FROM ConfigTable";
		// Only the first row is read; with no rows the toggle keeps its layout default.
		Cursor lockCursor = Almezo.getDb().rawQuery(lockQuery, null);	
		
		if (lockCursor.getCount()>0)
		{
			lockCursor.moveToFirst();	
			// Any nonzero stored integer checks the toggle, e.g. 1 checks it and 0 leaves it
			// unchecked.
			toggle.setChecked((lockCursor.getInt(lockCursor.getColumnIndex("clockInLock")) != 0));
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so coming back from another screen makes this activity the
		// registered context again.
		SharedInstance.setmContext(this);
		Almezo.setCurrentContext(this);
		Almezo.setCurrentActivity(this);
		
		TextView view = (TextView) findViewById(R.id.ClockInLockInstructionsText);
		view.setTextSize(SharedInstance.getFontFloat());
	}
}
