/*
 * Tests the process-wide LocationMonitor. It keeps the last ten fixes, and a GPS fix under two
 * hours old replaces network history as the payload. It drops its unanswered GPS request once
 * waitForLocation ends, and it will not wait without location permission. feed() and manager() are
 * also used by LicenseActivatorTest. They reach the private locationManager field by reflection,
 * so Robolectric's shadow can deliver fixes to the monitor.
 */
package com.evbefen.android.licenseactivator;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationMonitorTest {
    static final long MINUTE = 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationMonitor monitor = LocationMonitor.getInstance();

    /**
     * Asks for fixes as the SDK does, then lets Robolectric's location manager deliver one of the
     * given age. The monitor is process-wide and keeps the manager of the first app it saw.
     */
    static void feed(Context context, String provider, long ageMs, double longitude) throws Exception {
        LocationMonitor m = LocationMonitor.getInstance();
        m.initialize(context);
        m.requestLocationUpdates(context);
        Location fix = new Location(provider);
        // The age is counted back from the wall clock; for example, 121 * MINUTE gives a fix just
        // over two hours old.
        fix.setTime(System.currentTimeMillis() - ageMs);
        fix.setLongitude(longitude);
        shadowOf(manager()).simulateLocation(fix);
        // Location callbacks run on the main looper, so it is idled before the history is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LocationManager manager() throws Exception {
        Field manager = LocationMonitor.class.getDeclaredField("locationManager");
        manager.setAccessible(true);
        return (LocationManager) manager.get(LocationMonitor.getInstance());
    }

    private static String lon(List<String> entry) {
        return entry.get(1);
    }

    private static String two(double v) {
        // Uses the default locale, the same way the history formats its longitudes, so the strings
        // compare equal.
        return String.format(Locale.getDefault(), "%.2f", v);
    }

    @Test
    public void keepsTenFixesAndPrefersGpsUnderTwoHoursOld() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        feed(app, GPS_PROVIDER, 121 * MINUTE, 0);
        // Eleven network fixes with longitudes 1 to 11. Only the last ten are kept, so the history
        // runs from 2 to 11.
        for (int i = 1; i <= 11; i++) {
            feed(app, NETWORK_PROVIDER, 0, i);
        }
        // The GPS fix is over two hours old, so the network history is the payload.
        List<List<String>> history = monitor.getLocationHistory();
        assertEquals(10, history.size());
        assertEquals(two(2), lon(history.get(0)));
        assertEquals(two(11), lon(history.get(9)));
        assertTrue(monitor.waitForLocation(app));
        // the GPS request that got no fix is dropped once the wait ends
        assertTrue(shadowOf(manager()).getLocationUpdateListeners().isEmpty());

        // 119 minutes is under the two-hour limit, so this GPS fix ends up as the newest history
        // entry.
        feed(app, GPS_PROVIDER, 119 * MINUTE, 42);
        history = monitor.getLocationHistory();
        assertEquals(two(42), lon(history.get(history.size() - 1)));
    }

    @Test
    public void waitForLocationIsFalseWithoutLocationPermission() {
        monitor.initialize(app);
        // Without location permission the monitor returns false instead of waiting.
        assertFalse(monitor.waitForLocation(app));
    }
}
