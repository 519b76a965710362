/*
 * Checks that the server has attendance checkpoints for the user, and separately picks the
 * checkpoints whose radius contains a given GPS position. cekPointUser checks connectivity and
 * starts getTokenCekPointUser to GET a token, which then starts the cekPointUser task. That task
 * POSTs the token and session values and caches the raw response in Pref before parsing it.
 * pointId reads the last cached response synchronously and measures each point's distance with
 * Haversine. Results flow to the two callback interfaces declared at the end.
 */
package id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.controllers.Device;
import id.ac.telvario.simaster.app.helpers.Haversine;
import id.ac.telvario.simaster.app.models.sessions.Pref;

import io.realm.Realm;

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
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks are kept in fields, so a second call made before the first finishes redirects the
 * first call's results to the newer callback.
 */
public class PresensiGpsPointPresenter {

    private Pref pref;
    private Context context;
    private PointIdCallback pointIdCallback;
    private CheckUserPointCallback cekPointUserCallback;
    private Realm realm;
    private String longitudeGps;
    private String latitudeGps;
    private String radius;
    private String point_id;



    /**
     * Unlike the list presenter, callbacks are passed with each call rather than at construction.
     */
    public PresensiGpsPointPresenter(Context context)
    {
        this.context = context;
        pref = new Pref(context);
    }


    /**
     * url and username are not used here. The callback gets exactly one of onNoKonek,
     * onFailed or onSuccess.
     */
    public void cekPointUser(String url, String username, CheckUserPointCallback checkUserPointCallback)
    {
        realm = Realm.getDefaultInstance();
        Device device = new Device(context);
        cekPointUserCallback = checkUserPointCallback;
        if(device.isConnected())
        {
            // The default cookie manager is reset only when online. Token-response cookies are not
            // copied into a field here, so the checkpoints request sets no explicit Cookie header.
            CookieHandler.setDefault(new CookieManager());

            new getTokenCekPointUser().execute("https://api.example/services/presensigps/request_token");
        }
        else
        {
            // No request is made offline, and the cached checkpoints in Pref stay as they were.
            cekPointUserCallback.onNoKonek();
        }

    }

