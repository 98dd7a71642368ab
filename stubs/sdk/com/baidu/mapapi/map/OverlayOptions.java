// Stand-in for the Baidu map SDK (com.baidu.mapapi, unusable here): the description of an overlay.
package com.baidu.mapapi.map;

/** Describes an overlay; the map makes it with create(). */
public abstract class OverlayOptions {

    abstract Overlay create();
}
