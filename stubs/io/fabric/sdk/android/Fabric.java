/*
 * Stand-in for Fabric (crash reporting), which no registry serves: the calls are accepted and dropped.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static class Kit {
    }

    /**
     * Does nothing in this stub; the real Fabric.with initializes the given kits.
     */
    public static void with(Context context, Kit... kits) {
    }
}
