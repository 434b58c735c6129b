// Stand-in for the Tencent location SDK's TencentLocationManager: hands on to Android's
// LocationManager (GPS and network providers), delivering on the main looper. On a request the
// newest last known fix is delivered at once, or an error (404, location null) when there is none
// or location is off; later fixes follow as the providers report them.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static TencentLocationManager instance;
    private final Context app;
    private final LocationManager locationManager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<>();

    private TencentLocationManager(Context context) {
        app = context.getApplicationContext();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        // one per application (a run under Robolectric starts a new one for each test)
        if (instance == null || instance.app != context.getApplicationContext()) instance = new TencentLocationManager(context);
        return instance;
    }

    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        removeUpdates(listener);
        LocationListener forward = location -> listener.onLocationChanged(new TencentLocation(location), 0, "OK");
        Location last = null;
        boolean started = false;
        for (String provider : PROVIDERS) {
            if (!locationManager.isProviderEnabled(provider)) continue;
            locationManager.requestLocationUpdates(provider, request.intervalMillis, 0, forward, Looper.getMainLooper());
            started = true;
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
        }
        listeners.put(listener, forward);
        Location fix = last;
        String reason = started ? "no location fix yet" : "no location provider enabled";
        main.post(() -> {
            if (listeners.get(listener) != forward) return;
            if (fix != null) listener.onLocationChanged(new TencentLocation(fix), 0, "OK");
            else listener.onLocationChanged(null, 404, reason);
        });
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) locationManager.removeUpdates(forward);
    }
}
