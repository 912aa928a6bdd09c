// Stand-in for the device's location: Robolectric's ShadowLocationManager with the GPS and network
// providers enabled, and fixes at given coordinates handed to the listeners of every enabled
// provider.
package net.evravan.live_reporter_plus.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

public final class LocationStandIn {
    private LocationStandIn() {
    }

    /** The context is the one the app asks for its LocationManager (the activity). */
    public static void install(Context context) {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** One fix at the coordinates; on the main thread. */
    public static void simulate(Context context, double latitude, double longitude) {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }
}
