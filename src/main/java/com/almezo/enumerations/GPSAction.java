/*
 * Maps GPS actions to and from the integer codes 0 to 3. Any other code reads as UNKNOWN, and
 * UNKNOWN converts back to -1.
 */
package com.almezo.enumerations;

public enum GPSAction {
	UNKNOWN, REQUEST_LOCATION, RESET, STOP_REQUEST, SAVE_STATE;
	public static GPSAction actionForInt(int action) {
		GPSAction returnValue = UNKNOWN;
		switch (action) {
			case 0:
				returnValue = REQUEST_LOCATION;
				break;
			case 1:
				returnValue = RESET;
				break;
			case 2:
				returnValue = STOP_REQUEST;
				break;
			case 3:
				returnValue = SAVE_STATE;
				break;
			default:
				returnValue = UNKNOWN;
				break;		
		}
		return returnValue;
	}
	/**
	 * Switches on the argument, not on this, so a null argument throws NullPointerException.
	 */
	public int intValue(GPSAction action) {
		int returnInt = -1;
		switch (action) {
			case REQUEST_LOCATION:
				returnInt = 0;
				break;
			case RESET:
				returnInt = 1;
				break;
			case STOP_REQUEST:
				returnInt = 2;
				break;
			case SAVE_STATE:
				returnInt = 3;
				break;
			default:
				break;
		}
		return returnInt;
	}
	
	public int intValue() {
		return intValue(this);
	}
}
