/*
 * Holds one roster entry of a rule, keyed by the owning rule's oID, with day, date and minute
 * fields.
 */
package com.almezo.util.TableObjects;

public class RuleRosterObject {

    public String oID = "";
    public String daysOfWeek = "";
    public String startDateTime = "";
    public String endDateTime = "";
    public int startTimeOfDayMins = 0;
    public int durationMins = 0;
}
