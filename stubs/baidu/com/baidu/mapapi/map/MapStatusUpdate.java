/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a change of centre and/or zoom, made by
 * MapStatusUpdateFactory (the stand-in map applies none).
 */
package com.baidu.mapapi.map;

public class MapStatusUpdate {

    MapStatusUpdate() {
    }
}
