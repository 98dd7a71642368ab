// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): something put on the map.
package com.baidu.mapapi.map;

import android.os.Bundle;

/** An overlay with the extra data the app hangs on it. */
public abstract class Overlay {
    private Bundle extraInfo;

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }
}
