/*
 * Fetches the user's GPS attendance records for a date range in two chained background requests
 * and reports them to a view interface. getPresensi checks connectivity, stores the range and
 * on-duty flag in fields, and starts getToken, which GETs a token and keeps the response cookies
 * in the shared cookies field. When the token arrives, getToken's onPostExecute starts
 * listPresensi, which posts the token pair, the stored range and session values with those
 * cookies, then turns the returned data array into list objects. Each task reports errors through
 * its own error_helper. listPresensi's helper picks the callback by comparing the range ends with
 * today's date.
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
import id.ac.telvario.simaster.app.modules.presensigps.models.objects.PresensiGpsLokalListObject;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsLokalListInterface;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request state is held in fields between the two tasks. A new getPresensi call overwrites
 * startDate, endDate and isOnduty, and listPresensi reads them when it runs, so overlapping calls
 * share these values.
 */
public class PresensiGpsLokalListPresenter {

    private Pref pref;
    private Context context;
    private PresensiGpsLokalListInterface presensiGpsLokalListInterface;
    Realm realm;

    String startDate;
    String endDate;
    String isOnduty;


    /**
     * Cookie jar filled by getToken from the token response headers. listPresensi reads it to send
     * the same session cookies on the list request.
     */
    CookieManager cookies;


    public PresensiGpsLokalListPresenter(Context context, PresensiGpsLokalListInterface presensiGpsLokalListInterface)
    {
        this.context = context;
        this.presensiGpsLokalListInterface = presensiGpsLokalListInterface;
        // Pref supplies the bearer and group-menu session values that listPresensi sends as form
        // fields.
        pref = new Pref(context);
    }

    /**
     * url and username are not used here. Listeners get onBegin first and then exactly one of
     * onNokonek, onFailed, onFailedListToday or onSuccess.
     */
    public void getPresensi(String url, String username, String startDate, String endDate, String isOnduty)
    {
        // onBegin fires before the connectivity check, so an offline call still gets onBegin
        // followed by onNokonek.
        presensiGpsLokalListInterface.onBegin();
        realm           = Realm.getDefaultInstance();
        this.startDate = startDate;
        this.endDate = endDate;
        this.isOnduty = isOnduty;
        Device device = new Device(context);
        // Every call installs a fresh process-wide default cookie manager, replacing whatever
        // cookies an earlier default handler held.
        CookieHandler.setDefault(new CookieManager());
        if(device.isConnected())
        {
            // getToken reads only the first parameter. The range values reach listPresensi through
            // the fields set above.
            new getToken().execute("https://api.example/services/presensigps/request_token", startDate, endDate, isOnduty);
        }
        else
        {
            presensiGpsLokalListInterface.onNokonek();
        }

    }

