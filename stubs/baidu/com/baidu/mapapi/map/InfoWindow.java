/*
 * Stand-in for the Baidu map SDK's InfoWindow: a view to show at a point, lifted by yOffset pixels
 * (the stand-in MapView shows it in its centre).
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    private final View view;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
