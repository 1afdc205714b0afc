package com.almezo.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.almezo.app.object.TaskObject;
import com.almezo.util.ActivityCode;
import com.almezo.util.SharedInstance;
import com.almezo.util.SubtaskListAdapter;

import java.util.ArrayList;

public class SubtaskSelectActivity extends ActionBarActivity {

	final static int PAGETITLE_RESOURCE = R.string.SELECTSUB;
	
	FragmentManager manager = getSupportFragmentManager();
	
	HeaderBarFragment hFrag;
	ConnectionBarFragment cFrag;
	
	/** ListView variables */
	EditText textSearcher;
	ListView subTaskListView;
	Spinner searchSpinner;
	ListAdapter subTaskListAdapter;
	
	/** Allow user to enter custom subtask variables */
	Boolean customTaskAllowed = false;
	
	/** Stores a list of TaskObjects for use with subtask ListView */
	ArrayList<TaskObject> taskList = new ArrayList<TaskObject>();
	
	/** Stores the parentID of the list selected */
	String parentID;
	
	
	/**
	 * Return the ID of the list that has been selected
	 */
	public String getParentID() { return parentID; }

	
	/** Stores the ID of the subtask selected */
	public String selectedSubTask;
	
	/** Set the subtask that has been selected */
	public void setSelectedSubtask(String st) {
		selectedSubTask = st;
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_task);
		
		// Get a reference to the fragments
		if (manager.findFragmentByTag("headerBar")==null && manager.findFragmentByTag("connectionBar")==null) {
			hFrag = new HeaderBarFragment();
			addHeaderBarFrag();
			cFrag = new ConnectionBarFragment();
			addConnectionBarFrag();
		} else {
			hFrag = (HeaderBarFragment) manager.findFragmentByTag("headerBar");
			cFrag = (ConnectionBarFragment) manager.findFragmentByTag("connectionBar");
		}
		
		// Prevent keyboard from popping up on Activity Opening
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Initialize ListView
		subTaskListView = (ListView) findViewById(R.id.subTaskListView);
		
		// Initialize useful components
		textSearcher = (EditText) findViewById(R.id.searchIput);
		textSearcher.setSingleLine();
		
		searchSpinner = (Spinner) findViewById(R.id.sub_searchSpinner);
		searchSpinner.setBackgroundColor(getResources().getColor(R.color.ltgrey));
		
		ArrayList<String> filterList = new ArrayList<String>();
		filterList.add(getResources().getString(R.string.CONTAINS));
		filterList.add(getResources().getString(R.string.STARTSWITH));

	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filterList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchSpinner.setAdapter(adapter);
		
		searchSpinner.setOnItemSelectedListener(new searchItemSelectListener());
		
		// Get the previous Intent
		Intent i = getIntent();
		
		// Check if custom tasks allowed and set globally
		customTaskAllowed = i.getBooleanExtra("customTaskAllowed", false);
		// Get the parentID
		parentID = i.getStringExtra("parentID");
		
		// The custom entry is added before the query rows, so when it is allowed it always sits at
		// position 0 of the list.
		if (customTaskAllowed) {
			TaskObject ct = new TaskObject();
			ct.setTaskName(Almezo.mainActivity.getResources().getString(R.string.CUSTOMTASK));
			ct.setTaskLink(null);
			ct.setIsCustomTask(true);
			taskList.add(ct);
		}
		// Perform SQL Query to get subTasks
		String query = "SELECT jtleID, description FROM JobJTLETable LEFT JOIN JobTypeTable ON jtleID = JobTypeTable.jobTypeID WHERE jtlID = ?";
		
		// Binds parentID as the only query argument. String.valueOf turns a null parentID into the
		// text "null", so a missing extra gives no rows rather than an unbound parameter.
		Cursor cursor = Almezo.getDb().rawQuery(query, new String[] { String.valueOf(parentID) });
		// An empty result skips the loop, which leaves only the optional custom entry in taskList.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				TaskObject t = new TaskObject();
				t.setTaskName(SharedInstance.decodeString(cursor.getString(cursor.getColumnIndex("description"))));
				t.setTaskLink(cursor.getString(cursor.getColumnIndex("jtleID")));
				taskList.add(t);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		// The adapter is built over the same taskList instance, so rows appended to taskList after
		// this point are not seen until the adapter is notified.
		subTaskListAdapter = new SubtaskListAdapter(this, 0, 0, taskList);
		
		// retrieve necessary values from Intent that is used to instantiate Activity
		((SubtaskListAdapter) subTaskListAdapter).setContainsCustomTask(i.getBooleanExtra("customTaskAllowed", false));
		((SubtaskListAdapter) subTaskListAdapter).setIsRequestingChangeTask(i.getBooleanExtra("changeTaskCheck", false));
		((SubtaskListAdapter) subTaskListAdapter).setAreRequiredFieldsFilled(i.getBooleanExtra("requiredFieldsFilled", false));
		
		((SubtaskListAdapter) subTaskListAdapter).setAdapterContext(this);
		
