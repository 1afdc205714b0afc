/*
 * Holds a task's name, link, start and end dates and a custom-task flag with plain getters and
 * setters; nothing is validated.
 */
package com.almezo.app.object;

import java.util.Date;

public class TaskObject {

	private Date startDate;
	private Date endDate;
	
	public Boolean getIsCustomTask() {
		return isCustomTask;
	}


	public void setIsCustomTask(Boolean isCustomTask) {
		this.isCustomTask = isCustomTask;
	}


	/**
	 * Starts as false, but as a public Boolean it can also be set to null directly.
	 */
	public Boolean isCustomTask = false;
	
	public String taskName;
	
	public String taskLink;
	
	public String getTaskName() {
		return taskName;
	}


	public String getTaskLink() {
		return taskLink;
	}


	public void setTaskName(String arg){
		taskName = arg;
	}
	
	public void setTaskLink(String arg){
		taskLink = arg;
	}

	public void setStartDate(Date newStartDate){
		startDate = newStartDate;
	}
	
	public Date getStartDate(){
		return startDate;
	}
	
	public void setEndDate(Date newEndDate){
		endDate = newEndDate;
	}
	
	public Date getEndDate(){
		return endDate;
	}

	
	
}
