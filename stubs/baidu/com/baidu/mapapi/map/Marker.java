/*
 * Stand-in for the Baidu map SDK's Marker: the point overlay made from MarkerOptions.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final boolean visible;
    private final Bundle extraInfo;

    Marker(LatLng position, BitmapDescriptor icon, boolean visible, Bundle extraInfo) {
        this.position = position;
        this.icon = icon;
        this.visible = visible;
        this.extraInfo = extraInfo;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
