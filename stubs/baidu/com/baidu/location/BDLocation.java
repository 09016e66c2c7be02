/*
 * Stand-in for the Baidu location SDK's BDLocation: one fix, as the stand-in LocationClient
 * builds it from an android.location.Location (and the address Android's Geocoder gives for it),
 * or a failed fix whose type says why.
 */
package com.baidu.location;

import java.util.List;

public class BDLocation {

    /**
     * The Baidu SDK gives these type codes other numeric values.
     */
    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;
    public static final int TypeOffLineLocation = 3;
    public static final int TypeServerError = 4;
    public static final int TypeNetWorkException = 5;
    public static final int TypeCriteriaException = 6;

    private double latitude;
    private double longitude;
    private double altitude;
    private float radius;
    private float direction;
    private float speed;
    private int locType = TypeCriteriaException;
    private int satelliteNumber;
    private int operators;
    private String time;
    private String addrStr;
    private String locationDescribe;
    private List<Poi> poiList;

    public BDLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    public float getSpeed() {
        return speed;
    }

    public int getLocType() {
        return locType;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    /**
     * Never set in this stub, so always 0; the Baidu SDK reports the mobile operator here.
     */
    public int getOperators() {
        return operators;
    }

    public String getTime() {
        return time;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public List<Poi> getPoiList() {
        return poiList;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    void setRadius(float radius) {
        this.radius = radius;
    }

    void setDirection(float direction) {
        this.direction = direction;
    }

    void setSpeed(float speed) {
        this.speed = speed;
    }

    void setLocType(int locType) {
        this.locType = locType;
    }

    void setSatelliteNumber(int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
    }

    void setTime(String time) {
        this.time = time;
    }

    void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }

    void setLocationDescribe(String locationDescribe) {
        this.locationDescribe = locationDescribe;
    }

    void setPoiList(List<Poi> poiList) {
        this.poiList = poiList;
    }
}
