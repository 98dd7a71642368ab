// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): the description of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Where a marker goes and how it looks; only the position and icon are kept. */
public class MarkerOptions extends OverlayOptions {

    public enum MarkerAnimateType {
        none, drop
    }

    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public MarkerOptions animateType(MarkerAnimateType type) {
        return this;
    }

    @Override
    Overlay create() {
        return new Marker(position, icon);
    }
}
