// Stand-in for Google Play services location (a device service that cannot run under Robolectric): names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
