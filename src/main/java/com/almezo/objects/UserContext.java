/*
 * Holds a device's credentials, its current timesheet and an authenticated flag, each read and
 * written through methods synchronized on the instance. The no-argument constructor copies the
 * device id and password from SharedInstance, while the other constructor takes them as arguments.
 * Both constructors start the context as unauthenticated.
 */
package com.almezo.objects;

import com.almezo.util.SharedInstance;

import java.io.Serializable;

public class UserContext implements Serializable {

	private String password;
	private String deviceId;
	private Timesheet timesheet;
	/**
	 * Stays false until setAuthenticated is called.
	 */
	private boolean authenticated;
	
	synchronized public String getPassword() {
		return password;
	}

	synchronized public String getDeviceId() {
		return deviceId;
	}

	synchronized public Timesheet getTimesheet() {
		return timesheet;
	}

	synchronized public boolean isAuthenticated() {
		return authenticated;
	}
	
	
	synchronized public void setPassword(String password) {
		this.password = password;
	}

	synchronized public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	synchronized public void setTimesheet(Timesheet newtimesheet) {
		this.timesheet = newtimesheet;
	}
	
	synchronized public void setAuthenticated(boolean newStatus) {
		this.authenticated = newStatus;
	}

	public UserContext() {
		  deviceId = SharedInstance.getDeviceID();
		  password = SharedInstance.getPassword();
	      authenticated = false;
	}

	
	public UserContext(String deviceIDStr, String passwordStr) {
		  deviceId = deviceIDStr;
		  password = passwordStr;
	      authenticated = false;
	}

}
