package com.almezo.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.TeamActionSelect;
import com.almezo.app.objects.Job;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TeamActionsAdapter extends BaseAdapter{

	// Adapter members.
    private int memberCount = 0;
	public static Context adapterContext;
	private LayoutInflater inflater;
	public boolean requiresViewRefresh = false;
	public int requestedViewRefresh = 0;
	
	List<teamMember> teamMemberList;
	
	ArrayList<teamMember> originalTeamMembers = new ArrayList<teamMember>();
	ArrayList<teamMember> actionAllTeamMembers = new ArrayList<teamMember>();
		
	public TeamActionsAdapter(int teamListType, Context context, LayoutInflater layoutInflater)
	{
		adapterContext = context;
		//depending on which action type either load team members for the team clock or for the team break.
		if(teamListType == R.string.TEAMCLOCK)
			teamMemberList = getDataForTeamClock();
		if(teamListType == R.string.TEAMBREAK)
			teamMemberList = getDataForTeamBreak();
		
		this.inflater = layoutInflater;
		
		if (this.inflater == null)
			this.inflater = (LayoutInflater) Almezo.currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public ArrayList<teamMember> getOriginalMembers(){ return originalTeamMembers; }
	
	@Override
	public int getCount() {
		// When requiresViewRefresh is set, the list shows actionAllTeamMembers in place of the
		// loaded team list; getCount, getItem and getView must use the same switch or positions
		// will not match.
		return this.requiresViewRefresh ? actionAllTeamMembers.size() : teamMemberList.size();
	}

	@Override
	public teamMember getItem(int position) {
		return  this.requiresViewRefresh ? actionAllTeamMembers.get(position) : teamMemberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null)
			convertView = this.inflater.inflate(R.layout.teamaction_listitem, parent, false);
		
		TextView memberName = (TextView)convertView.findViewById(R.id.memberName);
		TextView memberJobTime = (TextView)convertView.findViewById(R.id.memberJobTime);
		ImageView statusIcon = (ImageView)convertView.findViewById(R.id.statusIconImage);
		
		teamMember member = this.requiresViewRefresh ? actionAllTeamMembers.get(position) : teamMemberList.get(position);
		//if there are no team members then disable the row.
		if(memberCount == 0)
		{
			convertView.setEnabled(false);
			memberName.setCompoundDrawables(null, null, null, null);
			parent.setBackgroundColor(0);
		}

		memberName.setText(member.memberName);
		int statusResourceID = getViewStatusUpdate(member);
		
		if(statusResourceID == -1)
		{
			statusIcon.setVisibility(View.GONE);
			convertView.setBackgroundColor(0);
		}
		else if(statusResourceID == R.drawable.icon_changetask)
		{
			//we need to check the activity a bit earlier than normal here to see whether we can add the nice shading behind the listitem
			if(((TeamActionSelect)this.adapterContext).hasReceivedTaskInfo)
			{
				convertView.setBackgroundColor(0);
				statusIcon.setImageResource(statusResourceID);
				statusIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.gradient);
				statusIcon.setVisibility(View.GONE);
			}
		}
		else 
		{
			statusIcon.setImageResource(statusResourceID);
			statusIcon.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(0);
		}

		// The time label also appears for clock-out rows, even when the time is empty.
		if( (member.memberTime != null && !member.memberTime.equals("")) || statusResourceID == R.drawable.icon_clockout )
		{
			memberJobTime.setText(member.memberTime);
			memberJobTime.setVisibility(View.VISIBLE);
		}
		else
			memberJobTime.setVisibility(View.GONE);
		
		return convertView;
	}
    
    // maps the selected status (or the member's current status) to its status icon, -1 if none
    public Integer getViewStatusUpdate(teamMember member){
    	Integer imageResourceID = -1;
    	String currentStatus = "";
    	
    	if(member.selectedStatus != null && !member.selectedStatus.equals("")){
    		currentStatus = member.selectedStatus;
    	}
    	else{
    		currentStatus = member.memberStatus;
    	}

    	if(currentStatus.equals("clockIn"))
    		imageResourceID = R.drawable.icon_clockin;
    	
    	else if(currentStatus.equals("onBreak"))
    		imageResourceID = R.drawable.icon_startbreak;
    	
    	else if(currentStatus.equals("clockOut"))
    		imageResourceID = R.drawable.icon_clockout;
    	
    	else if(currentStatus.equals("changeTask"))
    		imageResourceID = R.drawable.icon_changetask;


    	return imageResourceID;
    }
	
	
	public List<teamMember> getDataForTeamClock(){
				
		String query = "SELECT * FROM TeamMemberStatus";
		Cursor cursor = Almezo.getDb().rawQuery(query, null);
				
		List<teamMember> teamList = new ArrayList<teamMember>();
		
		if(cursor.getCount() > 0){
			memberCount = cursor.getCount();
			cursor.moveToFirst();
			// we need to parse the data from the table:
			ArrayList<String> members = new ArrayList<String>();
			while(cursor.isAfterLast() == false){
				
				teamMember member = new teamMember();

				// get status message and time,
				String status = cursor.getString(cursor.getColumnIndex("status"));
				// The table may hold the text "(null)" or "<null>" in place of a real null; both,
				// and a real SQL null, are treated as missing and normalised to an empty string.
				if("(null)".equals(status) || "<null>".equals(status))
					status = null;
				if(status == null)
					status = "";
				member.memberStatus = status;
				
				String time = cursor.getString(cursor.getColumnIndex("timeStamp"));
				if("(null)".equals(time) || "<null>".equals(time))
					time = null;
				if(time == null)
					time = "";
				// keep the raw timestamp for parsing the start time below
				String timeStamp = time;
				
				if(!time.equals("")){
					Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					java.util.Date today = null;
					try {
						today = (Date) formatter.parseObject(time);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					formatter = new SimpleDateFormat("dd MMM HH:mm");
					// If parsing fails, today stays null and formatting it throws.
					time = formatter.format(today);
					
				}
				member.memberTime = time;
				
		        String device = cursor.getString(cursor.getColumnIndex("deviceID"));
				if("(null)".equals(device) || "<null>".equals(device))
					device = null;
				if(device == null)
					device = "";
				member.memberDeviceId = device;
				
				String memName = cursor.getString(cursor.getColumnIndex("memberName"));
				member.memberName = memName;
	        
				// add this data to a new object to eventually stored in a List/array
				
				member.jobInfo.setActive(false);
				// Only clocked-in or on-break members count as having an active job; a break uses
				// the timestamp as the break start, while the job start time is set from it in
				// either case.
				if(member.memberStatus.equals("clockIn") || member.memberStatus.equals("onBreak"))
				{
					member.jobInfo.setActive(true);
					
					if(member.memberTime != null && !member.memberTime.equals("")){
						
						Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				        Date startTime = null;
						try {
							startTime = (Date)formatter.parseObject(timeStamp);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						member.jobInfo.setJobStartTime(startTime);
						
						if(member.memberStatus.equals("clockIn"))
							member.jobInfo.setJobStartTime(startTime);
						if(member.memberStatus.equals("onBreak"))
							member.jobInfo.setBreakStartTime(startTime);
						
					}
				}
				
		        String jExtId = cursor.getString(cursor.getColumnIndex("jobID"));
				if("(null)".equals(jExtId) || "<null>".equals(jExtId))
					jExtId = null;
				if(jExtId == null)
					jExtId = "";
				member.jobInfo.setJobExternalID(jExtId);
				
		        String breakId = cursor.getString(cursor.getColumnIndex("breakID"));
				if("(null)".equals(breakId) || "<null>".equals(breakId))
					breakId = null;
				if(breakId == null)
					breakId = "";
				member.jobInfo.setBreakID(breakId);
				
				String jobDesc = cursor.getString(cursor.getColumnIndex("jobDesc"));
				if("(null)".equals(jobDesc) || "<null>".equals(jobDesc))
					jobDesc = null;
				if(jobDesc == null)
					jobDesc = "";
				member.jobInfo.setJobNotes(jobDesc);
				
				// jobID is read twice: once as the external ID and once as the job id, which is
				// also used to look up the task link.
				String jobId = cursor.getString(cursor.getColumnIndex("jobID"));
				if("(null)".equals(jobId) || "<null>".equals(jobId))
					jobId = null;
				if(jobId == null)
					jobId = "";
				member.jobInfo.setId(jobId);
				
				String taskId = MessageGenerator.getExternalIdLink(jobId);
				member.jobInfo.setTaskID(taskId);
				
				member.selectedStatus = "";
				member.isSelected = false;
				
				members.add(cursor.getString(cursor.getColumnIndex("memberName")));
				originalTeamMembers.add(member);
				((TeamActionSelect)this.adapterContext).getOriginalMembers().add(member);
		        cursor.moveToNext();
			}
			//sort the list by alphabetical order
			Collections.sort(members, new Comparator<String>(){

				@Override
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
				
			});
			//create a temp list and add the data
			ArrayList<teamMember> temp = new ArrayList<TeamActionsAdapter.teamMember>();
			// Rows are ordered by matching on names; members who share a name are added at the
			// first match only.
			for(String mn : members){
				for(teamMember obj : originalTeamMembers){
					if(obj.memberName.equals(mn) && !temp.contains(obj)){
						temp.add(obj);
					}
				}
			}
			
			//now that the members are sorted alphabetically then add them to the display list
			for(teamMember obj : temp){
				teamList.add(obj);
			}
			
		}
		//no data returned
		else{
			//need to add a row saying there's no team
			teamMember noMember = new teamMember();
			// With no rows, a single NOTEAM placeholder is shown and memberCount stays zero, which
			// disables it in getView.
			noMember.memberName = Almezo.currentActivity.getResources().getString(R.string.NOTEAM);
			teamList.add(noMember);
		}

        cursor.close();
		
		return teamList;
	}
	
	public List<teamMember> getDataForTeamBreak(){
		
		String query = "SELECT * FROM TeamMemberStatus";
		Cursor cursor = Almezo.getDb().rawQuery(query, null);
				
		List<teamMember> teamList = new ArrayList<teamMember>();
		
		if(cursor.getCount() > 0){
			memberCount = cursor.getCount();
			cursor.moveToFirst();
			// we need to parse the data from the table:
			ArrayList<String> members = new ArrayList<String>();
			ArrayList<teamMember> memberObjects = new ArrayList<teamMember>();
			
			while(cursor.isAfterLast() == false){
				
				teamMember member = new teamMember();
				
				// get status message and time, 
				String status = cursor.getString(cursor.getColumnIndex("status"));
				if("(null)".equals(status) || "<null>".equals(status))
					status = null;
				if(status == null)
					status = "";
				member.memberStatus = status;
				
				// Only members with a non-empty status are listed for a team break; members who
				// are clocked out are left out.
				if(!status.equals("")){ // if the status is not clocked out.
					
					String time = cursor.getString(cursor.getColumnIndex("timeStamp"));
					if("(null)".equals(time) || "<null>".equals(time))
						time = null;
					if(time == null)
						time = "";
					
					if(!time.equals("")){
						Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						java.util.Date today = null;
						try {
							today = (Date) formatter.parseObject(time);
						} catch (ParseException e) {
							e.printStackTrace();
						}
	
						formatter = new SimpleDateFormat("dd MMM HH:mm");
						time = formatter.format(today);
					}
					
					member.memberTime = time;

					String device = cursor.getString(cursor.getColumnIndex("deviceID"));
					if("(null)".equals(device) || "<null>".equals(device))
						device = null;
					if(device == null)
						device = "";
					member.memberDeviceId = device;
					
					String memName = cursor.getString(cursor.getColumnIndex("memberName"));
					member.memberName = memName;
					// add this data to a new object to eventually stored in a List/array
					members.add(cursor.getString(cursor.getColumnIndex("memberName")));
					memberObjects.add(member);
				}
				
		        cursor.moveToNext();
			}// end while for collecting all break team members not in a clocked out state.
			
			if(members.size() > 0){
				//sort the list by alphabetical order
				Collections.sort(members, new Comparator<String>(){
		
					@Override
					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
					
				});
				
				//create a temp list and add the data
				ArrayList<teamMember> temp = new ArrayList<TeamActionsAdapter.teamMember>();
				for(String mn : members){
					for(teamMember obj : memberObjects){
						if(obj.memberName.equals(mn) && !temp.contains(obj)){
							temp.add(obj);
						}
					}
				}
				
				//now that the members are sorted alphabetically then add them to the display list
				for(teamMember obj : temp){
					teamList.add(obj);
				}
				
			}
			
			// If every member was clocked out, the list falls back to the NOTEAM placeholder and
			// memberCount is reset to zero.
			if(teamList.size() == 0){
				this.memberCount = teamList.size();
				teamMember noMember = new teamMember();
				noMember.memberName = Almezo.currentActivity.getResources().getString(R.string.NOTEAM);
				teamList.add(noMember);
			}
		}
		else{
			//need to add a row saying there's no team
			teamMember noMember = new teamMember();
			noMember.memberName = Almezo.currentActivity.getResources().getString(R.string.NOTEAM);
			teamList.add(noMember);
		}
		
		// For a team break, originalTeamMembers becomes the display list itself, including any
		// placeholder, not a separate record of every row.
		originalTeamMembers = (ArrayList<teamMember>) teamList;
        cursor.close();
		
		return teamList;
	}	


	public static class teamMember{

		public String memberName = "";
		public String memberStatus = "";
		public String memberDeviceId = "";
		public String memberTime = "";
		public String selectedStatus = "";
		
		public boolean isSelected = false;
		
		public Job jobInfo = new Job();
		
		public teamMember(){
			
		}
	}
	
	/**
	 * The list is copied so that later changes to the caller's list do not alter what is shown;
	 * the teamMember objects themselves are shared.
	 */
	public void updateMembersForAllAction(ArrayList<teamMember> memberStatusList){
		this.actionAllTeamMembers.clear();
		for(teamMember m : memberStatusList){
				this.actionAllTeamMembers.add(m);
		}
		
	}
	
}
