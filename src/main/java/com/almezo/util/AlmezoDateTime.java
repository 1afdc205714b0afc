package com.almezo.util;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Class for performing util operations with a date and time.
 *
 */
public class AlmezoDateTime {

    public static String generateTimeStamp(){
        return generateTimeStamp(new Date(), false);
    }

    public static String generateTimeStamp(boolean includeTimezone){
        return generateTimeStamp(new Date(), includeTimezone);
    }

    public static String generateTimeStamp(Date currentTime){
        return generateTimeStamp(currentTime, false);
    }

    /**
     * Minutes may be negative to get a past time; the offset is in milliseconds.
     */
    public static String generateTimeStampInFutureMinutes(boolean includeTimeZone, int minutes){
    	long newDateVal = ((new Date()).getTime()) + (minutes*60*1000);
    	Date newDate = new Date(newDateVal);
    	
        return generateTimeStamp(newDate, includeTimeZone);
    }

	public static String generateTimeStamp(Date currentTime, boolean includeTimeZone) {
		Format formatter;

		formatter = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = formatter.format(currentTime);
		formatter = new SimpleDateFormat("HH:mm:ss");
		String currentTimeOfDay = formatter.format(currentTime);
		String formattedDate = "";
		        
		// Time zone
		formatter = new SimpleDateFormat("Z" );    
		String timeZone = formatter.format(currentTime);
		// Ensures a leading sign so the substring split below always sees sign, two hour digits,
		// two minute digits.
		String tzFirstChar = "" + timeZone.charAt(0);
		if (!tzFirstChar.equals("+") && !tzFirstChar.equals("-")) {
			timeZone = "+" + timeZone;
		}
		// time zone portion reads -0400
		// turn it into -04:00
		// add the colon
		timeZone = timeZone.substring(0, 3) + ":" + timeZone.substring(3, 5);

		if(includeTimeZone) {
			// With the zone the result reads like "2000-01-31T09:05:00Z-04:00"; without it,
			// "2000-01-31 09:05:00".
			formattedDate = currentDate + "T" + currentTimeOfDay + "Z" + timeZone;
		}
		else {
			formattedDate = currentDate + " " + currentTimeOfDay;
		}

		return formattedDate;
	}

    /**
     * Generate a time stamp in seconds with a random three digit suffix, for use as a time interval.
     *
     * @return the generated time stamp string
     */
    public static String generateTimeStampInterval() {
    	
    	// Six decimal places are formatted, then the last three are swapped for a random 100-999
    	// value.
    	DecimalFormat myFormatter = new DecimalFormat("##########.000000");
    	
    	Date now = new Date();
    	double timeInSeconds = now.getTime()/1000.0;
    	String date = myFormatter.format(timeInSeconds);
    	
    	int min = 100;
    	int max = 999;
    	Random random = new Random();  
    	int uniqueID = random.nextInt(max - min + 1) + min; 
    	
    	// For example "1700000000.123456" becomes "1700000000.123" plus a suffix such as "482".
    	date = date.substring(0, date.length()-3);
    	date = date + uniqueID;

        return date;
    }

    /**
    * Generate Date Object from Timestamp
    *
    * This method converts a timestamp string into a Java Date object
    *
    * @param timestamp: THe timestamp in YYYY-MM-DD HH:MM:SS format
    *
    * @return: Date object; null if invalid string passed in
    */
   public static Date generateDateFromTimestamp(String timestamp) {
    Date retDate = null;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try
    {            
        retDate = format.parse(timestamp);
    }
    catch (Exception ex)
    {
        // Invalid timestamp; null is returned
    }
    return retDate;
   }
   
   /**
    * Compares only the time of day as HH:mm:ss strings, ignoring the date.
    */
   public static boolean timeIsBefore(Date d1, Date d2) {		
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		
		// Check for midnight time
		if (f.format(d2).compareTo("00:00:00") == 0) {
			// subtract a second 
			d2.setTime(d2.getTime()-(1000));
		}
		
		return f.format(d1).compareTo(f.format(d2)) < 0;
	}
   
