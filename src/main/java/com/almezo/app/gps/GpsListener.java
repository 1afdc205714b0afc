package com.almezo.app.gps;

import android.location.LocationListener;

/**
 * Listener for location updates from one provider.
 */
public interface GpsListener extends LocationListener {
}
