// Stand-in for the Baidu location SDK (com.baidu.location, unusable here: native code and a
// device). After start() it reports, on the main looper, the location set by the system
// properties baidu.location.lat and baidu.location.lng (locType 161), or locType 167 (locating
// failed) when they are not set; again every scan span (1000 ms or more) until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Locates the device and tells the registered listeners. */
public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
            BDLocation location = locate();
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stop() {
        handler.removeCallbacks(report);
    }

    private static BDLocation locate() {
        String lat = System.getProperty("baidu.location.lat");
        String lng = System.getProperty("baidu.location.lng");
        if (lat == null || lng == null) {
            return new BDLocation(167, 0, 0);
        }
        return new BDLocation(161, Double.parseDouble(lat), Double.parseDouble(lng));
    }
}
