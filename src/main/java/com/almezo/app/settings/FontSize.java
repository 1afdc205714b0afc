/*
 * Lets the user choose a font size from a spinner filled by fontsize_settings_array. The spinner
 * opens on the stored choice, and each selection reapplies SharedInstance's current size to the
 * instructions and save button. The save button maps spinner position 1 to Large and any other
 * position to Default, stores it with SharedInstance.setFont and closes the screen.
 */
package com.almezo.app.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.util.SharedInstance;

public class FontSize extends ActionBarActivity 
{	
	static final String tag = "EService Font Size";
	String[] fontSizeSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_fontsize);
		
		// Set the text size
		TextView settingsText = (TextView)findViewById(R.id.FontSizeInstructionsText);
		settingsText.setTextSize(SharedInstance.getFontFloat());
		
		// Order matters here: the selection and save code treat position 0 as Default and position
		// 1 as Large.
		fontSizeSettings = getResources().getStringArray(R.array.fontsize_settings_array);
		
		Spinner s = (Spinner) findViewById(R.id.FontSizeSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
		           android.R.layout.simple_spinner_dropdown_item,
		           fontSizeSettings);
		s.setAdapter(adapter);
		
		s.setOnItemSelectedListener(
		new AdapterView.OnItemSelectedListener()
		{
			// The picked position is not read here; the sizes come from SharedInstance, which
			// still holds the saved choice until save is tapped.
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) 
			{
				// Set the text size
				TextView settingsText = (TextView)findViewById(R.id.FontSizeInstructionsText);
				settingsText.setTextSize(SharedInstance.getFontFloat());
				
				// Set button text size
				Button saveButton = (Button)findViewById(R.id.SettingsFontSizeSaveButton);
				saveButton.setTextSize(SharedInstance.getFontFloat());
					
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				
			}
			
		});
		
		// Any stored value other than Default selects position 1; the false argument sets the
		// position without animating.
		if(SharedInstance.getFont().equals("Default"))
		{
			s.setSelection(0, false);
		}
		else
		{
			s.setSelection(1, false);
		}
		
		Button saveButton = (Button)findViewById(R.id.SettingsFontSizeSaveButton);
		saveButton.setTextSize(SharedInstance.getFontFloat());
		saveButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				String newSize = "Default";
				Spinner s = (Spinner) findViewById(R.id.FontSizeSpinner);
				
				// Any position other than 1 saves Default.
				if(s.getSelectedItemPosition() == 1)
					newSize = "Large";
				
				if(newSize.equals(SharedInstance.getFont()))
					finish();
		    	
		    	SharedInstance.setFont(newSize);	    	
		    	finish();
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		SharedInstance.setmContext(this);
	}
}