		subTaskListView.setAdapter(subTaskListAdapter);
		
	}
	
	
	@Override
	protected void onResume() {
		// hFrag is set in onCreate, so onCreate must always run before this.
		hFrag.setPageTitle(PAGETITLE_RESOURCE, false);
	    Almezo.setCurrentActivity(this);
	    super.onResume(); 
	    Almezo.activityResumed();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		Almezo.activityPaused();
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
	
	
	
	/** Appends the subtasks of the given task link to the task list
	 * 
	 */
	public void populateSubTaskArray(String taskLink) {
		// Uses the same query as onCreate. Each call appends to taskList without clearing it, so
		// calling it twice duplicates rows.
		String query = "SELECT jtleID, description FROM JobJTLETable LEFT JOIN JobTypeTable ON jtleID = JobTypeTable.jobTypeID WHERE jtlID = ?";

		Cursor cursor = Almezo.getDb().rawQuery(query, new String[] { String.valueOf(taskLink) });
		// See if the user wants to include a custom task
		boolean containsCustomTask = getIntent().getBooleanExtra("customTaskAllowed", false);

		// Unlike onCreate, this entry is not marked with setIsCustomTask, so code that checks that
		// flag will treat it as an ordinary subtask.
		if (containsCustomTask) {
			TaskObject ct = new TaskObject();
			ct.setTaskName(Almezo.mainActivity.getResources().getString(R.string.CUSTOMTASK));
			ct.setTaskLink(null);
			taskList.add(ct);
		}

		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				TaskObject t = new TaskObject();
				t.setTaskName(SharedInstance.decodeString(cursor.getString(cursor.getColumnIndex("description"))));
				t.setTaskLink(cursor.getString(cursor.getColumnIndex("jtleID")));
				taskList.add(t);
				cursor.moveToNext();
			}
		}

		cursor.close();
	}
	
	
	
	
	/**
	 * When a subtask is selected, intercept the activity's responses,
	 * put the selected job and task into the result and return
	 * to the calling activity
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// An unknown request code gives whatever fromValue returns; if that is null, the switch on
		// it throws.
		ActivityCode activityCode = ActivityCode.fromValue(requestCode);
		
		// Return the selected subtask and taskID
		Intent resultIntent = new Intent();
		
		switch (activityCode) {
		
		// A custom task has been entered
		case ACTIVITY_CUSTOMTASK:
			// A cancelled custom task entry leaves this activity open and sets no result.
			if (resultCode == RESULT_OK) {
				
				// Determine if a custom subtask is being selected
				boolean isSelectingCustomSubtask = data.getBooleanExtra("isSelectingCustomSubtask", false);
				// Declare a variable to hold the parentID that is used to navigate between lists
				String parentID;
				
				// If a Custom Task is selected, check if the data Intent contains a parentID
				if (data.getStringExtra("parentID") != null) {
					// populate parentID variable of the intent that was sent containing the parentID
					parentID = data.getStringExtra("parentID");
					// Concatenating with "" keeps the value as it is, because it was already
					// checked to be non-null.
					parentID = "" + parentID;
					
					// Put the CustomTask data into a new Intent and set result. 
					resultIntent.putExtra("jobNotes", data.getStringExtra("customTaskName"));
					resultIntent.putExtra("jobID", parentID);
					resultIntent.putExtra("taskID", data.getStringExtra("customTaskName"));
					
				}
				
				// If parentID does not exist, get parentID from when the original Intent was instantiated
				else {
					// Falls back to the parentID this activity was opened with. That value may be
					// null if the extra was never sent.
					parentID = this.getParentID();
					resultIntent.putExtra("jobID", parentID);
					resultIntent.putExtra("taskID", data.getStringExtra("customTaskName"));
				}
				
				if (isSelectingCustomSubtask) {
					resultIntent.putExtra("isCustomSubTaskRequest", true);
				}
			
				setResult(RESULT_OK, resultIntent);
				finish();
			}
			
			break;
		// A cancelled attribute screen leaves this activity open and sets no result.
		case ACTIVITY_ADDTASKINFO_TASKATTRIBUTES:
			if (resultCode != RESULT_OK) {
				break;
			}
			
			// Put data into a result Intent to be received by main AddTask Activity
			String parentID = this.getParentID();
			
			resultIntent.putExtra("jobID", parentID);
			
			if (selectedSubTask != null) {
				String st = selectedSubTask;
				resultIntent.putExtra("taskID", st);
			} else {
				// An empty string stands in for "no subtask chosen", so callers get a non-null
				// taskID.
				resultIntent.putExtra("taskID", "");
			}
			
			setResult(RESULT_OK, resultIntent);
			finish();
			
			break;
		}
		
	}
	
	
	/**
	 * 
	 * OnItemSelectListener specific to handling the selection
	 * of a search method. 
	 * 
	 */
	public class searchItemSelectListener implements android.widget.AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
			
			// Position 0 is CONTAINS and position 1 is STARTSWITH, matching the order filterList
			// was filled in onCreate.
			if (position == 0) {
			
				// Contains search is selected
				SharedInstance.setSearchMethod(true);
				// Watchers are added and never removed, so each spinner selection stacks another
				// listener on the field and a single edit filters once per listener.
				textSearcher.addTextChangedListener( new TextWatcher() {
					
					@Override
					public void afterTextChanged(Editable s) {
						// Retrieve the filter of the subtask adapter and
						// filter on the text entered, which is stored in s
					    ((SubtaskListAdapter)subTaskListAdapter).getFilter().filter(s.toString());
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
					}
					
					@Override
					public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
					}
				});
			} else if (position == 1) {
				// Begins with search is selected
				SharedInstance.setSearchMethod(false);
				textSearcher.addTextChangedListener( new TextWatcher() {
					
					@Override
					public void afterTextChanged(Editable s) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
					}
					
					@Override
					public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
					    ((SubtaskListAdapter)subTaskListAdapter).getFilter().filter(s.toString());
					}
				});
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// When nothing is selected, the mode falls back to contains matching, the same as
			// position 0.
			SharedInstance.setSearchMethod(true);
			textSearcher.addTextChangedListener( new TextWatcher() {
				
				@Override
				public void afterTextChanged(Editable s) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				    ((SubtaskListAdapter)subTaskListAdapter).getFilter().filter(s.toString());
				}
			});	
		}
		
	}
	
}
