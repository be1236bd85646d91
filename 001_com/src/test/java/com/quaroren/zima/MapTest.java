package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.maps.googlemaps.GoogleMapsActivity;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The map screens. Play services can't draw a map here, so the screens get a map whose renderer only records
 * the calls (the map is not rebuilt): the stations map puts a marker on each station with a position; the
 * destination picker returns the tapped point.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private final List<Object[]> calls = new ArrayList<>();
    /** Where the map's my-location layer has the phone (getMyLocation): nowhere until set. */
    android.location.Location myLocation;

    /** A renderer interface that records each call and answers with defaults (interfaces get recorders too). */
    private Object recorder(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(new Object[] {method.getName(), args});
            if (method.getName().equals("getMyLocation")) {
                return myLocation;
            }
            Class<?> answer = method.getReturnType();
            if (answer.isInterface()) {
                return recorder(answer);
            }
            return answer.isPrimitive() && answer != void.class ? Array.get(Array.newInstance(answer, 1), 0) : null;
        });
    }

    GoogleMap recordingMap() {
        CameraUpdateFactory.zza((com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate)
                recorder(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza((com.google.android.gms.internal.maps.zzi)
                recorder(com.google.android.gms.internal.maps.zzi.class));
        return new GoogleMap((com.google.android.gms.maps.internal.IGoogleMapDelegate)
                recorder(com.google.android.gms.maps.internal.IGoogleMapDelegate.class));
    }

    private static Station station(String no, double lat, double lng) {
        Station station = new Station();
        station.setStationNo(no);
        station.setStationName("Depot " + no);
        station.setLat(lat);
        station.setLng(lng);
        return station;
    }

    @Test
    public void eachStationWithAPositionGetsItsMarker() {
        LocalDatabase db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
        LoginUser user = new LoginUser();
        user.setOperatorNo("op1");
        db.saveLoginUser(user);
        RetData data = new RetData();
        data.stations = new ArrayList<>();
        data.stations.add(station("st1", 48.2, 16.3));
        data.stations.add(station("st2", 47.1, 15.4));
        data.stations.add(station("st3", 0, 0)); // no position yet
        data.workSheels = new ArrayList<>();
        for (String no : new String[] {"st1", "st2", "st3"}) {
            WorkSheel sheet = new WorkSheel();
            sheet.setUid("w-" + no);
            sheet.setStationNo(no);
            sheet.setAuthResult((short) 1);
            sheet.setApplyTime(new Timestamp(System.currentTimeMillis()));
            data.workSheels.add(sheet);
        }
        AppUtils.saveRetData(data, db, null);

        GoogleMapsActivity map = Robolectric.buildActivity(GoogleMapsActivity.class).setup().get();
        map.onMapReady(recordingMap());
        List<LatLng> marked = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals("addMarker")) {
                marked.add(((MarkerOptions) ((Object[]) call[1])[0]).getPosition());
            }
        }
        assertEquals(2, marked.size());
        assertEquals(new LatLng(48.2, 16.3), marked.get(0));
        assertEquals(new LatLng(47.1, 15.4), marked.get(1));
    }

    @Test
    public void theDestinationPickerReturnsTheTappedPoint() {
        GoogleMapDestActivity picker = Robolectric.buildActivity(GoogleMapDestActivity.class).setup().get();
        picker.onMapReady(recordingMap());
        picker.onMapClick(new LatLng(48.25, 16.5));
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.dest_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(48.25, result.getDoubleExtra("lat", 0), 0);
        assertEquals(16.5, result.getDoubleExtra("lng", 0), 0);
    }
}
