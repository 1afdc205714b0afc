/*
 * Plain field holder for a job type: its text settings, a permission flag for each job action, and
 * its attribute and geofence lists.
 */
package com.almezo.util.TableObjects;

import java.util.ArrayList;

public class JobTypeObject {
	public String jobID = "";
	
	public String description = "";
	
	public String startDateTime = "";
	
	public String endDateTime = "";
	
	public String resourceGroupIDs = "";
	
	public String jtrgRules = "";
	
	public String jtrgQuantities = "";
	
	public boolean commentRequired = false;
	
	public boolean allowJobAccept = false;
	
	public boolean allowJobReject = false;
	
	public boolean allowJobEnroute = false;
	
	public boolean allowJobStart = false;
	
	public boolean allowJobOnHold = false;
	
	public boolean allowJobPresignoff = false;
	
	public boolean allowJobComplete = false;
	
	/**
	 * Both lists start empty rather than null, so callers can add to them or iterate them without
	 * checking first.
	 */
	public ArrayList<JobTypeAttributeObject> attributes = new ArrayList<JobTypeAttributeObject>();
	
	public ArrayList<GeofenceObject> geofences = new ArrayList<GeofenceObject>();
}
