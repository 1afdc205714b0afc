/*
 * Lets the user change the password held by SharedInstance: the EditText is prefilled with the
 * current password, and the save button rejects empty input with a toast. A non-empty entry is
 * stored, the authentication alert flag is cleared, a new logon is queued through Almezo, and the
 * activity finishes with RESULT_OK.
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
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;

public class Password extends ActionBarActivity 
{	
	static final String tag = "EService Password";
	private Context mainContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_password);
		mainContext = this;
		SharedInstance.setmContext(mainContext);
		
		TextView passwordText = (TextView)findViewById(R.id.PasswordInstructionsText);
		passwordText.setTextSize(SharedInstance.getFontFloat());
		
		EditText password = (EditText)findViewById(R.id.SettingsPasswordEditText);
		password.setText(SharedInstance.getPassword());
		password.setTextSize(SharedInstance.getFontFloat());
		
		Button save = (Button)findViewById(R.id.SettingsPasswordSaveButton);
		save.setTextSize(SharedInstance.getFontFloat());
		save.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				EditText passwordET = (EditText)findViewById(R.id.SettingsPasswordEditText);
				// Whitespace-only input is not empty, so the check below accepts it as a password.
				String newPassword = passwordET.getText().toString();
				
				if(passwordET.getText() == null ||
						   passwordET.getText().toString().equals("") ||
						   passwordET.getText().toString() == "")
				{
						String errorText = "Invalid Entry. Please enter a valid password.";
						Toast.makeText(mainContext, 
								       errorText, Toast.LENGTH_LONG).show();
				}
				else
				{
					if(newPassword.equals(SharedInstance.getPassword()))
						finish();
					
					// Stored before queueLogon so the new value is already in SharedInstance when
					// the logon request is queued.
					SharedInstance.setPassword(newPassword);
					SharedInstance.setIsAuthenticationAlertShown(false); // Set the isAuthentication check to false to allow another alert
					Almezo.queueLogon(); // Send another logon request, waking the worker threads
					
					// Only a non-empty entry sets a result; the empty-input path neither sets one
					// nor finishes.
					setResult(RESULT_OK);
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
		// onCreate sets only SharedInstance's context, so registering with Almezo happens here,
		// before the user can tap save.
		Almezo.setCurrentContext(this);
		Almezo.setCurrentActivity(this);
		
		TextView view = (TextView) findViewById(R.id.PasswordInstructionsText);
		view.setTextSize(SharedInstance.getFontFloat());
	}
}
