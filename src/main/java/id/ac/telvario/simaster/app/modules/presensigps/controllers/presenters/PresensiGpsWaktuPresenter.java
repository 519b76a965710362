/*
 * Fetches a date value from the server in two chained HTTP requests and hands it to the caller's
 * callback. waktu stores the callback, installs a fresh cookie manager and starts getToken.
 * getToken sends a GET to the token service; when the reply's status is 200, its onPostExecute
 * starts waktuPresensi with the returned token name and value. waktuPresensi POSTs them with the
 * device and group from Pref and passes the reply's "date" field to onSuccess. Both tasks send the
 * same UGMFWSERVICE and Basic Authorization headers, and every other outcome goes to onFailed
 * through the shared callBack field.
 */
package id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import id.ac.telvario.simaster.R;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PresensiGpsWaktuPresenter {
    Realm realm;
    /**
     * Shared by both tasks and read only when each task finishes, so a second waktu call before
     * the chain ends redirects both pending results to the newer callback.
     */
    WaktuCallback callBack;
    private Context context;
    /**
     * Supplies the device and group form fields of the POST in waktuPresensi.
     */
    Pref pref;


    /**
     * The context is kept for the credential and error strings that both tasks read from
     * resources.
     */
    public PresensiGpsWaktuPresenter(Context context){
        this.context = context;
        pref = new Pref(context);

    }

    /**
     * Returns at once; the result arrives later on the main thread, through callback.onSuccess or
     * callback.onFailed in a task's onPostExecute.
     */
    public void waktu(String url, WaktuCallback callback) {
        realm = Realm.getDefaultInstance();
        this.callBack = callback;
        // HttpURLConnection uses the default CookieHandler, so cookies set by the token reply are
        // sent back with the later POST. Installing a new manager on each call drops cookies kept
        // from earlier calls.
        CookieHandler.setDefault(new CookieManager());
        new PresensiGpsWaktuPresenter.getToken().execute("https://portal.example/services/presensigps/request_token");
    }

    /**
     * onSuccess gets the server's "date" string; onFailed gets the server's "message" or the
     * generic render error string.
     */
    public interface WaktuCallback {
        void onSuccess(String message);

        void onFailed(String message);

    }

    /**
     * Expects strings[0] as the URL, strings[1] as a form field name and strings[2] as its value,
     * in the order getToken passes them.
     */
    private class waktuPresensi extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            StringBuilder sb = new StringBuilder();
            // Starts empty so that any failure returns an object without "status", which
            // onPostExecute reports as the generic render error.
            JSONObject jsonObject = new JSONObject();
            Uri.Builder builder = new Uri.Builder();

            try {
                URL url = new URL(strings[0]);
                HttpURLConnection conn;
                // The HTTPS cast only narrows the type; both branches are then used through the
                // same HttpURLConnection calls.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                // At most 15 seconds to connect and 30 seconds for each read before an exception
                // ends the request.
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                //add header
                conn.setRequestProperty("UGMFWSERVICE", "1");
                // java.util.Base64 exists only from API 26. The older branch uses android.util's
                // NO_WRAP flag, so the header value carries no line break either.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_service_credential).getBytes()));
                } else {
                    conn.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_service_credential).getBytes(), android.util.Base64.NO_WRAP)));
                }

                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Builds a form body from the token pair plus device and group. For example, name
                // "t" and value "a b" give "t=a+b&device=...&group=...", percent-encoded by
                // getEncodedQuery, with no leading question mark.
                builder
                        .appendQueryParameter(strings[1], strings[2])
                        .appendQueryParameter("device",pref.getBearer())
                        .appendQueryParameter("group",pref.getGroupMenu());

                String query = builder.build().getEncodedQuery();

                // The body must be written before getResponseCode, because reading the response
                // sends the request.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                BufferedReader in;

                // For non-200 codes the error stream is read so the server's JSON "message" can
                // still reach onFailed. If the reply has no body, the error stream is null, and
                // the resulting exception leaves the empty object.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                } else {
                    in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                }
                String line;
                // Lines are joined without separators, which does not change a JSON document.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                jsonObject = new JSONObject(sb.toString());

            } catch (Exception e) {
                // Any URL, I/O or JSON parse failure ends here and leaves jsonObject empty.
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Runs on the main thread. "status" must be present and not JSON null. Its value is
            // the status field in the body, not the HTTP code, and it is compared with 200.
            if (!jsonObject.isNull("status") && jsonObject.has("status")) {
                try {
                    if (jsonObject.getInt("status") == HttpsURLConnection.HTTP_OK) {
                        // A 200 body without "date" throws JSONException and is reported as the
                        // generic render error.
                        callBack.onSuccess(jsonObject.getString("date"));
                    } else {
                        error_helper(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error_helper(context.getString(R.string.info_galat_render));
                }
            } else {
                error_helper(context.getString(R.string.info_galat_render));
            }
        }

        void error_helper(String message) {
            callBack.onFailed(message);

        }
    }

    /**
     * Requests the token pair that waktuPresensi needs. It runs first, so the cookies and token
     * from its reply are in place before the POST.
     */
    private class getToken extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            StringBuilder sb = new StringBuilder();
            JSONObject jsonObject = new JSONObject();
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection conn;
                if (url.getProtocol().toLowerCase().equals("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                //add header
                conn.setRequestProperty("UGMFWSERVICE", "1");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_service_credential).getBytes()));
                } else {
                    conn.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_service_credential).getBytes(), android.util.Base64.NO_WRAP)));
                }

                conn.setDoInput(true);
                // A GET carries no body, so output stays off.
                conn.setDoOutput(false);

                int responseCode = conn.getResponseCode();
                BufferedReader in;

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                } else {
                    in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                }

                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                jsonObject = new JSONObject(sb.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (!jsonObject.isNull("status") && jsonObject.has("status")) {
                try {
                    if (jsonObject.getInt("status") == HttpsURLConnection.HTTP_OK) {
                        // The "token" field becomes the form field name and "value" its value. A
                        // 200 body missing either one throws JSONException and goes to the generic
                        // render error instead.
                        new waktuPresensi().execute("https://portal.example/services/presensigps/datetime",jsonObject.getString("token"),jsonObject.getString("value"));
                    } else {
                        error_helper(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error_helper(context.getString(R.string.info_galat_render));
                }
            } else {
                error_helper(context.getString(R.string.info_galat_render));
            }
        }

        void error_helper(String message) {
            callBack.onFailed(message);

        }
    }
}
