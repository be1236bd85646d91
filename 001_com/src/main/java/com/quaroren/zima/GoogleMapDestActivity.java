package com.quaroren.zima;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quaroren.zima.maps.googlemaps.permission.PermissionHelper;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;


/**
 * Picks a work sheet's destination on the map for AddTaskDetailActivity (request 999): a tap puts
 * the destination marker there and looks its address up with the platform Geocoder; the OK button
 * returns the extras "lat", "lng" and "addr" with RESULT_OK. Leaving without a point returns no
 * data, which the caller ignores.
 */
public class GoogleMapDestActivity extends ZimaBaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, View.OnClickListener {
    private GoogleMap map;
    private Marker marker;
    private LatLng destination;
    private String address = "";
    private TextView addressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_map_dest);
        MessageUtils.setupToolbar(this, getString(R.string.google_map_dest_title), -1, true);
        addressView = findViewById(R.id.dest_address);
        findViewById(R.id.dest_ok).setOnClickListener(this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMapClickListener(this);
        enableMyLocation();
    }

    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, 1, Manifest.permission.ACCESS_FINE_LOCATION, false);
        } else if (map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && PermissionHelper.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableMyLocation();
        }
    }

    @Override
    public void onMapClick(final LatLng latLng) {
        destination = latLng;
        address = "";
        addressView.setText(latLng.latitude + ", " + latLng.longitude);
        if (marker != null) {
            marker.remove();
        }
        marker = map.addMarker(new MarkerOptions().position(latLng));
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String found = com.quaroren.zima.location.LocationManager2.lookupAddress(GoogleMapDestActivity.this, latLng.latitude, latLng.longitude, ", ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (latLng.equals(destination) && found != null) {
                            address = found;
                            addressView.setText(found);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dest_ok && destination != null) {
            Intent data = new Intent();
            data.putExtra("lat", destination.latitude);
            data.putExtra("lng", destination.longitude);
            data.putExtra("addr", address);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
