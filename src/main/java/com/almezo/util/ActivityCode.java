/*
 * Gives each screen a fixed integer id and maps ids back to constants; the ids run in groups with
 * unused gaps between them.
 */
package com.almezo.util;

public enum ActivityCode {	
	
	// Settings
	ACTIVITY_MAIN(0),
	ACTIVITY_SETTINGS(1),
	ACTIVITY_SETTINGS_DEVICEID(2),
	ACTIVITY_SETTINGS_PASSWORD(3),
	ACTIVITY_SETTINGS_FONT(4),
	ACTIVITY_SETTINGS_RESET(5),
	ACTIVITY_SETTINGS_ADMINISTRATOR(6),
	ACTIVITY_SETTINGS_SETTRACKING(7),
	
	// Help
	ACTIVITY_HELP(11),
	ACTIVITY_HELP_MANUAL(12),
	ACTIVITY_HELP_USING(13),
	ACTIVITY_HELP_SUPPORT(14),
	ACTIVITY_HELP_ICONS(15),
	ACTIVITY_HELP_DISCLAIMER(16),
	
	// Other
	ACTIVITY_ABOUT(21), 
	ACTIVITY_VIEWHISTORY(22),
	ACTIVITY_MESSAGES(23),
	ACTIVITY_MESSAGE_DETAIL(24),
	ACTIVITY_SELECTTASK(25),
	ACTIVITY_SELECTSUBTASK(26),
	ACTIVITY_CUSTOMTASK(27),
	ACTIVITY_SELECTBREAK(28),

	ACTIVITY_TEAM_CLOCKINOUT(29),
	ACTIVITY_ADDTASKINFO_TASKATTRIBUTES(30),
	ACTIVITY_TASKATTRIBUTE_DETAIL(31),
	
	
	
	// Hidden
	ACTIVITY_SPLASH(42),
	ACTIVITY_MOREJOBDETAILS(43),
	ACTIVITY_REJECTREASON(44),
	ACTIVITY_HOLDJOBREASON(45),
	ACTIVITY_HOLDJOBRESUMEAT(46),
	ACTIVITY_REASSIGN(47),
	ACTIVITY_REASSIGNREASON(48),
	
	;
	private final int id;
	
    ActivityCode(int id) { this.id = id; }
    public int getValue() { return id; }
    
    /**
     * Scans every constant in declaration order and returns the first whose id matches, or null
     * when none does: fromValue(25) gives ACTIVITY_SELECTTASK, while fromValue(9), inside a gap,
     * gives null, so callers must check for null.
     */
    public static ActivityCode fromValue(int Id) {
        for (ActivityCode code : values()) {
          if (code.getValue() == Id)
            return code;
        }
        return null;
      }
    
	
	
}
