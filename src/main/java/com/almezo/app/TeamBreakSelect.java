package com.almezo.app;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.TeamMemberObject;
import com.almezo.util.TeamActionsAdapter;
import com.almezo.util.TeamActionsAdapter.teamMember;

import java.util.ArrayList;

/**
 * Screen for marking team members to start or end a break; selections are kept in selectedMembers
 * and queued as one request on save.
 */
public class TeamBreakSelect extends ActionBarActivity {
    /** Page title resource. */
    final static int PAGETITLE_RESOURCE = R.string.TEAMBREAK;

	/** The team list. */
	ListView teamList;

	/** The header bar fragment. */
	HeaderBarFragment hFrag;

	/** The connection bar fragment. */
	ConnectionBarFragment cFrag;

	/** The manager. */
	FragmentManager manager = getSupportFragmentManager();

    protected void onCreate(Bundle savedInstanceState){
        // Check if user has selected Large font. Loading Activity...
        String font = SharedInstance.getFont();
        // The theme must be set before super.onCreate and setContentView, or the large font style
        // does not apply to the inflated views.
        if(font != null && font.equals("Large")){
            setTheme(R.style.Theme_Light_BigFont);
        }

		super.onCreate(savedInstanceState);
		setContentView(R.layout.teambreak_select);

		// Start with these because if savedInstanceState == null they
		// will be called again. Totally black magic.
		if(manager.findFragmentByTag("headerBar") != null || manager.findFragmentByTag("connectionBar") != null){
			// we already have fragments
			hFrag = (HeaderBarFragment) manager.findFragmentByTag("headerBar");
			cFrag = (ConnectionBarFragment) manager.findFragmentByTag("connectionBar");
		} else {
			// need to create fragments
			hFrag = new HeaderBarFragment();
			// The fragments are only added when neither tag is found, so a recreated activity
			// reuses the restored ones instead of stacking duplicates in the container.
			addHeaderBarFrag();

			cFrag = new ConnectionBarFragment();
			addConnectionBarFrag();
		}

		// Initialise an instance of a team members adapter
		final TeamActionsAdapter teamsActionAdapter = new TeamActionsAdapter(PAGETITLE_RESOURCE, this, getLayoutInflater());
		// selectedMembers is the adapter's own member list, so flags set here and in the click
		// handler show directly in the adapter.
		selectedMembers = teamsActionAdapter.getOriginalMembers();

		// Re-create any previously selected list items
		if(savedInstanceState != null && savedInstanceState.containsKey("selectedDeviceIds")) {
			// if we have previously selected list items, mark them as selected
			savedDeviceIdList = savedInstanceState.getStringArrayList("selectedDeviceIds");

			// Only device ids saved in onSaveInstanceState are restored; the pending status is
			// recomputed as the opposite of the member's current status.
			if(savedDeviceIdList.size() > 0){
				for (final teamMember m : selectedMembers){
					// update the selected property for the member
					if(savedDeviceIdList.contains(m.memberDeviceId)){
						// this device id matches the saved one, so we mark it as selected
						m.selectedStatus = "onBreak".equals(m.memberStatus) ? "clockIn" : "onBreak";
						m.isSelected = true;
					}
				}

				// The adapter is told to refresh before its member list is replaced, so restored
				// selections are drawn on first display.
				teamsActionAdapter.requiresViewRefresh = true;

				teamsActionAdapter.updateMembersForAllAction(selectedMembers);
			}
		}

		// Initialise an instance of team members listview
		teamList = (ListView) this.findViewById(R.id.teamList);
		// Assign the adapter to display the team members
		teamList.setAdapter(teamsActionAdapter);

		// Each tap toggles the member's selection and redraws only the tapped row's icon, not the
		// whole list.
		teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,final View view,int position, long id){
				//get the displayed team member list item
				teamMember member = teamsActionAdapter.getItem(position);
				// update our selectedMembers field with the change
				teamMember updatedMember = updateSelectedMembers(member);
				// change the icon for the list cell onscreen
				updateListViewCellForTeamMemberStatusChange(view, updatedMember);
			}
		});
    }

	protected void onPause(){
		super.onPause();
		Almezo.activityPaused();
        // The saved id list is emptied on pause, so a later restore only uses ids from the newest
        // saved state.
        savedDeviceIdList = new ArrayList<String>();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // we save an array of deviceIds that are 'selected' (e.g. will have a new onBreak status set)
		ArrayList<String> deviceIds = new ArrayList<String>();
		// Only selected members are saved; an empty list is still stored under the key.
		for (teamMember m : selectedMembers){
			if(m.isSelected){
				deviceIds.add(m.memberDeviceId);
			}
		}
		savedInstanceState.putStringArrayList("selectedDeviceIds", deviceIds);
        super.onSaveInstanceState(savedInstanceState);
    }

	protected void onResume(){
		super.onResume();
        // set the page title
		hFrag.setPageTitle(R.string.TEAMBREAK, false);

		Almezo.setCurrentActivity(this);
		Almezo.activityResumed();
	}

	public void addHeaderBarFrag(){
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(R.id.container, hFrag, "headerBar");
		trans.commit();
	}

	public void addConnectionBarFrag(){
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(R.id.container, cFrag, "connectionBar");
		trans.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);

		// Save and the select-all actions are shown and wired only once the user is authenticated;
		// otherwise the menu keeps its inflated defaults.
		if(SharedInstance.isAuthenticated()){
			//User has authenticated, so can now show toggle menu items.
			menu.findItem(R.id.menu_save).setVisible(true)                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    saveTeamBreakChanges();
                    return true;
                }
            });

			menu.findItem(R.id.menu_all_start_break).setVisible(true)                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    selectAllForAction("startBreak");
                    return true;
                }
            });

			menu.findItem(R.id.menu_all_end_break).setVisible(true)                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    selectAllForAction("endBreak");
                    return true;
                }
            });
		}

		return true;
	}

	public void refreshAdapterView(){
		// set the current adapter to refresh its views and optionally redraw its cells
		TeamActionsAdapter adapter = (TeamActionsAdapter)this.teamList.getAdapter();
		// The view refresh flag is always set, but the member list is only pushed to the adapter
		// when at least one member is selected.
		adapter.requiresViewRefresh = true;
		boolean shouldRefreshAdapter = false;

		// check if any member of the selectedMembers is selected=true; if yes then
		// we need to update the adapters dataset (to update any disclosure buttons)
		// otherwise we just want to return
		for(final teamMember m : selectedMembers){
			if(m.isSelected){
				shouldRefreshAdapter = true;
			}
		}

		if(shouldRefreshAdapter){
			adapter.updateMembersForAllAction(selectedMembers);
		}

		// Redrawing runs on the UI thread, so this method can be called from other threads.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// trigger each visible cell to redraw and adapter to refresh
				teamList.invalidateViews();
				teamList.refreshDrawableState();
			}
		});
	}

	/**
	 * Toggles the member passed in rather than a copy: tempMember ends up the same object, so the
	 * list entry changes too.
	 */
	public teamMember updateSelectedMembers(final teamMember member){
		teamMember tempMember = new teamMember();
		//We want to update the status to either "clockIn" or "onBreak"
		if(!member.isSelected){
			// member is currently unselected
			tempMember = member;
			tempMember.isSelected = true;
			// A selected member's pending status is the opposite of the current one; any other
			// status gets an empty string and is still marked selected.
			if(member.memberStatus.equals("clockIn")){
				tempMember.selectedStatus = "onBreak";
			} else if(member.memberStatus.equals("onBreak")){
				tempMember.selectedStatus = "clockIn";
			} else {
				tempMember.selectedStatus = "";
			}
		} else {
			// member is currently selected, so we want to revert the selected status
			tempMember = member;
			// Deselecting clears the pending status, so the row falls back to showing the member's
			// current status.
			tempMember.selectedStatus = "";
			tempMember.isSelected = false;
		}

		return tempMember;
	}

	private void updateListViewCellForTeamMemberStatusChange(final View view,final teamMember member){
		final ImageView statusIcon = (ImageView) view.findViewById(R.id.statusIconImage);

		// An empty pending status means the icon shows the current status; a status other than
		// onBreak or clockIn leaves the icon unchanged.
		if(member.selectedStatus.equals("onBreak") || (member.selectedStatus.equals("") && member.memberStatus.equals("onBreak"))){
			statusIcon.setImageResource(R.drawable.icon_startbreak);
		}
		if(member.selectedStatus.equals("clockIn") || (member.selectedStatus.equals("") && member.memberStatus.equals("clockIn"))){
			statusIcon.setImageResource(R.drawable.icon_clockin);
		}
	}

	/** The selected members. */
	ArrayList<teamMember> selectedMembers = new ArrayList<teamMember>();

	/** List of deviceIds that are selected, e.g. will have a new onBreak status set. */
	ArrayList<String> savedDeviceIdList = new ArrayList<String>();

	/**
	 * Builds one break request from every selected member and closes the screen; with an empty
	 * member list nothing is sent and the screen stays open.
	 */
	private void saveTeamBreakChanges(){
		//Check whether there are any updates to the team member status
		if(selectedMembers.size() > 0) {
			ArrayList<TeamMemberObject> updateList = new ArrayList<TeamMemberObject>();

			for (teamMember m : selectedMembers) {
				if (m.isSelected) {
					//create a new team member object.
					TeamMemberObject memberObject = new TeamMemberObject();
					//Populate the variables
					memberObject.deviceID = m.memberDeviceId;
					String newState = m.selectedStatus;
					String oldState = m.memberStatus;

					String query = "SELECT jobID FROM TeamMemberStatus WHERE deviceID = ?";
					// The break id comes from the member's row in TeamMemberStatus, looked up by
					// device id.
					Cursor jobResults = Almezo.getDb().rawQuery(query, new String[] { String.valueOf(memberObject.deviceID) });
					jobResults.moveToFirst();

					memberObject.jobInfo.setBreakID(jobResults.getString(jobResults.getColumnIndex("jobID")));

					// onBreak is only set for a clockIn to onBreak or onBreak to clockIn change;
					// any other pair leaves it untouched.
					if (oldState.equals("onBreak") && newState.equals("clockIn")) {
						//If so, set the onBreak variable to false
						memberObject.jobInfo.setOnBreak(false);
					} else if (oldState.equals("clockIn") && newState.equals("onBreak")) {
						//Else set the onBreak variable to true
						memberObject.jobInfo.setOnBreak(true);
					}

					updateList.add(memberObject);
				}
			}

			String breakRequestXml = MessageGenerator.generateTeamMemberBreakRequest(updateList);
			MessageGenerator.addToMessageQueue(breakRequestXml);
			finish();
		}
	}

    public void selectAllForAction(String breakStatus){
        for(teamMember m : selectedMembers){
			//check if member doesn't meet requirements
			if ((m.memberStatus.equals("onBreak") && breakStatus.equals("startBreak")) || (m.memberStatus.equals("clockIn") && breakStatus.equals("endBreak"))) {
				//Dont change status of member
			} else {
				//Change status of member
				if (m.isSelected == false) {
					// Members that are already selected keep their existing pending status.
					m.isSelected = true;
					if ((breakStatus.equals("startBreak")) && !(m.memberStatus.equals("onBreak"))) {
						//Start break chosen and member not on break. Set status to "onBreak".
						m.selectedStatus = "onBreak";
					} else if (m.selectedStatus.equals("onBreak")) {
						//Keep an existing "onBreak" selection.
						m.selectedStatus = "onBreak";
					} else {
						//End break chosen, set to clockIn.
						m.selectedStatus = "clockIn";
					}
				}
				//Refresh adapter.
				refreshAdapterView();
			}
        }
    }

}
