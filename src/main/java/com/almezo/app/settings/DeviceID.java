/*
 * Lets the user edit the device id held by SharedInstance. onCreate fills an EditText with the
 * current id and registers the activity with SharedInstance and Almezo. The save button rejects
 * empty text with a toast, or stores the typed id and closes the screen. onResume resets only the
 * shared context and the instruction font size.
 */
package com.almezo.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.util.SharedInstance;

public class DeviceID extends ActionBarActivity 
{	
	static final String tag = "EService Device ID";
	/**
	 * Held so the anonymous click listener can hand the activity to Toast.makeText.
	 */
	private Context mainContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_deviceid);
		mainContext = this;
		SharedInstance.setmContext(mainContext);
		Almezo.setCurrentContext(this);
		Almezo.setCurrentActivity(this);
		
		TextView deviceText = (TextView)findViewById(R.id.DeviceIDInstructionsText);
		deviceText.setTextSize(SharedInstance.getFontFloat());
		
		EditText deviceIDEditText = (EditText)findViewById(R.id.SettingsDeviceIDEditText);
		deviceIDEditText.setTextSize(SharedInstance.getFontFloat());
		deviceIDEditText.setText(SharedInstance.getDeviceID());
		
		Button saveButton = (Button)findViewById(R.id.SettingsDeviceIDSaveButton);
		saveButton.setTextSize(SharedInstance.getFontFloat());
		saveButton.setOnClickListener(new View.OnClickListener() 
		{
			// Empty text keeps the screen open with a toast, but whitespace such as a single space
			// passes the check and is saved.
			public void onClick(View v)
			{
				EditText deviceIDEditText = (EditText)findViewById(R.id.SettingsDeviceIDEditText);
				if(deviceIDEditText.getText() == null ||
				   deviceIDEditText.getText().toString().equals("") || 
				   deviceIDEditText.getText().toString() == "")
				{
					String errorText = "Invalid Entry. Please enter a valid DeviceID.";
					Toast.makeText(mainContext, 
							       errorText, Toast.LENGTH_LONG).show();
				}
				else
				{
					String newDevID = deviceIDEditText.getText().toString();
					
					if(newDevID.equals(SharedInstance.getDeviceID()))
						finish();
					
					// Saves the text exactly as typed, with no trimming.
					SharedInstance.setDeviceID(newDevID);
					finish();
				}
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		SharedInstance.setmContext(this);
		TextView view = (TextView) findViewById(R.id.DeviceIDInstructionsText);
		view.setTextSize(SharedInstance.getFontFloat());
	}
}
