/*
 * Stand-in for the Baidu map SDK's GeoCodeOption: the address (and city) to look up.
 */
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {

    String address;
    String city;

    public GeoCodeOption() {
    }

    public GeoCodeOption address(String address) {
        this.address = address;
        return this;
    }

    public GeoCodeOption city(String city) {
        this.city = city;
        return this;
    }
}
