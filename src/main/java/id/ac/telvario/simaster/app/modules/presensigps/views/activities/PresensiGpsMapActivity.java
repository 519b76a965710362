/*
 * Shows the user's live position on a map and submits a GPS attendance record in one of two modes
 * picked by the intent's "tag" extra: "presensi" checks each fix against cached checkpoints and
 * submits the ones in range, and "dinas" takes a camera photo and submits it with the fix.
 * onCreate starts a clock corrected by server time, requests fixes from both location providers
 * and loads the map asynchronously. onMapReady draws the checkpoints and builds the two bottom
 * sheets. Each fix in onLocationChanged moves the marker, flags mock locations, recolours the
 * checkpoints and sets onArena, and the first suitable fix opens a sheet through
 * onLocationChangedPresensiGpsLokal. The sheet's button leads to the presenters, whose callbacks
 * either close the screen or, through onFailedSyncPd, save the unsent dinas record to Realm.
 */
package id.ac.telvario.simaster.app.modules.presensigps.views.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.configs.PermissionConfig;
import id.ac.telvario.simaster.app.helpers.Haversine;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters.PresensiGpsDinasInsertPresenter;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters.PresensiGpsLokalInsertPresenter;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters.PresensiGpsPointPresenter;
import id.ac.telvario.simaster.app.modules.presensigps.controllers.presenters.PresensiGpsWaktuPresenter;
import id.ac.telvario.simaster.app.modules.presensigps.models.realm.PresensiGpsDinasRealm;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsDinasInsertInterface;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsLokalInsertInterface;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import udinsi.dev.progress_svg.ProgressGif;

import static java.net.HttpURLConnection.HTTP_OK;

/**
 * Serves as map callback, as listener for both location providers and as result listener for both
 * insert presenters; the result methods at the bottom answer whichever presenter calls them.
 */
public class PresensiGpsMapActivity extends FragmentActivity implements OnMapReadyCallback, LocationListener, PresensiGpsLokalInsertInterface, PresensiGpsDinasInsertInterface {
    private GoogleMap mMap;
    String username;
    String pointid;
    ProgressGif progressGif;
    /**
     * The main thread writes this in onDestroy and the timer thread reads it; volatile makes the
     * change visible, so the loop ends after its current one-second sleep.
     */
    volatile boolean stop = false;
    String timePresensi;
    TextView timeStamp;
    Pref pref;

    LocationManager locationManager;
    Marker markerName;
    /**
     * Holds one slot per checkpoint index of the cached checkpoint JSON; a slot whose point_id is
     * the string "null" stays null and gets no circle.
     */
    Circle[] mapCircle;

    // presensi gps lokal
    PresensiGpsLokalInsertPresenter presensiGpsLokalInsertPresenter;
    PresensiGpsPointPresenter presensiGpsPointPresenter;
    // presensi gps dinas
    PresensiGpsDinasInsertPresenter presensiGpsDinasInsertPresenter;
    // realm
    Realm realm;
    String imagebase;

    /**
     * Minimum time in milliseconds between updates; it is passed with DISTANCE to both providers
     * in onCreate.
     */
    static final int REQUEST_TIME = 5000;
    static final int DISTANCE = 1;  // in meters
    Location lo;
    GoogleApiClient mGoogleApiClient;
    /**
     * Both sheet builders reassign this, so after onMapReady it refers to the in-area sheet, which
     * is built last.
     */
    BottomSheetDialog bottomSheetDialog;
    static final int REQUEST_CHECK_SETTINGS = 100;
    Dialog dialog;
    Dialog dialogOnArea;
    // lat lng user
    String latUser;
    /**
     * Text forms of the latest fix, sent to both presenters; they stay null until the first fix
     * arrives.
     */
    String lngUser;

