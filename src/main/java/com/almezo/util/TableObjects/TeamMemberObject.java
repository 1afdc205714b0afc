/*
 * Holds one team member's device ID, name and a fresh Job; its string form is just the device ID.
 */
package com.almezo.util.TableObjects;

import com.almezo.app.objects.Job;

public class TeamMemberObject {

    public String deviceID = "";
    public String name = "";

    public Job jobInfo = new Job();

    public TeamMemberObject(){
        super();
    }

    @Override
    public String toString(){
        return deviceID;
    }

}
