package com.quaroren.zima.location;

import android.location.Location;

/**
 * One location fix handed to a {@link LocationCallback}.
 */
public class LocationInfo {
    private final Location location;
    private final String address;

    LocationInfo(Location location, String address) {
        this.location = location;
        this.address = address;
    }

    public double getLat() {
        return location.getLatitude();
    }

    public double getLng() {
        return location.getLongitude();
    }

    public double getAlt() {
        return location.getAltitude();
    }

    /** The address found by the Geocoder, or null when none was found. */
    public String getAddress() {
        return address;
    }
}
