/*
 * Stand-in for the Baidu map SDK's OverlayOptions: the base of the overlay descriptions handed to
 * BaiduMap.addOverlay.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    OverlayOptions() {
    }

    abstract Overlay createOverlay();
}
