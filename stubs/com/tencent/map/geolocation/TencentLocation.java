// Stand-in for the Tencent location SDK's TencentLocation: a position fix taken from Android's
// location. City and city code would come from the SDK's reverse geocoding, which the stand-in
// has not: they are null.
package com.tencent.map.geolocation;

import android.location.Location;

public class TencentLocation {
    private final Location location;

    TencentLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public String getCity() {
        return null;
    }

    public String getCityCode() {
        return null;
    }
}
