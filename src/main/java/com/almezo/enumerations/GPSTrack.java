/*
 * Converts tracking modes to and from the integer codes 1 to 3. Any other code, including 0,
 * yields UNKNOWN, and UNKNOWN converts back to -1.
 */
package com.almezo.enumerations;

public enum GPSTrack {
	UNKNOWN, TRACKING_BUSINESS_HOURS, TRACKING_ASK_USER, TRACKING_NEVER;
	public static GPSTrack actionForInt(int action) {
		GPSTrack returnValue = UNKNOWN;
		switch (action) {
			case 1:
				returnValue = TRACKING_BUSINESS_HOURS;
				break;
			case 2:
				returnValue = TRACKING_ASK_USER;
				break;
			case 3:
				returnValue = TRACKING_NEVER;
				break;
			default:
				returnValue = UNKNOWN;
				break;		
		}
		return returnValue;
	}
	/**
	 * Example: TRACKING_ASK_USER gives 2, and actionForInt(2) returns TRACKING_ASK_USER.
	 */
	public int intValue(GPSTrack action) {
		int returnInt = -1;
		switch (action) {
			case TRACKING_BUSINESS_HOURS:
				returnInt = 1;
				break;
			case TRACKING_ASK_USER:
				returnInt = 2;
				break;
			case TRACKING_NEVER:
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
