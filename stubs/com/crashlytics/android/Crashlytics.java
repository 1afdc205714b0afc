/*
 * Stand-in for Crashlytics (crash reporting), which no registry serves: the calls are accepted and dropped.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {

    /**
     * Crashlytics keeps logged messages for the next crash report; here they vanish.
     */
    public static void log(String msg) {
    }
}
