/*
 * Stand-in for the Baidu map SDK's SDKInitializer: initialize(Context) builds, on the application
 * context, the one android.location.Geocoder that the stand-in GeoCoder and LocationClient hand
 * their address look-ups to (a test reaches it through getGeocoder() to set its Robolectric
 * shadow's results).
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

public class SDKInitializer {

    private static Geocoder geocoder;

    public static synchronized void initialize(Context ctx) {
        geocoder = new Geocoder(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
    }

    /** 地址解析所用的 Android Geocoder；未初始化或设备无地理编码服务时为 null。 */
    public static synchronized Geocoder getGeocoder() {
        if (geocoder == null || !Geocoder.isPresent()) {
            return null;
        }
        return geocoder;
    }

    /** An Address as one line: its address lines, or else its parts from province to street. */
    public static String addressText(Address a) {
        if (a == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            if (a.getAddressLine(i) != null) {
                sb.append(a.getAddressLine(i));
            }
        }
        if (sb.length() == 0) {
            String[] parts = { a.getAdminArea(), a.getLocality(), a.getSubLocality(),
                    a.getThoroughfare(), a.getSubThoroughfare(), a.getFeatureName() };
            for (String p : parts) {
                if (p != null && sb.indexOf(p) < 0) {
                    sb.append(p);
                }
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
