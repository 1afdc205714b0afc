/*
 * Plain holder for the job, JTLID, geo and rule identifiers of a rule context; every field starts
 * null and is set through the public fields or the matching setters.
 */
package com.almezo.util;

public class RuleContextObject {
	public String jobID;
	public String JTLID;
	public String geoID;
	public String ruleID;
	
	public RuleContextObject() {
		jobID = null;
		JTLID = null;
		geoID = null;
		ruleID = null;
	}
	
	// Getters and Setters
	public String getJobID() {
		return jobID;
	}
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
	public String getJTLID() {
		return JTLID;
	}
	public void setJTLID(String jTLID) {
		JTLID = jTLID;
	}
	public String getGeoID() {
		return geoID;
	}
	public void setGeoID(String geoID) {
		this.geoID = geoID;
	}
	public String getRuleID() {
		return ruleID;
	}
	public void setRuleID(String ruleID) {
		this.ruleID = ruleID;
	}
	
}
