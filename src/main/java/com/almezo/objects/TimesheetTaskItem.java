/*
 * Holds one timesheet entry: its id, task text, start and end dates, and duration in minutes.
 */
package com.almezo.objects;

import java.util.Date;

public class TimesheetTaskItem {

        public int id;
        public String desc = "";
        public Date startDate;
        public Date endDate;
        public int durationMinutes = 0;
        
        
}
