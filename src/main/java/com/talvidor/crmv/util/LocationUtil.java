/*
 * Runs one Baidu SDK location request and one geocoding query at a time, each through a static
 * instance. Every start method first tears down the previous instance of its kind. So a new
 * request drops the listener of the earlier one, and results go only to the listener passed last.
 * startLocation sets up the client (GPS on, bd09ll coordinates, high-accuracy mode) and starts it.
 * It then asks for an online fix when NetworkUtil reports a connection, or an offline fix
 * otherwise. Both geocoding methods share stopGeoCoder and the single geoCoder field.
 */
package com.talvidor.crmv.util;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.talvidor.crmv.Global;

public class LocationUtil {
    
    public static final String TAG = "LocationUtil";
    
    /**
     * Shared by startLocation and stopLocation. It is non-null only between a start and the next
     * stop.
     */
    private static LocationClient locationClient;
    /**
     * Holds the geocoder of the latest forward or reverse query. It is destroyed before the next
     * query begins.
     */
    private static GeoCoder geoCoder;

    public static void startLocation(Context context, BDLocationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("invalid listener: " + listener);
        }
        
        // Stopping the old client first means its registered listener gets no further fixes once
        // this client replaces it.
        stopLocation();
        
        locationClient = new LocationClient(context);
        
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//设置是否使用gps
        option.setAddrType("all");//设置定位信息包含地址类型
        option.setCoorType("bd09ll");//设置返回经纬度类型
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//定位模式：高精度
        option.SetIgnoreCacheException(true);
        option.setProdName(Global.APP_PACKAGE);
        option.setTimeOut(10000);
        
        locationClient.setLocOption(option);
        
        locationClient.registerLocationListener(listener);
        // The client is started before either request call below, so each request is made on a
        // running client.
        locationClient.start();

        if (NetworkUtil.isNetworkConnected(context)) {
            // 网络请求定位
            locationClient.requestLocation();
        } else {
            // 离线定位
            locationClient.requestOfflineLocation();
        }
    }
    
    public static void stopLocation() {
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
    }

    /**
     * Unlike stopLocation, this clears the field only while the client reports it is started. A
     * created but stopped client is left in place.
     */
    protected void onDestroy() {
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient = null;
        }
    }
    
    /**
     * 地址编码（通过地址获取经纬度）
     */
    public static void startGeoCoder(String address, OnGetGeoCoderResultListener listener) {
        // The address is logged before the listener check, so even a rejected call is logged.
        Log.i(TAG, address);
        if (listener == null) {
            throw new IllegalArgumentException("invalid listener: " + listener);
        }
        stopGeoCoder();

        // 初始化地理编码模块
        geoCoder = GeoCoder.newInstance();
        // 注册地理编码查询结果监听器
        geoCoder.setOnGetGeoCodeResultListener(listener);

        // Geo搜索
        GeoCodeOption geoOption = new GeoCodeOption().address(address).city("上海");
        // The query is bound to the city 上海, so the address is resolved within that city.
        geoCoder.geocode(geoOption);
    }
    
    /**
     * 反地址编码（通过经纬度获取地址）
     */
    public static void startReverseGeoCoder(LatLng point, OnGetGeoCoderResultListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("invalid listener: " + listener);
        }
        // Destroying the previous geocoder means a forward query still in flight no longer reports
        // to its listener.
        stopGeoCoder();
        
        // 初始化地理编码模块
        geoCoder = GeoCoder.newInstance();
        // 注册地理编码查询结果监听器
        geoCoder.setOnGetGeoCodeResultListener(listener);
        
        // Reverse GEO搜索
        ReverseGeoCodeOption reverseGeoOption = new ReverseGeoCodeOption().location(point);
        geoCoder.reverseGeoCode(reverseGeoOption);
    }
    
    private static void stopGeoCoder() {
        if (geoCoder != null) {
            geoCoder.destroy();
            geoCoder = null;
        }
    }
}
