/*
 * Maps GPS accuracy indexes 0 to 30 to radii in meters through a fixed table. It also maps a
 * measured horizontal accuracy back to an index by finding the first table entry it falls below.
 * generateHorizontalUncertaintyIndex depends on getMetersForIndex, so editing the table shifts
 * both directions.
 */
package com.almezo.util;

public class GPSAccuracy {
    /**
     * Returns the radius for the specified accuracy.
     *
     * @param gpsAccuracy The accuracy.
     * @return The radius.
     */
	public static float getMetersForIndex(final int gpsAccuracy) {

        float meters = 0;

        // Entries must stay strictly increasing, since the index search below takes the first
        // entry the accuracy is under.
        switch (gpsAccuracy) {
            case 0: meters = (float) 1.2; break;
            case 1: meters = (float) 1.8; break;
            case 2: meters = (float) 2.5; break;
            case 3: meters = (float) 3.7; break;
            case 4: meters = (float) 4.9; break;
            case 5: meters = (float) 7.4; break;
            case 6: meters = (float) 9.8; break;
            case 7: meters = (float) 14.7; break;
            case 8: meters = (float) 19.6; break;
            case 9: meters = (float) 29.4; break;
            case 10: meters = (float) 39.2; break;
            case 11: meters = (float) 58.8; break;
            case 12: meters = (float) 78.4; break;
            case 13: meters = (float) 117.6; break;
            case 14: meters = (float) 156.8; break;
            case 15: meters = (float) 235.2; break;
            case 16: meters = (float) 313.6; break;
            case 17: meters = (float) 470.4; break;
            case 18: meters = (float) 627.2; break;
            case 19: meters = (float) 940.8; break;
            case 20: meters = (float) 1254.4; break;
            case 21: meters = (float) 1881.6; break;
            case 22: meters = (float) 2508.8; break;
            case 23: meters = (float) 3763.2; break;
            case 24: meters = (float) 5017.6; break;
            case 25: meters = (float) 7526.4; break;
            case 26: meters = (float) 10035.2; break;
            case 27: meters = (float) 15052.8; break;
            case 28: meters = (float) 20070.4; break;
            case 29: meters = (float) 30105.6; break;
            case 30: meters = (float) 30105.61; break;
         }

        // Note: returns half of the table value.
        return meters/2;

    }
	
	/**
	 * Tests the thresholds in ascending order and returns the first index whose halved table value
	 * exceeds the accuracy. For 1.0, index 0 gives 0.6 and index 1 gives 0.9, neither above 1.0,
	 * and index 2 gives 1.25, so the result is "2".
	 */
	public static String generateHorizontalUncertaintyIndex(final float accHorizontal) {

	        // The index is returned as a decimal string rather than a number.
	        String idx = "0";
	        
	        // Any negative accuracy is below 0.6 and yields "0".
	        if (accHorizontal < getMetersForIndex(0)) {
	        	idx = "0";
	        } else if (accHorizontal < getMetersForIndex(1)) {
	        	idx = "1";
	        } else if (accHorizontal < getMetersForIndex(2)) {
	        	idx = "2";
	        } else if (accHorizontal < getMetersForIndex(3)) {
	        	idx = "3";
	        } else if (accHorizontal < getMetersForIndex(4)) {
	        	idx = "4";
	        } else if (accHorizontal < getMetersForIndex(5)) {
	        	idx = "5";
	        } else if (accHorizontal < getMetersForIndex(6)) {
	        	idx = "6";
	        } else if (accHorizontal < getMetersForIndex(7)) {
	        	idx = "7";
	        } else if (accHorizontal < getMetersForIndex(8)) {
	        	idx = "8";
	        } else if (accHorizontal < getMetersForIndex(9)) {
	        	idx = "9";
	        } else if (accHorizontal < getMetersForIndex(10)) {
	            idx = "10";
	        } else if (accHorizontal < getMetersForIndex(11)) {
	            idx = "11";
	        } else if (accHorizontal < getMetersForIndex(12)) {
	            idx = "12";
	        } else if (accHorizontal < getMetersForIndex(13)) {
	            idx = "13";
	        } else if (accHorizontal < getMetersForIndex(14)) {
	            idx = "14";
	        } else if (accHorizontal < getMetersForIndex(15)) {
	            idx = "15";
	        } else if (accHorizontal < getMetersForIndex(16)) {
	            idx = "16";
	        } else if (accHorizontal < getMetersForIndex(17)) {
	            idx = "17";
	        } else if (accHorizontal < getMetersForIndex(18)) {
	            idx = "18";
	        } else if (accHorizontal < getMetersForIndex(19)) {
	            idx = "19";
	        } else if (accHorizontal < getMetersForIndex(20)) {
	            idx = "20";
	        } else if (accHorizontal < getMetersForIndex(21)) {
	            idx = "21";
	        } else if (accHorizontal < getMetersForIndex(22)) {
	            idx = "22";
	        } else if (accHorizontal < getMetersForIndex(23)) {
	            idx = "23";
	        } else if (accHorizontal < getMetersForIndex(24)) {
	            idx = "24";
	        } else if (accHorizontal < getMetersForIndex(25)) {
	            idx = "25";
	        } else if (accHorizontal < getMetersForIndex(26)) {
	            idx = "26";
	        } else if (accHorizontal < getMetersForIndex(27)) {
	            idx = "27";
	        } else if (accHorizontal < getMetersForIndex(28)) {
	            idx = "28";
	        } else if (accHorizontal < getMetersForIndex(29)) {
	            idx = "29";
	        } else {
	        	idx = "30";
	        }
		return idx;
	}
	
}
