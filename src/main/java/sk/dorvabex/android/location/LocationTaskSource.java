/*
 * Builds a Task whose worker reads the last known location through LocationManagerWrapper. The
 * worker turns it into LocationGetter.Coordinates, or null when there is none, and the Task hands
 * that value to the given TaskListener.
 */
package sk.dorvabex.android.location;

import android.app.Activity;
import android.location.Location;

import sk.dorvabex.android.Task;
import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.TaskWorker;
import sk.jaltara.kims.common.LocationManagerWrapper;

public class LocationTaskSource {
    public static Task<Activity, LocationGetter.Coordinates> getLocationTask(Activity activity, TaskListener<LocationGetter.Coordinates> listener) {
        // Each call pairs the activity and listener with a new worker instance.
        return new Task<>(activity, new GetLocationTaskWorker(), listener);
    }

    /**
     * Returns coordinates of the last known location, or null if there is none.
     */
    public static class GetLocationTaskWorker extends TaskWorker<Activity, LocationGetter.Coordinates> {

        @Override
        public LocationGetter.Coordinates doWork(Activity activity) {
            LocationManagerWrapper lmw = LocationManagerWrapper.getInstance(activity);
            Location location = lmw.getLastKnownLocation();

            if (location != null) {
                // Only latitude and longitude are copied; any other data in the Location is
                // dropped.
                return new LocationGetter.Coordinates(location.getLatitude(), location.getLongitude());
            } else {
                return null;
            }
        }
    }
}
