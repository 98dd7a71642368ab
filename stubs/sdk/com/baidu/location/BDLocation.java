// Stand-in for the Baidu location SDK (com.baidu.location, unusable here): one location fix.
package com.baidu.location;

/** A fix: its type (161 a network fix, 167 failed) and, for a fix, where. */
public class BDLocation {
    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
