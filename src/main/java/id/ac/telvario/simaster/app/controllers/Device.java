/*
 * Reports whether the device has a connected active network; the attendance presenters check it
 * before they start a request.
 */
package id.ac.telvario.simaster.app.controllers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device state the screens check before they make a request.
 */
public class Device {
    private Context context;

    public Device(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the system gives no ConnectivityManager, or there is no active network, the result is
        // false.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
