package com.almezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.almezo.app.CustomTask;
import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.SubtaskSelectActivity;
import com.almezo.app.TaskInfoSelect;
import com.almezo.app.TaskSelectActivity;
import com.almezo.app.object.TaskObject;
import com.almezo.app.objects.Job;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

public class TaskListAdapter extends ArrayAdapter<TaskObject> implements View.OnClickListener, Filterable {

	// adapter members
	 private ArrayList<TaskObject> searchArrayList;
     private ArrayList<TaskObject> resultArrayList;
     HashMap<String, Integer> alphaIndexer;
     public static Context adapterContext;
     public boolean containsCustomTask = false;
     public boolean isRequestingChangeTask = false;
     public boolean areRequiredFieldsFilled = false;
     public Filter newFilter;
     
     TaskObject customTask;
     
     private ArrayList<TaskObject> subItems;
     
     private LayoutInflater inflater;

	public TaskListAdapter(Context context, int resourceId, int textViewResourceId, ArrayList<TaskObject> values) {
		// call super
		super(context, resourceId, textViewResourceId, values);
		
		// Both lists start as separately sorted copies: searchArrayList is what getView, getItem
		// and getCount show and gets replaced by each filter result, while resultArrayList keeps
		// the full sorted set that every search is run against.
		searchArrayList = SortTheTasklist(values);
		resultArrayList = SortTheTasklist(values);
		//set a custom task
		customTask = searchArrayList.get(0);
		
		// subItems keeps the unfiltered sorted list so that clearing the search text can restore
		// every row; it is taken before any filtering replaces searchArrayList.
		subItems = new ArrayList<TaskObject>(searchArrayList);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public boolean getContainsCustomTask(){ return this.containsCustomTask;}
	public void setContainsCustomTask(boolean yayOrNay){this.containsCustomTask = yayOrNay;}
	
	public boolean getIsRequestingChangeTask(){ return this.isRequestingChangeTask;}
	public void setIsRequestingChangeTask(boolean yayOrNay){ this.isRequestingChangeTask = yayOrNay; }
	
	public boolean getAreRequiredFieldsFilled(){ return this.areRequiredFieldsFilled; }
	public void setAreRequiredFieldsFilled(boolean yayOrNay){this.areRequiredFieldsFilled = yayOrNay;}
	
	public Context getAdapterContext(){ return adapterContext; }
	public void setAdapterContext(Context ctxt){ adapterContext = ctxt; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// view object
		View rowView = convertView;
		
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.tasklist_cell, parent, false);
		}
		
