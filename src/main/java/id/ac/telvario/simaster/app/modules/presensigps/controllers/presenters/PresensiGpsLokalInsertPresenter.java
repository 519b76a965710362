/*
 * Submits location attendance for each given point id in turn, fetching a fresh token before every
 * submission, behind a progress dialog that cannot be cancelled. addPresensi stores the
 * coordinates and arrays in fields and resets job. getToken then starts an addPresensi task, whose
 * result handler advances job and starts the next getToken until job reaches total. Within one
 * call only one request runs at a time, because each task is started from the previous task's
 * result handler; this keeps the shared fields consistent. The view gets onSuccess once after the
 * last insert, or onFailed for the first failure, which ends the chain.
 */
package id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsLokalInsertInterface;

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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_OK;

public class PresensiGpsLokalInsertPresenter {
    private Context context;
    private PresensiGpsLokalInsertInterface presensiGpsLokalInsertInterface;
    Realm realm;
    CookieManager cookies;
    String latitude, longitude;
    /**
     * Indexed together by job; pointId's length sets total.
     */
    String[] pointId, distance;
    /**
     * Shown by addPresensi and dismissed once when the chain ends, either by getToken's
     * error_helper or at the end of the insert result handler.
     */
    ProgressDialog pd;
    /**
     * job counts successful inserts and indexes the next point; total is the number of points.
     * Being boxed Integers, they are compared through intValue(), since == would compare object
     * identity and fail for values outside the small cached range.
     */
    Integer total, job;

    Pref pref;

    public PresensiGpsLokalInsertPresenter(Context context, PresensiGpsLokalInsertInterface presensiGpsLokalInsertInterface) {
        this.context = context;
        this.presensiGpsLokalInsertInterface = presensiGpsLokalInsertInterface;

        this.pref = new Pref(this.context);
    }

    /**
     * pointId and distance are read in parallel by job index. distance must have at least as many
     * entries as pointId.
     */
    public void addPresensi(String url,
                            String[] pointId,
                            String[] distance,
                            String latitude,
                            String longitude,
                            String status) {
        this.latitude = latitude;
        this.longitude = longitude;
        // An empty pointId gives total 0; the first insert then throws reading pointId[0] inside
        // its try before anything is written, so the view gets the render-error message.
        this.total = pointId.length;
        this.pointId = pointId;
        this.distance = distance;
        realm = Realm.getDefaultInstance();
        // Starting at 0 makes the first insert use pointId[0] and distance[0].
        this.job = 0;

        // Replaces the process-wide default cookie handler with an empty CookieManager; the same
        // is done before each later token request.
        CookieHandler.setDefault(new CookieManager());
        // The dialog cannot be cancelled. It stays until a failure or the last insert result
        // dismisses it.
        pd = ProgressDialog.show(context, null, "Menambahkan Presensi...", false, false);
        new getToken().execute("https://api.example/services/presensigps/request_token");
    }

    /**
     * Same token GET as PresensiGpsDinasListPresenter's, but no cookies are captured; on body
     * status 200 it starts the insert for the current job.
     */
    private class getToken extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();
            HttpURLConnection urlConnection;
            JSONObject responseJSON = new JSONObject();

