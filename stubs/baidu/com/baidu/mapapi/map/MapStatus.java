/*
 * Stand-in for the Baidu map SDK's MapStatus: the map's centre (target) and zoom level, built
 * with MapStatus.Builder; the stand-in map draws nothing, so neither is kept.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

    MapStatus() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder target(LatLng target) {
            return this;
        }

        public Builder zoom(float zoom) {
            return this;
        }

        public MapStatus build() {
            return new MapStatus();
        }
    }
}
