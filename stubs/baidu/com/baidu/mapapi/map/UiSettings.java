/*
 * Stand-in for the Baidu map SDK's UiSettings: the gesture switches (the stand-in map takes no
 * gestures, so it keeps none).
 */
package com.baidu.mapapi.map;

public class UiSettings {

    UiSettings() {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
