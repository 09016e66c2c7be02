/*
 * Stand-in for the Baidu map SDK's Polyline: the line overlay made from PolylineOptions.
 */
package com.baidu.mapapi.map;

public class Polyline extends Overlay {

    Polyline() {
    }
}
