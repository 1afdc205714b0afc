package com.almezo.app.gps;

import android.os.Bundle;

/**
 * One queued location request. A request without an LBS type asks for a plain fix; one with
 * an LBS type (and trigger) is answered with a position notification.
 */
public class GPSRequest {

    public boolean hasBeenProcessed;
    public String lbsType;
    public String lbsTrigger;
    public PositionData position;
    public long msTimestamp;
    public Bundle myLBSInfo;

    /**
     * @param b the request info ("LBSType", "TriggerID" or "JobID", ...); may be null
     */
    public GPSRequest(Bundle b) {
        hasBeenProcessed = false;
        // Wall-clock milliseconds at the moment the request was made.
        msTimestamp = System.currentTimeMillis();
        myLBSInfo = b;
        // A null bundle leaves lbsType and lbsTrigger null, which makes this a plain fix request.
        if (b != null) {
            lbsType = b.getString("LBSType");
            // Most callers name the job under "JobID" instead.
            lbsTrigger = b.getString("TriggerID", b.getString("JobID"));
        }
    }
}
