// Stand-in for Google Play services maps (a device service and map renderer that cannot run under Robolectric): keeps the circles and markers added and the last camera target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    private final List<Circle> circles = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom;

    /**
     * Removes every circle and marker on the map.
     */
    public void clear() {
        circles.clear();
        markers.clear();
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /**
     * Takes effect at once; Play services animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.getTarget();
        cameraZoom = update.getZoom();
    }

    /**
     * The circles currently on the map, in the order they were added.
     */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    /**
     * The markers currently on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * The target of the last animateCamera call, or null before any.
     */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /**
     * The zoom of the last animateCamera call, or 0 before any.
     */
    public float getCameraZoom() {
        return cameraZoom;
    }
}