   /**
    * Custom function to format time values for user display.
    * Converts string value in seconds into a different string description of Y hrs M mins S s,
    * where zero values can be included or discarded via boolean
    * 
    * @param durationInSeconds : value (in seconds) to be formatting
    * @param fmtStructure : the format required to display, which can deduce which intervals to display e.g. "HMS" = 6 hrs 3 mins 4 s
    * @param showZeroUnits : whether or not zero values should be included in output
    * @return : String description in the desired format
    */
   public static String formatTimeForUserDisplay(int durationInSeconds, String fmtStructure, boolean showZeroUnits) {
	   
	   // Units not named in fmtStructure are not split out, so their seconds carry into the next
	   // smaller unit included.
	   int secondsRemainder = durationInSeconds;
	   int days = 0;
	   int hours = 0;
	   int minutes = 0;
	   
	   // For example 93784 seconds with "DHMS" gives 1 day, 2 hrs, 3 mins, 4 s.
	   if (fmtStructure.contains("D")) {
		   // determine whole days 
		   days = (int) (secondsRemainder / (60*60*24));
		   secondsRemainder = secondsRemainder - (days * 60*60*24);
	   }
	   
	   if (fmtStructure.contains("H")) {
		   // determine whole hrs
		   hours = (int) (secondsRemainder /(60*60));
		   secondsRemainder = secondsRemainder - (hours * 60*60);
	   }
	   
	   if (fmtStructure.contains("M")) {
		   // determine whole mins
		   minutes = (int) (secondsRemainder /(60));
		   secondsRemainder = secondsRemainder - (minutes * 60);
	   }	   
	   
	   int seconds = secondsRemainder;
	   
	   // build the output
	   String strReturn = "";
	   if (fmtStructure.contains("D")) {
		   if (showZeroUnits || days > 0) {
			   strReturn = strReturn + (days + " days ");
		   }
	   }
	   if (fmtStructure.contains("H")) {
		   if (showZeroUnits || hours > 0) {
			   strReturn = strReturn + (hours + " hrs ");
		   }
	   }
	   if (fmtStructure.contains("M")) {
		   if (showZeroUnits || minutes > 0) {
			   strReturn = strReturn + (minutes + " mins ");
		   }
	   }
	   if (fmtStructure.contains("S")) {
		   if (showZeroUnits || seconds > 0) {
			   strReturn = strReturn + (seconds + " s ");
		   }
	   }		   
	   
       // The result keeps a trailing space, and is empty when every unit is zero and zeros are
       // hidden.
       return strReturn;
   }
   
   /**
    * Return the String representation of a date, with a day suffix a la June 3rd, with or without year.
    *     
    * @param d
    * @param includeYear
    * 
    * @return the formatted date
    */
   public static String formatDateForUserDisplay(Date d, boolean includeYear) {
      // A null date formats the current date.
      if (d == null) {
         d = new Date();
      }
      
      Format dateFormat = new SimpleDateFormat("d");
      String dayNum = dateFormat.format(d);
      String suffix = getDayOfMonthSuffix(Integer.parseInt(dayNum));
      
      String formatString = "EE MMM d'"+suffix+"'";
      if (includeYear) {
    	  formatString = formatString + ", yyyy";
      }
      
      dateFormat = new SimpleDateFormat(formatString);
                  
      return dateFormat.format(d);
   }
   
   private static String getDayOfMonthSuffix(final int n) {
       // 11, 12 and 13 take "th" despite ending in 1, 2 or 3.
       if (n>=11 && n<=13) {
           return "th";
       }
       switch (n % 10) {
       case 1: return "st";
       case 2: return "nd";
       case 3: return "rd";
       default: return "th";
       }
   }
  
	
}
