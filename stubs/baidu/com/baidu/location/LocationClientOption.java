/*
 * Stand-in for the Baidu location SDK's LocationClientOption: keeps whether GPS is opened (the
 * stand-in LocationClient uses GPS only when setOpenGps(true)); the other settings do not change
 * how it locates, so they are not kept.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    boolean openGps;

    public LocationClientOption() {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setAddrType(String addrType) {
    }

    public void setCoorType(String coorType) {
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setProdName(String prodName) {
    }

    public void setTimeOut(int timeOut) {
    }
}
