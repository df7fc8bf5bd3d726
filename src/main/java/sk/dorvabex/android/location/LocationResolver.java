/*
 * Listens to the GPS and network providers through two listeners that forward each non-null fix to
 * a single LocationResult callback. startUpdates records the callback, obtains the LocationManager
 * once and registers a listener for each enabled provider. stopUpdates unregisters both listeners
 * and clears isListening, so a later start registers them again. Both methods are synchronized on
 * the resolver, and isListening prevents a second registration while updates are active.
 */
package sk.dorvabex.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Utility that resolves current location of a device
 */
public class LocationResolver {
    private LocationManager locationManager;
    private Handler handler;
    private LocationResult locationResult;
    private boolean isListening = false; // is this object currently listening for location updates?
    
    // location listeners
    private final LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            if(location != null) {
                // locationResult is assigned in startUpdates before any listener is registered, so
                // it is set by the time a fix arrives.
                locationResult.gotLocation(location);
            }
        }
        public void onProviderDisabled(String provider) { }

        public void onProviderEnabled(String provider) { }

        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    private final LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            if(location != null) {
                locationResult.gotLocation(location);
            }
        }

        public void onProviderDisabled(String provider) { }

        public void onProviderEnabled(String provider) { }

        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    /**
     * This function starts continuous monitoring for location updates.
     * It wraps the startUpdates() function.
     * The timeout parameter is ignored.
     */
    public boolean getLocation(Context context, LocationResult result, int timeout) {
        return this.startUpdates(context, result);
    }

    /**
     * Starts listening for location updates from the GPS and network providers.
     */
    public synchronized boolean startUpdates(Context context, LocationResult result) {
        // A repeat call while listening returns true and keeps the earlier callback; the result
        // passed this time is not stored.
        if (isListening) { return true; }

        this.locationResult = result;
        // The manager is fetched once and reused by later starts and by stopUpdates.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // When neither provider is enabled, nothing is registered and isListening stays false,
            // so a later call tries again.
            if (!gpsEnabled && !networkEnabled) {
                return false;
            }

            if (gpsEnabled) {
                // Requests updates at most every 1000 ms with no minimum distance. Passing the
                // main looper delivers callbacks on the main thread, whichever thread called
                // startUpdates.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                        locationListenerGps, Looper.getMainLooper());
            }

            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
                        locationListenerNetwork, Looper.getMainLooper());
            }

            isListening = true;
            return true;

        } catch (SecurityException ex) {
            ex.printStackTrace();
            // You must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission.
            // Otherwise, a SecurityException is thrown.
            return false;
        }
    }

    public synchronized void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListenerGps);
            locationManager.removeUpdates(locationListenerNetwork);
        }
        // The flag is cleared even when no manager was ever obtained, so the next startUpdates
        // goes through full registration.
        isListening = false;
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
