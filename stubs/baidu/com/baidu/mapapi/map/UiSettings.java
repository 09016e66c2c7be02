/*
 * Stand-in for the Baidu map SDK's UiSettings: keeps the gesture switches it is given.
 */
package com.baidu.mapapi.map;

public class UiSettings {

    private boolean overlookingGesturesEnabled = true;
    private boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGesturesEnabled = enabled;
    }

    public boolean isOverlookingGesturesEnabled() {
        return overlookingGesturesEnabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
        overlookingGesturesEnabled = enabled;
    }

    public boolean isAllGesturesEnabled() {
        return allGesturesEnabled;
    }
}
