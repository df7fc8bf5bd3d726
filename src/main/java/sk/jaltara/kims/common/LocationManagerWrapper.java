/*
 * Keeps one process-wide instance that starts continuous tracking when created and caches the
 * newest fix for quick reads. getLocationAsync serves that cache or falls back to the GPS
 * provider's stored fix. getPreciseLocation gathers accurate samples over up to 15 seconds and
 * reduces them to a median position. Precise sampling listens through its own LocationResolver, so
 * it neither waits on nor stops the tracking one.
 */
package sk.jaltara.kims.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import sk.dorvabex.android.location.LocationResolver;

import timber.log.Timber;

/**
 * Wrapper trieda pre správu GPS polohy.
 * Poskytuje jednoduché API pre získávanie polohy a kontrolu stavu GPS.
 */
public class LocationManagerWrapper {
    /**
     * Created lazily inside the class-locked getInstance and kept for the life of the process.
     */
    private static LocationManagerWrapper instance;
    private final Context context;
    private final LocationResolver locationResolver;
    /**
     * Written only by the tracking callback and null until its first non-null fix; stopping
     * tracking does not clear it.
     */
    private Location lastKnownLocation;

    /**
     * Privátny konštruktor pre singleton patern.
     */
    private LocationManagerWrapper(Context context) {
        // Keeping the application context means the static instance does not hold on to the
        // caller's Activity.
        this.context = context.getApplicationContext();
        this.locationResolver = new LocationResolver();
        // Tracking starts here only if fine-location permission is already granted; otherwise
        // startTracking must be called again once it is.
        startTracking(); // Automaticky spustí tracking pri vytvorení inštancie
    }
    /**
     * Sorts the caller's list in place, first by latitude, then by longitude, and takes the
     * element at index size/2 each time, so the two coordinates may come from different samples
     * and an even count takes the upper middle: latitudes 1, 3, 2, 4 sort to 1, 2, 3, 4 and index
     * 2 gives 3. Returns null for an empty list.
     */
    private Location calculateMedianLocation(List<Location> locations) {
        if (locations.isEmpty()) {
            return null;
        }

        // Vypočítame medián pre každú súradnicu
        Collections.sort(locations, (first, second) -> Double.compare(first.getLatitude(), second.getLatitude()));
        double medianLat = locations.get(locations.size() / 2).getLatitude();

        Collections.sort(locations, (first, second) -> Double.compare(first.getLongitude(), second.getLongitude()));
        double medianLon = locations.get(locations.size() / 2).getLongitude();

        // Nájdeme minimálnu presnosť z vzoriek
        float minAccuracy = locations.get(0).getAccuracy();
        for (Location loc : locations) {
            if (loc.getAccuracy() < minAccuracy) {
                minAccuracy = loc.getAccuracy();
            }
        }

        // Vytvoríme novú polohu so súradnicami medián a minimálnou presnosťou
        Location medianLocation = new Location("fused_refined");
        medianLocation.setLatitude(medianLat);
        medianLocation.setLongitude(medianLon);
        medianLocation.setAccuracy(minAccuracy);
        // Stamped with the current time rather than with any sample's time.
        medianLocation.setTime(System.currentTimeMillis());

        return medianLocation;
    }


