/*
 * Keeps the device's most recent location fix, reported as a latitude and longitude pair. The
 * constructor starts a LocationResolver whose callback stores each incoming fix.
 * getLatestCoordinates() reads that fix until stop() ends the updates.
 */
package sk.dorvabex.android.location;

import android.content.Context;
import android.location.Location;

public class LocationGetter {
    private final Context context;
    private final LocationResolver locationResolver;

    public LocationGetter(Context context) {
        this.context = context;
        this.locationResolver = new LocationResolver();
        // Updates begin as soon as the object exists. locationResult is already set here because
        // field initializers run before the constructor body.
        locationResolver.startUpdates(context, locationResult);
    }

    /**
     * Null until the first fix arrives, then replaced by every fix from either provider.
     */
    private Location lastKnownBestLocation = null;

    /**
     * Returns coordinates of the last location received, or null if none was received yet.
     */
    public Coordinates getLatestCoordinates() {
        synchronized (this) {
            if (lastKnownBestLocation == null) {
                return null;
            }
            // A new Coordinates is built from the stored Location on each call, so callers never
            // hold the Location itself.
            return new Coordinates(lastKnownBestLocation.getLatitude(), lastKnownBestLocation.getLongitude());
        }
    }

    public void stop() {
        locationResolver.stopUpdates();
    }

    private final LocationResolver.LocationResult locationResult = new LocationResolver.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            synchronized (LocationGetter.this) {
                lastKnownBestLocation = location;
            }
        }
    };

    public static class Coordinates {
        private final Double latitude;
        private final Double longitude;
        
        public Coordinates(Double latitude, Double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }
    }
}
