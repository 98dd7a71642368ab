// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): an image for the map.
package com.baidu.mapapi.map;

import android.view.View;

/** An image given by a resource id or by a view (nothing is rendered here). */
public class BitmapDescriptor {
    private final int resourceId;
    private View view;

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }

    public int getResourceId() {
        return resourceId;
    }

    /** The view the image was made from, or null. */
    public View getView() {
        return view;
    }

    public void recycle() {
        view = null;
    }
}
