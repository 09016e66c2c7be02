/*
 * Stand-in for the Baidu map SDK's GeoCoder: hands address <-> position look-ups on to Android's
 * own android.location.Geocoder (the one SDKInitializer keeps) and reports the result to its
 * listener on the main looper, as the SDK reports asynchronously. No Baidu coordinate conversion:
 * positions are the Geocoder's as they are.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;

public class GeoCoder {

    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** 地址编码：按地址（限定城市）查经纬度。 */
    public boolean geocode(GeoCodeOption option) {
        // Android's Geocoder takes no city, so the city goes in front of the address unless the
        // address already contains it: city "A" with address "B" queries "AB".
        final String query = option.city != null && option.address != null
                && !option.address.contains(option.city) ? option.city + option.address : option.address;
        final String address = option.address;
        Geocoder geocoder = SDKInitializer.getGeocoder();
        if (geocoder == null || query == null) {
            deliverGeo(null, address);
            return false;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    deliverGeo(addresses, address);
                }

                @Override
                public void onError(String errorMessage) {
                    deliverGeo(null, address);
                }
            });
        } else {
            // Below API 33 the look-up runs on the calling thread and blocks it until the Geocoder
            // answers, and only the result is posted, while the Baidu SDK searches asynchronously.
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocationName(query, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            deliverGeo(addresses, address);
        }
        return true;
    }

    /** 反地址编码：按经纬度查地址。 */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        Geocoder geocoder = SDKInitializer.getGeocoder();
        if (geocoder == null || point == null) {
            deliverReverse(null);
            return false;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocation(point.latitude, point.longitude, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    deliverReverse(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    deliverReverse(null);
                }
            });
        } else {
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            deliverReverse(addresses);
        }
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private void deliverGeo(List<Address> addresses, String query) {
        Address a = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        LatLng location = a != null && a.hasLatitude() && a.hasLongitude()
                ? new LatLng(a.getLatitude(), a.getLongitude()) : null;
        String text = a == null ? null : SDKInitializer.addressText(a);
        final GeoCodeResult result = new GeoCodeResult(location, text != null ? text : query);
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetGeoCodeResult(result);
                }
            }
        });
    }

    private void deliverReverse(List<Address> addresses) {
        Address a = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(SDKInitializer.addressText(a));
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