            try {
                URL url = new URL(strings[0]);
                if (url.getProtocol().toLowerCase().equals("https"))
                    urlConnection = (HttpsURLConnection) url.openConnection();
                else
                    urlConnection = (HttpURLConnection) url.openConnection();

                // Reads may wait up to 30 seconds and connecting up to 15 before an exception ends
                // the attempt, leaving an empty result.
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("UGMFWSERVICE", "1");
                // java.util.Base64 needs API 26; android.util.Base64 with NO_WRAP gives the same
                // single-line encoding on older devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    urlConnection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_service_credential).getBytes()));
                else
                    urlConnection.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_service_credential).getBytes(), android.util.Base64.NO_WRAP)));
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                BufferedReader reader;
                // A non-200 reply is read from the error stream so its JSON message can be passed
                // to onFailed.
                if (urlConnection.getResponseCode() == HTTP_OK) {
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

            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseJSON;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // An empty object, left by any exception in doInBackground, has no status and gives
            // the render-error message.
            if (!result.isNull("status")) {
                if (result.has("status")) {
                    try {
                        if (result.getInt("status") == HTTP_OK) {
                            // The token and value fields become the first parameter name and value
                            // of the insert.
                            new addPresensi().execute("https://api.example/services/presensigps/presensi", result.getString("token"), result.getString("value"));
                        } else {
                            error_helper(result.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        error_helper(context.getString(R.string.info_galat_render));
                    }
                } else
                    error_helper(context.getString(R.string.info_galat_render));
            } else
                error_helper(context.getString(R.string.info_galat_render));
        }

        /**
         * Closes the dialog here because no insert result handler will run to do it.
         */
        void error_helper(String message) {
            pd.dismiss();
            presensiGpsLokalInsertInterface.onFailed(message);
        }
    }

    /**
     * POSTs one point: the token pair, latitude, longitude, point_id and radius at index job, then
     * device and group from Pref.
     */
    private class addPresensi extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();
            HttpURLConnection urlConnection;
            JSONObject responseJSON = new JSONObject();

            try {
                URL url = new URL(strings[0]);
                if (url.getProtocol().toLowerCase().equals("https"))
                    urlConnection = (HttpsURLConnection) url.openConnection();
                else
                    urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("UGMFWSERVICE", "1");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    urlConnection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_service_credential).getBytes()));
                else
                    urlConnection.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_service_credential).getBytes(), android.util.Base64.NO_WRAP)));
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // job is read on the background thread but only changed in onPostExecute before
                // the next token request starts, so each insert uses the index left by the
                // previous round.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter(strings[1], strings[2])
                        .appendQueryParameter("latitude", latitude)
                        .appendQueryParameter("longitude", longitude)
                        .appendQueryParameter("point_id", pointId[job])
                        .appendQueryParameter("radius", distance[job])
                        .appendQueryParameter("device", pref.getBearer())
                        .appendQueryParameter("group", pref.getGroupMenu());
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                BufferedReader reader;
                // Only HTTP 201 reads the normal input stream; any other code reads the error
                // stream, whose JSON holds the message.
                if (urlConnection.getResponseCode() == HTTP_CREATED) {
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

            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseJSON;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (!result.isNull("status")) {
                if (result.has("status")) {
                    try {
                        // The body's status must also be 201 for this point to count.
                        if (result.getInt("status") == HTTP_CREATED) {
                            // With pointId {"A","B"}, the first success makes job 1, not total 2,
                            // so a token is requested for B; the second makes job 2 and onSuccess
                            // fires. If B fails, A's insert has already returned 201 and only
                            // onFailed is reported.
                            job++;
                            if (job.intValue() == total.intValue()) {
                                presensiGpsLokalInsertInterface.onSuccess();
                            } else {
                                // Each remaining point is submitted with a fresh token
                                CookieHandler.setDefault(new CookieManager());
                                new getToken().execute("https://api.example/services/presensigps/request_token");
                                // The dialog stays up while the next point is submitted.
                                return;
                            }
                        } else {
                            error_helper(result.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        error_helper(context.getString(R.string.info_galat_render));
                    }
                } else
                    error_helper(context.getString(R.string.info_galat_render));
            } else
                error_helper(context.getString(R.string.info_galat_render));
            // This runs after the last point's result or a failure; a chained token request
            // returns above and keeps the dialog up.
            pd.dismiss();
        }

        /**
         * Does not close the dialog itself; the pd.dismiss at the end of onPostExecute does, after
         * this returns.
         */
        void error_helper(String message) {
            presensiGpsLokalInsertInterface.onFailed(message);
        }
    }
}
