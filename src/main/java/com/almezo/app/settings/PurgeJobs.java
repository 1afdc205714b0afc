/*
 * Lets the user pick a purge-jobs interval from a string-array resource in a spinner and stores
 * the choice through SharedInstance. onCreate fills the spinner and preselects the stored
 * interval, and the save button writes the selected item back and closes the screen. onResume
 * makes this activity SharedInstance's context and applies the shared font size to the
 * instructions text and the button.
 */
package com.almezo.app.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.util.SharedInstance;

public class PurgeJobs extends ActionBarActivity {
	static final String tag = "EService Purge Jobs";
	String purgeJobsSettings[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_purgejobs);
		purgeJobsSettings = this.getResources().getStringArray(R.array.purgejobs_settings_array);

		Spinner spinner = (Spinner) findViewById(R.id.PurgeJobsSpinner);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, purgeJobsSettings);
		spinner.setAdapter(adapter);
		// Only a non-empty stored interval is looked up; if that text is not one of the array
		// entries, getPosition returns -1.
		if (SharedInstance.getPurgeJobsInterval() != null && !SharedInstance.getPurgeJobsInterval().equals("")) {
			int purgeJobsIntervalPosition = adapter.getPosition(SharedInstance.getPurgeJobsInterval());
			spinner.setSelection(purgeJobsIntervalPosition);
		}

		// These final copies let the anonymous click listener reach the spinner and adapter.
		final Spinner spinnerApplyTo = spinner;
		final ArrayAdapter<String> adapterAdapter = adapter;
		Button btn = (Button) findViewById(R.id.SettingsPurgeJobsSaveButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String newSettings = adapterAdapter.getItem(spinnerApplyTo.getSelectedItemPosition());
				SharedInstance.setPurgeJobsInterval(newSettings);
				PurgeJobs.this.finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the font size is read again each time the screen comes back
		// into view.
		SharedInstance.setmContext(this);
		TextView tv = (TextView) findViewById(R.id.PurgeJobsInstructionsText);
		tv.setTextSize(SharedInstance.getFontFloat());
		Button btn = (Button) findViewById(R.id.SettingsPurgeJobsSaveButton);
		btn.setTextSize(SharedInstance.getFontFloat());
	}
}
