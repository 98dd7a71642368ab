// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): a pop-up over the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** An image shown at a position, a y offset above it; tap stands for the user's tap on it. */
public class InfoWindow {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    private final BitmapDescriptor bitmap;
    private final LatLng position;
    private final OnInfoWindowClickListener listener;

    public InfoWindow(BitmapDescriptor bitmap, LatLng position, int yOffset,
                      OnInfoWindowClickListener listener) {
        this.bitmap = bitmap;
        this.position = position;
        this.listener = listener;
    }

    public BitmapDescriptor getBitmapDescriptor() {
        return bitmap;
    }

    public LatLng getPosition() {
        return position;
    }

    public void tap() {
        if (listener != null) {
            listener.onInfoWindowClick();
        }
    }
}
