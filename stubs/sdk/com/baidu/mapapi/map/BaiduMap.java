// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): the map's state in memory.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the overlays, the info window and the status the app sets, for tests to read; tapMarker
 * stands for the user's tap on a marker.
 */
public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private InfoWindow infoWindow;
    private MapStatus mapStatus;
    private OnMarkerClickListener markerClickListener;

    BaiduMap() {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlays.add(overlay);
        return overlay;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.mapStatus;
    }

    public void clear() {
        overlays.clear();
        infoWindow = null;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** The info window shown, or null. */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    /** The user taps the marker: the listener is told, as the map tells it. */
    public boolean tapMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
