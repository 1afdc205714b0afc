/*
 * Plain holder for one jtlID entry with a description, start and end date-time strings and a rule
 * ID, plus lists of JTLEObject and GeofenceObject children. Every string starts empty and both
 * lists start empty.
 */
package com.almezo.util.TableObjects;

import java.util.ArrayList;

public class JTLObject {
    public String jtlID = "";
    public String description = "";
    public String startDateTime = "";
    public String endDateTime = "";
    public String ruleID = "";
    public ArrayList<JTLEObject> jtles = new ArrayList<>();
    public ArrayList<GeofenceObject> geofences = new ArrayList<>();
}
