// Stand-in for Google Play services maps (a device service and map renderer that cannot run under Robolectric): a marker on a GoogleMap; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String title;
    private final LatLng position;
    private final List<Marker> owner;

    /**
     * Called by GoogleMap.addMarker; owner is the map's list of markers.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.title = options.getTitle();
        this.position = options.getPosition();
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
