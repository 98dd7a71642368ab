// Stand-in for the Baidu location SDK (com.baidu.location, unusable here): who is told of fixes.
package com.baidu.location;

/** Receives each location fix. */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
