// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): makes map images.
package com.baidu.mapapi.map;

import android.view.View;

/** Images from a drawable resource or from a view. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(0, view);
    }
}
