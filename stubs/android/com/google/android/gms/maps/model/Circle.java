// Stand-in for Google Play services maps (a device service and map renderer that cannot run under Robolectric): a circle on a GoogleMap; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final List<Circle> owner;
    private int fillColor;

    /**
     * Called by GoogleMap.addCircle; owner is the map's list of circles.
     */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.owner = owner;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
