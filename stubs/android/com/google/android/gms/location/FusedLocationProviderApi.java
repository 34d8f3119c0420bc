// Stand-in for Google Play services' FusedLocationProviderApi: hands on to Android's
// LocationManager (GPS updates, last GPS/network fix).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // Registers on GPS_PROVIDER with the request's interval; fixes arrive on the main looper.
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        listeners.put(listener, forward);
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f,
                forward, Looper.getMainLooper());
    }

    // The newer of the last GPS and network fixes (GPS on a tie), or null.
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location gps = lastKnown(lm, LocationManager.GPS_PROVIDER);
        Location network = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
        if (gps == null) {
            return network;
        }
        if (network == null || gps.getTime() >= network.getTime()) {
            return gps;
        }
        return network;
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        }
    }
}
