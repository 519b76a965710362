// Stand-in for Google Play services location (a device service that cannot run under Robolectric): receives the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
