// Stand-in for Google Play services location (a device service that cannot run under Robolectric): entry points for the location APIs.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
