// Stand-in for Google Play services location (a device service that cannot run under Robolectric): whether GPS is usable, as found by a location settings check.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsUsable;

    LocationSettingsStates(boolean gpsUsable) {
        this.gpsUsable = gpsUsable;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }
}