		TextView v = (TextView) rowView.findViewById(R.id.taskDescrip);
		TaskObject s = searchArrayList.get(position);
		v.setText("" + s.getTaskName());
		//if custom tasks are allowed and this is a custom task, paint it green
		if(this.containsCustomTask) 
			if(s.isCustomTask)
				v.setTextColor(getContext().getResources().getColor(R.color.green));
			else
				v.setTextColor(getContext().getResources().getColor(R.color.black));
			
		
        rowView.setTag(position);
        //if this is the 'No tasks found.' row then disable it.
        if(!s.getTaskName().equals("No tasks found.")){
        	rowView.setOnClickListener(this);
        }
        else{
        	rowView.setEnabled(false);
        }
       
        
        return rowView;
	}

	@Override
	public void onClick(View v) {
		//if team clock and selecting a task then no more fields need to be filled.
		if(SharedInstance.isChangingTeamTask() || (SharedInstance.isChangingAllTeamTask()))
			this.areRequiredFieldsFilled = true;
		//get the selected task and set it
		TaskObject s = searchArrayList.get(Integer.parseInt(v.getTag().toString()));
		//if we're in a custom task and this selected value is the custom task
		//launch custom task activity
		if(this.containsCustomTask && s.isCustomTask){
			Intent resultsIntent = new Intent();
			// The static adapterContext must be set through setAdapterContext to a
			// TaskSelectActivity before any row is clicked, because it is used both to build
			// intents and to cast for results.
			resultsIntent.setClass(TaskListAdapter.adapterContext, CustomTask.class);
			resultsIntent.putExtra("changeTaskCheck", this.isRequestingChangeTask);
			resultsIntent.putExtra("requiredFieldsFilled", this.areRequiredFieldsFilled);
			((TaskSelectActivity)this.getAdapterContext()).startActivityForResult(resultsIntent, ActivityCode.ACTIVITY_CUSTOMTASK.getValue());
		} else{
			// create a string that holds the selected task.
			String selectedTask = s.getTaskLink().toString();
			boolean taskContainsSubtask = false;
			
	        // check if there are subtasks
	   		String query = "SELECT jtleID, description FROM JobJTLETable " +
	   						"LEFT JOIN JobTypeTable ON jtleID = JobTypeTable.jobTypeID " +
	   						"WHERE jtlID = ?";
	   		// A task has subtasks when at least one JobJTLETable row has it as its jtlID; the
	   		// query is parameterised with the task link.
	   		Cursor cursor = Almezo.getDb().rawQuery(query, new String[]{ selectedTask });
	   		taskContainsSubtask = cursor.getCount() > 0;
	   		cursor.close();
			
			// if an elert / clockin / change task / start a new task flow
			// complete using a task selected
			selectedTaskFromTaskLink(selectedTask, taskContainsSubtask);
		}
       
	}

	// handles filtering out the results to only show the results of the search.
	@Override
	public Filter getFilter(){
		if (newFilter == null)
	        newFilter = new SearchFilter();
		return newFilter;
	}
	
	private class SearchFilter extends Filter
    {    
        @Override
        protected FilterResults performFiltering(CharSequence constraint) 
        {

            FilterResults results = new FilterResults();
            ArrayList<TaskObject> filteredValues = new ArrayList<TaskObject>();
            
            filteredValues.clear();
            
            // An empty or null constraint returns the unfiltered list; any other text is lower-cased
            // and matched as a substring of the lower-cased task name.
            if (constraint == null || constraint.toString().length() <= 0)
            {
            	synchronized(searchArrayList) {
            		results.values = subItems;
            		results.count = subItems.size();
            	}
            }
            else
            {
        		// We perform filtering operation
                for (TaskObject s: TaskListAdapter.this.resultArrayList)
                {
                	
                	if (SharedInstance.getSearchMethod())
                	{
                		if((!s.isCustomTask) &&(s.getTaskName().toLowerCase(Locale.getDefault())).contains(constraint.toString().toLowerCase(Locale.getDefault())) )
                			filteredValues.add(s);
                	}
                	else
                	{
                		if((!s.isCustomTask) && (s.getTaskName().toLowerCase(Locale.getDefault())).contains(constraint.toString().toLowerCase(Locale.getDefault())))
                			filteredValues.add(s);
					}
                	
                }
                
                // always add custom task back in, when one exists; after sorting it is the first
                // row of the full list.
                if( !resultArrayList.isEmpty() && resultArrayList.get(0).isCustomTask ){
                	filteredValues.add(0, resultArrayList.get(0));
                }
                // sort the list
                filteredValues = SortTheTasklist(filteredValues);
                
                results.values = filteredValues;
                results.count = filteredValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) 
        {
        	if(results.count > 0)
        	{
        		// Swapping in the new list before notifyDataSetChanged keeps getCount and getView
        		// in step with the filtered rows.
        		TaskListAdapter.this.searchArrayList = (ArrayList<TaskObject>) results.values;
        		TaskListAdapter.this.notifyDataSetChanged();
        	}
        	else
        	{
            	TaskListAdapter.this.notifyDataSetInvalidated();
        	}
        	
        }
    }

	@Override
	public TaskObject getItem(int position) {
		return this.searchArrayList.get(position);
	}

	@Override
	public int getCount() {
		return searchArrayList != null ? searchArrayList.size() : 0;
	}
		
	// sorts the tasklist into alphabetical order
	private ArrayList<TaskObject> SortTheTasklist(ArrayList<TaskObject> taskList){
		
		ArrayList<String> valueName = new ArrayList<String>();
		ArrayList<TaskObject> tempList = new ArrayList<TaskObject>();
		TaskObject customTask = null;
		//load all task names into an array of strings
		for (TaskObject t : taskList){
			if(!t.isCustomTask)
				valueName.add(t.getTaskName()); //add tasks that aren't a custom task
			else
				customTask = t;
		}
		
		Collections.sort(valueName, new Comparator<String>(){

			@Override
			public int compare(String o1, String o2) {
				// compare ignoring case
				return o1.compareToIgnoreCase(o2);
			}
			
		});
		
		// check if we have a custom task.
		if(customTask != null)
			tempList.add(customTask);

		// add them back into the list.
		for(String vn : new LinkedHashSet<String>(valueName)){
			// Rebuilding by name lookup is quadratic in list size, which matters only for long
			// task lists.
			for(TaskObject task : taskList ){
				if(task.getTaskName().equals(vn))
					tempList.add(task);
			}
		}
		
		return tempList;
	}
	
	private void selectedTaskFromTaskLink( String taskLink, boolean taskContainsSubtask )
	{
		((TaskSelectActivity)TaskListAdapter.adapterContext).setSelectedTask( taskLink, null, false);
		
		Intent resultIntent = new Intent();
		
		// The literal comparison is always false, so this branch runs only when required fields
		// are already filled or the task has subtasks; otherwise the user is sent to
		// TaskInfoSelect first.
		if( "EService".equals("Lite") || areRequiredFieldsFilled || taskContainsSubtask )
		{
			// depending on whether there is a subtask or not, set the selected
			// task and set the results
			if( taskContainsSubtask )
			{
				this.selectSubTask ( taskLink, taskContainsSubtask );
			}
			else if( (SharedInstance.isChangingTeamTask() || SharedInstance.isChangingAllTeamTask())
					&& ((TaskSelectActivity)TaskListAdapter.adapterContext).getSelectedTask() != null )
			{
				// if we're in a gang task chnage set the selected subtask and the calling class should
				// be the team select activity where the team clock and selected action should have been aqcuired
				((TaskSelectActivity)TaskListAdapter.adapterContext).startNewTaskForTeamChangeTask();
			}
			else
			{
				Job job = new Job();
				job.setTaskID(taskLink);
				job.setId(taskLink);	

				Date today = new Date();
		        // Formatting and reparsing with a seconds pattern drops the milliseconds, so the
		        // job start time has whole-second precision, e.g. 10:15:30.742 becomes
		        // 10:15:30.000.
		        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String st = formatter.format(today);
		        try {
					job.setJobStartTime((Date)formatter.parseObject(st));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				((TaskSelectActivity)TaskListAdapter.adapterContext).DeleteJobAttributes();
				
				// When clocked in, the running job is ended before the new one starts, but only if
				// it is still active; if it is not active, no job is started and the activity just
				// finishes.
				if( SharedInstance.isClockedIn() || isRequestingChangeTask )
				{
					
					Job currentJob = SharedInstance.getCurrentJob();
					
					// previous job is still active
					if( currentJob.isActive() )
					{
						//just end the job and start this new one
						Almezo.systemJobEnd();
						Almezo.systemStartJob(job);
					}
				}
				else if( !SharedInstance.isClockedIn() )
				{
					// Clock-in must come before the job starts; this path sets the result with the
					// intent and returns so the shared finish below does not run twice.
					Almezo.systemClockIn();
					Almezo.systemStartJob(job);
					((TaskSelectActivity)TaskListAdapter.adapterContext).setResult(Activity.RESULT_OK, resultIntent);
					((TaskSelectActivity)TaskListAdapter.adapterContext).finish();
					return;
				}
				
				((TaskSelectActivity)TaskListAdapter.adapterContext).setResult(Activity.RESULT_OK);
				((TaskSelectActivity)TaskListAdapter.adapterContext).finish();
			}
		}
		else
		{
			// ask if user would like to add additional information to the job
			resultIntent =	new Intent(((TaskSelectActivity)TaskListAdapter.adapterContext), TaskInfoSelect.class);
			resultIntent.putExtra("changeTaskCheck", true);
			((TaskSelectActivity)TaskListAdapter.adapterContext).startActivityForResult(resultIntent, ActivityCode.ACTIVITY_ADDTASKINFO_TASKATTRIBUTES.getValue());
		}
		
	}
	
	// launches the subtask selection activity for the given parent task
	private void selectSubTask(String parentID, boolean containsSubTask) 
	{
		Intent i = new Intent((TaskSelectActivity)TaskListAdapter.adapterContext, SubtaskSelectActivity.class);
		i.putExtra("customTaskAllowed", this.containsCustomTask);
		i.putExtra("requiredFieldsFilled", this.areRequiredFieldsFilled);
		
		if( containsSubTask )
			i.putExtra("changeTaskCheck", containsSubTask);

		i.putExtra("parentID", parentID);
		((TaskSelectActivity)TaskListAdapter.adapterContext).startActivityForResult(i, ActivityCode.ACTIVITY_SELECTSUBTASK.getValue());		
	}
	
}
