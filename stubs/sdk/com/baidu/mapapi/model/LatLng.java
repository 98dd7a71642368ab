// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): a point on the map.
package com.baidu.mapapi.model;

/** A latitude and longitude in degrees. */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
