/*
 * Shows one station's details and its position on a Google map. onCreate reads the station number
 * from the intent and loads the station from the local database. When config "699" is positive, it
 * also requests distance data, whose reply fills three distance fields through procMsg. It then
 * fills the text views, including an operator's name and phone found through the station's
 * OperDist record, and sets up a horizontal photo list. Once the map is ready, it enables the
 * location layer if permitted and drops a bouncing marker with a custom info window; tapping the
 * window opens navigation in the Maps app. Permission results and returns from other activities
 * are handled by request code.
 */
package com.quaroren.zima;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quaroren.zima.adapter.ImageAdapter;
import com.quaroren.zima.data.entity.OperDist;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.PhotoData;
import com.quaroren.zima.data.entity.PrintInfo;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.maps.googlemaps.permission.PermissionHelper;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationDetailActivity extends ZimaBaseActivity implements   OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.InfoWindowAdapter,
        GoogleMap.OnInfoWindowClickListener,  View.OnClickListener {

    /**
     * Null until onMapReady, so anything drawing on the map must run after that callback.
     */
    private GoogleMap map;

    private String stationId;
    private Station station;
    /**
     * Marker for the current station; null before the map is ready or when no station was found.
     */
    private Marker marker;

    private TextView stationIdView;
    private TextView nameView;
    private TextView addressView;
    private TextView latitudeView;
    private TextView longitudeView;

    private TextView guardView;
    private TextView guardNumberView;
    private LinearLayout locationLayout;
    private LinearLayout cityLayout;
    private LinearLayout distLayout;
    private LinearLayout otherLayout;
    private TextView dist1View;
    private TextView dist2View;
    private TextView dist3View;

    /**
     * Set when location permission is refused; onResumeFragments then shows the GPS dialog once
     * and clears the flag.
     */
    private boolean permissionDenied = false;
    /**
     * True when config "699" is above zero. It decides both whether distances are requested and
     * whether the distance row stays visible.
     */
    private boolean gpsEnabled;
    private com.quaroren.zima.LocalDatabase db;
    private RecyclerView photoList;
    /**
     * Given to ImageAdapter; its size decides whether the photo list is shown.
     */
    private List<PhotoData> photos = new ArrayList<>();
    private ImageAdapter photoAdapter;

    /**
     * Clears every map overlay and redraws the station, which replaces the marker field with a new
     * marker.
     */
    private void refreshMap(){
        map.clear();
        showStation(station);
    }

    private void showStation(Station station) {
        // A station number not found in the database leaves the map empty.
        if (station != null) {
            String address = station.getStationAb();
            // An empty abbreviation falls back to the address label plus the placeholder, the same
            // fallback initViews uses for the address text.
            if(address == null || address.isEmpty()){
                address = getString(R.string.task_item_address)+ AppUtils.getPlaceholder();
            }
            LatLng destination = new LatLng(station.getLat(), station.getLng());
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(destination)
                    .title(station.getStationName())
                    .snippet(address)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_note))
                    .infoWindowAnchor(0.5f,0.5f);
            // The marker is kept so the location row click can move to it and bounce it again.
            marker = map.addMarker(markerOptions);
            moveCamera(destination);
            bounceMarker(marker);
            // Opens the info window at once, so title and address show without a tap.
            marker.showInfoWindow();
        }
    }

    private void enableMyLocation() {
        // Without fine location permission, it asks with request code 411; on a grant,
        // onRequestPermissionsResult calls this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, 411,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (map != null) {
            map.setMyLocationEnabled(true);
        }
    }
    private void readIntent(){
        Bundle args = getIntent().getExtras();
         // Starts empty so the field is set even if reading the extras throws, for example when
         // there are no extras; the exception is only printed.
         stationId = "";
        try {
            stationId = (String)(args.get("station"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        db = com.quaroren.zima.LocalDatabase.getInstance(this);
        // The database is opened here because initViews reads operators from it, so readIntent
        // must run before initViews.
        gpsEnabled = AppUtils.getConfigInt(db, "699") > 0;
        station = db.getStationByNo(stationId);
        // Distance data is requested only when the config flag is set; otherwise initViews hides
        // the distance row.
        if (gpsEnabled){
            loadStationInfo();
        }
    }
    private void setupPhotos(){
    PhotoData p1 = new PhotoData();
        p1.setImgIndex(1);
        p1.setPath("A1D6547011AA475181284B8EAFC2D1E2_0.jpg");
        PhotoData p2 = new PhotoData();
        p2.setImgIndex(2);
        p2.setPath("A1D6547011AA475181284B8EAFC2D1E2_0.jpg");
        photoAdapter.notifyDataSetChanged();
        // The photo list is hidden while photos is empty.
        photoList.setVisibility(photos.size() >=1?View.VISIBLE:View.GONE);
    }
    private void  loadStationInfo(){
        // No request is made without a station.
        if (station == null)return;
        Map<String, String> map = new HashMap<>();

        map.put("stationNo", station.getStationNo());
        // The query carries only the station number and is tagged 26636, the same number procMsg
        // matches for the reply.
        JsonQueryInfo url = NetworkUtil.buildQuery(26636, map ,"");
        procJson(url);
    }

    private void initPhotoList(){
        photoList = findViewById(R.id.recycle_view);
        photoList.setHasFixedSize(true);
        // A single horizontal span, so photos scroll sideways in one row.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new  StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.HORIZONTAL);
        photoList.setLayoutManager(staggeredGridLayoutManager);
        photoAdapter = new ImageAdapter(this, photos);
        photoList.setAdapter(photoAdapter);
        // Must follow setAdapter, since setupPhotos notifies photoAdapter.
        setupPhotos();
    }
    private void initViews(){
        MessageUtils.setupToolbar(this, getString(R.string.station_detail_title) , -1, true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady, so no map work happens in this method.
        mapFragment.getMapAsync(this);
        stationIdView = findViewById(R.id.station_id);
        nameView = findViewById(R.id.station_name);
        addressView = findViewById(R.id.station_address);
        latitudeView = findViewById(R.id.station_latitude);
        longitudeView = findViewById(R.id.station_longitude);

        guardView = findViewById(R.id.station_guard);
        guardNumberView = findViewById(R.id.station_guard_number);
        locationLayout = findViewById(R.id.station_location);
        locationLayout.setOnClickListener(this);
        guardNumberView.setOnClickListener(this);

        cityLayout = findViewById(R.id.station_city_ll);
        otherLayout = findViewById(R.id.station_other_ll);
        distLayout = findViewById(R.id.station_dist_ll);
        // The city and other rows start hidden, and nothing in this class shows them.
        cityLayout.setVisibility(View.GONE);
        otherLayout.setVisibility(View.GONE);

        TextView cityView = findViewById(R.id.station_city);
        TextView provinceView = findViewById(R.id.station_province);
        TextView regionView = findViewById(R.id.station_region);
        TextView ownershipView = findViewById(R.id.station_ownership);
        TextView functionView = findViewById(R.id.station_function);
        TextView typeView = findViewById(R.id.station_type);
        TextView heightView = findViewById(R.id.station_height);
        TextView positionView = findViewById(R.id.station_position);

        dist1View = findViewById(R.id.station_dist1);
        dist2View = findViewById(R.id.station_dist2);
        dist3View = findViewById(R.id.station_dist3);

        // Distance fields stay blank until the 26636 reply fills them.
        dist1View.setText("");
        dist2View.setText("");
        dist3View.setText("");

        // Guard fields show the placeholder unless an operator is found below.
        guardView.setText(AppUtils.getPlaceholder());
        guardNumberView.setText(AppUtils.getPlaceholder());
        if(!gpsEnabled){
            distLayout.setVisibility(View.GONE);

        }

        if (station != null) {

            String siteid = station.getSno();
            // An empty site id falls back to the label plus the placeholder, the same pattern as
            // the address.
            if (siteid == null || siteid.isEmpty()){
                siteid = getString(R.string.site_id_no)+ AppUtils.getPlaceholder();
            }
            stationIdView.setText(siteid);

            nameView.setText(station.getStationName());

            String address = station.getStationAb();
            if(address == null || address.isEmpty()){
                address = getString(R.string.task_item_address)+ AppUtils.getPlaceholder();
            }

            addressView.setText(address);
            latitudeView.setText(""+station.getLat());
            longitudeView.setText(""+station.getLng());

            // The lookup goes from station number to OperDist to operator number to Operator; a
            // miss at either step keeps the placeholders.
            OperDist distmap = db.getOperDistByTreeNo(station.getStationNo());
            if (distmap != null){
                String operatorNo = distmap.getOperatorNo();
                Operator op  = db.getOperatorByNo(operatorNo);
                if (op != null){
                    guardView.setText(op.getOperatorName());
                    guardNumberView.setText(op.getPhone());
                }
            }
        }

    }
    /**
     * Animates the marker by moving its anchor on the main handler about every 16 ms for 1.5 s. v
     * falls from 1 to 0 as the bounce interpolation rises, so the vertical anchor goes from 3 down
     * to 1, dropping the icon from two icon heights above the point onto it. At t = 0, v is 1 and
     * the anchor y is 3.
     */
    private void bounceMarker(final Marker marker) {
        final Handler handler = ZimaApplication.getMainHandler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 1500;

        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = elapsed / (float) duration;
                // The max clamps v at 0 once the interpolation reaches or passes 1 at the end of
                // the duration, which stops the repeat below.
                float v = Math.max(1 - interpolator.getInterpolation(t), 0);
                marker.setAnchor(0.5f, 1 + 2 * v);

                // Repeat til progress is complete.
                if (v > 0.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
    private void moveCamera(LatLng latLng) {
        // Move the camera instantly to location with a zoom of 10.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
    }
    private void setMapListeners(){
        map.setOnInfoWindowClickListener(this);
        map.setInfoWindowAdapter(this);
    }
    private void showGpsDialog() {
        PermissionHelper.GpsDialogFragment
                .newInstance(true)
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Returning null keeps the default window frame and makes the map call getInfoContents for the
     * inner view.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is inflated with no parent on each call and filled from the marker.
        View v = getLayoutInflater().inflate(R.layout.custom_info_contents, null);

        renderInfoContents(marker, v);

        return v;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    public void renderInfoContents(Marker marker, View view) {
// Set the image
        ((ImageView) view.findViewById(R.id.badge)).setImageResource(R.drawable.station_png);

// Set the title
        String title = marker.getTitle();
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
        int baseColor;
        // Context.getColor exists from API 23; older versions use the Resources method instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            baseColor = getColor(R.color.dark_grey);
        } else {
            baseColor = getResources().getColor(R.color.dark_grey);
        }
        if (title != null) {
            // Spannable string allows us to edit the formatting of the text.
            SpannableString titleText = new SpannableString(title);
            titleText.setSpan(new ForegroundColorSpan(baseColor), 0, titleText.length(), 0);
            // The title is shown at size 14 and the snippet below at size 9, both in the same
            // grey.
            titleUi.setTextSize(14);
            titleUi.setText(titleText);
        } else {
            titleUi.setText(AppUtils.getPlaceholder());
        }

// Set the snippet
        String snippet = marker.getSnippet();
        TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
        if (snippet != null) {
            SpannableString snippetText = new SpannableString(snippet);
            snippetText.setSpan(new ForegroundColorSpan(baseColor), 0, snippetText.length(), 0);
            snippetUi.setTextSize(9);
            snippetUi.setText(snippetText);
        } else {
            snippetUi.setText(AppUtils.getPlaceholder());
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Listeners are set and location enabled before refreshMap draws the marker; drawing needs
        // map to be assigned first.
        map.setOnMyLocationButtonClickListener(this);
        enableMyLocation();
        setMapListeners();
        refreshMap();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The destination is the marker's position, not a fresh read of the station.
        String daddr = "daddr="+marker.getPosition().latitude+","+marker.getPosition().longitude;
        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?mrt=loc&"+daddr);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // setPackage limits the intent to the Maps app. If that app cannot handle it, the tap does
        // nothing; otherwise the result comes back to onActivityResult as 8999.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(mapIntent, 8999);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 901:
                // Request 901 toasts whether location services are now on.
                MessageUtils.showContextToastResource(this, AppUtils.isLocationEnabled(this)?  R.string.key_gps_ok
                        : R.string.key_gps_fail);
                break;
            case 944:
                zimaBaseShowPwd = false;
                AppUtils.startBleDetect(false, false);
                break;
            case 8999:
                zimaBaseShowPwd = false;
                break;
            default:
                break;
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.station_location:
                // Needs the map ready and a marker placed; before that, a tap on the location row
                // is ignored.
                if (station != null && map != null && marker != null){
                    LatLng destination = new LatLng(station.getLat(), station.getLng());
                    moveCamera(destination);
                    bounceMarker(marker);
                    marker.showInfoWindow();
                }
                break;
            case R.id.station_guard_number:
                // A grant for request code 414, handled below, dials the number shown in this same
                // view.
                AppUtils.callPhone(this, guardNumberView);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes other than 411 and 414 are ignored.
        if (requestCode != 411) {
            if(requestCode == 414 ){
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.dialPhone(this, guardNumberView.getText().toString().trim());
                } else {
                    Toast.makeText(this, R.string.tel_auth_fail, Toast.LENGTH_LONG).show();
                }
                // Cleared after any 414 result, which also drops a location denial that has not
                // been shown yet.
                permissionDenied = false;
            }

            return;
        }

        if (PermissionHelper.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableMyLocation();
        } else {
            // The dialog is not shown here; onResumeFragments shows it on the next resume.
            permissionDenied = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (permissionDenied) {
            showGpsDialog();
            permissionDenied = false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_detail);
        // readIntent sets db, station and gpsEnabled, which initViews reads, so this order is
        // required; initPhotoList comes last.
        readIntent();
        initViews();
        initPhotoList();
    }

    @Override
    public boolean procMsg(Message msgref) {
        int intmsgno = msgref.what;
        RetInfo ret ;
        switch (intmsgno) {

            // Fills the three distance fields from the PrintInfo reply. A null reply or object
            // returns false, and other numbers return true without reaching the base handler.
            case 26636:
                ret = (RetInfo)msgref.obj;
                if (ret!=null&&ret.object!= null){
                    dist1View.setText(((PrintInfo)ret.object).dist1);
                    dist2View.setText(((PrintInfo)ret.object).dist2);
                    dist3View.setText(((PrintInfo)ret.object).dist3);
                }else {
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }
}
