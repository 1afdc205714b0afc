/*
 * Holds a latitude and longitude pair as boxed Doubles set by the constructor.
 */
package com.almezo.util.TableObjects;

public class GeoObject {
    public Double latitude = 0.0;
    public Double longitude = 0.0;

    public GeoObject(double lat, double lng ) {
        this.latitude = lat;
        this.longitude = lng;
    }
}
