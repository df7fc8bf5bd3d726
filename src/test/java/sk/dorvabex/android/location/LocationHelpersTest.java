/*
 * Drives LocationTaskSource, LocationGetter and LocationService with fixes injected through
 * Robolectric's shadow LocationManager. Each fix goes through send, which simulates the location
 * and then idles the main looper, so listener callbacks run before the assertions that follow. The
 * tests check that only the newest fix is kept, that listeners get nothing after stop, and that
 * the task reports the fix the LocationManagerWrapper last received.
 */
package sk.dorvabex.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import sk.jaltara.kims.Captured;
import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.common.LocationManagerWrapper;

/** Location helpers fed by the device's location manager. */
@RunWith(RobolectricTestRunner.class)
public class LocationHelpersTest {
    /**
     * JUnit makes a new instance for each test, so this count starts at zero in every test and
     * gives each fix a later elapsed-realtime stamp than the one before.
     */
    private long fixes;

    private Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(++fixes * 10_000_000_000L); // 10 s apart, past any minimum interval
        return location;
    }

    /**
     * prepare enables both providers and grants the location permissions before the activity is
     * built.
     */
    private Activity prepare() {
        TestDevice.prepare();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void send(Activity activity, Location location) {
        // The shadow hands the location to listeners registered for its provider; idling the main
        // looper then runs callbacks posted there.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationTaskGivesTheWrappersLastFix() {
        Activity activity = prepare();
        // The wrapper is created before the fix is sent, so it is already listening when the fix
        // arrives and stores it for the task to read.
        LocationManagerWrapper.getInstance(activity);
        send(activity, fix(LocationManager.GPS_PROVIDER, 48.7, 19.1));

        Captured<LocationGetter.Coordinates> captured = new Captured<>();
        // execute runs the task, and await idles the main looper until the listener is called.
        LocationTaskSource.getLocationTask(activity, captured).execute(activity);
        LocationGetter.Coordinates coordinates = captured.await();
        assertEquals(48.7, coordinates.getLatitude(), 0);
        assertEquals(19.1, coordinates.getLongitude(), 0);
    }

    @Test
    public void locationGetterKeepsTheNewestFixUntilStopped() {
        Activity activity = prepare();
        LocationGetter getter = new LocationGetter(activity);
        // Before any fix arrives the getter has nothing to report, so it returns null.
        assertNull(getter.getLatestCoordinates());

        send(activity, fix(LocationManager.GPS_PROVIDER, 48.7, 19.1));
        assertEquals(48.7, getter.getLatestCoordinates().getLatitude(), 0);
        // A network fix replaces the earlier gps one, so the newest fix wins whichever provider
        // sent it.
        send(activity, fix(LocationManager.NETWORK_PROVIDER, 48.8, 19.2));
        assertEquals(19.2, getter.getLatestCoordinates().getLongitude(), 0);

        // After stop the 49.0 fix is not taken, and 48.8 from the last fix before stop stays.
        getter.stop();
        send(activity, fix(LocationManager.GPS_PROVIDER, 49.0, 20.0));
        assertEquals(48.8, getter.getLatestCoordinates().getLatitude(), 0);
    }

    @Test
    public void locationServiceReportsFixesFromBothProvidersUntilStopped() {
        Activity activity = prepare();
        ShadowLocationManager manager = shadowOf(activity.getSystemService(LocationManager.class));
        // The gps last-known location is seeded before start, so getLastKnownLocation has a value
        // before any fix is sent.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.1, 17.1));
        List<String> reports = new ArrayList<>();
        LocationService service = new LocationService(activity);
        service.setListener(new LocationService.Listener() {
            @Override
            public void onLocationChanged(String provider, Location location) {
                reports.add(provider + " " + location.getLatitude());
            }

            @Override
            public void onProviderConfigured(String provider, boolean enabled) { }
        });

        // start(true) returns true here, with both providers enabled by prepare.
        assertTrue(service.start(true));
        assertEquals(48.1, service.getLastKnownLocation().getLatitude(), 0);
        send(activity, fix(LocationManager.NETWORK_PROVIDER, 48.2, 17.2));
        send(activity, fix(LocationManager.GPS_PROVIDER, 48.3, 17.3));
        assertEquals(48.3, service.getLastKnownLocation().getLatitude(), 0);

        service.stop();
        send(activity, fix(LocationManager.GPS_PROVIDER, 48.4, 17.4));
        // Only the two fixes sent between start and stop reach the listener, in order; neither the
        // seeded last-known location nor the fix after stop is reported.
        assertEquals(List.of("network 48.2", "gps 48.3"), reports);
    }
}
