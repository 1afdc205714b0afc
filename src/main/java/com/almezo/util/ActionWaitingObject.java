/*
 * Holds a waiting-action flag, a list of queued action strings and a next Job behind plain
 * accessors.
 */
package com.almezo.util;

import com.almezo.app.objects.Job;

import java.util.ArrayList;

public class ActionWaitingObject {
	public boolean actionIsWaiting = false;
	public ArrayList<String> actionsQueued = new ArrayList<String>();
	Job nextJob = new Job();	
	
	public boolean isActionIsWaiting() {
		return actionIsWaiting;
	}
	public void setActionIsWaiting(boolean actionIsWaiting) {
		this.actionIsWaiting = actionIsWaiting;
	}
	public ArrayList<String> getActionsQueued() {
		return actionsQueued;
	}
	public void setActionsQueued(ArrayList<String> actionsQueued) {
		this.actionsQueued = actionsQueued;
	}

	public Job getNextJob() {
		return nextJob;
	}
	public void setNextJob(Job nextJob) {
		// Hands the argument to initWithJobObject on the held Job instead of replacing the field,
		// so getNextJob keeps returning one instance.
		this.nextJob.initWithJobObject(nextJob);
	}
	
	
}
