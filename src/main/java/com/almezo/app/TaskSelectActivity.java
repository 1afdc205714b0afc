/*
 * Shows the tasks a user can pick from, builds that list from the local database tables and
 * filters it through a search box whose matching mode is set by a spinner. onCreate sets up the
 * header and connection fragments and the spinner, then populateTaskArrayAndSetListAdapter fills
 * taskList and binds it to a TaskListAdapter. Results of other activities come back to
 * onActivityResult under three request codes. When SharedInstance reports no team task change, the
 * job is started here, clocking in and ending the active job as needed. When it does report one,
 * the job details are returned to the caller in a result Intent. selectedTask is the state shared
 * between setSelectedTask and the task-attributes result branch.
 */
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

import com.almezo.app.db.DatabaseManager;
import com.almezo.app.object.TaskObject;
import com.almezo.app.objects.Job;
import com.almezo.util.ActivityCode;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.TaskListAdapter;
import com.almezo.util.TeamActionsAdapter;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TaskSelectActivity extends ActionBarActivity 
{
	// Constant fields
	static final int PAGETITLE_RESOURCE = R.string.SELECTTASK;
	
	// Task fields
	public TaskObject selectedTask;
	
	/**
	 * Retrieves the task selected from the list
	 * 
	 * @return 			This task.
	 */
	public TaskObject getSelectedTask() 
	{
		return selectedTask;
	}
	
	/**
	 * Sets the task with the given arguments 
	 * 
	 * @param taskLink The link for the selected task.
	 * @param taskName The name for the selected task.
	 * @param isCustom True, if this task is a custom task.
	 */
	public void setSelectedTask(String taskLink, String taskName, Boolean isCustom) 
	{
		// A new TaskObject is built on every call, so an earlier selection is replaced rather than
		// changed.
		TaskObject to = new TaskObject();
		to.setTaskLink((taskLink==null) ? null : taskLink);
		to.setTaskName((taskName==null) ? null : taskName);
		
		// isCustom is a boxed Boolean unboxed here, so passing null throws a NullPointerException.
		// Passing false leaves the TaskObject's custom flag at its default.
		if (isCustom)
		{
			to.setIsCustomTask(true);
		}
		
		selectedTask = to;
	}
	

	// Layout fields
	ListAdapter taskListAdapter;
	EditText textSearcher;
	ListView taskListView;
	
	// Fragments
	ConnectionBarFragment cFrag;
	HeaderBarFragment hFrag;
	/**
	 * Taken when the activity object is constructed, before onCreate runs. It is shared by both
	 * add...Frag methods and by the tag lookups in onCreate.
	 */
	FragmentManager manager = getSupportFragmentManager();
	
	Spinner searchSpinner;
	TextWatcher listener = null;
	
	// List fields
	ArrayList<TaskObject> taskList = new ArrayList<TaskObject>();
	int searchPosition;
	
	
	/**
	 * Initializes the activity, fills the task list and adds the listener for the search spinner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_select);
		// Starts each creation with no selection, so the task-attributes branch of
		// onActivityResult starts nothing until setSelectedTask has been called.
		selectedTask = null;
		
		// Search input is kept to a single line
		 textSearcher = (EditText) findViewById(R.id.searchIput);
		 textSearcher.setSingleLine();
		
		// On a first creation neither tagged fragment exists, so both are created and added. After
		// a recreation the FragmentManager has restored them under their tags, so they are looked
		// up rather than added a second time.
		if (manager.findFragmentByTag("headerBar") == null &&
				manager.findFragmentByTag("connectionBar") == null){
			
			hFrag = new HeaderBarFragment();
			addHeaderBarFrag();
			cFrag = new ConnectionBarFragment();
			addConnectionBarFrag();
		}
		else{
			
			hFrag = (HeaderBarFragment) manager.findFragmentByTag("headerBar");
			cFrag = (ConnectionBarFragment) manager.findFragmentByTag("connectionBar");
			
		}
		
		 // Set the keyboard not to be shown by default
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Display the list of tasks
		taskListView = (ListView) findViewById(R.id.taskListView);

		searchSpinner = (Spinner) findViewById(R.id.searchSpinner);
		searchSpinner.setBackgroundColor(getResources().getColor(R.color.ltgrey));

		ArrayList<String> filterList = new ArrayList<String>();
		// The order of these two entries matters: searchItemSelectListener treats position 0 as
		// the contains mode and position 1 as the starts-with mode.
		filterList.add(getResources().getString(R.string.CONTAINS));
		filterList.add(getResources().getString(R.string.STARTSWITH));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filterList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchSpinner.setAdapter(adapter);

		// Must run before the spinner listener is attached, because the listener's TextWatchers
		// cast taskListAdapter, and that field is only assigned inside this method.
		populateTaskArrayAndSetListAdapter();

		// Android's Spinner normally reports its initial selection once it is laid out, so the
		// position 0 watcher is attached without any user action.
		searchSpinner.setOnItemSelectedListener(new searchItemSelectListener());
	}

	
	/* 
	 * When returning to this activity do the following method calls.
	 */
	@Override
	protected void onResume() 
	{
		// hFrag is set on both branches of the fragment check in onCreate, so it is non-null by
		// the time the activity resumes.
		hFrag.setPageTitle(R.string.SELECTTASK, false);
		Almezo.setCurrentActivity(TaskSelectActivity.this);
		super.onResume();
		
		Almezo.activityResumed();
	}
	
	/**
	 *	When leaving this Activity
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		// Pairs with activityResumed in onResume, so the two calls bracket the period in which
		// this activity is in the foreground.
		Almezo.activityPaused();
	}

	/*
	 * Adds the header bar fragment to the TaskSelectActivity
	 */
	public void addHeaderBarFrag() 
	{
		// commit only schedules the transaction; the fragment is attached later on the main
		// thread. Both bars go into R.id.container in the order header first, then connection.
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(R.id.container, hFrag, "headerBar");
		
		trans.commit();
	}
	
	/*
	 * Adds the connection bar fragment to the TaskSelectActivity
	 */
	public void addConnectionBarFrag() 
	{
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(R.id.container, cFrag, "connectionBar");
		
		trans.commit();
	}
	
	/**
	 * Removes all job attributes from the database
	 */
	public void DeleteJobAttributes()
	{
		ArrayList<String> queryArray = new ArrayList<String>();
		
		// Removes every row of JobAttributesTable and passes it as the single statement of the
		// list given to DatabaseManager.processTransactions. Only startCustomTask uses this
		// method; startSubtask and startNewTask call Almezo.DeleteJobAttributes instead.
		String updateSql = "DELETE FROM JobAttributesTable";
		queryArray.add(updateSql);
		
		DatabaseManager dbm = new DatabaseManager();
		dbm.processTransactions(queryArray);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If fromValue returns null for a request code, the switch on that enum throws a
		// NullPointerException.
		ActivityCode activityCode = ActivityCode.fromValue(requestCode);
		
		// One result Intent serves every branch. Some branches finish with it carrying only a
		// clockOut flag, and the attributes branch sends no Intent at all.
		Intent resultIntent = new Intent();
		String jobID = null;
		String taskID = null;
		String jobNotes = null;
		
		switch (activityCode)
		{
			case ACTIVITY_SELECTSUBTASK:
				
				// A cancelled result reaches the break without calling finish, so this screen
				// stays open.
				if (resultCode == RESULT_OK)
				{
					jobID = data.getStringExtra("jobID");
					taskID = data.getStringExtra("taskID");
					boolean isCustomSubTaskRequest = data.getBooleanExtra("isCustomSubTaskRequest", false);
					
					// In either team-change mode nothing is started here; the job details are
					// packed into the result for the caller. Otherwise the subtask is started
					// locally before finishing.
					if (SharedInstance.isChangingTeamTask() || SharedInstance.isChangingAllTeamTask())
					{
						// jobNotes sent back by the sub-task screen take precedence. Without them,
						// the JTL description of the JTLE row whose jtleID equals taskID is used.
						if (data.getStringExtra("jobNotes") != null)
						{
							jobNotes = data.getStringExtra("jobNotes");
						}
						else
						{
							String selectQuery = "select JobJTLTable.description as jtlDesc, JobTypeTable.description as jobDesc from JobJTLETable LEFT JOIN JobJTLTable on JobJTLETable.jtlID = JobJTLTable.jtlID LEFT JOIN JobTypeTable ON jtleID = jobTypeID WHERE jtleID = ?";
							
							Cursor cursor = Almezo.getDb().rawQuery(selectQuery, new String[] { taskID });
							cursor.moveToFirst();
							
							jobNotes = cursor.getString(cursor.getColumnIndex("jtlDesc"));
							cursor.close();
						}
						
						// A custom sub-task request sends only the flag, so any notes found above
						// are not passed on in that case.
						if (isCustomSubTaskRequest)
						{
							resultIntent.putExtra("isCustomSubTaskRequest", true);
						}
						else
						{
							resultIntent.putExtra("jobNotes", jobNotes);
						}
						
						resultIntent.putExtra("jobID", jobID);
						resultIntent.putExtra("taskID", taskID);
						resultIntent.putExtra("isSubTaskRequest", true);
						
						setResult(RESULT_OK, resultIntent);
						finish();
					}
					else
					{
						resultIntent.putExtra("clockOut", false);
						// jobID becomes the new job's id and taskID its task id, matching the
						// order of startSubtask's parameters.
						startSubtask(jobID, taskID, isCustomSubTaskRequest);
						
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}
				
				break;
				
			case ACTIVITY_CUSTOMTASK:
				if (resultCode == RESULT_OK)
				{
					String customTaskName = data.getStringExtra("customTaskName");
					
					// In team mode a fresh external ID is generated and returned together with the
					// custom name as jobNotes, and no job is started. Otherwise startCustomTask
					// starts the job here. Both paths return RESULT_OK and finish.
					if (SharedInstance.isChangingTeamTask() || SharedInstance.isChangingAllTeamTask())
					{
						String extId = MessageGenerator.generateExternalID();
												
						resultIntent.putExtra("jobExternalId", extId);
						resultIntent.putExtra("jobNotes", customTaskName);						
						resultIntent.putExtra("isCustomTaskRequest", true);
					}
					else
					{
						startCustomTask(customTaskName);
					}
					
					setResult(RESULT_OK, resultIntent);
					finish();
				}
				break;
				
			case ACTIVITY_ADDTASKINFO_TASKATTRIBUTES:
				if (resultCode == RESULT_OK)
				{
					// Only a selection with a non-null link starts a job. The current-job entry,
					// the custom entry and the placeholder entry are all built with a null link in
					// populateTaskArrayAndSetListAdapter.
					if (selectedTask != null)
					{
						if (selectedTask.getTaskLink() != null)
						{	
							startNewTask();
							
							// In team mode startNewTask only fills in jobNotes, and this screen
							// stays open. That differs from startNewTaskForTeamChangeTask, which
							// returns the job details and finishes.
							if (!SharedInstance.isChangingTeamTask() && !SharedInstance.isChangingAllTeamTask())
							{
								setResult(RESULT_OK);
								finish();
							}
						}
					}
				}
				break;
				
			default:
				break;
		}		
	}
	
	/**
	 * Starts a custom task for the user, and displays
	 * it as running.
	 * @param customTask 		Name of the custom task.
	 */
	private void startCustomTask(String customTask)
	{
		Job currentJob = SharedInstance.getCurrentJob();
		Job job = new Job();
		job.setJobNotes(customTask);
		
		// Setting the current date and time as the start time for the job.
		Date today = new Date();
		// Formatting and then parsing back at second precision drops the milliseconds; for
		// example, 10:15:30.742 becomes 10:15:30.000. The string comes from the same pattern, so a
		// ParseException would only leave the start time unset.
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String st = formatter.format(today);
		try {
			job.setJobStartTime((Date) formatter.parseObject(st));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// A custom task has no task link, so a generated external ID is set on it instead.
		job.setJobExternalID(MessageGenerator.generateExternalID());
		
		DeleteJobAttributes();
				
		// The order is: clock in if needed, end any active job, then start the new one, so that
		// only one job is started at a time.
		if (!SharedInstance.isClockedIn())
		{		
			Almezo.systemClockIn();
		}
		
		if (currentJob.isActive())
		{
			Almezo.systemJobEnd();
		}
		
		Almezo.systemStartJob(job);
	}
	
	/*
	 *  Fills the task list from the database and sets the list adapter
	 */
	public void populateTaskArrayAndSetListAdapter()
	{
		Job currentJob = SharedInstance.getCurrentJob();
		Intent intent = getIntent();
		
		// When the current job is not active, it is offered as the first list entry with a null
		// link. Its name comes from jobNotes, falling back to the JTL description for its taskID.
		// If both are empty, no entry is added.
		if (!currentJob.isActive())
		{
			// Current Task
			String jn;
			if ((currentJob.getJobNotes() == null) || (currentJob.getJobNotes().equals("")))
			{
				if ((currentJob.getTaskID() == null) || (currentJob.getTaskID().equals("")))
				{
					jn = null;
				}
				else
				{				
					String query = "SELECT JobJTLTable.description as jtlDesc, JobTypeTable.description as jobDesc from JobJTLETable LEFT JOIN JobJTLTable on JobJTLETable.jtlID = JobJTLTable.jtlID LEFT JOIN JobTypeTable ON jtleID = jobTypeID WHERE jtleID = ?";
					Cursor cursor = Almezo.getDb().rawQuery(query, new String[] { currentJob.getTaskID() });
					cursor.moveToFirst();
					// decodeString is applied to names from jobNotes and JobJTLTable. The names
					// from the JTLE sub-task query and from the JobTypeTable fallback are added as
					// stored.
					jn = SharedInstance.decodeString(cursor.getString(cursor.getColumnIndex("jtlDesc")));
					cursor.close();
				}
			}
			else
			{
				jn = SharedInstance.decodeString(currentJob.getJobNotes());	
			}
			
			if (jn != null)
			{
				TaskObject t = new TaskObject();
				t.setTaskName(jn);
				t.setTaskLink(null);
				
				taskList.add(t);
			}
		}
		
		// JobJTLTable
		String sql = "SELECT * FROM JobJTLTable";
		Cursor cursor = Almezo.getDb().rawQuery(sql, null);	
		

		// TaskObjects in the list will be fetch from database JobJTLTable.
		if (cursor.getCount() > 0)
		{
			// Every JobJTLTable row is listed except the one whose jtlID is "__INVALID". Each
			// entry uses its jtlID as its link.
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				if (!cursor.getString(cursor.getColumnIndex("jtlID")).equals("__INVALID"))
				{
					TaskObject t = new TaskObject();
					t.setTaskName(SharedInstance.decodeString(cursor.getString(cursor.getColumnIndex("description"))));
					t.setTaskLink(cursor.getString(cursor.getColumnIndex("jtlID")));
					
					taskList.add(t);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		
		// getting JobJTLE Tasks - subtasks
		String sSql = "select jobTypeID, description, startDateTime, endDateTime from JobJTLETable LEFT JOIN JobTypeTable on jtleID = jobTypeID WHERE jtlID = '__INVALID' AND jobTypeID != ''";
		// This query takes only JTLE rows whose jtlID is "__INVALID", joined to their job type,
		// with an empty jobTypeID excluded in SQL.
		Cursor sCursor = Almezo.getDb().rawQuery(sSql, null);
		
		if (sCursor.getCount() > 0)
		{
			sCursor.moveToFirst();
			while (!sCursor.isAfterLast())
			{
				String check = sCursor.getString(sCursor.getColumnIndex("jobTypeID"));
				check = check.trim();
				
				// The empty statement after this if skips IDs that are blank after trimming; for
				// example, "  " trims to "" and is dropped. Only the else branch builds and adds a
				// task.
				if (check == null || check.equals(""));
				else
				{
					TaskObject t = new TaskObject();
					t.setTaskName(sCursor.getString(sCursor.getColumnIndex("description")));
					t.setTaskLink(sCursor.getString(sCursor.getColumnIndex("jobTypeID")));					
					String jStartDateStr = sCursor.getString(sCursor.getColumnIndex("startDateTime"));
					String jEndDateStr = sCursor.getString(sCursor.getColumnIndex("endDateTime"));
					Date jStartDate;
					Date jEndDate;
					
					// A date that fails to parse is ignored, so that bound stays unset and is
					// treated as open below.
					SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					if(jStartDateStr != null && jStartDateStr.length() > 0) {
						try {
							jStartDate = sdformat.parse(jStartDateStr);
							t.setStartDate(jStartDate);
						} catch (Exception ex) {}
					}
					if(jEndDateStr != null && jEndDateStr.length() > 0) {
						try {
							jEndDate = sdformat.parse(jEndDateStr);
							t.setEndDate(jEndDate);
						} catch (Exception ex) {}
					}
					jStartDate = t.getStartDate();
					jEndDate = t.getEndDate();
					
					Date now = new Date();
					
					// A task is listed only if now is strictly after its start and strictly before
					// its end, and a missing bound counts as open. A task starting an hour from
					// now stays hidden until then, and one whose end has passed is hidden for
					// good.
					if (jStartDate == null || (now.after(jStartDate))) {
						if(jEndDate == null || (now.before(jEndDate))) {
							taskList.add(t);
						}
					}
				}
				sCursor.moveToNext();
			}
		}
		sCursor.close();
		
		
		// If no tasks were found so far, fall back to the job types
		if (taskList.size() == 0)
		{
			String pSql = "SELECT * FROM JobTypeTable";
			Cursor pCursor = Almezo.getDb().rawQuery(pSql, null);
			
			if(pCursor.getCount() > 0)
			{
				pCursor.moveToFirst();
				
				while (!pCursor.isAfterLast())
				{
					String check = pCursor.getString(pCursor.getColumnIndex("jobTypeID"));
					check = check.trim();
					
					if (check == null || check.equals(""))
					{
						
					}
					else
					{
						TaskObject t = new TaskObject();
						t.setTaskName(pCursor.getString(pCursor.getColumnIndex("description")));
						t.setTaskLink(pCursor.getString(pCursor.getColumnIndex("jobTypeID")));
						taskList.add(t);						
					}
					pCursor.moveToNext();
				}
			}
			else
			{
				// When JobTypeTable is empty too, a single placeholder with a null link is shown,
				// so the list is never left empty.
				TaskObject t = new TaskObject();
				t.setTaskName("No tasks found.");
				t.setTaskLink(null);
				
				taskList.add(t);			
			}
			pCursor.close();			
		}
		
		// if the custom task is allowed
		if (intent.getBooleanExtra("customTaskAllowed", false) == true)
		{
			TaskObject ct = new TaskObject();
			ct.setTaskName(Almezo.mainActivity.getResources().getString(R.string.CUSTOMTASK));
			ct.setTaskLink(null);
			ct.setIsCustomTask(true);
			
			// Inserted at index 0, ahead of the current-job entry. Because this happens after the
			// size check, the custom entry never stops the fallback from running.
			taskList.add(0, ct);
		}
				
		// The three Intent flags are copied into the adapter, each defaulting to false when
		// absent. The adapter context is set only after the adapter is attached to the list.
		taskListAdapter = new TaskListAdapter(this, 0, 0, taskList);
		((TaskListAdapter) taskListAdapter).setContainsCustomTask(intent.getBooleanExtra("customTaskAllowed", false));
		((TaskListAdapter) taskListAdapter).setIsRequestingChangeTask(intent.getBooleanExtra("changeTask", false));
		((TaskListAdapter) taskListAdapter).setAreRequiredFieldsFilled(intent.getBooleanExtra("requiredFieldsFilled", false));
		
		taskListView.setAdapter(taskListAdapter);
		((TaskListAdapter) taskListAdapter).setAdapterContext(this);
	}

	/**
	 * Handles clocking out current job to start a Subtask
	 * 
	 * @param taskName	Task name of the subtask.
	 * @param taskLink	Task link of the subtask.
	 * @param isCustomSubTask True, if it is a custom subtask.
	 */
	private void startSubtask(String taskName, String taskLink, boolean isCustomSubTask)
	{
		// The first argument becomes the job id and the second the task id.
		Job job = new Job();
		job.setTaskID(taskLink);
		job.setId(taskName);
		
		// Setting the current date and time as the start time for the job.
		Date today = new Date();
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String st = formatter.format(today);
		try {
			job.setJobStartTime((Date) formatter.parseObject(st));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Almezo.DeleteJobAttributes();
		
		if (isCustomSubTask)
		{
			String sql = "SELECT description FROM JobJTLTable WHERE jtlID= ?";
			Cursor cursor = Almezo.getDb().rawQuery(sql, new String[] { job.getId() });	
			cursor.moveToFirst();
			
			// For a custom subtask, the notes are the JTL description for the job id, then ", ",
			// then taskLink; for example, "Install" and "42" give "Install, 42". The task id is
			// then cleared to "" and an external ID is generated.
			job.setJobNotes(cursor.getString(cursor.getColumnIndex("description")) + ", " + taskLink);
			cursor.close();
			job.setJobExternalID(MessageGenerator.generateExternalID());
			job.setTaskID("");
		}
		
		Job currentJob = SharedInstance.getCurrentJob();
		
		// The user is clocked in if needed and any active job is ended before the subtask starts.
		if (!SharedInstance.isClockedIn())
		{		
			Almezo.systemClockIn();
			Almezo.systemStartJob(job);
		}
		else if(currentJob.isActive())
		{
			Almezo.systemJobEnd();

			Almezo.systemStartJob(job);
		}
		else
		{
			Almezo.systemStartJob(job);
		}
	}

	/**
	 * Handles starting a new job
	 * 
	 * @return Job 		The new job.
	 */
	private Job startNewTask()
	{	
		Job currentJob = SharedInstance.getCurrentJob();
		Job job = new Job();
		// The selected link serves as both the task id and the job id, and it is the key used for
		// the JobTypeTable description lookups below.
		job.setTaskID(selectedTask.getTaskLink());
		job.setId(selectedTask.getTaskLink());
		
		// Setting the current date and time as the start time for the job.
		Date today = new Date();
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String st = formatter.format(today);
		try {
			job.setJobStartTime((Date) formatter.parseObject(st));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Almezo.DeleteJobAttributes();
		
		// Both team-change modes only look up the job notes so the caller can start the job; only
		// the normal path clocks in if needed, ends the current job and starts this one.
		if (SharedInstance.isChangingTeamTask())
		{		
			
			String sql = "SELECT description FROM JobTypeTable WHERE jobTypeID = ?";
			Cursor cursor = Almezo.getDb().rawQuery(sql, new String[] { job.getId() });	
			cursor.moveToFirst();
						
			job.setJobNotes(cursor.getString(cursor.getColumnIndex("description")));
			cursor.close();
		}
		else if (SharedInstance.isChangingAllTeamTask())
		{
			String sql = "SELECT description FROM JobTypeTable WHERE jobTypeID = ?";
			Cursor cursor = Almezo.getDb().rawQuery(sql, new String[] { job.getId() });	
			cursor.moveToFirst();
			
			job.setJobNotes(cursor.getString(cursor.getColumnIndex("description")));
			cursor.close();
		}
		else
		{
			if (!SharedInstance.isClockedIn())
			{
				Almezo.systemClockIn();
			}
			
			if(currentJob.isActive())
			{			
				Almezo.systemJobEnd();
			}
			
			Almezo.systemStartJob(job);
		}
		
		// Returned in every mode, but in the two team modes this job has not been started, only
		// given its notes.
		return job;
	}
	
	/**
	 * selectedTask must be set beforehand, since startNewTask reads its link. Outside the team
	 * modes this starts the job locally and sets no result, leaving the screen open.
	 */
	public void startNewTaskForTeamChangeTask()
	{
		Job newTask = startNewTask(); 
		
		if (SharedInstance.isChangingTeamTask() || SharedInstance.isChangingAllTeamTask())
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra("jobID", newTask.getId());
			resultIntent.putExtra("taskID", newTask.getTaskID());
			resultIntent.putExtra("jobNotes", newTask.getJobNotes());
			setResult(RESULT_OK, resultIntent);
			
			finish();
		}
	}

	/*  Handles the spinner click event.
	 * 
	 */
	public class searchItemSelectListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 sets the contains mode and filters in both onTextChanged and
			// afterTextChanged. Position 1 sets the starts-with mode and filters only in
			// onTextChanged. The filter receives the box's full current text each time.
			if(position == 0){ // If contains has been selected
				
				SharedInstance.setSearchMethod(true); // indicate that "contains" filtering method is here
				textSearcher.addTextChangedListener(new TextWatcher() 
				{

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}

					@Override                                         // When the text input is changed.
					public void onTextChanged(CharSequence s, int start,
							int before, int count) 
					{
						((TaskListAdapter) taskListAdapter).getFilter().filter(s.toString());
					}

					@Override
					public void afterTextChanged(Editable s) {
						((TaskListAdapter) taskListAdapter).getFilter().filter(s.toString());
					}

				});
			}else if(position == 1){
				SharedInstance.setSearchMethod(false);
				textSearcher.addTextChangedListener(new TextWatcher() 
				{

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) 
					{
						((TaskListAdapter) taskListAdapter).getFilter().filter(s.toString());
					}

					@Override
					public void afterTextChanged(Editable s) {
						
					}

				});
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// With nothing selected, the search falls back to the contains mode, the same flag as
			// position 0.
			SharedInstance.setSearchMethod(true);
			textSearcher.addTextChangedListener(new TextWatcher() 
			{

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
//				 When the text input is changed.
				public void onTextChanged(CharSequence s, int start, int before,
						int count) 
				{
					((TaskListAdapter) taskListAdapter).getFilter().filter(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {
				
				}

			});		
		}
		
	}

	/**
	 * Refreshes the adapter table when it's visible
	 */
	public void refreshAdapterUI()
	{
		((TeamActionsAdapter) taskListView.getAdapter()).requiresViewRefresh = true;
		
		if (taskList.size() > 0)
		{
		}
		
		// invalidateViews redraws the rows currently on screen, after requiresViewRefresh has been
		// set on the list's adapter.
		taskListView.invalidateViews();
	}
}
