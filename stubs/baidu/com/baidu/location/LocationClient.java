/*
 * Stand-in for the Baidu location SDK's LocationClient: hands locating on to Android's own
 * LocationManager and reports each fix to its registered BDLocationListeners on the main looper.
 * A request (start(), requestLocation(), requestOfflineLocation()) is answered with the newest
 * last known fix of the GPS (when the option opens GPS) and network providers; when there is none,
 * a single update is asked of each enabled provider and the first that arrives is reported. With
 * no provider to ask (or no permission) a failed fix of type TypeCriteriaException is reported.
 * The address comes from Android's Geocoder (SDKInitializer.getGeocoder()). Coordinates are the
 * device's as they are (no Baidu coordinate conversion).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean requestPending;
    private boolean offline;
    private LocationListener updateListener;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        if (!started) {
            started = true;
            request(false);
        }
    }

    public void stop() {
        started = false;
        requestPending = false;
        handler.removeCallbacksAndMessages(null);
        removeUpdates();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Returns only 0 or 1 (not started); the Baidu SDK also returns other codes, such as when no
     * listener is registered or requests come too close together.
     */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        request(false);
        return 0;
    }

    public int requestOfflineLocation() {
        if (!started) {
            return 1;
        }
        // Asks the same Android providers as requestLocation and only labels the fix
        // TypeOffLineLocation, where the Baidu SDK locates from its own offline data.
        request(true);
        return 0;
    }

    /** Several requests made before the first is answered are answered by one fix. */
    private void request(boolean offlineRequest) {
        offline = offlineRequest;
        if (requestPending) {
            return;
        }
        requestPending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestPending = false;
                if (started) {
                    locate();
                }
            }
        });
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<String>();
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    private void locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            deliver(null);
            return;
        }
        try {
            Location best = null;
            for (String provider : providers()) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
            if (best != null) {
                deliver(best);
                return;
            }
            removeUpdates();
            final LocationListener single = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (updateListener != this) {
                        return;
                    }
                    removeUpdates();
                    if (started) {
                        deliver(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            boolean asked = false;
            for (String provider : providers()) {
                try {
                    if (manager.isProviderEnabled(provider)) {
                        manager.requestSingleUpdate(provider, single, Looper.getMainLooper());
                        asked = true;
                    }
                } catch (IllegalArgumentException e) {
                    // no such provider on this device
                }
            }
            if (asked) {
                updateListener = single;
            } else {
                deliver(null);
            }
        } catch (SecurityException e) {
            deliver(null);
        }
    }

    private void removeUpdates() {
        if (updateListener != null) {
            LocationListener l = updateListener;
            updateListener = null;
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(l);
            }
        }
    }

    private void deliver(Location location) {
        BDLocation bd = new BDLocation();
        if (location != null) {
            bd.setLatitude(location.getLatitude());
            bd.setLongitude(location.getLongitude());
            bd.setAltitude(location.getAltitude());
            bd.setRadius(location.getAccuracy());
            bd.setDirection(location.getBearing());
            bd.setSpeed(location.getSpeed());
            if (offline) {
                bd.setLocType(BDLocation.TypeOffLineLocation);
            } else if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                bd.setLocType(BDLocation.TypeGpsLocation);
            } else {
                bd.setLocType(BDLocation.TypeNetWorkLocation);
            }
            if (location.getExtras() != null) {
                bd.setSatelliteNumber(location.getExtras().getInt("satellites", 0));
            }
            bd.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(
                    location.getTime() > 0 ? location.getTime() : System.currentTimeMillis())));
            // Always an empty list here; the Baidu SDK fills it with nearby points of interest
            // when the option asks for them.
            bd.setPoiList(new ArrayList<Poi>());
            Address address = lookUpAddress(location);
            if (address != null) {
                bd.setAddrStr(SDKInitializer.addressText(address));
                bd.setLocationDescribe(address.getFeatureName());
            }
        } else {
            bd.setLocType(BDLocation.TypeCriteriaException);
            bd.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(bd);
        }
    }

    @SuppressWarnings("deprecation")
    private static Address lookUpAddress(Location location) {
        Geocoder geocoder = SDKInitializer.getGeocoder();
        if (geocoder == null) {
            return null;
        }
        try {
            List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return list == null || list.isEmpty() ? null : list.get(0);
        } catch (IOException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
