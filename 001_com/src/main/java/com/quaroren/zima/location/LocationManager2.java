package com.quaroren.zima.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Location over the platform's LocationManager (GPS and network providers). Fixes are handed to the registered
 * callbacks as {@link LocationInfo}, with the address looked up by the platform's Geocoder.
 */
public class LocationManager2 {
    private final Context context;
    private final String key; // the SDK key the callers give; kept only
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService geocodeExecutor = Executors.newSingleThreadExecutor();
    private final List<LocationCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean singleShot = true;
    private boolean enabled = true;
    private int interval = 0; // ms between fixes; 0 = one fix per request
    private boolean running = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (singleShot || interval <= 0) {
                cancelLocation();
            }
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationManager2(Context context, String key) {
        this.context = context.getApplicationContext();
        this.key = key;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setSingleShot(boolean singleShot) {
        this.singleShot = singleShot;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setLocationEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void addLocationListener(LocationCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeLocationListener(LocationCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Starts locating. mode 0: the network provider (GPS when network is off); otherwise every enabled provider
     * (GPS and network) for the best accuracy.
     */
    public void requestLocation(int mode) {
        if (!enabled) {
            notifyError("location is disabled");
            return;
        }
        if (locationManager == null) {
            notifyError("no location service");
            return;
        }
        List<String> providers = new ArrayList<>();
        if (mode == 0) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
        } else {
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(p)) {
                    providers.add(p);
                }
            }
        }
        if (providers.isEmpty()) {
            notifyError("no location provider enabled");
            return;
        }
        try {
            cancelLocation();
            Location last = null;
            for (String p : providers) {
                Location l = locationManager.getLastKnownLocation(p);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
            }
            if (last != null && interval > 0 && System.currentTimeMillis() - last.getTime() < interval) {
                deliver(last);
                if (singleShot) {
                    return;
                }
            }
            long minTime = (singleShot || interval <= 0) ? 0L : interval;
            for (String p : providers) {
                locationManager.requestLocationUpdates(p, minTime, 0f, listener, Looper.getMainLooper());
            }
            running = true;
        } catch (SecurityException e) {
            notifyError("no location permission: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            notifyError(e.getMessage());
        }
    }

    public void cancelLocation() {
        if (running && locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        running = false;
    }

    private void deliver(final Location location) {
        if (!enabled) {
            return;
        }
        geocodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final LocationInfo info = new LocationInfo(location, lookupAddress(context, location.getLatitude(), location.getLongitude(), " "));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (LocationCallback c : callbacks) {
                            c.onLocation(info);
                        }
                    }
                });
            }
        });
    }

    /** The platform geocoder's first address for a point, its lines joined by separator; null when none. */
    public static String lookupAddress(Context context, double latitude, double longitude, String separator) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> list = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (list == null || list.isEmpty()) {
                return null;
            }
            Address a = list.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(a.getAddressLine(i));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void notifyError(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LocationCallback c : callbacks) {
                    c.onError(msg);
                }
            }
        });
    }
}
