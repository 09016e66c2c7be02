/*
 * Stand-in for the Baidu map SDK's MapView: a plain view (no tiles are drawn) that owns one
 * BaiduMap, clears it when the activity is destroyed and shows the map's info window view in its
 * centre.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap(this);
    private View infoWindowView;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE4));
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    public void showZoomControls(boolean show) {
    }

    public void showScaleControl(boolean show) {
    }

    /** Called by BaiduMap: puts the info window's view in the middle of the map (null removes it). */
    void setInfoWindowView(View view) {
        if (infoWindowView != null) {
            removeView(infoWindowView);
        }
        infoWindowView = view;
        if (view != null) {
            if (view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
    }
}