    /**
     * First stage: GETs a token with Basic authorization and captures cookies. It returns the
     * parsed JSON, or an empty JSONObject when any exception is thrown.
     */
    private class getToken extends AsyncTask<String, Integer, JSONObject>
    {
        /**
         * Starts empty so that a failure hands onPostExecute an object without "status", which
         * routes to the generic render error.
         */
        JSONObject output = new JSONObject();
        HttpURLConnection conn = null;
        private StringBuilder stringBuilder = new StringBuilder();
        @Override
        protected JSONObject doInBackground(String... params) {
            BufferedReader sr;
            CookieManager cookieManager;
            try{

                URL u = new URL(params[0]);
                // Both branches store into the same HttpURLConnection field. The https cast only
                // narrows the type.
                if(u.getProtocol().toLowerCase().equals("https"))
                    conn = (HttpsURLConnection)u.openConnection();
                else
                    conn = (HttpURLConnection)u.openConnection();
                // Allows 15 s to connect and 30 s per read before a timeout exception lands in the
                // catch below.
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("UGMFWSERVICE","1");
                // java.util.Base64 exists from API 26 (O). Older devices use android.util.Base64
                // with NO_WRAP so the header value contains no line break.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(context.getString(R.string.presensigps_list_credential).getBytes()));
                else
                    conn.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(context.getString(R.string.presensigps_list_credential).getBytes(),android.util.Base64.NO_WRAP)));
                conn.setDoInput(true);
                conn.setDoOutput(false);
                // A non-200 body is still read, from the error stream, so a JSON error message
                // from the server can reach onFailed.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    sr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }
                else {
                    sr = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                }
                String line;
                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = sr.readLine()) != null) {
                    this.stringBuilder.append(line);
                }
                sr.close();

                cookieManager = new CookieManager();
                List<String> cookiesHeader = conn.getHeaderFields().get("Set-Cookie");

                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        // Only the first cookie parsed from each Set-Cookie header is kept. A null
                        // URI stores it without tying it to a host.
                        cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
                cookies = cookieManager;
                // Cookies are stored before parsing, so a non-JSON body still sets cookies but
                // returns the empty output.
                output = new JSONObject(this.stringBuilder.toString());


            }catch (Exception e){
                e.printStackTrace();
            }
            return output;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // isNull is also true for a missing key, so the first test alone already rejects a
            // reply without status.
            if(!result.isNull("status") && result.has("status")){
                // Pastikan Token terime
                try {
                    // Compares the JSON status field, not the HTTP code. For example, an HTTP 200
                    // reply whose body says status 401 goes to the message branch.
                    if(result.getInt("status")==HttpsURLConnection.HTTP_OK){
                       // The token reply's "token" and "value" become the name and value of the
                       // first form field that listPresensi sends.
                       new listPresensi().execute("https://api.example/services/presensigps/data_presensi", result.getString("token"), result.getString("value"));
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
        /**
         * Token-stage failures always use onFailed, whatever the date range.
         */
        void error_helper(String message){
            presensiGpsLokalListInterface.onFailed(message);
        }
    }

    /**
     * Second stage: POSTs the form-encoded token, range, duty flag and session values. It returns
     * the parsed reply, or an empty JSONObject on any exception.
     */
    private class listPresensi extends AsyncTask<String, Integer, JSONObject>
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

                // Sends the stored cookies as one Cookie header, each HttpCookie's string form
                // joined by ";". With no cookies the header is left off.
                if(cookies.getCookieStore().getCookies().size() > 0)
                {
                    conn.setRequestProperty("Cookie",
                            TextUtils.join(";",  cookies.getCookieStore().getCookies()));
                }
                conn.setDoInput(true);
                conn.setDoOutput(true);


                // Uri.Builder percent-encodes each name and value. With token name t, value v and
                // startDate s, the body begins t=v&start_date=s&end_date=...
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter(params[1], params[2])
                        .appendQueryParameter("start_date", startDate)
                        .appendQueryParameter("end_date", endDate)
                        .appendQueryParameter("is_onduty", isOnduty)
                        .appendQueryParameter("device", pref.getBearer())
                        .appendQueryParameter("group", pref.getGroupMenu());
                String query = builder.build().getEncodedQuery();


                // Opening the output stream starts the request. The body must be written and
                // closed before getResponseCode reads the reply.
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

                output = new JSONObject(this.stringBuilder.toString());


            }catch (Exception e){
                e.printStackTrace();
            }
            return output;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // Same status gate as the token stage. A missing status reaches this task's
            // error_helper, which may choose onFailedListToday.
            if(!result.isNull("status") && result.has("status")){
                try {
                    if(result.getInt("status")==HttpsURLConnection.HTTP_OK){
                        // "data" is fetched with getString and parsed again as a JSONArray. A
                        // value that is not array text throws JSONException and ends in the render
                        // error.
                        JSONArray array = new JSONArray(result.getString("data"));
                        // An empty array is reported as a failure with the empty-data message, not
                        // as onSuccess with an empty list.
                        if(array.length() > 0) {

                            List<PresensiGpsLokalListObject> objectList = new ArrayList<>();
                            String areaName;
                            String presenceTime;
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject temp = array.getJSONObject(i);
                                // A record lacking presence_time or area_name throws and aborts
                                // the whole list, so no partial list is delivered.
                                presenceTime = temp.getString("presence_time");
                                areaName = temp.getString("area_name");

                                PresensiGpsLokalListObject data = new PresensiGpsLokalListObject();
                                data.setTime(presenceTime);
                                data.setAreaName(areaName);

                                objectList.add(data);
                            }
                            // Objects are delivered in the server's order.
                            presensiGpsLokalListInterface.onSuccess(objectList);
                        }else{
                            error_helper(context.getString(R.string.info_kosong));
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

        // A range starting or ending today is reported through its own callback
        void error_helper(String message){
            // Today comes from the device clock and default time zone in yyyy-MM-dd. The range
            // strings must use the same format to match. For example, a range ending on today's
            // date in that format takes the today callback even if it began weeks earlier.
            Date d = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat   = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate                  = simpleDateFormat.format(d);
            // Only an exact string match counts. A range that merely contains today, starting
            // before and ending after it, goes to onFailed.
            if(startDate.equals(currentDate) || endDate.equals(currentDate)){
                presensiGpsLokalListInterface.onFailedListToday(message);
            }else{

                presensiGpsLokalListInterface.onFailed(message);
            }

        }
    }
}
