/*
 * Shows the settings menu as a table built in code from a string-array resource, and opens one
 * settings screen per row. onResume rebuilds every row each time the activity comes to the front
 * and tags row i with "index"+i. A click on a row passes that row to onSettingsSelect, which maps
 * the tag to the screen to start. The password screen is the only one started for a result, and a
 * RESULT_OK coming back closes this activity.
 */
package com.almezo.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.settings.ClockInLock;
import com.almezo.app.settings.ConnectionInterval;
import com.almezo.app.settings.DeviceID;
import com.almezo.app.settings.FontSize;
import com.almezo.app.settings.JobList;
import com.almezo.app.settings.MissedJobs;
import com.almezo.app.settings.Password;
import com.almezo.app.settings.PurgeJobs;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

public class Settings extends ActionBarActivity{
	
	static final String tag = "eService Settings";
	
	/**
	 * Menu labels, reloaded from resources on each resume; their order sets the row tags, so the
	 * array order must match the index checks in onSettingsSelect.
	 */
	String [] tableItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
	}
	
	/**
	 * Expects a view whose tag is a String of the form "index"+i, as set in onResume; a non-String
	 * tag fails the cast. A tag with no matching branch, such as "index8" if the array grows past
	 * eight entries, starts nothing.
	 */
	public void onSettingsSelect(View v)
	{
		String selected = (String) v.getTag();
		
		if(selected.equals("index0"))
		{
			Intent settingDeviceID = new Intent(getApplicationContext(), DeviceID.class);
			startActivity(settingDeviceID);
		}
		else if(selected.equals("index1"))
		{
			Intent settingPassword = new Intent(getApplicationContext(), Password.class);
			// Started for a result so that onActivityResult can close the settings menu when this
			// screen reports RESULT_OK.
			startActivityForResult(settingPassword,0);
		}
		else if(selected.equals("index2"))
		{
			Intent settingJobList = new Intent(getApplicationContext(), JobList.class);
			startActivity(settingJobList);
		}
		else if(selected.equals("index3"))
		{
			Intent settingPurgeJob = new Intent(getApplicationContext(), PurgeJobs.class);
			startActivity(settingPurgeJob);
		}
		else if(selected.equals("index4"))
		{
			Intent settingConnectionInterval = new Intent(getApplicationContext(), ConnectionInterval.class);
			startActivity(settingConnectionInterval);
		}
		else if(selected.equals("index5"))
		{
			Intent settingMissedJobs = new Intent(getApplicationContext(), MissedJobs.class);
			startActivity(settingMissedJobs);
		}
		else if(selected.equals("index6"))
		{
			Intent settingClockInLock = new Intent(getApplicationContext(), ClockInLock.class);
			startActivity(settingClockInLock);
		}
		else if(selected.equals("index7"))
		{
			Intent settingFontSize = new Intent(getApplicationContext(), FontSize.class);
			startActivity(settingFontSize);
		}

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Hands this activity to SharedInstance each time it comes back to the front, before the
		// rows are built.
		SharedInstance.setmContext(Settings.this);
		
        tableItems = getResources().getStringArray(R.array.settings_menulist_array);

        int currentItem = 0;
        int maxItems = tableItems.length;

        TableLayout table =  (TableLayout) findViewById(R.id.SettingsTable);
        // Cleared first because onResume runs on every return to this screen; without this the
        // rows would be appended again each time.
        table.removeAllViews();  

		for(int i = 0; i < tableItems.length; i++)
		{
			String item = tableItems[i];
			
			TableRow tr = new TableRow(Settings.this);
			
			// The first row gets "index0" and so on; onSettingsSelect matches on these exact
			// strings.
			String tag_str = "index"+i;

			TableRow.LayoutParams params_tr = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	        params_tr.topMargin = Tools.convertDPToInt(Settings.this, 2);
	        params_tr.bottomMargin = params_tr.topMargin;
			tr.setLayoutParams(params_tr);
			// The dark row colour shows only in the margins and in the 1-pixel bottom padding
			// below the white inner layout, which draws a divider line.
			tr.setBackgroundColor(Color.parseColor("#333300"));
			
			// The last row (currentItem == maxItems-1) gets no bottom padding, so no divider is
			// drawn under it; with 8 items only rows 0 to 6 get one.
			if(currentItem != maxItems-1)
			{
				tr.setPadding(0, 0, 0, 1);
			}
			tr.setClickable(true);
			tr.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					onSettingsSelect(v);
				}
			});
			
			tr.setTag(tag_str);
			
			LinearLayout lin = new LinearLayout(Settings.this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			TableRow.LayoutParams params_tr2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			lin.setLayoutParams(params_tr2);
			
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			// This padding is in pixels, not dp, unlike the row margins above.
			lin.setPadding(0, 12, 0, 12);
			
			TextView model = new TextView(Settings.this);
			TableRow.LayoutParams modelParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			// The 0.95 and 0.05 weights give the label almost all spare width and push the arrow
			// icon to the right edge.
			modelParams.weight = 0.95f;
			model.setLayoutParams(modelParams);
			model.setText(item);
			// The font size is read from SharedInstance on every rebuild, so a changed value shows
			// after the next resume.
			model.setTextSize(SharedInstance.getFontFloat());
			model.setTextColor(Color.parseColor("#000000"));
			
			ImageView img = new ImageView(Settings.this);
			TableRow.LayoutParams imgParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
			imgParams.weight = 0.05f;
			img.setLayoutParams(imgParams);
			img.setImageResource(R.drawable.listarrow);
			
			lin.addView(model);
			lin.addView(img);
			
			tr.addView(lin);
			table.addView(tr);
			
			currentItem++;
		}
		
		// Stretching all columns lets the single column fill the table width.
		table.setStretchAllColumns(true);
		
	}
	
	@Override
	public void onActivityResult(int reqCode,int resultCode,Intent i)
	{
		// Any result code other than RESULT_OK leaves the menu open; the request code is ignored.
		if(resultCode == RESULT_OK)
		{
			finish();
		}
	}

}
