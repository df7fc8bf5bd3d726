/*
 * Forwards GPS fixes, and network fixes when asked, to one Listener, tagged with their provider,
 * and caches the latest fix. A caller sets the listener, plus minTime and minDistance if needed,
 * before start(). start() refuses to run without a listener or a second time, registers new
 * listener objects per provider, and seeds the cache from the system's last known fix. Each inner
 * listener notifies the Listener and then updates the cache through the synchronized setter.
 * stop() clears the started flag and unregisters whichever listeners were created.
 */
package sk.dorvabex.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Service used for getting location from GPS and network providers.
 */
public class LocationService {
    private Context context;
    private LocationManager locationManager;
    private GpsLocationListener gpsLocationListener;
    private NetworkLocationListener networkLocationListener;
    private int minTime;
    private float minDistance;
    /**
     * volatile, so a change made by stop() on one thread is seen by start() on another.
     */
    private volatile boolean started = false;
    private Listener listener;
    /**
     * Written by start() and by both inner listeners; read through the synchronized getter.
     */
    private Location lastKnownLocation;

    public static final float DEFAULT_MIN_DISTANCE = 0f;
    /**
     * Default gap between updates passed to requestLocationUpdates; the default distance of 0
     * means movement never holds an update back.
     */
    public static final int DEFAULT_MIN_TIME = 2500; // in milliseconds

    public LocationService(Context context) {
        this.context = context;
        this.minTime = DEFAULT_MIN_TIME;
        this.minDistance = DEFAULT_MIN_DISTANCE;
    }

    public Listener getListener() {
        return listener;
    }

    public float getMinDistance() {
        return minDistance;
    }

    public int getMinTime() {
        return minTime;
    }

    private synchronized void setLastLocation(Location location) {
        lastKnownLocation = location;
    }

    /**
     * This is not real time location, but the last one received.
     */
    public synchronized Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * May be used to resend the last location to the listener.
     */
    public void postLastKnownLocationToListener() {
        // The provider is taken from the stored Location, whereas the live callbacks pass a fixed
        // provider constant.
        if (listener != null
                && lastKnownLocation != null) {
            listener.onLocationChanged(lastKnownLocation.getProvider(), lastKnownLocation);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * minTime and minDistance are read only when start() registers listeners, so changes take
     * effect at the next start.
     */
    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    public boolean start(boolean useNetwork) {
        if (listener == null) {
            Log.e("VVA", "Listener is not set");
            return false;
        }
        if (started) {
            Log.w("VVA", "Already started");
            return false;
        }
        // create location manager
        locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled
                && !networkEnabled) {
            // no enabled location providers
            Log.e("VVA", "No location provider is available");
            return false;
        }

        // set location listener
        if (gpsEnabled) {
            // gps
            if (gpsLocationListener != null) {
                // A listener kept from an earlier start is unregistered before being replaced, so
                // the manager does not end up holding two GPS listeners from this service.
                locationManager.removeUpdates(gpsLocationListener); // remove old location listener if it exists
            }
            gpsLocationListener = new GpsLocationListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsLocationListener);
        }
        // Network updates need both an enabled provider and useNetwork; with useNetwork false only
        // GPS is registered.
        if (networkEnabled && useNetwork) {
            // network
            if (networkLocationListener != null) {
                locationManager.removeUpdates(networkLocationListener); // remove old location listener if it exists
            }
            networkLocationListener = new NetworkLocationListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkLocationListener);
        }

        // try to get last known location
        setLastLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        if (getLastKnownLocation() == null) {
            setLastLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }

        // Set only after registration succeeds, so every early return leaves the service stopped.
        started = true;
        return true;
    }

    public void stop() {
        // The listener fields are not cleared, which lets the next start() unregister them before
        // creating new ones.
        started = false;

        if (gpsLocationListener != null) {
            locationManager.removeUpdates(gpsLocationListener);
        }
        if (networkLocationListener != null) {
            locationManager.removeUpdates(networkLocationListener);
        }
    }

    public interface Listener {
        void onLocationChanged(String provider, Location location);
        void onProviderConfigured(String provider, boolean enabled);
    }

    public class GpsLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            if (listener != null) {
                listener.onLocationChanged(LocationManager.GPS_PROVIDER, loc);
            }
            // The Listener runs before the cache is updated, so getLastKnownLocation() called
            // inside that callback still returns the previous fix.
            setLastLocation(loc);
        }

        @Override
        public void onProviderDisabled(String s) {
            if (listener != null) {
                listener.onProviderConfigured(s, false);
            }
        }

        @Override
        public void onProviderEnabled(String s) {
            if (listener != null) {
                listener.onProviderConfigured(s, true);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
    }

    public class NetworkLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            if (listener != null) {
                listener.onLocationChanged(LocationManager.NETWORK_PROVIDER, loc);
            }
            // Same order as the GPS listener: notify first, then cache.
            setLastLocation(loc);
        }

        @Override
        public void onProviderDisabled(String s) {
            if (listener != null) {
                listener.onProviderConfigured(s, false);
            }
        }

        @Override
        public void onProviderEnabled(String s) {
            if (listener != null) {
                listener.onProviderConfigured(s, true);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
    }
}