    /**
     * First stage: GETs a token with Basic authorization. It returns the parsed JSON, or an empty
     * JSONObject when any exception is thrown.
     */
    private class getTokenCekPointUser extends AsyncTask<String, Integer, JSONObject>
    {
        /**
         * The empty default has no "status", so a failed request becomes the render-error message
         * in onPostExecute.
         */
        JSONObject output = new JSONObject();
        HttpURLConnection conn = null;
        private StringBuilder stringBuilder = new StringBuilder();
        @Override
        protected JSONObject doInBackground(String... params) {
            BufferedReader sr;
            try{

                URL u = new URL(params[0]);
                if(u.getProtocol().toLowerCase().equals("https"))
                    conn = (HttpsURLConnection)u.openConnection();
                else
                    conn = (HttpURLConnection)u.openConnection();
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("UGMFWSERVICE","1");
                // java.util.Base64 needs API 26. Older devices use android.util.Base64 with
                // NO_WRAP to keep the header on one line.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_list_credential).getBytes()));
                else
                    conn.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_list_credential).getBytes(),android.util.Base64.NO_WRAP)));
                conn.setDoInput(true);
                conn.setDoOutput(false);
                // A non-200 body is read from the error stream so the server's JSON message can
                // still be parsed.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    sr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }
                else {
                    sr = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                }
                String line;
                while ((line = sr.readLine()) != null) {
                    this.stringBuilder.append(line);
                }
                sr.close();

                output = new JSONObject(this.stringBuilder.toString());


            }catch (Exception e){
                e.printStackTrace();
            }
            return output;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            if(!result.isNull("status") && result.has("status")){
                // Pastikan Token terime
                try {
                    // Checks the JSON status field rather than the HTTP code.
                    if(result.getInt("status")==HttpsURLConnection.HTTP_OK){
                        // Passes the reply's "token" and "value" on as the first form field's name
                        // and value.
                        new cekPointUser().execute("https://api.example/services/presensigps/checkpoints", result.getString("token"), result.getString("value"));
                    }else{
                        error_helper(result.getString("message"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // Error rendering JSONObject
                    error_helper(context.getString(R.string.info_galat_render));
                }
            }
            else{
                error_helper(context.getString(R.string.info_galat_render));
            }
        }
        void error_helper(String message){
            cekPointUserCallback.onFailed(message);
        }
    }

    /**
     * Second stage: POSTs the token and session values, caches the raw body in Pref, and returns
     * the parsed JSON, or an empty JSONObject on any exception.
     */
    private class cekPointUser extends AsyncTask<String, Integer, JSONObject>
    {
        JSONObject output = new JSONObject();
        HttpURLConnection conn = null;
        private StringBuilder stringBuilder = new StringBuilder();
        @Override
        protected JSONObject doInBackground(String... params) {
            BufferedReader sr;
            try{

                URL u = new URL(params[0]);
                if(u.getProtocol().toLowerCase().equals("https"))
                    conn = (HttpsURLConnection)u.openConnection();
                else
                    conn = (HttpURLConnection)u.openConnection();
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("UGMFWSERVICE","1");
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_list_credential).getBytes()));
                else
                    conn.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_list_credential).getBytes(),android.util.Base64.NO_WRAP)));

                conn.setDoInput(true);
                conn.setDoOutput(true);


                // Unlike the list request, no dates are sent; only the token pair, device bearer
                // and group go in the form body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter(params[1], params[2])
                        .appendQueryParameter("device", pref.getBearer())
                        .appendQueryParameter("group", pref.getGroupMenu());
                String query = builder.build().getEncodedQuery();


                // The body must be written and the stream closed before getResponseCode reads the
                // reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    sr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }
                else {
                    sr = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                }

                String line;
                while ((line = sr.readLine()) != null) {
                    this.stringBuilder.append(line);
                }
                sr.close();
                // Cache the raw checkpoint response for pointId()
                pref.clearGpsCheckPoint();
                // The cache is replaced before parsing, so any body read here, including an error
                // reply, overwrites the previous checkpoints that pointId will read.
                pref.setGpsCheckPoint(this.stringBuilder.toString());
                output = new JSONObject(this.stringBuilder.toString());


            }catch (Exception e){
                e.printStackTrace();
            }
            return output;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            if(!result.isNull("status") && result.has("status")){
                try {
                    if(result.getInt("status")==HttpsURLConnection.HTTP_OK){
                        // Decides on the "count" field, not on the length of "data".
                        if(result.getInt("count") > 0) {
                            // Success carries no data. Callers obtain the matching points by
                            // calling pointId, which reads the cache written above.
                            cekPointUserCallback.onSuccess();
                        }else{
                            error_helper(context.getString(R.string.info_belumada_cp));
                        }
                    }else{
                        error_helper(result.getString("message"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // Error rendering JSONObject
                    error_helper(context.getString(R.string.info_galat_render));
                }
            }
            else{
                error_helper(context.getString(R.string.info_galat_render));
            }
        }

        void error_helper(String message){
            cekPointUserCallback.onFailed(message);
        }
    }


    /**
     * Runs synchronously on the caller's thread, reading only the cached response. Both
     * coordinates are decimal strings that go through Double.parseDouble.
     */
    public void pointId(String userId, String latitudeGps, String longitudeGps, PointIdCallback pointIdCallback)
    {
        realm = Realm.getDefaultInstance();

        this.pointIdCallback = pointIdCallback;

        this.latitudeGps = latitudeGps;
        this.longitudeGps = longitudeGps;
        try {

            // Repeats the same status check used on the network reply, now on the cached copy.
            JSONObject obj = new JSONObject(pref.getGpsCheckPoint());
            if(!obj.isNull("status") && obj.has("status")) {
                if (obj.getInt("status") == HttpsURLConnection.HTTP_OK) {
                    JSONArray array = new JSONArray(obj.getString("data"));
                    // "count" sizes the arrays and bounds the loop, so "data" must hold at least
                    // that many entries.
                    if(obj.getInt("count") > 0) {
                        JSONObject temp;
                        // The arrays run in parallel by index i. Slots for skipped or out-of-range
                        // points stay null, so count 3 with only the second point in range gives
                        // {null, "id2", null}.
                        String[] point_id = new String[obj.getInt("count")];
                        String[] distance = new String[obj.getInt("count")];
                        double[] distanceCount = new double[obj.getInt("count")];
                        String latitude;
                        String longitude;
                        String radius;
                        for (int i = 0; i < obj.getInt("count"); i++) {
                            temp = array.getJSONObject(i);
                            // An entry whose point_id reads as the text "null" is skipped
                            // entirely, leaving both of its slots null.
                            if(!"null".equals(temp.getString("point_id"))) {
                                latitude = temp.getString("latitude");
                                longitude = temp.getString("longitude");
                                radius = temp.getString("radius");
                                // For example, a result of 0.05 becomes 50 m, which passes a
                                // radius of "100" and is stored as "50.0". A point exactly at the
                                // radius is excluded because the test is strict.
                                distanceCount[i] = Haversine.distance(Double.parseDouble(this.latitudeGps), Double.parseDouble(this.longitudeGps), Double.parseDouble(latitude), Double.parseDouble(longitude));
                                // Distance is in km, radius in meters
                                if(distanceCount[i] * 1000 < Double.parseDouble(radius)) {
                                    point_id[i] = temp.getString("point_id");
                                    distance[i] = String.valueOf(distanceCount[i] * 1000);
                                }
                            }
                        }

                        // onSuccess fires even when no point is in range, in which case both
                        // arrays hold only nulls.
                        this.pointIdCallback.onSuccess(point_id,distance);
                    }else{
                        // A zero count is reported with the render-error message, not the
                        // no-checkpoint message used in cekPointUser.
                        this.pointIdCallback.onFailed(context.getString(R.string.info_galat_render));
                    }
                }else{
                    this.pointIdCallback.onFailed(context.getString(R.string.info_galat_render));
                }
            }
            else{
                this.pointIdCallback.onFailed(context.getString(R.string.info_galat_render));
            }
        } catch (JSONException e) {
            // A JSONException here only prints the trace, and neither callback method is called.
            e.printStackTrace();
        }

    }

    /**
     * point_id and distance are parallel arrays of length count. distance holds metres as decimal
     * strings, and null marks a point that did not match.
     */
    public interface PointIdCallback {
        void onSuccess(String[] point_id, String[] distance);
        void onFailed(String message);
    }

    /**
     * Receives exactly one of these per cekPointUser call. onNoKonek is used only when the device
     * reports no connection.
     */
    public interface CheckUserPointCallback {
        void onSuccess();
        void onFailed(String error);
        void onNoKonek();
    }

}
