/*
 * Shows the QR attendance schedules the signed-in user organizes and opens the scanner screen for
 * the one tapped. When the view is built and the device is online, a GET request fetches a token.
 * Its answer then starts a POST that sends the token pair with the stored device and group values
 * and fills the shared list the adapter displays. Both requests run on AsyncTask threads, send the
 * Basic credential read in onCreateView, and share cookies through the process-wide cookie manager
 * installed before them. A progress dialog stays up from view creation until the list request
 * finishes or a step fails.
 */
package id.ac.telvario.simaster.app.modules.presensiqr.views.fragments;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.controllers.Device;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.modules.presensi.views.fragments.PresensiFragment;
import id.ac.telvario.simaster.app.modules.presensiqr.controllers.adapters.PresensiQrOrganizerListAdapter;
import id.ac.telvario.simaster.app.modules.presensiqr.models.objects.PresensiQrOrganizerListObject;
import id.ac.telvario.simaster.app.views.interfaces.OnReturn;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presensi QR Organizer List Fragment
 */
public class PresensiQrOrganizerListFragment extends Fragment implements OnReturn {

    /**
     * Rows shown by the list. The adapter gets this same list object, so rows appended in
     * listOrganizer appear once notifyDataSetChanged runs.
     */
    private List<PresensiQrOrganizerListObject> scheduleLists = new ArrayList<>();
    private PresensiQrOrganizerListAdapter adapter;
    private ListView listView;
    private TextView textView;
    private Pref pref;
    /**
     * Created and shown in onCreateView. hidePDialog checks for null because onDestroy can run on
     * an instance whose view was never built.
     */
    private ProgressDialog pDialog;
    /** The service's Basic credential, read while attached for the requests that follow. */
    private String credential;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pref supplies the device and group values posted with the list request. requireNonNull
        // fails fast if the fragment has no activity.
        this.pref = new Pref(Objects.requireNonNull(getActivity()));
        // Read here on the main thread while attached, because the background tasks use only the
        // field and getString needs an attached fragment.
        this.credential = getString(R.string.presensiqr_service_credential);
        Device device = new Device(getActivity());

        /* app fragment */
        View rootView = inflater.inflate(R.layout.fragment_presensi_qr_organizer,
                container, false);

        /* cookie */
        CookieManager cookieManager = new CookieManager();
        // Installs a process-wide default cookie store, so HttpURLConnection keeps cookies set by
        // the token response and sends them with the organizer-list request. Each new view
        // replaces the store, which drops earlier cookies.
        CookieHandler.setDefault(cookieManager);

        /* daftar */
        this.listView = rootView.findViewById(R.id.listPresensiQrOrganizerlist);
        this.textView = rootView.findViewById(R.id.textViewOrganizerList);

        // The adapter is bound while the list is still empty; rows arrive later from
        // listOrganizer.
        this.adapter = new PresensiQrOrganizerListAdapter(getActivity(), this.scheduleLists);
        this.listView.setAdapter(this.adapter);

        // Reads the tapped row's views rather than scheduleLists, so each ID looked up below must
        // exist in the adapter's row layout and hold the text bound for that position.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                /* ambil identitas opsi */
                TextView nameOrLis = view.findViewById(R.id.nameOrLis);
                TextView locOrLis = view.findViewById(R.id.roomOrLis);
                TextView explanationOrLis = view.findViewById(R.id.explanationOrLis);
                TextView startTime = view.findViewById(R.id.start);
                TextView endTime = view.findViewById(R.id.end);
                TextView scheduleType = view.findViewById(R.id.type);
                TextView scheduleName = view.findViewById(R.id.name);
                TextView scheduleUser = view.findViewById(R.id.user);
                TextView scheduleTotal = view.findViewById(R.id.total);
                TextView scheduleEvent = view.findViewById(R.id.event);
                TextView scheduleIdentity = view.findViewById(R.id.identity);
                TextView scheduleCreator = view.findViewById(R.id.creator);
                TextView scheduleOrganizer = view.findViewById(R.id.organizer);
                TextView scheduleLatitude = view.findViewById(R.id.latitude);
                TextView scheduleLongitude = view.findViewById(R.id.longitude);
                TextView scheduleRadius = view.findViewById(R.id.radius);

