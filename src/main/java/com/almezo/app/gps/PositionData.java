/*
 * Holds one location fix as a serializable value object. Apart from the public speed field and the
 * timestamp setter, its values are fixed by the constructor. description() formats every field,
 * one per line, for display or logging.
 */
package com.almezo.app.gps;

import java.io.Serializable;
import java.util.Date;

/**
 * One position fix. Speed is in metres per second, bearing in degrees (-1 when unknown),
 * accuracies in metres.
 */
public class PositionData implements Serializable {

    /**
     * A fixed id stops Java's serialization from computing a new one whenever the class changes.
     * Without it, data serialized by an older build would fail to load.
     */
    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Unlike the other fields, this is public, so callers can change the speed directly, and
     * getSpeed returns whatever was last written.
     */
    public float speed;
    private float bearing;
    private float horizontalAccuracy;
    private float verticalAccuracy;
    /**
     * The Date object is kept and returned as passed in, so a caller that changes it changes this
     * fix's time too.
     */
    private Date timestamp;

    public PositionData(double latitude, double longitude, double altitude, float speed, float bearing,
            float horizontalAccuracy, float verticalAccuracy, Date timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getBearing() {
        return bearing;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The timestamp is printed with Date.toString, in the device's default time zone, or as "null"
     * when no date was given.
     */
    public String description() {
        return "Latitude: " + latitude + "\nLongitude: " + longitude + "\nAltitude: " + altitude
                + "\nSpeed: " + speed + "\nBearing: " + bearing
                + "\nHorizontal accuracy: " + horizontalAccuracy
                + "\nVertical accuracy: " + verticalAccuracy + "\nTimestamp: " + timestamp;
    }
}
