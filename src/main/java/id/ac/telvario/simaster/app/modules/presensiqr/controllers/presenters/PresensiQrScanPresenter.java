/*
 * scan saves its four inputs in fields, checks the network, resets the default cookie store and
 * starts getToken. The token answer gives the pair that scanCode posts along with the saved
 * fields, the device bearer and the group menu. Both tasks use request, which adds the service
 * credential and returns an object in every case, empty on any failure. Each scan ends in one
 * ScanCallback call, and because the fields are shared, a new scan before the last one ends
 * changes what its POST sends.
 */
package id.ac.telvario.simaster.app.modules.presensiqr.controllers.presenters;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.controllers.Device;
import id.ac.telvario.simaster.app.models.sessions.Pref;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

/**
 * Records a scanned QR code: a token request, then the code posted with the schedule's event and
 * identity and the scanner's tag. Used by the organizer's and the participant's scan screens.
 */
public class PresensiQrScanPresenter {
    private Context context;
    private ScanCallback callBack;
    /**
     * Written by scan and read by scanCode on its background thread.
     */
    private String code, event, identity, tag;
    private Pref pref;

    public PresensiQrScanPresenter(Context context, ScanCallback callBack) {
        this.context = context;
        this.callBack = callBack;
        pref = new Pref(context);
    }

    public void scan(String code, String event, String identity, String tag) {
        this.code = code;
        this.event = event;
        this.identity = identity;
        this.tag = tag;
        // When offline, the caller is told at once and no request starts.
        if (new Device(context).isConnected()) {
            // The token response's session cookie is kept by this default store for the scan
            // request that follows it.
            CookieHandler.setDefault(new CookieManager());
            new getToken().execute("https://campus-portal.example/services/presensiqr/request_token");
        } else {
            callBack.onFailed(context.getString(R.string.info_device_offline));
        }
    }

    /**
     * Receives one outcome per scan: the server's message on success, or a message to show on
     * failure.
     */
    public interface ScanCallback {
        void onSuccess(String message);

        void onFailed(String message);
    }

    /**
     * GET without a body, or POST of the form pairs given as name, value, name, value...
     */
    private JSONObject request(String address, String... form) {
        // Stays empty when anything fails, so callers see no status and report a render error.
        JSONObject json = new JSONObject();
        StringBuilder text = new StringBuilder();
        try {
            URL url = new URL(address);
            HttpURLConnection conn;
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(15000);
            // A GET for the token, and a POST whenever form pairs are given.
            conn.setRequestMethod(form.length == 0 ? "GET" : "POST");
            conn.setRequestProperty("UGMFWSERVICE", "1");
            // Basic authentication built from the QR credential string resource; either Base64
            // class encodes it on one line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(context.getString(R.string.presensiqr_service_credential).getBytes()));
            } else {
                conn.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensiqr_service_credential).getBytes(), android.util.Base64.NO_WRAP)));
            }
            conn.setDoInput(true);
            conn.setDoOutput(form.length > 0);

            if (form.length > 0) {
                Uri.Builder builder = new Uri.Builder();
                // Pairs are read two at a time, so fourteen elements give seven parameters and an
                // odd last name is dropped.
                for (int i = 0; i + 1 < form.length; i += 2) {
                    builder.appendQueryParameter(form[i], form[i + 1]);
                }
                OutputStream oStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oStream, StandardCharsets.UTF_8));
                // The body is URL-encoded, such as name=value&name=value, in the order given.
                writer.write(builder.build().getEncodedQuery());
                writer.flush();
                writer.close();
                oStream.close();
            }

            BufferedReader br;
            // Only 200 reads the normal stream; any other code reads the error stream, whose body
            // can carry the server's message.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
            // A body that is not JSON throws here and leaves json empty.
            json = new JSONObject(text.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    private class getToken extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            return request(args[0]);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // An empty object from a failed request ends up here, as does any answer without
            // status.
            if (json.isNull("status")) {
                callBack.onFailed(context.getString(R.string.info_galat_render));
                return;
            }
            try {
                // The status field of the JSON body decides the outcome, not the HTTP code.
                if (json.getInt("status") == HttpURLConnection.HTTP_OK) {
                    // The "token" string of the answer is the first form name and "value" is its
                    // value, followed by the saved fields.
                    new scanCode().execute("https://campus-portal.example/services/presensiqr/scan", json.getString("token"), json.getString("value"));
                } else {
                    callBack.onFailed(json.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callBack.onFailed(context.getString(R.string.info_galat_render));
            }
        }
    }

    private class scanCode extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            // Fourteen elements make seven pairs: the token pair, then code, event, identity, tag,
            // device and group.
            return request(args[0], args[1], args[2],
                    "code", code,
                    "event", event,
                    "identity", identity,
                    "tag", tag,
                    "device", pref.getBearer(),
                    "group", pref.getGroupMenu());
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (json.isNull("status")) {
                callBack.onFailed(context.getString(R.string.info_galat_render));
                return;
            }
            try {
                // A body status of 200 passes the server's message to onSuccess; any other status
                // passes it to onFailed.
                if (json.getInt("status") == HttpURLConnection.HTTP_OK) {
                    callBack.onSuccess(json.getString("message"));
                } else {
                    callBack.onFailed(json.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Reached when status is present but a needed field is missing or not of the
                // expected type.
                callBack.onFailed(context.getString(R.string.info_galat_render));
            }
        }
    }
}
