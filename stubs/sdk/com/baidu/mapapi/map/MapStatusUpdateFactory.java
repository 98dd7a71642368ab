// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): makes status changes.
package com.baidu.mapapi.map;

/** Makes the update that moves the map to a status. */
public final class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newMapStatus(MapStatus mapStatus) {
        return new MapStatusUpdate(mapStatus);
    }
}
