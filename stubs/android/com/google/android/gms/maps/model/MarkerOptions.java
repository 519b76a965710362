// Stand-in for Google Play services maps (a device service and map renderer that cannot run under Robolectric): the settings of a marker to add to a GoogleMap.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
