/*
 * Fetches a list of attendance records for a date range through two chained background requests
 * and reports the result to a view callback. getPresensiPd checks connectivity, saves the range
 * and flag in fields, and starts getToken. getToken GETs a token and keeps its Set-Cookie values
 * in the shared cookies field. Its result handler then starts listPresensi, which POSTs the token
 * pair, the saved fields and two Pref values with those cookies, and turns the returned data array
 * into PresensiGpsDinasListObject items. The order matters because listPresensi reads fields that
 * both earlier steps set. Failures after the connectivity check, including empty or unparseable
 * replies, reach the view through onFailed.
 */
package id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.controllers.Device;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.modules.presensigps.models.objects.PresensiGpsDinasListObject;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsDinasListInterface;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.net.HttpURLConnection.HTTP_OK;

public class PresensiGpsDinasListPresenter {

    private Context context;
    private PresensiGpsDinasListInterface presensiGpsDinasListInterface;
    Realm realm;
    /**
     * Set by getToken in its background step and read by listPresensi; it is null until a token
     * response has been handled, so listPresensi is only started from getToken's result handler.
     */
    CookieManager cookies;

    private Pref pref;

    /**
     * Copied from getPresensiPd's arguments so the later background request can send them as
     * start_date, end_date and is_onduty.
     */
    private String startDate, endDate, isOnduty;

    public PresensiGpsDinasListPresenter(Context context, PresensiGpsDinasListInterface presensiGpsDinasListInterface) {
        this.context = context;
        this.presensiGpsDinasListInterface = presensiGpsDinasListInterface;

        this.pref = new Pref(this.context);
    }

    /**
     * onBegin always fires first. After that, either onNokonek fires when the Device check reports
     * no connection and nothing else runs, or onSuccess or onFailed fires later on the main
     * thread.
     */
    public void getPresensiPd(String url,
                              String username,
                              String startDate,
                              String endDate,
                              String isOnduty) {
        this.presensiGpsDinasListInterface.onBegin();
        realm = Realm.getDefaultInstance();
        if (!new Device(this.context).isConnected()) {
            this.presensiGpsDinasListInterface.onNokonek();
            return;
        }

        this.startDate = startDate;
        this.endDate = endDate;
        this.isOnduty = isOnduty;

        // A token (and its session cookie) is requested first, then used for the data request
        CookieHandler.setDefault(new CookieManager());
        // Swapping in a new default CookieManager empties the process-wide cookie handler before
        // the token request.
        new getToken().execute("https://api.example/services/presensigps/request_token");
    }

    /**
     * Second step: POSTs to strings[0], with strings[1] and strings[2] being the name and value
     * read from the token response, so a response with token t and value v makes the body start
     * with t=v.
     */
    private class listPresensi extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();
            HttpURLConnection urlConnection;
            JSONObject responseJSON = new JSONObject();

            try {
                // Any exception here, from a bad URL through a timeout to a body that is not JSON,
                // is caught below and leaves responseJSON empty, which onPostExecute reports as a
                // render error.
                URL url = new URL(strings[0]);
                if (url.getProtocol().toLowerCase().equals("https"))
                    urlConnection = (HttpsURLConnection) url.openConnection();
                else
                    urlConnection = (HttpURLConnection) url.openConnection();

                // Reads may wait up to 30 seconds and connecting up to 15 seconds before an
                // exception ends the attempt.
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("UGMFWSERVICE", "1");
                // java.util.Base64 exists only from API 26, so older devices use
                // android.util.Base64 with NO_WRAP, which keeps line breaks out of the header;
                // both give standard Base64 of the credential string's bytes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    urlConnection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_service_credential).getBytes()));
                else
                    urlConnection.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_service_credential).getBytes(), android.util.Base64.NO_WRAP)));
                // Sends back the cookies kept by getToken, each in its toString form, joined by
                // semicolons; no Cookie header is set when the token response had none.
                if (cookies.getCookieStore().getCookies().size() > 0) {
                    urlConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", cookies.getCookieStore().getCookies()));
                }
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // getEncodedQuery percent-encodes each name and value and joins the pairs with &,
                // giving a form body such as t=v&start_date=...; a space in a value becomes %20.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter(strings[1], strings[2])
                        .appendQueryParameter("start_date", startDate)
                        .appendQueryParameter("end_date", endDate)
                        .appendQueryParameter("is_onduty", isOnduty)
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
                // A non-200 reply is still read, from the error stream, because its JSON body
                // carries the status and message that onPostExecute reports.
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
            // An empty object left by a failed request has no status, so the render-error message
            // is shown; success is decided by the status field in the body, not only by the HTTP
            // code.
            if (!result.isNull("status")) {
                if (result.has("status")) {
                    try {
                        if (result.getInt("status") == HTTP_OK) {
                            // data is fetched as a string and parsed again, which accepts either
                            // an array or a string holding one.
                            JSONArray dataArray = new JSONArray(result.getString("data"));
                            List<PresensiGpsDinasListObject> listObjects = new ArrayList<>();

                            // An empty array is not reported as success: the view gets onFailed
                            // with the info_kosong text instead of an empty list.
                            if (dataArray.length() > 0 ){
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject data = dataArray.getJSONObject(i);

                                    // Every element needs presence_time, status and comment; one
                                    // missing key throws JSONException, drops the whole list and
                                    // gives the render-error message.
                                    String presenceTime = data.getString("presence_time");
                                    String status = data.getString("status");
                                    String comment = data.getString("comment");

                                    PresensiGpsDinasListObject listObject = new PresensiGpsDinasListObject();
                                    listObject.setTime(presenceTime);
                                    listObject.setStatus(status);
                                    listObject.setComent(comment);

                                    listObjects.add(listObject);
                                }
                                presensiGpsDinasListInterface.onSuccess(listObjects);
                            }else
                                error_helper(context.getString(R.string.info_kosong));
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
         * Sends each failure message of this step to the view's onFailed.
         */
        void error_helper(String message) {
            presensiGpsDinasListInterface.onFailed(message);
        }
    }

    /**
     * First step: a body-less GET to the token URL with the same service header and Basic
     * credential, whose background part also captures the session cookies.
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

                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("UGMFWSERVICE", "1");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    urlConnection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_service_credential).getBytes()));
                else
                    urlConnection.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_service_credential).getBytes(), android.util.Base64.NO_WRAP)));
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                BufferedReader reader;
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

                // Keep the session cookies so the follow-up request is tied to this token
                CookieManager msCookieManager = new CookieManager();
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");

                if( cookiesHeader != null)
                {
                    for (String cookie : cookiesHeader)
                    {
                        // Only the first cookie parsed from each header value is kept, stored
                        // under a null URI; a header that HttpCookie.parse rejects throws, is
                        // caught below and gives the render-error message.
                        msCookieManager.getCookieStore().add(null,HttpCookie.parse(cookie).get(0));
                    }
                }
                // The field is replaced on every token reply that reaches this point, so cookies
                // from an earlier token are not reused.
                cookies = msCookieManager;

                responseJSON = new JSONObject(result.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseJSON;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // On status 200 the token and value fields become the parameter pair for listPresensi;
            // cookies was already set in doInBackground, which completes before this handler runs.
            if (!result.isNull("status")) {
                if (result.has("status")) {
                    try {
                        if (result.getInt("status") == HTTP_OK) {
                            new listPresensi().execute("https://api.example/services/presensigps/data_presensi", result.getString("token"), result.getString("value"));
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

        void error_helper(String message) {
            presensiGpsDinasListInterface.onFailed(message);
        }
    }
}
