/*
 * Lets a team leader pick team members and queue clock-in, clock-out, break-end or task-change
 * requests for them. TeamActionsAdapter supplies the members, and onCreate sorts them by name into
 * originalMembers and builds selectedMembers, the working list whose isSelected and selectedStatus
 * flags later steps read. Row taps, the select-all menu items and the search box all edit or
 * filter selectedMembers and push it back to the adapter through refreshAdapterUI. A task change
 * goes from onChangeTaskDone to TaskSelectActivity and back into onActivityResult, which writes
 * the chosen job onto selected members, and the save item then turns them into queued server
 * requests and finishes. Across recreation the selection is kept in
 * SharedInstance.savedSelectedMembers and the mode flags in the saved Bundle.
 */
package com.almezo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almezo.app.objects.Job;
import com.almezo.util.ActivityCode;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.TeamMemberObject;
import com.almezo.util.TeamActionsAdapter;
import com.almezo.util.TeamActionsAdapter.teamMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TeamActionSelect extends ActionBarActivity
{
	/**
	 * Static, so a title set by one instance, such as the change-task title, is still in place for
	 * the next instance unless its intent carries a pageTitle extra.
	 */
	static int PAGETITLE_RESOURCE = R.string.TEAMBREAK;
	ConnectionBarFragment cFrag;
	HeaderBarFragment hFrag;
	/**
	 * Fetched when the instance is constructed; onCreate uses it to find or add the header and
	 * connection bar fragments by tag.
	 */
	FragmentManager manager = getSupportFragmentManager();
	ListView teamList;
	/**
	 * Working list of members with their selection state; taps, select-all, task results, save and
	 * search all read or edit this list rather than originalMembers.
	 */
	ArrayList<teamMember> selectedMembers = new ArrayList<teamMember>();
	/**
	 * The adapter's members, sorted by name in onCreate; onSaveInstanceState snapshots this list
	 * and overlays the selection flags from selectedMembers.
	 */
	public ArrayList<teamMember> originalMembers = new ArrayList<teamMember>();
	public ArrayList<teamMember> getOriginalMembers() { return originalMembers; }
	ArrayList<String> savedDeviceIdList = new ArrayList<String>();
	/**
	 * True while the user is choosing members for a task change: taps then mark members
	 * "changeTask", the save and select-all items are hidden and the done item is shown.
	 */
	public boolean isRequestingChangeTask = false;
	/**
	 * Set by the change-task-all item and passed to TaskSelectActivity to say whether the change
	 * is for all members or single ones.
	 */
	public boolean isRequestingChangeTaskAll = false;
	/**
	 * Records whether TaskSelectActivity last returned RESULT_OK; kept across recreation through
	 * the saved Bundle.
	 */
	public boolean hasReceivedTaskInfo = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		String font = SharedInstance.getFont();
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// picks up the larger font.
		if(font != null && font.equals("Large")){
			setTheme(R.style.Theme_Light_BigFont);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teamaction_select);
		
		// Keeps the keyboard closed on entry even though the search field can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //by default force hidden
				
		textSearcher = (EditText)findViewById(R.id.memberSearchInput);
		
		Intent intent = getIntent();
		// A caller-supplied title replaces the static title; without the extra the title from the
		// last instance stays.
		if (intent.hasExtra("pageTitle")){
			PAGETITLE_RESOURCE = intent.getIntExtra("pageTitle", R.string.TEAMBREAK);
		}
		
		// After recreation the fragment manager restores the tagged fragments, so they are reused
		// instead of being added a second time; new ones are added only when neither tag is found.
		if(manager.findFragmentByTag("headerBar") == null && manager.findFragmentByTag("connectionBar") == null){
			hFrag  = new HeaderBarFragment();
			addHeaderBarFrag();
			
			cFrag = new ConnectionBarFragment();
			addConnectionBarFrag();
		}else{
			hFrag  = (HeaderBarFragment) manager.findFragmentByTag("headerBar");
			cFrag = (ConnectionBarFragment) manager.findFragmentByTag("connectionBar");
		}
		
		//Creation of Filter menu for user
		searchSpinner = (Spinner)findViewById(R.id.memberSearchSpinner);
		searchSpinner.setBackgroundColor(getResources().getColor(R.color.ltgrey));
		// Entry order matters: position 0 is "contains" and position 1 is "starts with", matching
		// searchPosition and the filterType read by foundChars.
		ArrayList<String> filterList = new ArrayList<String>();
		filterList.add(getResources().getString(R.string.CONTAINS));
		filterList.add(getResources().getString(R.string.STARTSWITH));
			
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,filterList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchSpinner.setAdapter(adapter);
		
		searchSpinner.setOnItemSelectedListener(new searchItemSelectListener());
		
		final TeamActionsAdapter  teamsActionAdapter = new TeamActionsAdapter(PAGETITLE_RESOURCE,this,this.getLayoutInflater());
		originalMembers = teamsActionAdapter.getOriginalMembers();
		
		// Name order set here is the order onItemClick relies on when it maps an original member
		// to the selectedMembers entry at the same index.
		if(originalMembers.size() > 0 ){
			Collections.sort(originalMembers, new MemberListComparator());
			
		}

		//used if the adapter resets after the screen is rotate, to reset the members that are checked and 
		//not reset the memebers information back to its original state.
		selectedMembers.clear();
		selectedMembers = new ArrayList<teamMember>();
		// Recreation path: mode flags come from the Bundle, while member selections come from the
		// static snapshot written in onSaveInstanceState.
		if(savedInstanceState != null){
			if( savedInstanceState.getBoolean("isRequestingChangeTask") || savedInstanceState.getBoolean("isRequestingChangeTaskAll") ){
				isRequestingChangeTask 		= savedInstanceState.getBoolean("isRequestingChangeTask");
				isRequestingChangeTaskAll 	= savedInstanceState.getBoolean("isRequestingChangeTaskAll");
				// The menu is rebuilt so the done item reappears for a restored change-task mode;
				// invalidateOptionsMenu is used on Honeycomb or later and the support variant
				// otherwise.
				if(SharedInstance.getIsHoneycombOrLater()){
					invalidateOptionsMenu();
				}else{
					this.runOnUiThread( new Runnable() {
						public void run() {
							supportInvalidateOptionsMenu();
						}
					});
				}
				
			}
			hasReceivedTaskInfo = savedInstanceState.getBoolean("hasReceivedTaskInfo");
			
			
			// The snapshot entries become the working list, are sorted by name like
			// originalMembers, and are handed to the adapter with requiresViewRefresh set so
			// restored ticks and statuses are drawn.
			if(SharedInstance.getSavedSelectedMembers() != null && SharedInstance.getSavedSelectedMembers().size() > 0){
				selectedMembers.clear();
				for(teamMember m : SharedInstance.getSavedSelectedMembers()){
					selectedMembers.add(m);
				}
				teamsActionAdapter.requiresViewRefresh = true;
				if(selectedMembers.size() > 0){
					Collections.sort(selectedMembers, new MemberListComparator());
				}
				teamsActionAdapter.updateMembersForAllAction(selectedMembers);
			}
			
		}else{
			//have to create a new list with new references
			for(teamMember m : originalMembers){
				// The copy carries the job fields as well as the selection flags, so a member's
				// existing job id and task id reach saveAndUpdateSelectedTeamMembers, which tests
				// them for empty strings.
				teamMember s = new teamMember();
				
				s.memberDeviceId 	= m.memberDeviceId;
				s.memberName 		= m.memberName;
				s.memberStatus 		= m.memberStatus;
				s.memberTime 		= m.memberTime;
				s.jobInfo.setActive(m.jobInfo.isActive());
				s.jobInfo.setJobExternalID(m.jobInfo.getJobExternalID());
				s.jobInfo.setBreakID(m.jobInfo.getBreakID());
				s.jobInfo.setJobNotes(m.jobInfo.getJobNotes());
				s.jobInfo.setId(m.jobInfo.getId());
				s.jobInfo.setTaskID(m.jobInfo.getTaskID());
				s.selectedStatus 	= m.selectedStatus;
				s.isSelected 		= m.isSelected;
				selectedMembers.add(s);
			}
		}
		
		teamList = (ListView)findViewById(R.id.teamList);
		teamList.setAdapter(teamsActionAdapter);
		teamList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row's member comes from the adapter; its state is changed here and then
				// mirrored into selectedMembers below.
				teamMember member = teamsActionAdapter.getItem(position);
				
				///////////////////////////////////////////////////////
				//flip value
				if(!member.isSelected){
					member.isSelected = true;
				}else{
					member.isSelected = false;
				}
				
				// Status chosen for a newly selected member: in change-task mode it is always
				// "changeTask"; otherwise the checks run in order and the last match wins, so
				// memberStatus "" gives "clockIn" and "clockIn" or "onBreak" gives "clockOut".
				// Deselecting clears the status to "".
				if(member.isSelected){
					if(isRequestingChangeTask){
						member.selectedStatus = "changeTask";
					}else{
						// A stale "clockOut" from an earlier tap is reset to the member's current
						// status before the checks below choose again.
						if(member.selectedStatus.equals("clockOut")){
							member.selectedStatus = member.memberStatus;
						}
						if(member.memberStatus.equals("")){
							member.selectedStatus = "clockIn";
						}
						if(member.memberStatus.equals("clockIn") || member.memberStatus.equals("onBreak")){
							member.selectedStatus = "clockOut";
						}
					}
				}else{
					member.selectedStatus = "";
				}
				// Only the tapped row's view is redrawn here, without a full list refresh.
				updateListViewCellForTeamMemberStatusChange(view, member);
							
				// The working entry is found by position: the original member with the same device
				// id gives an index, and selectedMembers.get at that index receives the new flags.
				// This depends on both lists holding the same members in the same name order; for
				// example a match at index 2 in originalMembers updates selectedMembers entry 2.
				if(selectedMembers.size() > 0){
					for(teamMember m : originalMembers){
						if(m.memberDeviceId.equals(member.memberDeviceId)){
							teamMember t = selectedMembers.get(originalMembers.indexOf(m));
							t.selectedStatus = member.selectedStatus;
							t.isSelected = member.isSelected;
						}
					}
				}
				
			}
		});
	}
	@Override
	protected void onResume() 
	{
		// hFrag is set in onCreate on both the new and the restored path, so the title can be
		// applied on every resume.
		hFrag.setPageTitle(PAGETITLE_RESOURCE, false);
		super.onResume();
		Almezo.activityResumed();
	}
	@Override
	 protected void onPause(){
		 super.onPause();
		 Almezo.activityPaused();
	 }	
	
	/**
	 * Only booleans go into the Bundle; the member selection is copied into the static
	 * SharedInstance list, which onCreate reads back after recreation.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	  
		//save the reference of the selected items on the adapter to a static array
		if(SharedInstance.savedSelectedMembers == null ){//not needed but be safe
			SharedInstance.savedSelectedMembers = new ArrayList<teamMember>();
		}
			SharedInstance.savedSelectedMembers.clear();
			// Each snapshot entry starts as a copy of the original member, then takes its
			// selection flags from the working list below.
			for(teamMember m : originalMembers){
				teamMember s = new teamMember();
				s.memberDeviceId 	= m.memberDeviceId;
				s.memberName 		= m.memberName;
				s.memberStatus 		= m.memberStatus;
				s.memberTime 		= m.memberTime;
				s.jobInfo.setActive(m.jobInfo.isActive());
				s.jobInfo.setJobExternalID(m.jobInfo.getJobExternalID());
				s.jobInfo.setBreakID(m.jobInfo.getBreakID());
				s.jobInfo.setJobNotes(m.jobInfo.getJobNotes());
				s.jobInfo.setId(m.jobInfo.getId());
				s.jobInfo.setTaskID(m.jobInfo.getTaskID());
				s.selectedStatus 	= m.selectedStatus;
				s.isSelected 		= m.isSelected;
				SharedInstance.savedSelectedMembers.add(s);
			}
			
			if(SharedInstance.savedSelectedMembers.size() > 0 ){
				// Sorting keeps selectedMembers in name order; the overlay below matches by device
				// id, so it does not depend on this order.
				Collections.sort(selectedMembers, new MemberListComparator());
			}
			if(SharedInstance.savedSelectedMembers.size() > 0){
				// Each snapshot entry takes isSelected and selectedStatus from the working entry
				// with the same device id; an entry with no match keeps the flags copied from
				// originalMembers.
				for(teamMember m : SharedInstance.savedSelectedMembers){
					for(teamMember s : selectedMembers){
					if(s.memberDeviceId.equals(m.memberDeviceId)){
						m.selectedStatus = s.selectedStatus;
						m.isSelected = s.isSelected;
					}
				}//end for
			}
		}//end if
			savedInstanceState.putBoolean("isRequestingChangeTask", isRequestingChangeTask);
			savedInstanceState.putBoolean("isRequestingChangeTaskAll", isRequestingChangeTaskAll);
			savedInstanceState.putBoolean("hasReceivedTaskInfo", hasReceivedTaskInfo);
			super.onSaveInstanceState(savedInstanceState);
	}
	
	 /**
	  * Both bar fragments go into R.id.container under the tags onCreate looks up when it checks
	  * for restored fragments.
	  */
	 public void addHeaderBarFrag(){
		 FragmentTransaction trans = manager.beginTransaction();
		 trans.add(R.id.container, hFrag,"headerBar");
		 trans.commit();
	 }
	 public void addConnectionBarFrag(){
		 FragmentTransaction trans = manager.beginTransaction();
		 trans.add(R.id.container, cFrag,"connectionBar");
		 trans.commit();
	 }
	 
	 //adds the option menu to the menu panel
	 	@Override
		public boolean onCreateOptionsMenu(Menu menu){
			getMenuInflater().inflate(R.menu.main_menu, menu);
			return true;
		}
		
	 	//generates the options menu items after creation or reinflating the activity
		@Override
		public boolean onPrepareOptionsMenu(Menu menu){
			// Runs after each menu invalidation, so visibility and click listeners are set again
			// every time the mode flags change. Nothing is changed when
			// SharedInstance.isAuthenticated() is false.
			super.onPrepareOptionsMenu(menu);
			if(SharedInstance.isAuthenticated()){
					// Save queues the requests and clears both shared change-task flags before the
					// screen finishes.
					menu.findItem(R.id.menu_save).setVisible(!isRequestingChangeTask ).setOnMenuItemClickListener(new OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							//saving logic
							saveAndUpdateSelectedTeamMembers();
							SharedInstance.setIsChangingTeamTask(false);
							SharedInstance.setIsChangingAllTeamTask(false);
							return true;
						}
					});
					menu.findItem(R.id.menu_all_clock_in).setVisible(!isRequestingChangeTask ).setOnMenuItemClickListener(new OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							selectAllForAction("clockIn");
							return true;
						}
					});
					menu.findItem(R.id.menu_all_clock_out).setVisible(!isRequestingChangeTask ).setOnMenuItemClickListener(new OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							selectAllForAction("clockOut");
							return true;
						}
					});
					// Enters change-task mode: later taps mark members "changeTask", the title
					// changes, and the menu is rebuilt to hide the normal items and show done.
					menu.findItem(R.id.menu_change_task).setVisible(!isRequestingChangeTask ).setOnMenuItemClickListener(new OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							//set a new title for view for Selecting a user to change his/her task
							isRequestingChangeTask = true;
							SharedInstance.setIsChangingTeamTask(true);
							
							PAGETITLE_RESOURCE = R.string.SELECTMEMBERSCHANGE;
							hFrag.setPageTitle(PAGETITLE_RESOURCE,false);
							
							if(SharedInstance.getIsHoneycombOrLater()){
								invalidateOptionsMenu();
							}else{
								TeamActionSelect.this.runOnUiThread( new Runnable() {
									public void run() {
										supportInvalidateOptionsMenu();
									}
								});
							}
							
							
							

							return true;
						}
					});
					// selectAllForAction sets the shared all-task flag only when it selects at
					// least one member with a non-empty status; if none qualify, both mode flags
					// are reset here so the menu returns to its normal items.
					menu.findItem(R.id.menu_change_task_all).setVisible(!isRequestingChangeTask ? true : false ).setOnMenuItemClickListener(new OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							isRequestingChangeTaskAll = true; 
							isRequestingChangeTask = true;
							
							selectAllForAction("changeTask");
							
							if(!SharedInstance.isChangingAllTeamTask()){
								isRequestingChangeTaskAll = false;
								isRequestingChangeTask = false;
							}
							
							if(SharedInstance.getIsHoneycombOrLater()){
								invalidateOptionsMenu();
							}else{
								TeamActionSelect.this.runOnUiThread( new Runnable() {
									public void run() {
										supportInvalidateOptionsMenu();
									}
								});
							}
							return true;
						}
					});
					
					// The done item gets its listener only in change-task mode; it starts the task
					// picker.
					if(isRequestingChangeTask){
						menu.findItem(R.id.menu_done).setVisible(true).setOnMenuItemClickListener(new OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(MenuItem item)	
							{
								onChangeTaskDone();
								return true;
							}
						});
					}
				
			 }
			return true;
		}
		
		
		/**
		 * Opens TaskSelectActivity for the selected members; its result returns to
		 * onActivityResult under ACTIVITY_SELECTTASK.
		 */
		public void onChangeTaskDone(){
			
			
			Intent taskSelectIntent = new Intent();
			taskSelectIntent = new Intent(intentContext, TaskSelectActivity.class);
			
			taskSelectIntent.putExtra("requestingTeamChangeTask", true);
			taskSelectIntent.putExtra("isRequestingChangeTaskAll", isRequestingChangeTaskAll); //all or single user
			
			boolean allowCustomTask = false;
	        String configQuery = "SELECT * FROM ConfigTable";
	        // Custom tasks are allowed when the first ConfigTable row's allowCustomTask value is
	        // anything other than "0"; with no rows the flag stays false.
	        Cursor c = Almezo.getDb().rawQuery(configQuery, null);
	        if(c.getCount() > 0){
	
	            if(c.moveToFirst()){
	            	String createCustomTaskFlag = c.getString(c.getColumnIndex("allowCustomTask"));
	            	if(createCustomTaskFlag.equals("0")){
	            		allowCustomTask = false;
	            	}else{
	            		allowCustomTask = true;
	            	}
	            }
	        }
	        taskSelectIntent.putExtra("customTaskAllowed", allowCustomTask);
			startActivityForResult(taskSelectIntent, ActivityCode.ACTIVITY_SELECTTASK.getValue());
		}
		
		
	    /**
	     * Turns each selected working member into a TeamMemberObject and queues a clock in/out
	     * request for the list, plus a break request for members leaving a break, then clears the
	     * static snapshot and finishes. If a member needs the leader's job and the leader has
	     * none, it returns early: nothing is queued, the snapshot stays and the screen stays open.
	     */
	    private void saveAndUpdateSelectedTeamMembers()
	    {
	        Job currentJob = SharedInstance.getCurrentJob();

	        // Build a request to send to the server which includes only the
	        // members who the user selected, have changed status and are
	        // possible to clock in/out automatically
	        if(selectedMembers.size() > 0)
	        {
	            ArrayList<TeamMemberObject> update = new ArrayList<TeamMemberObject>();
	            ArrayList<TeamMemberObject> breaks = new ArrayList<TeamMemberObject>();
	            
	            for(teamMember m : selectedMembers){
	            	if (m.isSelected) {
		            	 TeamMemberObject teamMember = new TeamMemberObject();

		                 teamMember.deviceID = m.memberDeviceId;
		                 teamMember.name = m.memberName;

		                 String newState = m.selectedStatus;
		                 String oldState = m.memberStatus;

		                 // These values are defaults: the job notes are overwritten below by the
		                 // stored jobDesc, and id, task id and notes are set again in both
		                 // branches that are not clock-out.
		                 teamMember.jobInfo.setJobNotes(m.jobInfo.getJobNotes());
		                 teamMember.jobInfo.setId(m.jobInfo.getId());
		                 teamMember.jobInfo.setTaskID(m.jobInfo.getTaskID());
		                 
		                 
		                 String query = "SELECT jobID, jobDesc FROM TeamMemberStatus WHERE deviceID = ?";
		                 // The member's current job id and description come from the first
		                 // TeamMemberStatus row for its device id.
		                 Cursor c = Almezo.getDb().rawQuery(query, new String[] { teamMember.deviceID });
		                 c.moveToFirst();
		                 String currentJobID = (c.getString(c.getColumnIndex("jobID")));
		                 String currentJobDesc 	= (c.getString(c.getColumnIndex("jobDesc")));

		                 teamMember.jobInfo.setJobExternalID(currentJobID);
		                 teamMember.jobInfo.setJobNotes(currentJobDesc);
		                 // Active by default; only a clock-out turns it off.
		                 teamMember.jobInfo.setActive(true);

		                 // If the user is coming off break
		                 if ((newState.equals("clockOut") || newState.equals("changeTask")) && oldState.equals("onBreak")) {
		                     teamMember.jobInfo.setOnBreak(false);
		                     breaks.add(teamMember);
		                 }
		              // If the user is clocking out
		                 if (newState.equals("clockOut"))
		                     teamMember.jobInfo.setActive(false);
		                 else if(m.jobInfo.getId().equals("") && m.jobInfo.getTaskID().equals("") ) {
		                     // If there is no job information specified
		                	 
		                	 
		                     // Check we have an active job we can use
		                     if(currentJob.getJobNotes() == null || currentJob.getJobNotes().equals(""))
		                     {
		                         Toast.makeText(this, "Team Leader has no job assigned, unable to clock in Team Members" +
		                         		" without assigning a job first.", Toast.LENGTH_LONG).show();
		                         return;
		                     }
		                     
		                     // Set the job information
		                     teamMember.jobInfo.setId(currentJob.getId());
		                     teamMember.jobInfo.setTaskID(currentJob.getTaskID());
		                     
		                     // A fresh external id is generated for each member and linked to the
		                     // job notes and task id through updateExternalIdLink.
		                     teamMember.jobInfo.setJobExternalID(MessageGenerator.generateExternalID());
		                     teamMember.jobInfo.setJobNotes(currentJob.getJobNotes());

		                     // Update external id link
		                     MessageGenerator.updateExternalIdLink(teamMember.jobInfo.getJobExternalID()
		                         , "Job", currentJob.getJobNotes(), currentJob.getTaskID());
		                 }
		                 else
		                 {
		                     // Since job information was specified we just need to copy it
		                
		                     teamMember.jobInfo.setId(m.jobInfo.getId());
		                     teamMember.jobInfo.setTaskID(m.jobInfo.getTaskID());
		                     
		                     
		                     teamMember.jobInfo.setJobNotes(m.jobInfo.getJobNotes());
		                     // The member's chosen job is kept, but it still gets its own newly
		                     // generated external id and link.
		                     teamMember.jobInfo.setJobExternalID(MessageGenerator.generateExternalID());

		                     // Update external id link
		                     MessageGenerator.updateExternalIdLink(teamMember.jobInfo.getJobExternalID()
		                         , "Job", m.jobInfo.getJobNotes(), m.jobInfo.getTaskID());
		                 }
		                 
		                 // Every selected member goes into the clock request, clock-outs included.
		                 update.add(teamMember);
	            	}
	            }
	            
	            // The break request, when present, is queued before the clock in/out request.
	            if(breaks.size() > 0 ){
	            	MessageGenerator.addToMessageQueue(MessageGenerator.generateTeamMemberBreakRequest(breaks));
	            }
	            
	            MessageGenerator.addToMessageQueue(MessageGenerator.generateTeamMemberClockInOutRequest(update));
	            Almezo.systemActionPerformed("TeamClockInOut");
	        }
	        
	        // Discarding the snapshot means the next opening starts from the adapter's data
	        // instead of restoring this selection.
	        if( SharedInstance.savedSelectedMembers != null){
	        	SharedInstance.savedSelectedMembers.clear();
	        	SharedInstance.savedSelectedMembers = null;
	        }
	        
	        TeamActionSelect.this.finish();
	    }
	    
	    
	    /**
	     * This method updates the adapter screen if the user selects a member
	     */
	    private void updateListViewCellForTeamMemberStatusChange(View view, teamMember member)
	    {
	        // Update icon image
	    	ImageView statusIcon = (ImageView)view.findViewById(R.id.statusIconImage);
	    	// The row's icon, job time and background are set from the selection, memberStatus and
	    	// change-task mode.
	    	TextView memberJobTime = (TextView)view.findViewById(R.id.memberJobTime);
	        if (member.isSelected)
	        {
	        	
	            // Selected: a member who is in or on break shows the clock-out icon with the time
	            // hidden, and a member with empty status shows the clock-in icon.
	            if (member.memberStatus.equals("clockIn") || member.memberStatus.equals("onBreak")){
	                statusIcon.setImageResource(R.drawable.icon_clockout);
	                memberJobTime.setVisibility(View.GONE);
	            }
	            if (member.memberStatus.equals("")){
	            	statusIcon.setVisibility(View.VISIBLE);
	                statusIcon.setImageResource(R.drawable.icon_clockin);
	            }
	            // In change-task mode a selected row is highlighted with the gradient and shows
	            // its job time instead of the icon, overriding the settings above.
	            if(isRequestingChangeTask){
	            	view.setBackgroundResource(R.drawable.gradient);
	            	
	            	statusIcon.setVisibility(View.GONE);
	            	memberJobTime.setVisibility(View.VISIBLE);
	            }
	            
	        }
	        else
	        {
	        	// Unselected: "clockIn" shows the clock-in icon, "onBreak" the start-break icon,
	        	// both with the job time; empty status hides icon and time. showStatusIcon decides
	        	// the icon in change-task mode, where the highlight is also removed.
	        	boolean showStatusIcon = true;
	            if (member.memberStatus.equals("clockIn"))
	            {
	                statusIcon.setImageResource(R.drawable.icon_clockin);
	                memberJobTime.setVisibility(View.VISIBLE);
	                showStatusIcon = true; 
	            }
	            else if (member.memberStatus.equals("onBreak"))
	            {
	                statusIcon.setImageResource(R.drawable.icon_startbreak);
	                memberJobTime.setVisibility(View.VISIBLE);
	                showStatusIcon = true;
	            }
	            else if (member.memberStatus.equals(""))
	            {
	            	statusIcon.setVisibility(View.GONE);
	            	showStatusIcon = false;
	            	memberJobTime.setVisibility(View.GONE);
	            }
	            if(isRequestingChangeTask){
	            	view.setBackgroundDrawable(null);
	            	statusIcon.setVisibility(showStatusIcon ? View.VISIBLE : View.GONE );
	            }
	        }
	    }
	    
	    /**
	     * This method defines what to do when an all action (e.g. all clock in, all clock out and all change task) is selected from menu options
	     * */
	    private void selectAllForAction(String clockStatus)
	    {

	    	if(selectedMembers.size() > 0){
	    		// Reset at the start of each non-empty run, so after a "changeTask" run the flag
	    		// is true only if at least one member qualified.
	    		SharedInstance.setIsChangingAllTeamTask(false);
	    		for(teamMember m : selectedMembers){

	        		m.isSelected = !m.isSelected;  //opposite status

	        		if (m.isSelected) {
	        			if(clockStatus.equals("clockIn")){
	        				if(m.memberStatus.equals("clockIn") || m.memberStatus.equals("onBreak"))
	        				{
	        					if(m.memberStatus.equals("clockIn")){
	            					m.selectedStatus = "clockIn";
	            				}else if(m.memberStatus.equals("onBreak")){
	            					m.selectedStatus = "onBreak";
	            				}
	        					m.isSelected = false;
	        				}else{
	        					m.selectedStatus = "clockIn";
		        				m.isSelected = true;
	        				}
	        				
	        			}else if(clockStatus.equals("clockOut") ){
	        				if( !m.memberStatus.equals("") ){
	        					m.selectedStatus = "clockOut";
	        					m.isSelected = true;
	        				}else{
	        					m.selectedStatus = "";
		        				m.isSelected = false;
	        				}
	        				
	        			}else if(clockStatus.equals("changeTask") ){
	        				if( !m.memberStatus.equals("") ){
	        					m.selectedStatus = "changeTask";
	        					m.isSelected = true;
	        					SharedInstance.setIsChangingAllTeamTask(true);
	        				}else{
	        					m.selectedStatus = "";
		        				m.isSelected = false;
	        				}
	        			}
	        		}
	        	}
	    	}
	    	// Runs even for an empty list so the views are redrawn.
	    	refreshAdapterUI();
	    }
	    
    /**
	 * Handles the return result from the TaskSelectActivity
	 * 
	 * This looks at what was the original code, what result was returned and
	 * acts accordingly if the return value was OK. This can be used to keep
	 * different results separate.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String jobNotes;
		String taskID;
		String jobID;
		
		switch (ActivityCode.fromValue(requestCode))
		{
			case ACTIVITY_SELECTTASK: // team
				if (resultCode == Activity.RESULT_OK)
				{
					hasReceivedTaskInfo = true;
					
					if(data.getBooleanExtra("isCustomTaskRequest", false)){
						
						//temp ref on data bundle
						String externalId = data.getStringExtra("jobExternalId");
						// The jobNotes extra is held in jobId and written as each member's job
						// notes and as the link description, with no task id.
						String jobId = data.getStringExtra("jobNotes");
						
						if(selectedMembers.size() > 0){
			        		for(int i = 0; i < selectedMembers.size(); i++){
			    				teamMember t = selectedMembers.get(i);
			        			if(t.isSelected){
			        				t.jobInfo.setJobNotes(jobId);
			        				t.jobInfo.setJobExternalID(externalId);
			        				
			        				
			        				
			                        // Update external id link
			                        MessageGenerator.updateExternalIdLink(externalId, "Job", jobId, null);
			        			}
			        		}
			        	}
						refreshAdapterUI();
						updateChangeRequestStatus();
					}else{
					
						if(data.getBooleanExtra("isSubTaskRequest", false)){
					    	taskID = data.getStringExtra("taskID");
							jobID = data.getStringExtra("jobID");
							boolean isCustomSubTaskRequest = data.getBooleanExtra("isCustomSubTaskRequest",false);
							// Looks up the task list description and job type description for the
							// returned task id.
							String query = "SELECT JobJTLTable.description AS jtlDesc, JobTypeTable.description AS jobDesc FROM JobJTLETable LEFT JOIN JobJTLTable ON JobJTLETable.jtlID = JobJTLTable.jtlID LEFT JOIN JobTypeTable ON jtleID = jobTypeID WHERE jtleID = ?";
							Cursor c = Almezo.getDb().rawQuery(query, new String[] { taskID });
							c.moveToFirst();
							if(!isCustomSubTaskRequest){
								// Normal sub-task: notes are "jtlDesc, jobDesc", for example "A,
								// B".
								jobNotes = c.getString(c.getColumnIndex("jtlDesc"))+", "+c.getString(c.getColumnIndex("jobDesc"));			
								c.close();
							}else{
								// Custom sub-task: notes are the job list description for jobID
								// followed by the task id, for example "A, 12".
								query = "SELECT description FROM JobJTLTable WHERE jtlID= ?";
								c = Almezo.getDb().rawQuery(query, new String[] { jobID });
								c.moveToFirst();
								String jtlDescription = c.getString(c.getColumnIndex("description"));
								jobNotes = jtlDescription + ", " + taskID;
								c.close();
							}
							
							if(selectedMembers.size() > 0){
				        		for(int i = 0; i < selectedMembers.size(); i++){
				        			teamMember t = selectedMembers.get(i);
				    				 if(t.isSelected){
				    					 t.jobInfo.setTaskID(taskID);
					    				 t.jobInfo.setId(jobID);
				    				 	t.jobInfo.setJobNotes(jobNotes);
				    				
				    				 }
				        		}
				        	}
							refreshAdapterUI();
							updateChangeRequestStatus();
						}else{
							// Notes default to "" when the result carries no jobNotes extra.
							jobNotes = "";
							
							taskID = data.getStringExtra("taskID");
							jobID = data.getStringExtra("jobID");
							
							if(data.getStringExtra("jobNotes") != null){
								jobNotes = data.getStringExtra("jobNotes");
							}
							
							if(selectedMembers.size() > 0){
				        		for(int i = 0; i < selectedMembers.size(); i++){
				    				teamMember t = selectedMembers.get(i);
				        			 if(t.isSelected){
				        				t.jobInfo.setTaskID(taskID);
					    				t.jobInfo.setId(jobID);
				        				t.jobInfo.setJobNotes(jobNotes);
				    				 }
				        		}
				        	}
							refreshAdapterUI();
							updateChangeRequestStatus();
						}
					}
				}else{
					hasReceivedTaskInfo = false;
				}
				break;
		}
	}
    
    //reset the adapter after changing the information on the adapter based on the action
	public void refreshAdapterUI(){
		// Sorts the working list and hands it back to the adapter, which also removes any search
		// filter; with an empty list the adapter is not updated and only the views are redrawn.
		TeamActionsAdapter adapter = ((TeamActionsAdapter)teamList.getAdapter());
		adapter.requiresViewRefresh = true; 
		if(selectedMembers.size() > 0){
			Collections.sort(selectedMembers, new MemberListComparator());
			adapter.updateMembersForAllAction(selectedMembers);
		}
		
		teamList.invalidateViews();
	}
    
    
    /**
     * Leaves change-task mode and rebuilds the menu so save and the select-all items return;
     * isRequestingChangeTaskAll is left unchanged.
     */
    public void updateChangeRequestStatus(){
    	isRequestingChangeTask = false;
		if(SharedInstance.getIsHoneycombOrLater()){
			invalidateOptionsMenu();
		}else{
			this.runOnUiThread( new Runnable() {
				public void run() {
					supportInvalidateOptionsMenu();
				}
			});
		}
		
		
    }
    
	/**
	 * Description: on key down listener, clears the team task change state when the back key is pressed
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the shared change-task flags and the static snapshot before the key goes on
        // to default handling, so no selection is restored on the next opening.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedInstance.setIsChangingTeamTask(false);
            SharedInstance.setIsChangingAllTeamTask(false);
            
            if( SharedInstance.savedSelectedMembers != null){
	        	SharedInstance.savedSelectedMembers.clear();
	        	SharedInstance.savedSelectedMembers = null;
	        }
            
        }
        return super.onKeyDown(keyCode, event);
    }
    
    EditText textSearcher;
    Spinner searchSpinner;
    /**
     * Set from the spinner and passed to foundChars as its filterType.
     */
    int searchPosition;// 0 - contains, 1 - starts with
    /**
     * Assigned at construction and used as the Intent context in onChangeTaskDone.
     */
    Context intentContext = this;
    /**
     * The active search watcher, kept so it can be removed before a new one is added and only one
     * filters at a time.
     */
    TextWatcher listener  = null;
    
    
    /**
     * Mode 0: every character of entry must occur somewhere in the name ignoring case, with order
     * and repeats ignored; "na" and "an" both match "Anna", "nx" does not. Other modes: prefix
     * match ignoring case; "jo" matches "John", "jh" does not. An empty entry returns false
     * because the loop never sets the result.
     */
    public boolean foundChars(String entry, String memberName, int filterType){

    	boolean containsAllChars = false;
    	
    	char [] eChar = entry.toCharArray(); //search - isVery
    	char [] mChar = memberName.toCharArray(); //member - is
    	

    	if(filterType == 0 ){ // returns true or false when the search parameter contains all the charactors anywhere with the members name
	    	for(char c : eChar){
	    		String nc = c +"";
	    		// The character is looked up in both the lower- and upper-cased name so either
	    		// case in the entry matches.
	    		if( memberName.toLowerCase().contains(nc) || memberName.toUpperCase().contains(nc)){
	    			containsAllChars = true;
	    		}else{
	    			return false;
	    		}
	    	}
    	}else{ //if the name starts with the first sub string entered, and the rest of the characters match as so, consectively
    		
    		for(int k = 0; k < eChar.length; k++){
    			// a search longer than the name cannot match
    			if(k >= mChar.length){
    				containsAllChars = false;
    				break;
    			}
    			String nc = mChar[0] + "";
    			// The name starts with mChar[0], so this holds whenever upper- or lower-casing
    			// leaves that character unchanged.
    			if(memberName.toLowerCase().startsWith(nc) || memberName.toUpperCase().startsWith(nc)){
    				String e = eChar[k] + "";
    				String m = mChar[k] + "";
    				if( e.toLowerCase().equals(m.toLowerCase()) || e.toUpperCase().equals(m.toUpperCase())){
    					containsAllChars = true;
    				}else{
    					containsAllChars = false;
    					break;
    				}
    			}
    			
	    	}
    	}
 
    	return containsAllChars;
    }
    
    /**
     *  implementation of an item selected listener interface for spinner options
     */
    public class searchItemSelectListener implements OnItemSelectedListener{
		/**
		 * Android also calls this for the spinner's initial selection, which installs the first
		 * watcher. Each later selection swaps in a watcher for the chosen mode.
		 */
		public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id) {
			searchPosition = position;
			if(listener != null){
				textSearcher.removeTextChangedListener(listener);
			}
			listener = new TextWatcher(){
				   @Override
				   public void afterTextChanged(Editable s) 
				   {
					   // Empty text restores the full sorted working list; other text filters the
					   // working list by name and shows only the matches, in name order.
					   if(s.toString().equals("")){
							refreshAdapterUI();
							teamList.invalidateViews();
					   }else{
						   
						   ArrayList<teamMember> filterMembers = new ArrayList<teamMember>();
						   filterMembers.clear();
						   
						   if(searchPosition == 0){//contains
							   if(!s.toString().equals("")){
								   for(teamMember m : selectedMembers){
										if(foundChars(s.toString(),m.memberName, searchPosition)){
											filterMembers.add(m);
										}
									}
								}
							}else{//starts with
								if(!s.toString().equals("")){
									for(teamMember m : selectedMembers){
										if(foundChars(s.toString(),m.memberName, searchPosition)){
											filterMembers.add(m);
										}
									}
								}
							}	
						   
						   TeamActionsAdapter adapter = ((TeamActionsAdapter)teamList.getAdapter());
						   adapter.requiresViewRefresh = true; 
						   Collections.sort(filterMembers, new MemberListComparator());
						   adapter.updateMembersForAllAction(filterMembers);
						   teamList.invalidateViews();
						   filterMembers.clear();
					   }
					}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					
				}
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					
				}
			};
				textSearcher.addTextChangedListener(listener);
		}
	
		public void onNothingSelected(AdapterView<?> parent) {
			// Records the search method in SharedInstance and attaches a watcher whose callbacks
			// do nothing.
			SharedInstance.setSearchMethod(true);
		    textSearcher.addTextChangedListener(new TextWatcher() {
				 
				@Override
				public void onTextChanged(CharSequence s, int start,  int before, int count) {
					
				}
				 
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					
				}
				 
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}
    
    public class MemberListComparator implements Comparator<teamMember>
	{
        @Override
        public int compare(teamMember o1, teamMember o2) {
        		// Case-sensitive String order, so upper-case initials sort before lower-case ones;
        		// "Zoe" comes before "adam".
        		return o1.memberName.compareTo(o2.memberName);
        }	
    }
}
