/*
 * Stand-in for the Baidu location SDK's Poi: a point of interest near a fix (the stand-in
 * LocationClient finds none, so it makes none).
 */
package com.baidu.location;

public class Poi {

    private String id;
    private String name;
    private double rank;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getRank() {
        return rank;
    }
}
