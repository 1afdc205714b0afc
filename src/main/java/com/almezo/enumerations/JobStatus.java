/*
 * Defines job statuses whose numeric codes run from 0 to 11 in declaration order, each with a
 * string resource id for its label. getStatus turns a code into a status and StatusCode turns it
 * back, so the two are inverses for codes 0 to 11. resourceStringValue supplies the R.string id
 * used to display the status.
 */
package com.almezo.enumerations;

import com.almezo.app.R;

public enum JobStatus {
	PENDING, ACCEPTED, RECALL, CANCEL, REJECT, REASSIGN, ENROUTE, START, ONHOLD, COMPLETED, MISSED, PRESIGN;
	
	public static final JobStatus getStatus(int sCode) {
		// A code outside 0 to 11 falls through the switch, which has no default, and keeps this
		// initial PENDING. For example, getStatus(42) returns PENDING, the same as getStatus(0).
		JobStatus jobStatus = PENDING;
		switch (sCode) {
			case 0:
				jobStatus = PENDING;
				break;
			case 1:
				jobStatus = ACCEPTED;
				break;
			case 2:
				jobStatus = RECALL;
				break;
			case 3:
				jobStatus = CANCEL;
				break;
			case 4:
				jobStatus = REJECT;
				break;
			case 5:
				jobStatus = REASSIGN;
				break;
			case 6:
				jobStatus = ENROUTE;
				break;
			case 7:
				jobStatus = START;
				break;
			case 8:
				jobStatus = ONHOLD;
				break;
			case 9:
				jobStatus = COMPLETED;
				break;
			case 10:
				jobStatus = MISSED;
				break;
			case 11:
				jobStatus = PRESIGN;
				break;
		}
		return jobStatus;
	}
	
	public int resourceStringValue() {
		// Every current constant has a case, so the 0 here is returned only for a constant that
		// lacks one.
		int returnInt = 0;
		switch (this) {
			case PENDING:
				returnInt = R.string.Pending;
				break;
			case ACCEPTED:
				returnInt = R.string.Accepted;
				break;
			case RECALL:
				returnInt = R.string.Recalled;
				break;
			case CANCEL:
				returnInt = R.string.Cancelled;
				break;
			case REJECT:
				returnInt = R.string.Rejected;
				break;
			case REASSIGN:
				returnInt = R.string.Reassigned;
				break;
			case ENROUTE:
				returnInt = R.string.Enroute;
				break;
			case START:
				returnInt = R.string.Started;
				break;
			case ONHOLD:
				returnInt = R.string.OnHold;
				break;
			case COMPLETED:
				returnInt = R.string.Completed;
				break;
			case MISSED:
				returnInt = R.string.Missed;
				break;
			case PRESIGN:
				returnInt = R.string.Presign;
				break;
			default:
				break;
		}
		return returnInt;
	}
	/**
	 * Ignores this and delegates to the argument's own StatusCode, so a null argument throws
	 * NullPointerException.
	 */
	public int StatusCode(JobStatus jobStatus) {
		return jobStatus.StatusCode();
	}
	
	/**
	 * The codes equal each constant's ordinal(); for example, COMPLETED is 9.
	 */
	public int StatusCode() {
		int returnInt = 0;
		switch (this) {
			case PENDING:
				returnInt = 0;
				break;
			case ACCEPTED:
				returnInt = 1;
				break;
			case RECALL:
				returnInt = 2;
				break;
			case CANCEL:
				returnInt = 3;
				break;
			case REJECT:
				returnInt = 4;
				break;
			case REASSIGN:
				returnInt = 5;
				break;
			case ENROUTE:
				returnInt = 6;
				break;
			case START:
				returnInt = 7;
				break;
			case ONHOLD:
				returnInt = 8;
				break;
			case COMPLETED:
				returnInt = 9;
				break;
			case MISSED:
				returnInt = 10;
				break;
			case PRESIGN:
				returnInt = 11;
				break;
			default:
				break;
		}
		return returnInt;
	}
}