    /**
     * Získanie inštancie singletona.
     *
     * @param context Android Context (automaticky sa použije application context)
     * @return inštancia LocationManagerWrapper
     */
    public static synchronized LocationManagerWrapper getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (instance == null) {
            instance = new LocationManagerWrapper(context);
        }
        return instance;
    }

    /**
     * Vráti poslednú známu polohu.
     *
     * @return Location objekt s poslednou známou polohou, alebo null ak nie je dostupná
     */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * Získa aktuálnu polohu asynchrónne.
     * Ak je známa posledná poloha z trackingu, vráti ju.
     * Inak vráti poslednú známu polohu z GPS poskytovateľa.
     *
     * @param callback Callback pre doručenie výsledku
     */
    public void getLocationAsync(Consumer<Location> callback) {
        // Ak máme poslednú známu polohu, vrátime ju ihneď
        if (lastKnownLocation != null) {
            // A cached fix is returned synchronously and regardless of its age.
            callback.accept(lastKnownLocation);
            return;
        }

        // Inak sa pokúsime získať aktuálnu polohu
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Null when the provider has no stored fix; a missing permission raises
            // SecurityException, which also ends in null.
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            callback.accept(location); // Môže vrátiť null
        } catch (SecurityException e) {
            callback.accept(null);
        }
    }

    public interface PreciseLocationCallback {
        void onLocationReady(Location location);
    }

    /**
     * Delivers a result once, either when requiredSamples accurate fixes are collected or when the
     * timeout fires. With requiredSamples of zero or less, the first location callback finishes
     * the request, and with no kept sample the median is null.
     */
    public void getPreciseLocation(int requiredSamples, final PreciseLocationCallback callback) {
        final List<Location> samples = new ArrayList<>();
        // Its own resolver: the tracking one is already listening and would keep its callback.
        final LocationResolver locationResolver = new LocationResolver();
        // The timeout runnable is posted here to run on the main thread 15 seconds after the call,
        // unless it is removed once enough samples arrive.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Timeout runnable - spustí sa ak sa nepodarí získať požadovaný počet vzoriek
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // On timeout, any partial samples still yield a median; with none, the cached
                // tracking fix is returned, which may itself be null.
                locationResolver.stopUpdates();
                if (!samples.isEmpty()) {
                    callback.onLocationReady(calculateMedianLocation(samples));
                } else {
                    // Ak sa nepodarilo získať žiadne vzorky, vrátime poslednú známu polohu
                    callback.onLocationReady(lastKnownLocation);
                }
            }
        };

        // Nastavíme timeout na 15 sekúnd
        handler.postDelayed(timeoutRunnable, 15000);

        locationResolver.startUpdates(context, new LocationResolver.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // Ak je presnosť menšia ako 30 metrov, uložíme vzorku
                if (location != null && location.getAccuracy() != 0 && location.getAccuracy() < 30) {
                    samples.add(new Location(location)); // uložíme kópiu objektu
                    Timber.d("Získaná vzorka %d/%d (presnosť: %f m)", samples.size(), requiredSamples, location.getAccuracy());
                }

                // Ak máme požadovaný počet vzoriek, ukončíme zber vzoriek
                if (samples.size() >= requiredSamples) {
                    // Zrušíme timeout
                    handler.removeCallbacks(timeoutRunnable);
                    // Zastavíme získavanie polohy
                    locationResolver.stopUpdates();
                    // Vrátime medián
                    callback.onLocationReady(calculateMedianLocation(samples));
                }
            }
        });
    }

    /**
     * Skontroluje či je zapnutá GPS alebo sieťová lokalizácia.
     *
     * @return true ak je GPS alebo sieťová lokalizácia zapnutá, false inak
     */
    public boolean isLocationEnabled() {
        // True when either provider is enabled, even if the app lacks permission to use it.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Skontroluje či je tracking momentálne aktívny.
     *
     * @return true ak tracking už prijal polohu, false inak
     */
    public boolean isTracking() {
        // Stays true after stopTracking, because the cached fix is never cleared.
        return lastKnownLocation != null;
    }

    /**
     * Spustí kontinuálne sledovanie polohy.
     * Ak je tracking už spustený, najprv ho zastaví a potom spustí nanovo.
     */
    public void startTracking() {
        // Najprv zastavíme prípadný existujúci tracking
        stopTracking();

        // Skontrolujeme či máme povolenia
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without permission, any previously cached fix stays in place.
            return; // Nemáme povolenia, nemôžeme spustiť tracking
        }

        // Spustíme tracking
        locationResolver.startUpdates(context, new LocationResolver.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (location != null) {
                    // Null fixes are ignored so the cache keeps its previous value.
                    lastKnownLocation = location;
                }
            }
        });
    }

    /**
     * Zastaví kontinuálne sledovanie polohy.
     */
    public void stopTracking() {
        locationResolver.stopUpdates();
    }
}
