/*
 * Stand-in for the Baidu location SDK's LocationClientOption: keeps the settings it is given
 * (the stand-in LocationClient uses GPS only when setOpenGps(true)).
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    boolean openGps;
    String addrType;
    String coorType;
    LocationMode locationMode;
    boolean ignoreCacheException;
    String prodName;
    int timeOut;

    public LocationClientOption() {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }

    public void SetIgnoreCacheException(boolean ignore) {
        this.ignoreCacheException = ignore;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public String getAddrType() {
        return addrType;
    }

    public String getCoorType() {
        return coorType;
    }
}