    String radius;
    /**
     * Server time minus device time in milliseconds, which the timer adds to the device clock; it
     * stays 0 until the server answers and is reset to 0 on failure.
     */
    long diffDate;
    /**
     * Set to 1 when the latest "presensi" fix falls inside any checkpoint radius and to 0
     * otherwise; it decides which sheet opens.
     */
    Integer onArena;
    Integer isAnyar;
    /**
     * Mock flag of the latest fix; while it is set, no sheet opens automatically.
     */
    boolean isMock = false;
    AlertDialog alertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new Pref(this);
        setContentView(R.layout.activity_presensi_gps_map);
        //membuat progress bar untuk menunggu proses get lokasi
        progressGif = new ProgressGif(this);
        progressGif.setGifResource(R.drawable.loading);
        progressGif.setTextSize(14);
        // The spinner stays up until the first fix that arrives after the map is ready;
        // onLocationChanged dismisses it then.
        progressGif.show();
        //location
        locationManager = (LocationManager) getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // Check Location Permission
        // From API 23 on, without either location permission, both permissions are requested and
        // the activity closes at once. Nothing below runs until the user opens this screen again.
        // Older devices hold the permissions from install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    PermissionConfig.ACCESS_COARSE_LOCATION);
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PermissionConfig.ACCESS_FINE_LOCATION);
            finish();
        } else {
            // Server time is fetched once, and only the difference from the device clock is kept.
            PresensiGpsWaktuPresenter presensiGpsWaktuPresenter = new PresensiGpsWaktuPresenter(this);
            presensiGpsWaktuPresenter.waktu("https://portal.example/services/presensigps/datetime", new PresensiGpsWaktuPresenter.WaktuCallback() {
                @Override
                public void onSuccess(String timePresensi) {
                    long milliseconds = System.currentTimeMillis();
                    PresensiGpsMapActivity.this.timePresensi = timePresensi;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dt = null;
                    try {
                        dt = format.parse(PresensiGpsMapActivity.this.timePresensi);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // A date the format cannot read leaves the offset at zero.
                    long milliDate = milliseconds;

                    if (dt != null) {
                        milliDate = dt.getTime();
                    }
                    // Example: if the server text parses to 5000 ms after the device clock,
                    // diffDate is 5000 and the clock shows device time plus five seconds; a
                    // negative value means the device runs ahead.
                    diffDate = milliDate - milliseconds;
                }

                @Override
                public void onFailed(String info) {
                    diffDate = 0;
                }
            });
            // Ticks once a second on a background thread and posts the adjusted time to the UI
            // thread, because views may only be touched there. timeStamp is assigned later in
            // onCreate, but the first tick only comes after a one-second sleep.
            Thread timerThread = new Thread() {
                public void run() {
                    try {
                        while (!stop) {
                            Thread.sleep(1000);
                            PresensiGpsMapActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    long milliseconds = System.currentTimeMillis();
                                    Locale localeID = new Locale("in", "ID");
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss z", localeID);
                                    String date = dateFormat.format(milliseconds + diffDate);
                                    timeStamp.setText(date);
                                }
                            });
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            };
            timerThread.start();
            // Both providers call onLocationChanged, so fixes from either one overwrite the stored
            // position. Updates are requested with a 5 s minimum interval and a 1 m minimum
            // distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    REQUEST_TIME, DISTANCE, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    REQUEST_TIME, DISTANCE, this);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // The map arrives later in onMapReady; fixes that come earlier only store the
            // position, because mMap is still null.
            mapFragment.getMapAsync(this);
            //obtain reference of location manager
            locationManager = (LocationManager) getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // realm
            realm = Realm.getDefaultInstance();
            // presenter
            presensiGpsLokalInsertPresenter = new PresensiGpsLokalInsertPresenter(this, this);
            presensiGpsDinasInsertPresenter = new PresensiGpsDinasInsertPresenter(this, this);
            presensiGpsPointPresenter = new PresensiGpsPointPresenter(this);
            // The fake-GPS warning is built once here so onLocationChanged can show it on any mock
            // fix.
            initFakeDialog();
            timeStamp = findViewById(R.id.timestamp);
            FloatingActionButton fab = findViewById(R.id.fabMap);
            // Manual refresh: it re-centres the map and reopens the matching sheet from the last
            // stored fix and onArena, so it needs both a fix and the map.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLocationChangedPresensiGpsLokal();
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        googleMap.clear();
        dialog = showBottomSheet();
        dialogOnArea = insideAreaBottomView();
        // Re-arms the first-fix behaviour, so the next fix centres the camera and opens a sheet.
        isAnyar = 1;
        if (getIntent().getStringExtra("tag").equals("presensi")) {
            try {
                // Expects the cached checkpoint JSON to hold "status", "count" and "data", where
                // data is an array of objects with string "point_id", "latitude", "longitude" and
                // "radius", and count says how many items are read. A missing status, a status
                // other than HTTP 200 or a zero count shows the render-error toast; malformed JSON
                // is only logged.
                JSONObject jsonObject = new JSONObject(pref.getGpsCheckPoint());
                if (!jsonObject.isNull("status") && jsonObject.has("status")) {
                    if (jsonObject.getInt("status") == HTTP_OK) {
                        JSONArray arrayPoint = new JSONArray(jsonObject.getString("data"));
                        if (jsonObject.getInt("count") > 0) {
                            // Before any fix, each checkpoint is drawn with the out-of-range fill;
                            // onLocationChanged redraws every circle with a fill that depends on
                            // the distance.
                            mapCircle = new Circle[jsonObject.getInt("count")];
                            for (int i = 0; i < jsonObject.getInt("count"); i++) {
                                JSONObject jsonObjectPoint = arrayPoint.getJSONObject(i);
                                if (!jsonObjectPoint.getString("point_id").equals("null")) {
                                    mapCircle[i] = mMap.addCircle(new CircleOptions()
                                            .center(new LatLng(Double.parseDouble(jsonObjectPoint.getString("latitude")), Double.parseDouble(jsonObjectPoint.getString("longitude"))))
                                            .radius(Double.parseDouble(jsonObjectPoint.getString("radius")))
                                            .strokeWidth(0f));
                                    mapCircle[i].setFillColor(0x55BA000D);
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.info_galat_render, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.info_galat_render, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.info_galat_render, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks Play services whether the location settings meet a high-accuracy request. If they do
     * not but can be fixed, it shows the system dialog to enable location; setAlwaysShow keeps
     * that dialog from offering a "never" choice. Each call builds and connects a new client and
     * stores it in mGoogleApiClient, which onPause and onDestroy disconnect.
     */
    public void gpsRequestDialog() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // These intervals only feed the settings check; the fixes themselves come from the
        // LocationManager requests made in onCreate.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied.
                        // But could be fixed by showing the user a dialog.
                        try {
                            // The user's answer arrives in onActivityResult, where a refusal
                            // closes the activity.
                            status.startResolutionForResult(PresensiGpsMapActivity.this, REQUEST_CHECK_SETTINGS);
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult() method.
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied.
                        // However, we have no way to fix the settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    // tampilan bottom sheet
    private Dialog showBottomSheet() {
        // Out-of-area sheet: the shared layout is used as inflated. Its container exists only
        // after setContentView, so the transparent background is set on the parent after that
        // call.
        View view = getLayoutInflater().inflate(R.layout.fragment_activity_presensi_gps_map_bottom_sheet_dialog, null);
        bottomSheetDialog = new BottomSheetDialog(this, R.style.TransparentDialog);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        return bottomSheetDialog;
    }

    /**
     * In-area sheet: it uses the same layout as the out-of-area sheet but with the in-area image,
     * and with text and a button label chosen by the tag. An unknown tag leaves the layout's own
     * text. Only this sheet makes the button visible.
     */
    private Dialog insideAreaBottomView() {
        View view = getLayoutInflater().inflate(R.layout.fragment_activity_presensi_gps_map_bottom_sheet_dialog, null);
        ImageView imageView = view.findViewById(R.id.imgView);
        TextView textView = view.findViewById(R.id.message);
        Button button = view.findViewById(R.id.buttonTake);
        imageView.setImageResource(R.drawable.ic_youare_in);
        if (getIntent().getStringExtra("tag").equals("presensi")) {
            textView.setText(getResources().getString(
                    R.string.info_diarea_presensi));
        } else if (getIntent().getStringExtra("tag").equals("dinas")) {
            textView.setText(getResources().getString(R.string.info_presensi_pd));
        }
        if (getIntent().getStringExtra("tag").equals("presensi")) {
            button.setText(getResources().getString(R.string.bt_presensi));
        } else if (getIntent().getStringExtra("tag").equals("dinas")) {
            button.setText(getResources().getString(R.string.bt_presensidinas));
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In "dinas" mode the photo needs the camera, so on API 23 and up a missing
                // permission is requested and this tap does nothing more; the user has to tap
                // again after granting it. "presensi" mode needs no camera and goes straight on.
                if (getIntent().getStringExtra("tag").equals("dinas") && ContextCompat.checkSelfPermission(PresensiGpsMapActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PermissionConfig.CAMERA);
                    }
                } else {
                    dispatchTakePictureIntent();
                }
            }
        });
        bottomSheetDialog = new BottomSheetDialog(this, R.style.TransparentDialog);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        return bottomSheetDialog;
    }

    /**
     * "presensi" submits at once without a photo. "dinas" starts the camera only when some app can
     * handle the capture intent, and otherwise the tap has no effect; the photo comes back in
     * onActivityResult.
     */
    private void dispatchTakePictureIntent() {
        if (getIntent().getStringExtra("tag").equals("presensi")) {
            insertPresensiGpsLokal();
        } else if (getIntent().getStringExtra("tag").equals("dinas")) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, PermissionConfig.REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output URI, the camera app returns a small bitmap in the "data" extra. That
        // bitmap is shrunk, JPEG-encoded to Base64 and sent with the dinas record. A cancelled
        // capture submits nothing.
        if (requestCode == PermissionConfig.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
            Bitmap resize_image = scaleBitmap(imageBitmap);
            imagebase = getStringImage(resize_image);
            insertPresensiGpsDinas();
        }
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // RESULT_OK means the user turned location on from the settings dialog.
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "GPS Aktif", Toast.LENGTH_SHORT).show();
            } else {
                isAnyar = 0;
                finish();
            }
        }

    }

    @Override
    public void onLocationChanged(Location loc) {
        // The position is stored before the map check, so a submit always uses the newest fix even
        // while the map is still loading.
        latUser = String.valueOf(loc.getLatitude());
        lngUser = String.valueOf(loc.getLongitude());
        lo = loc;
        if (lo != null) {
            if (mMap != null) {
                if (progressGif != null) {
                    progressGif.dissmis();
                }
                if (markerName != null) {
                    markerName.remove();
                }
                // The previous marker is removed first, so only one position marker shows.
                markerName = mMap.addMarker(new MarkerOptions()
                        .title(getResources().getString(R.string.myLocation))
                        .position(new LatLng(lo.getLatitude(), lo.getLongitude()))
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_map_marker)));
                // A real fix hides a warning left by an earlier mock fix before the mock flag is
                // checked again.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                isMock = lo.isFromMockProvider();
                // On a mock fix both sheets are closed and the non-cancelable warning appears; its
                // OK button finishes the activity.
                if (isMock && !isFinishing()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (dialogOnArea != null) {
                        dialogOnArea.dismiss();
                    }
                    alertDialog.show();
                }
                if (getIntent().getStringExtra("tag").equals("presensi")) {
                    // onArena starts at 0 on each fix and becomes 1 if any checkpoint contains
                    // this fix.
                    onArena = 0;
                    try {
                        int intCount = 0;
                        JSONObject jsonObject = new JSONObject(pref.getGpsCheckPoint());
                        double[] distanceShow = new double[jsonObject.getInt("count")];
                        if (!jsonObject.isNull("status") && jsonObject.has("status")) {
                            if (jsonObject.getInt("status") == HTTP_OK) {
                                JSONArray arrayPoint = new JSONArray(jsonObject.getString("data"));
                                if (jsonObject.getInt("count") > 0) {
                                    for (int z = 0; z < jsonObject.getInt("count"); z++) {
                                        // Every circle is removed and drawn again, so its fill
                                        // reflects this fix.
                                        if (mapCircle[z] != null) {
                                            mapCircle[z].remove();
                                        }
                                        JSONObject jsonObjectPoint = arrayPoint.getJSONObject(z);
                                        if (!jsonObjectPoint.getString("point_id").equals("null")) {
                                            distanceShow[z] = Haversine.distance(lo.getLatitude(), lo.getLongitude(), Double.parseDouble(jsonObjectPoint.getString("latitude")), Double.parseDouble(jsonObjectPoint.getString("longitude")));
                                            mapCircle[z] = mMap.addCircle(new CircleOptions()
                                                    .center(new LatLng(Double.parseDouble(jsonObjectPoint.getString("latitude")), Double.parseDouble(jsonObjectPoint.getString("longitude"))))
                                                    .radius(Double.parseDouble(jsonObjectPoint.getString("radius")))
                                                    .strokeWidth(0f));
                                            // The distance is multiplied by 1000 and then compared
                                            // with the radius. Example: 0.05 becomes 50, which is
                                            // inside a checkpoint with radius "100"; 0.15 becomes
                                            // 150, which is outside it.
                                            if ((distanceShow[z] * 1000) < Double.parseDouble(jsonObjectPoint.getString("radius"))) {
                                                mapCircle[z].setFillColor(0x558BC34A);
                                                if ((distanceShow[z] * 1000) < Double.parseDouble(jsonObjectPoint.getString("radius"))) {
                                                    if (!isFinishing()) {
                                                        onArena = 1;
                                                    }
                                                }
                                            } else {
                                                mapCircle[z].setFillColor(0x55BA000D);
                                                // Counts the checkpoints this fix lies outside. The
                                                // out-of-area sheet opens here only when that count
                                                // equals count. Example: with count 3 and all three
                                                // outside, intCount reaches 3 and the sheet shows.
                                                // If one point_id is "null", the count reaches at
                                                // most 2 and no sheet opens from here.
                                                intCount++;
                                                if (intCount == jsonObject.getInt("count")) {
                                                    if (!isFinishing() && onArena == 0) {
                                                        dialog.show();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(this, R.string.info_galat_render, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.info_galat_render, Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            Toast.makeText(this, R.string.info_galat_render, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // isAnyar is set to 1 in onMapReady and onResume, and to 0 after a submit, then
        // incremented on every fix. Only the fix that sees exactly 1 centers the map and opens a
        // sheet automatically. Later fixes just refresh the marker and circles. A mock fix opens
        // no sheet: it would show over the fake-GPS warning and allow a submit. A fix before the
        // map is ready opens none either; onMapReady sets isAnyar to 1 again.
        if (isAnyar == 1 && !isMock && mMap != null) {
            onLocationChangedPresensiGpsLokal();
        }
        isAnyar++;
    }

    /**
     * Called for the first suitable fix and by the floating button. It closes both sheets, redraws
     * the marker at lo and animates to zoom 17. "presensi" then opens the sheet chosen by onArena
     * from the last checkpoint pass, while "dinas" always opens the in-area sheet because it has
     * no checkpoint check. It needs mMap and lo to be set.
     */
    private void onLocationChangedPresensiGpsLokal() {
        if (!isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialogOnArea != null && dialogOnArea.isShowing()) {
                dialogOnArea.dismiss();
            }
        }
        if (markerName != null) {
            markerName.remove();
        }
        markerName = mMap.addMarker(new MarkerOptions()
                .title(getResources().getString(R.string.myLocation))
                .position(new LatLng(lo.getLatitude(), lo.getLongitude()))
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_map_marker)));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(lo.getLatitude(), lo.getLongitude()), 17));
        if (getIntent().getStringExtra("tag").equals("presensi")) {
            if (!isFinishing()) {
                if (onArena == 1) {
                    if (dialogOnArea != null) {
                        dialogOnArea.show();
                    }
                } else {
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            }
        } else if (getIntent().getStringExtra("tag").equals("dinas")) {
            if (dialogOnArea != null) {
                dialogOnArea.show();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //do nothing
    }

    @Override
    public void onProviderDisabled(String s) {
        // While isAnyar is 1 the check is skipped, because onResume starts one itself. Once a fix
        // has raised isAnyar, turning off either provider opens the settings check again.
        if (isAnyar != 1) {
            gpsRequestDialog();
        }
    }

    @Override
    public void onProviderEnabled(String s) {
        //do nothing
    }

    @Override
    public void onBackPressed() {
        // dialog is set in onMapReady, so only after the map is ready does back also call finish.
        if (dialog != null) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Ends the timer thread after its current sleep and stops updates from both providers, so
        // no fix arrives once the views are gone.
        stop = true;
        if (locationManager != null) {
            // stop location updates
            locationManager.removeUpdates(this);
        }
        progressGif.dissmis();
        if (realm != null) {
            realm.close();
        }
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs only after onResume, which creates the client, so the client is set here.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume checks the location settings again and resets isAnyar, so the next fix
        // re-centres the map and reopens a sheet.
        gpsRequestDialog();
        isAnyar = 1;
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    private void insertPresensiGpsLokal() {
        // Asks the server which checkpoints the stored position qualifies for; the two arrays it
        // returns line up by index.
        presensiGpsPointPresenter.pointId(username, latUser, lngUser, new PresensiGpsPointPresenter.PointIdCallback() {
            @Override
            public void onSuccess(String[] point_id, String[] distance) {
                isAnyar = 0;
                progressGif.dissmis();
                // Slots of checkpoints out of range are null; only the others are submitted.
                List<String> pointIds = new ArrayList<>();
                List<String> distances = new ArrayList<>();
                // Example: point_id {A, null, C} with distance {10, 40, 30} gives ids {A, C} and
                // distances {10, 30}, so each id keeps its own distance.
                for (int i = 0; i < point_id.length; i++) {
                    if (point_id[i] != null) {
                        pointIds.add(point_id[i]);
                        distances.add(distance[i]);
                    }
                }
                presensiGpsLokalInsertPresenter.addPresensi("https://portal.example/services/presensigps/presensi", pointIds.toArray(new String[0]), distances.toArray(new String[0]), latUser, lngUser, "0");
            }

            @Override
            public void onFailed(String info) {
                Toast.makeText(PresensiGpsMapActivity.this, info, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The timestamp comes from the device clock without the diffDate offset, in the same pattern
     * as the server time, and it overwrites timePresensi. The record is submitted with the Base64
     * photo held in imagebase.
     */
    private void insertPresensiGpsDinas() {
        final Calendar c = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());
        timePresensi = formattedDate;
        isAnyar = 0;
        progressGif.dissmis();
        presensiGpsDinasInsertPresenter.addPresensiPd("https://portal.example/services/presensigps/presensi_tugas_dinas", username, latUser, lngUser, formattedDate, "1", imagebase);
    }

    @Override
    public void onSuccess() {
        dialog.dismiss();
        dialogOnArea.dismiss();
        Toast.makeText(this, getResources().getString(R.string.info_berhasil_presensi), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onFailed(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * When a dinas record fails to sync, it is kept locally with sync "0" and the screen closes.
     * The write runs in an explicit transaction on the Realm instance opened in onCreate, as Realm
     * requires for writes. copyToRealmOrUpdate needs the model to have a primary key and replaces
     * any stored object with the same key.
     */
    @Override
    public void onFailedSyncPd(String username,
                               String presence_time,
                               String latitude,
                               String longitude,
                               String metadata_foto,
                               String status_presensi) {
        PresensiGpsDinasRealm presensiGpsDinasRealm = new PresensiGpsDinasRealm();
        presensiGpsDinasRealm.setUsername(username);
        presensiGpsDinasRealm.setPresenceTime(presence_time);
        presensiGpsDinasRealm.setLatitude(latitude);
        presensiGpsDinasRealm.setLongitude(longitude);
        presensiGpsDinasRealm.setMetadata(metadata_foto);
        presensiGpsDinasRealm.setStatus(status_presensi);
        presensiGpsDinasRealm.setSync("0");
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(presensiGpsDinasRealm);
        realm.commitTransaction();
        finish();
    }

    /**
     * Compresses to JPEG at quality 100, then encodes to Base64 with DEFAULT flags, which breaks
     * the text into lines; imagebase holds the result.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] imageBytes = bos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    // fits the bitmap into MAX_SIZE x MAX_SIZE, keeping its aspect ratio
    private Bitmap scaleBitmap(Bitmap bitmap) {
        final int MAX_SIZE = 400;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int finalWidth = MAX_SIZE;
        int finalHeight;

        // Example: 800x600 gives finalHeight 600 / (800 / 400) = 300, so 400x300. 300x600 gives
        // finalWidth 300 / (600 / 400) = 200 and height 400. A square image becomes 400x400.
        if (width > height) {
            finalHeight = (int) (height / ((float) width / MAX_SIZE));
        } else {
            if (height > width) {
                finalWidth = (int) (width / ((float) height / MAX_SIZE));
            }
            finalHeight = MAX_SIZE;
        }

        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
    }

    /**
     * The warning is non-cancelable, so back and outside taps cannot hide it; OK is the only way
     * out, and it closes the activity.
     */
    void initFakeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_dialog_peringatan));
        builder.setMessage(getResources().getString(R.string.info_fake_gps))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.dismiss();
                        finish();
                    }
                });
        alertDialog = builder.create();
    }
}
