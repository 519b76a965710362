/*
 * Sends one duty attendance entry in two chained background requests. addPresensiPd saves the
 * entry in fields, checks the network and starts getToken. The token answer gives the token pair
 * that the addPresensiPd task posts together with the entry, the device bearer and the group menu.
 * Both tasks go through request, which adds the service credential and returns null when the
 * server is unreachable. Results reach the view through the interface, and the fields are shared
 * with the tasks, so a second call before the first ends changes what the pending POST sends.
 */
package id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.controllers.Device;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsDinasInsertInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_OK;

/**
 * Submits one duty (dinas) attendance entry with its photo: a token request, then the POST. When
 * the server cannot be reached the entry goes back to the view through onFailedSyncPd, so it can
 * be kept on the device.
 */
public class PresensiGpsDinasInsertPresenter {
    private Context context;
    private PresensiGpsDinasInsertInterface presensiGpsDinasInsertInterface;
    /**
     * Set by addPresensiPd and read later by the POST task and by syncHelper, so they always hold
     * the most recent call's entry.
     */
    String username, latitude, longitude, presenceTime, status, photo;
    /**
     * Shown only once the network check passes, and dismissed on each path where the two tasks
     * end.
     */
    ProgressDialog pd;

    Pref pref;

    public PresensiGpsDinasInsertPresenter(Context context, PresensiGpsDinasInsertInterface presensiGpsDinasInsertInterface) {
        this.context = context;
        this.presensiGpsDinasInsertInterface = presensiGpsDinasInsertInterface;

        this.pref = new Pref(this.context);
    }

    /**
     * Stores the entry, then does one of two things: when offline it hands the entry straight back
     * through onFailedSyncPd with no dialog; otherwise it starts the token request that leads to
     * the POST.
     */
    public void addPresensiPd(String url,
                              String username,
                              String latitude,
                              String longitude,
                              String presenceTime,
                              String status,
                              String photo) {
        this.username = username;
        this.latitude = latitude;
        this.longitude = longitude;
        this.presenceTime = presenceTime;
        this.status = status;
        this.photo = photo;

        if (!new Device(context).isConnected()) {
            syncHelper();
            return;
        }
        // Installs a fresh process-wide cookie store, which HttpURLConnection uses, so cookies set
        // by the token answer go with the POST and none from an earlier run do.
        CookieHandler.setDefault(new CookieManager());
        // The dialog cannot be cancelled, so it blocks the screen until a task dismisses it.
        pd = ProgressDialog.show(context, null, "Menambahkan Presensi...", false, false);
        new getToken().execute("https://api.example/services/presensigps/request_token");
    }

    /**
     * Hands the entry back to the view to be kept locally.
     */
    private void syncHelper() {
        // The arguments follow the interface's order, so the photo fills the metadata_foto slot.
        presensiGpsDinasInsertInterface.onFailedSyncPd(username, presenceTime, latitude, longitude, photo, status);
    }

    /**
     * GET without a body, or POST of the form pairs given as name, value, name, value... Returns
     * null when the server cannot be reached, and an empty object when its answer is not JSON.
     */
    private JSONObject request(String address, String... form) {
        StringBuilder result = new StringBuilder();
        // Starts empty, so a failure other than an IOException, such as a body that is not JSON,
        // returns an object without status.
        JSONObject responseJSON = new JSONObject();
        try {
            URL url = new URL(address);
            HttpURLConnection urlConnection;
            if (url.getProtocol().toLowerCase().equals("https"))
                urlConnection = (HttpsURLConnection) url.openConnection();
            else
                urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(15000);
            // With no form pairs this is a GET; any pairs make it a POST with a body.
            urlConnection.setRequestMethod(form.length == 0 ? "GET" : "POST");
            urlConnection.setRequestProperty("UGMFWSERVICE", "1");
            // Basic authentication built from the credential string resource. Below API 26,
            // android.util.Base64 with NO_WRAP produces the same single-line text that
            // java.util.Base64 produces on API 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                urlConnection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_service_credential).getBytes()));
            else
                urlConnection.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_service_credential).getBytes(), android.util.Base64.NO_WRAP)));
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(form.length > 0);

            if (form.length > 0) {
                Uri.Builder builder = new Uri.Builder();
                // Pairs are read two at a time, so an odd trailing name has no value and is
                // dropped; for example, five elements give two parameters.
                for (int i = 0; i + 1 < form.length; i += 2) {
                    builder.appendQueryParameter(form[i], form[i + 1]);
                }
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(builder.build().getEncodedQuery());
                writer.flush();
                writer.close();
                os.close();
            }

            BufferedReader reader;
            // The token answers 200 and a created entry 201; any other code carries the server's
            // message.
            int code = urlConnection.getResponseCode();
            if (code == HTTP_OK || code == HTTP_CREATED) {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
            }

            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();

            responseJSON = new JSONObject(result.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseJSON;
    }

    private class getToken extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            return request(strings[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Unreachable: close the dialog and hand the entry back to be stored.
            if (result == null) {
                pd.dismiss();
                syncHelper();
            } else if (!result.isNull("status")) {
                try {
                    // Compares the status field in the JSON body, not the HTTP code; on success
                    // the dialog stays up through the POST.
                    if (result.getInt("status") == HTTP_OK) {
                        // The "token" string of the answer becomes the first form name, and its
                        // "value" becomes the matching value.
                        new addPresensiPd().execute("https://api.example/services/presensigps/presensi_tugas_dinas", result.getString("token"), result.getString("value"));
                    } else {
                        error_helper(result.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error_helper(context.getString(R.string.info_galat_render));
                }
            } else
                error_helper(context.getString(R.string.info_galat_render));
        }

        /**
         * Closes the dialog and reports the message; an entry refused by a reachable server is not
         * kept locally.
         */
        void error_helper(String message) {
            pd.dismiss();
            presensiGpsDinasInsertInterface.onFailed(message);
        }
    }

    private class addPresensiPd extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            // Sixteen form elements make eight pairs: the token pair, then seven pairs for the
            // entry, device and group fields.
            return request(strings[0], strings[1], strings[2],
                    "latitude", latitude,
                    "longitude", longitude,
                    "presence_time", presenceTime,
                    "status", status,
                    "photo", photo,
                    "device", pref.getBearer(),
                    "group", pref.getGroupMenu());
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Dismissed before branching, so every result closes the dialog.
            pd.dismiss();
            if (result == null) {
                // The token request succeeded but the POST could not reach the server; the entry
                // is still handed back for local storage.
                syncHelper();
            } else if (!result.isNull("status")) {
                try {
                    // Only a body status of 201 counts as success; any other status goes to
                    // onFailed with the server's message.
                    if (result.getInt("status") == HTTP_CREATED) {
                        presensiGpsDinasInsertInterface.onSuccess();
                    } else {
                        presensiGpsDinasInsertInterface.onFailed(result.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    presensiGpsDinasInsertInterface.onFailed(context.getString(R.string.info_galat_render));
                }
            } else
                presensiGpsDinasInsertInterface.onFailed(context.getString(R.string.info_galat_render));
        }
    }
}
