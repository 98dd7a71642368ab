// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): a change of where the map looks.
package com.baidu.mapapi.map;

/** Moves the map to a new status. */
public class MapStatusUpdate {
    final MapStatus mapStatus;

    MapStatusUpdate(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
    }
}
