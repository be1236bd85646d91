/*
 * Shows the user's stations both as a list and as markers on a Google map, and keeps the two in
 * step. onCreate fills displayedStations from the local database and binds the list to it straight
 * away. onMapReady later adds one marker per station that has coordinates, and frames the camera
 * around them. A marker title always equals its station name, so each side finds the other by
 * name. Selecting either side bounces the marker and checks the matching list row, and it
 * reverse-geocodes the point when the marker has no snippet yet. The menu can switch to all
 * stations, or upload the device's current location with its geocoded address.
 */
package com.quaroren.zima.maps.googlemaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.ZimaBaseActivity;
import com.quaroren.zima.adapter.ClickableDataAdapter;
import com.quaroren.zima.data.entity.AddressData;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.Location;
import com.quaroren.zima.data.entity.LockAuth;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.Station2;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.http.HttpUtil;
import com.quaroren.zima.http.TextCallback;
import com.quaroren.zima.maps.googlemaps.permission.PermissionHelper;
import com.quaroren.zima.tools.JsonUtils;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only the marker click, info window click, info window adapter and my-location-change callbacks
 * are registered with the map, in setMapListeners. The seek bar, drag, global layout and location
 * source callbacks are either empty or only log.
 */
public class GoogleMapsActivity extends ZimaBaseActivity implements OnMapReadyCallback,
        AdapterView.OnItemClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener,
        SeekBar.OnSeekBarChangeListener, LocationSource, GoogleMap.InfoWindowAdapter,
        ViewTreeObserver.OnGlobalLayoutListener,
        GoogleMap.OnMyLocationButtonClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, GoogleMap.OnMyLocationChangeListener {


    /**
     * Null until onMapReady assigns it, so anything that draws markers or moves the camera must
     * run from there or later.
     */
    private GoogleMap googleMap;
    /**
     * markers and positions are parallel lists that addMarker appends to together. loadStations
     * empties both; googleMap.clear() in addMarkers does not.
     */
    private List<Marker> markers = new ArrayList<>();
    private List<LatLng> positions = new ArrayList<>();
    /**
     * Set on a marker click or a list click. The roleType 12 geocoding callback writes the address
     * into whichever marker this holds when the response arrives.
     */
    private Marker selectedMarker;
    /**
     * The adapter is built over the displayedStations list instance itself. For this reason
     * loadStations clears and refills that list in place, and callers only need to notify the
     * adapter.
     */
    private ClickableDataAdapter stationAdapter; //列表数据适配器
    private List<Station2> stationList = new ArrayList<>();
    /**
     * Toggled by the action_map menu item. It has effect only when the login user's type is 1 or
     * more.
     */
    boolean showAllStations=false;

    /**
     * Its order is the list row order, so onItemClick indexes it directly. containsStation keeps
     * entries unique by station name.
     */
    private List<Station2> displayedStations=new ArrayList<>();

    private Station2 selectedStation;

    private ListView listView;
    private LocalDatabase dataManager;
    private LoginUser loginUser;

    /**
     * Set when the location permission is refused, then read and reset in onResumeFragments. The
     * permission dialog is therefore shown once per refusal, after the fragments have resumed.
     */
    private boolean locationPermissionDenied=false;

    /**
     * Removes every overlay from the map, then adds a marker for each displayed station whose
     * latitude and longitude are both non-zero. A zero in either coordinate means "no location":
     * for example, lat 0 with lng 116 gives a toast and no marker. Entries without a Station are
     * skipped silently.
     */
    private void addMarkers() {
        googleMap.clear();
        for (Station2 station2 : displayedStations) {
            Station station = station2.getStation();
            if (station != null) {
                if (station.getLat() != 0 && station.getLng() != 0) {
                    addMarker(station2);
                } else {
                    MessageUtils.showToastText(0, station.getStationName() + getString(R.string.google_maps_nodata)); //toast显示未获取到位置数据
                }
            }
        }
        moveCameraToStations();
    }

    /**
     * The snippet starts as the station's getStationAb value. If that is null or empty, a later
     * selection fills it by reverse geocoding. The marker and its position are appended at the
     * same index of the two parallel lists.
     */
    private void addMarker(Station2 station) {
        Station station0=station.getStation();
        if(station0!=null){
            LatLng position = new LatLng(station0.getLat(), station0.getLng());
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(position)
                    .title(station0.getStationName())
                    .snippet(station0.getStationAb())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_note))
                    .infoWindowAnchor(0.5f, 0.5f);
            Marker marker = googleMap.addMarker(markerOptions);
            markers.add(marker);
            positions.add(position);
        }
    }

    /**
     * New entries start unchecked. A station whose name is already listed is dropped, so a station
     * reached by several routes appears only once.
     */
    private void addStation(Station station){
        Station2 station2=new Station2(station,false);
        if (!containsStation(displayedStations,station2)){
            displayedStations.add(station2);
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult accepts; after a grant that method
     * calls this again, and the check then passes. With permission already granted but the map not
     * yet ready, nothing happens here, and onMapReady calls it again.
     */
    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this,
                    1, Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Only logs. deactivate does nothing.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        ZL.error("GoogleMapsActivity","dddddddddddddddddd");
    }

    @Override
    public void deactivate() {

    }

    // roleType 11: upload the location with its address, 12: show the address on the selected marker
    private String reverseGeocode(double lat, double lng,double alt,int roleType) {
        final String geoCodekey = getString(R.string.google_maps_geocoding_key);
        // Final copies of the coordinates for the anonymous callback to pass on to uploadLocation.
        final Double llatitude=lat;
        final Double llongitude=lng;
        final Double laltitude=alt;
        HttpUtil.fetchText(this,
                String.format("%smaps/api/geocode/json?latlng=%s,%s&key=%s",
                        SharedPreferencesTools.getUrls(),lat,lng,geoCodekey),new TextCallback() {
                    @Override
                        public void onResult(String result) {
                        ZL.error("GoogleMapsActivity",result);
                        AddressData ad= JsonUtils.fromJson2(result,AddressData.class );
                        String address="";

                        // Only the first result's formatted_address is used. A status other than
                        // "OK", or an empty result list, leaves the address empty.
                        if(ad.getStatus().equals("OK")){
                            List<AddressData.ResultsBean> lst=ad.getResults();
                            if(lst.size()> 0){
                                AddressData.ResultsBean data=lst.get(0);
                                if(data != null)
                                    address=data.getFormatted_address();
                            }
                        }
                        // With role 11 the location is uploaded even when the address is empty.
                        // With role 12 the address replaces the current selected marker's snippet,
                        // and the info window is reopened so it redraws.
                        if(roleType == 11){
                            uploadLocation(llatitude,llongitude,laltitude,address);
                        }
                        else if (roleType == 12) {
                            selectedMarker.setSnippet(address);
                            selectedMarker.showInfoWindow();
                        }

                    }
            @Override
            public void onError(Exception e) {
                // On a network error, role 11 still uploads with an empty address. Role 12 does
                // nothing, so the snippet stays empty and the next selection of that marker
                // geocodes again.
                if (roleType == 11) {
                    uploadLocation(llatitude,llongitude,laltitude,"");
                }
            }
        });
        return "";
    }

    /**
     * Rebuilds displayedStations from scratch. With no login user all lists stay empty, and the
     * map shows no markers.
     */
    private void loadStations() {
        displayedStations.clear();
        markers.clear();
        positions.clear();
        stationList.clear();
        if(loginUser!=null){
            // Staff whose type is 1 or more, with the toggle on, see every station in the
            // database. Everyone else sees only stations linked to their work sheets or lock
            // authorisations.
            if(loginUser.getType()>=1&&showAllStations){
                loginUser.getCompanyNo();
                List<Station> stations=dataManager.getStations();
                if(stations!=null){
                    for(Station station:stations){
                        addStation(station);
                    }
                }
            }else {
                // Each work sheet fetched with argument "1" contributes the station named by its
                // station number, when that station exists locally.
                List<WorkSheel> workSheels=dataManager.getWorkSheelsByAuthResult("1");
                for (WorkSheel workSheel:workSheels){
                    String stationNo=workSheel.getStationNo();
                    if(stationNo!=null){
                        Station station=dataManager.getStationByNo(stationNo);
                        if(station!=null){
                            addStation(station);
                        }
                    }
                }

                // Each lock authorisation maps lock number to device to station. These stations
                // are added after the work sheet ones, so the list order is work sheet stations
                // first.
                List<LockAuth> lockAuths=dataManager.getLockAuths();
                for (LockAuth lockAuth:lockAuths){
                    String lockNo=lockAuth.getLockNo();
                    if(lockNo!=null){
                        Device device=dataManager.getDevice(lockNo);
                        if(device!=null){
                            String stationNo=device.getStationNo();
                            if(stationNo!=null){
                                Station station=dataManager.getStationByNo(stationNo);
                                if(station!=null){
                                    addStation(station);
                                }
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Acts only when the GPS provider is off. Request code 901 brings the user back to
     * onActivityResult, which toasts whether GPS is now on.
     */
    private void checkGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.gps_fail);
            builder.setPositiveButton( getString(R.string.ok2), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 901);
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MessageUtils.showContextToastResource(GoogleMapsActivity.this, R.string.key_gps_fail);
                }
            });
            builder.show();
        }
    }

    /**
     * Linear search by station name, so loading n stations costs on the order of n squared
     * comparisons. An entry on either side with no Station never counts as a match.
     */
    private boolean containsStation(List<Station2> lst,Station2 station2){
        boolean rt=false;
        for (Station2 station22:lst){
            if(station22.getStation()!=null&&station2.getStation()!=null){
                if(station22.getStation().getStationName().equals(station2.getStation().getStationName())){
                    rt=true;
                    break;
                }
            }
        }
        return rt;
    }

    /**
     * Inflates a fresh view on every call. getInfoWindow returns null, so the map keeps its
     * default window frame and puts this view inside it.
     */
    @Override
    public View getInfoContents(Marker marker) {
        // 使用自定义布局
        View v = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        fillInfoWindow(marker, v);
        return v;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Title and snippet are both drawn in dark grey, at sizes 14 and 9. A null title or snippet
     * becomes empty text, so a view reused from an earlier marker shows no stale text.
     */
    public void fillInfoWindow(Marker marker, View view) {
        ImageView badge = ((ImageView) view.findViewById(R.id.badge));
        badge.setImageResource(R.drawable.station_png);

        String title = marker.getTitle();
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
        int textColor;
        // Context.getColor(int) exists only from API 23. Older devices go through
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= 23) {
            textColor = getColor(R.color.dark_grey);
        } else {
            textColor = getResources().getColor(R.color.dark_grey);
        }

        if (title != null) {
            SpannableString titleText = new SpannableString(title);
            titleText.setSpan(new ForegroundColorSpan(textColor), 0, titleText.length(), 0);
            titleUi.setTextSize(14);
            titleUi.setText(titleText);
        } else {
            titleUi.setText("");
        }
        String snippet = marker.getSnippet();
        TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
        if (snippet != null) {
            SpannableString snippetText = new SpannableString(snippet);
            snippetText.setSpan(new ForegroundColorSpan(textColor), 0, snippetText.length(), 0);
            snippetUi.setTextSize(9);
            snippetUi.setText(snippetText);
        } else {
            snippetUi.setText("");
        }
    }

    /**
     * Code 901 comes from the settings screen opened by checkGpsEnabled. Code 8999 comes from the
     * navigation app opened by onInfoWindowClick, and returning from it clears the base activity's
     * zimaBaseShowPwd flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 901:
                boolean isGpsEnableAfterSetting = AppUtils.isLocationEnabled(GoogleMapsActivity.this);
                MessageUtils.showContextToastResource(GoogleMapsActivity.this, isGpsEnableAfterSetting ? R.string.key_gps_ok : R.string.key_gps_fail);
                break;
             case 8999:
                 ZimaBaseActivity.zimaBaseShowPwd = false;
                break;
            default:
        }
    }

    /**
     * Stations are loaded and the list is bound before the map is ready. The list therefore
     * appears first, and the markers follow once onMapReady runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_maps);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        //请求更新 Google 地图
        mapFragment.getMapAsync(this);
        listView=(ListView) findViewById(R.id.listView);
        dataManager = LocalDatabase.getInstance(this);
        loginUser=dataManager.getLoginUser();
        loadStations();
        stationAdapter = new ClickableDataAdapter<>(displayedStations, listView, this);
        listView.setAdapter(stationAdapter);
        listView.setOnItemClickListener(this);

        String menuTitle = getString(R.string.title_map);
        MessageUtils.setupToolbar(this, menuTitle, -1, true);//设置Toolbar标题
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 使用选项菜单资源文件map.xml设置Toolbar选项菜单
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    public void onGlobalLayout() {
    }

    /**
     * Opens directions to the marker in the Google Maps app, with a parameter like
     * "daddr=31.2,121.5". Because the intent is limited to that package, nothing happens when the
     * app is missing and resolveActivity returns null.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
         String params = "daddr=" + marker.getPosition().latitude
                + "," + marker.getPosition().longitude;
        Uri uri = Uri.parse("http://maps.google.com/maps?mrt=loc&"+params);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.setPackage("com.google.android.apps.maps");
        if (it.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(it,8999);
        }
    }


    /**
     * The row position indexes displayedStations directly, since the adapter shows that same list.
     * A marker matches when its title equals the station name.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Station station=displayedStations.get(position).getStation();
        if(station!=null) {
            MessageUtils.showToastText(0, "" + station.getStationName()); //toast显示当前列表项的站点名称
            boolean isDiff=true;
            for (Marker marker:markers) {
                selectedStation = displayedStations.get(position);
                if(marker.getTitle().equals(station.getStationName())){
                    bounceMarker(marker);
                    marker.showInfoWindow();
                    // Centers on the marker without changing the zoom level.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    selectedMarker = marker;
                    String snippet = marker.getSnippet();//marker标记的地址
                    // Geocodes with the station's own coordinates and altitude. The answer lands
                    // in selectedMarker, which was set just above.
                    if(snippet == null || snippet.isEmpty()){
                        reverseGeocode(station.getLat(),station.getLng(),station.getAlt(),12);
                    }
                    // Unchecks every row before checking the chosen one, so at most one row is
                    // checked.
                    for (Station2 station2:displayedStations){
                        station2.setChecked(false);
                    }
                    selectedStation.setChecked(true);
                    stationAdapter.notifyDataSetChanged();
                    isDiff=false;
                }
            }
            // No marker matched. This happens when addMarkers skipped the station for having a
            // zero coordinate.
            if(isDiff){
                MessageUtils.showToastText(0,station.getStationName()+getString(R.string.google_maps_nodata));
            }
        }
    }

    /**
     * The listeners are registered before the markers are added. enableMyLocation may only start a
     * permission request here and turn on the location layer later.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap=googleMap;
        googleMap.setOnMyLocationButtonClickListener(this);
        enableMyLocation();
        setMapListeners();
        addMarkers();
    }

    /**
     * The altitude is passed as 0.0 because a marker has no altitude. Returning false lets the map
     * do its default click handling as well, which centers the camera and opens the info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (googleMap != null) {
            bounceMarker(marker);
            selectedMarker = marker;
            String snippet = marker.getSnippet();
            if(snippet == null || snippet.isEmpty()){
                reverseGeocode(marker.getPosition().latitude,marker.getPosition().longitude,0.0,12);
            }
        }
        if(displayedStations!=null){
            displayedStations.size();
            // Finds the list row whose station name equals the marker title, checks only that row
            // and scrolls the list to it.
            for(int i=0;i<displayedStations.size();i++){
                Station2 station2=displayedStations.get(i);
                if(station2.getStation()!=null&&station2.getStation().getStationName().equals(marker.getTitle())){
                    for (Station2 station22:displayedStations){
                        station22.setChecked(false);
                    }
                    station2.setChecked(true);
                    listView.setSelection(i);
                    stationAdapter.notifyDataSetInvalidated();
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onMyLocationChange(android.location.Location location) {

    }

    /**
     * action_map flips the toggle, and the item title then names the opposite choice. The station
     * list, adapter and markers are rebuilt in that order. action_map_up geocodes the current fix
     * and then uploads it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                if(showAllStations){
                    item.setTitle(R.string.google_maps_sell_all);
                    showAllStations=false;
                }else {
                    item.setTitle(R.string.google_maps_sell_no);
                    showAllStations=true;
                }
                loadStations();
                stationAdapter.notifyDataSetChanged();
                if (googleMap != null) {
                    googleMap.clear();
                    addMarkers();
                }
                break;
            case R.id.action_map_up:
                // getMyLocation gives null while the my-location layer is off, for example when
                // the permission was refused, or while there is no fix yet.
                android.location.Location location = googleMap != null ? googleMap.getMyLocation() : null;
                AppUtils.showLoading(this, R.string.loading);
                if(location!=null){
                    reverseGeocode(location.getLatitude(),location.getLongitude(),location.getAltitude(),11);
                }else {
                    MessageUtils.showContextToastResource(GoogleMapsActivity.this, R.string.google_maps_fails);
                    AppUtils.dismissLoading();
                    if(!AppUtils.isLocationEnabled(this)){
                        checkGpsEnabled();
                    }

                }

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Ignores any request other than code 1. On a grant, enableMyLocation runs again and now
     * switches the location layer on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }

        if (PermissionHelper.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableMyLocation();
        } else {
            locationPermissionDenied = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (locationPermissionDenied) {
            showPermissionDialog();
            locationPermissionDenied = false;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Animates the marker dropping onto its point over 1500 ms, redrawn every 16 ms on the main
     * handler. The vertical anchor is 1 + 2t, where t = max(1 - bounce(elapsed/1500), 0). At
     * elapsed 0, t is 1 and the anchor is 3, which lifts the icon two heights above the point.
     * Once elapsed reaches 1500 the bounce value reaches 1, t becomes 0, the anchor is 1 again and
     * the runnable stops posting itself.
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
                float t = Math.max(
                        1 - interpolator.getInterpolation((float) elapsed / duration), 0);
                marker.setAnchor(0.5f, 1.0f + 2 * t);

                if (t > 0.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });

    }



    /**
     * newLatLngBounds with padding needs the map view to have a size, so the camera move waits for
     * a layout pass. The listener removes itself on its first call, and moves the camera only
     * when there are positions. The 150 is padding in pixels around the bounds.
     */
    private void moveCameraToStations() {
        final View mapView = getSupportFragmentManager().findFragmentById(R.id.map)
                .getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                            boolean hasStations = false;
                            for (LatLng position : positions) {

                                boundsBuilder.include(position);
                                hasStations = true;
                            }
                            // Before API 16 the removal method had the older, deprecated name.
                            if (Build.VERSION.SDK_INT < 16) {
                                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(
                                        this);
                            } else {
                                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            if (!hasStations) {
                                return;
                            }
                            LatLngBounds bounds = boundsBuilder.build();
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                        }
                    });
        }
    }

    private void setMapListeners() {
        googleMap.setOnMyLocationChangeListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setInfoWindowAdapter(this);

    }

    /**
     * Displays a dialog with error message explaining that the location
     * permission is missing.
     */
    private void showPermissionDialog() {
        PermissionHelper.GpsDialogFragment
                .newInstance(true)
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Reads the login user again and needs a valid session. It builds query 26146 with queryType 1
     * and a Location object, and hands it to procJson. procMsg handles the reply under the same
     * code. Without a login user or session it only shows a toast.
     */
    private void uploadLocation(double lat,double lng,double alt,String address){
        HashMap<String, String> lockAuthMap = new HashMap<>();
        try {
            StringUtils2.formatDateTime(new Date(StringUtils2.getAdjustedTimeMillis()));//格式化时间
        } catch (Exception e) {
            e.printStackTrace();
        }
        LoginUser loginUser = dataManager.getLoginUser();//获取操作员数据
        if(loginUser!=null&&!AppUtils.isSessionInvalid(dataManager)){
            JsonQueryInfo loadingJsonQueryInfo = NetworkUtil.buildQuery(26146, lockAuthMap, "");
            Location location=new Location();
            location.setOperatorNo(loginUser.getOperatorNo());
            location.setLat(lat);
            location.setLng(lng);
            location.setAlt(alt);
            location.setAddress(address);
            loadingJsonQueryInfo.queryType = 1;
            loadingJsonQueryInfo.obj = location;
            procJson(loadingJsonQueryInfo);
        }else{
            AppUtils.dismissLoading();
            MessageUtils.showToastText(0,getString(R.string.map_not_logined));
        }

    }

    /**
     * Both result codes hide the loading indicator and toast the server's detail text. When
     * msg.obj is null the method returns false without passing the message to super.
     */
    @Override
    public boolean procMsg(Message msg) {
        if (msg.what == 26129) {
            AppUtils.dismissLoading();
            RetInfo retInfo = (RetInfo) msg.obj;
            if(retInfo == null){
                return  false;
            }
            MessageUtils.showToastText(0,retInfo.detail);
        }
        if (msg.what == 26146) {
            AppUtils.dismissLoading();
            RetInfo retInfo = (RetInfo) msg.obj;
            if(retInfo == null){
                return  false;
            }
            MessageUtils.showToastText(0,retInfo.detail);
        }
        return super.procMsg(msg);
    }
}
