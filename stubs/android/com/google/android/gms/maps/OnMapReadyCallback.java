// Stand-in for Google Play services maps (a device service and map renderer that cannot run under Robolectric): receives the map from SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
