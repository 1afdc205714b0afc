/*
 * Lets the user type a custom task or subtask name and returns it to the caller as an activity
 * result carrying customTaskName, parentID and isSelectingCustomSubtask. The save menu item either
 * sends the user to attribute selection first, reusing the incoming intent retargeted to
 * TaskInfoSelect, or returns the name right away; onActivityResult returns it once selection comes
 * back OK. The header and connection bar fragments are added on first creation and looked up by
 * tag after recreation.
 */
package com.almezo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.almezo.util.ActivityCode;
import com.almezo.util.SharedInstance;

public class CustomTask extends ActionBarActivity {

	//Current instance, used to start the attribute selection
	public static Context ctContext;
	
	/**
	 * onResume passes this to the header bar as a string resource (isImage false); onCreate
	 * switches it to the subtask title when the intent asks for a subtask.
	 */
	static int PAGETITLE_RESOURCE = R.string.CUSTOMTASK;
	ConnectionBarFragment cFrag;
	HeaderBarFragment hFrag;
	FragmentManager manager = getSupportFragmentManager();

	public boolean isSelectingCustomSubtask = false;

	public void setIsSelectingCustomSubtask(boolean yayOrNay) {
		this.isSelectingCustomSubtask = yayOrNay;
	}

	public boolean getIsSelectingCustomSubtask() {
		return this.isSelectingCustomSubtask;
	}

	//Field for the custom task entry
	EditText taskEntry;

	@Override

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_custom);
		
		//Do not automatically display keyboard upon opening view
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Stored statically so the menu click listener can start attribute selection from this
		// instance.
		ctContext = this;

		//Determine if this is a Custom Subtask
		boolean requestedCustomSubTask = getIntent().getBooleanExtra("requestedCustomSubTask", false);
		this.isSelectingCustomSubtask = requestedCustomSubTask;

		if(isSelectingCustomSubtask) {
			PAGETITLE_RESOURCE = R.string.SELECTSUB;
		}

		taskEntry = (EditText) findViewById(R.id.customTaskEditText);

		//Setup our fragments
		if (manager.findFragmentByTag("headerBar") == null && manager.findFragmentByTag("connectionBar") == null) {
			hFrag = new HeaderBarFragment();
			addHeaderBarFrag();
			cFrag = new ConnectionBarFragment();
			addConnectionBarFrag();
		} else {
			hFrag = (HeaderBarFragment) manager.findFragmentByTag("headerBar");
			cFrag = (ConnectionBarFragment) manager.findFragmentByTag("connectionBar");
		}

	}

	protected void onResume() {
		hFrag.setPageTitle(PAGETITLE_RESOURCE, false);
		super.onResume();
	}

	public void addHeaderBarFrag() {
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(R.id.container, hFrag, "headerBar");
		trans.commit();
	}

	public void addConnectionBarFrag() {
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(R.id.container, cFrag, "connectionBar");
		trans.commit();
	}
	
	//Standard Android Options Menu Creation Code
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.menu_save).setVisible(true)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The "Lite" build, and callers that pass requiredFieldsFilled, skip
						// attribute selection and return the typed name at once. Otherwise
						// attribute selection starts only when no team task change is in progress;
						// during such a change the click does nothing and the screen stays open.
						Intent receivingIntent = getIntent();
						Intent resultIntent = new Intent();

						//Select the task attributes first unless the required fields are already filled
						if (!BuildConfig.app_name.equals("Lite") && !receivingIntent.getBooleanExtra("requiredFieldsFilled", false)) {
							//Use Attribute Select only when no team task is being changed
							if(!SharedInstance.isChangingTeamTask() && !SharedInstance.isChangingAllTeamTask()) {
								// The incoming intent is reused with all its extras, retargeted at
								// TaskInfoSelect; its answer arrives in onActivityResult under the
								// same request code.
								receivingIntent.setClass(((CustomTask) CustomTask.ctContext), TaskInfoSelect.class);
								resultIntent.putExtra("changeTaskCheck", receivingIntent.getBooleanExtra("changeTaskCheck", false));
								((CustomTask) CustomTask.ctContext).startActivityForResult(receivingIntent,
										ActivityCode.ACTIVITY_ADDTASKINFO_TASKATTRIBUTES.getValue());
							}
						} else {
							// The name is returned as typed, even when empty; parentID is copied
							// only when the caller supplied one.
							String entry  = taskEntry.getText().toString();
							resultIntent.putExtra("customTaskName",entry);
							if(receivingIntent.getStringExtra("parentID") != null) {
								String parentId = receivingIntent.getStringExtra("parentID");
								resultIntent.putExtra("parentID", parentId);
							}
							resultIntent.putExtra("isSelectingCustomSubtask", isSelectingCustomSubtask);
							setResult(RESULT_OK, resultIntent);
							finish();
						}
						return true;
					}
				});
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		ActivityCode activityCode = ActivityCode.fromValue(requestCode);
		Intent resultIntent = new Intent();

		switch (activityCode) {
			case ACTIVITY_ADDTASKINFO_TASKATTRIBUTES:
				// An empty entry keeps the screen open even after attributes were chosen; on this
				// path parentID is copied even when it is null.
				if (resultCode == RESULT_OK && taskEntry.getText().toString() != null &&
						!taskEntry.getText().toString().equals("")) {
					String parentId = getIntent().getStringExtra("parentID");
					resultIntent.putExtra("parentID", parentId);
					resultIntent.putExtra("customTaskName", taskEntry.getText().toString());
					resultIntent.putExtra("isSelectingCustomSubtask", isSelectingCustomSubtask);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
				break;
			default:
				break;
		}
	}

}