                // The fifteen strings are passed positionally, so their order must match the scan
                // fragment's constructor; it differs from the order PresensiQrOrganizerListObject
                // is built with. The replace swaps this list out of frame_container.
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new PresensiQrOrganizerScanFragment(
                                scheduleEvent.getText().toString(),
                                scheduleType.getText().toString(),
                                scheduleIdentity.getText().toString(),
                                scheduleOrganizer.getText().toString(),
                                scheduleCreator.getText().toString(),
                                scheduleName.getText().toString(),
                                startTime.getText().toString(),
                                endTime.getText().toString(),
                                scheduleUser.getText().toString(),
                                locOrLis.getText().toString(),
                                explanationOrLis.getText().toString(),
                                scheduleTotal.getText().toString(),
                                scheduleLatitude.getText().toString(),
                                scheduleLongitude.getText().toString(),
                                scheduleRadius.getText().toString()))
                        .commit();
            }
        });

        /* dialog */
        this.pDialog = new ProgressDialog(getActivity());
        // Shown before the connectivity check, so both branches must close it: the offline branch
        // here, the online branch through the tasks.
        this.pDialog.setMessage(getResources().getString(R.string.info_loading));
        this.pDialog.show();

        /* validate */
        if (device.isConnected()) {
            /* buat */
            new getToken().execute("https://campus-portal.example/services/presensiqr/request_token");
        } else {
            // Offline: no request is made, so the dialog is closed here and the empty-state text
            // replaces the list.
            Toast.makeText(getActivity(), R.string.info_device_offline, Toast.LENGTH_SHORT).show();
            this.hidePDialog();
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /*
     * Destroying fragment
     */
    @Override
    public void onDestroy() {
        // Dismisses the dialog so it does not outlive the fragment while a request is still
        // running.
        this.hidePDialog();
        super.onDestroy();
    }

    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    /* listener */
    @Override
    public void onReturn() {
        // When invoked through OnReturn, puts a new PresensiFragment into frame_container in place
        // of this list.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new PresensiFragment()).commit();
    }

    /**
     * Request token
     */
    private class getToken extends AsyncTask<String, Integer, JSONObject> {

        /**
         * Returns an empty JSONObject on any failure, such as a bad URL, a timeout, an I/O error
         * or a body that is not JSON. onPostExecute treats that as a missing status.
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            /* gagal */
            JSONObject json = new JSONObject();
            StringBuilder text = new StringBuilder();

            try {
                URL url = new URL(args[0]);
                HttpURLConnection conn;

                // Both branches yield the same connection object; the HTTPS cast only narrows the
                // type the URL scheme produced.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }

                // Waits up to 15 s to connect and 30 s between reads. A timeout throws and falls
                // through to the empty result.
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("UGMFWSERVICE", "1");
                // java.util.Base64 exists only from API 26. Older devices use Android's encoder
                // with NO_WRAP, which leaves out the trailing newline that would otherwise end up
                // inside the header. Both encode the credential bytes in the platform default
                // charset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credential.getBytes()));
                } else {
                    conn.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(credential.getBytes(), android.util.Base64.NO_WRAP)));
                }
                conn.setDoInput(true);
                conn.setDoOutput(false);

                // A non-200 reply is still read, from the error stream, so a JSON error body with
                // its own status and message reaches onPostExecute.
                int responseCode = conn.getResponseCode();
                BufferedReader br;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } else {
                    br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                }

                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();

                // Lines are joined without separators, which JSON tolerates. A body that is not a
                // single JSON object throws here and leaves json empty.
                json = new JSONObject(text.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            /* kembalikan */
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The answer may arrive after the user left the list (fragment detached, no context);
            // onDestroy has hidden the dialog then.
            if (getContext() == null) return;
            // isNull is also true for a missing key, so the empty result of a failed request lands
            // here. For example, a timeout returns {} and shows the render error.
            if (json.isNull("status") || !json.has("status")) {
                this.error_helper(getContext().getString(R.string.info_galat_render));
            } else {
                try {
                    // Compares the body's own status field with 200, apart from the HTTP code. On
                    // success the dialog stays open because listOrganizer closes it.
                    if (json.getInt("status") == HttpURLConnection.HTTP_OK) {
                        /* buat */
                        new listOrganizer().execute("https://campus-portal.example/services/presensiqr/organizer", json.getString("token"), json.getString("value"));
                    } else {
                        // Any other status goes to error_helper with the server message. A success
                        // body lacking token or value throws JSONException and takes the catch
                        // path instead.
                        this.error_helper(json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.error_helper(getContext().getString(R.string.info_galat_render));
                }
            }
        }

        /**
         * Hides the dialog and shows the generic render-error toast. The list and empty-state
         * views keep their current visibility.
         */
        void error_helper(String error) {
            hidePDialog();
            Toast.makeText(getActivity(), R.string.info_galat_render, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * List organizer
     */
    private class listOrganizer extends AsyncTask<String, Integer, JSONObject> {

        /**
         * args hold the URL, then the parameter name and the parameter value taken from the token
         * response.
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            /* gagal */
            JSONObject json = new JSONObject();
            StringBuilder text = new StringBuilder();

            try {
                URL url = new URL(args[0]);
                HttpURLConnection conn;

                if (url.getProtocol().toLowerCase().equals("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }

                conn.setReadTimeout(30000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("UGMFWSERVICE", "1");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credential.getBytes()));
                } else {
                    conn.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(credential.getBytes(), android.util.Base64.NO_WRAP)));
                }
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Builds a form-encoded body: the token field name and value, then device and
                // group from Pref. For example, token "k" with value "v" gives
                // k=v&device=...&group=..., with each part percent-encoded.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter(args[1], args[2])
                        .appendQueryParameter("device", pref.getBearer())
                        .appendQueryParameter("group", pref.getGroupMenu());
                String query = builder.build().getEncodedQuery();

                // The body is written as UTF-8 and the streams closed before getResponseCode, so
                // the whole query has gone out before the reply is read.
                OutputStream oStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oStream, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                writer.close();
                oStream.close();

                int responseCode = conn.getResponseCode();
                BufferedReader br;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } else {
                    br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                }

                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();

                json = new JSONObject(text.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            /* kembalikan */
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The answer may arrive after the user left the list (fragment detached, no context);
            // onDestroy has hidden the dialog then.
            if (getContext() == null) return;
            if (json.isNull("status") || !json.has("status")) {
                this.error_helper(getContext().getString(R.string.info_galat_render));
            } else {
                try {
                    if (json.getInt("status") == HttpURLConnection.HTTP_OK) {
                        // getString returns the text form of content whether it holds the array as
                        // a string or as an array value, and new JSONArray parses that text.
                        JSONArray array = new JSONArray(json.getString("content"));
                        // Each element must carry every schedule_ field read below. A missing one
                        // throws; rows added before it stay in scheduleLists while the error path
                        // hides the list. An empty array adds no row and leaves visibility
                        // unchanged.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            PresensiQrOrganizerListObject schedule = new PresensiQrOrganizerListObject(
                                    object.getString("schedule_type"),
                                    object.getString("schedule_name"),
                                    object.getString("schedule_start"),
                                    object.getString("schedule_end"),
                                    object.getString("schedule_user"),
                                    object.getString("schedule_room"),
                                    object.getString("schedule_explanation"),
                                    object.getString("schedule_total"),
                                    object.getString("schedule_event"),
                                    object.getString("schedule_identity"),
                                    object.getString("schedule_creator"),
                                    object.getString("schedule_organizer"),
                                    object.getString("schedule_latitude"),
                                    object.getString("schedule_longitude"),
                                    object.getString("schedule_radius")
                            );
                            scheduleLists.add(schedule);
                            // Visibility is switched inside the loop, so the list shows as soon as
                            // one row is parsed.
                            listView.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        this.error_helper(json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.error_helper(getContext().getString(R.string.info_galat_render));
                }
            }
            // Reached on success and on every error branch, closing the dialog that getToken left
            // open.
            hidePDialog();
        }

        /**
         * Hides the list, shows the empty-state text and toasts the given message. The dialog is
         * closed afterwards by onPostExecute.
         */
        void error_helper(String error) {
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        }
    }
}
