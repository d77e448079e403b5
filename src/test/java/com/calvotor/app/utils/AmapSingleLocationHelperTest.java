/*
 * Tests one-shot fixes from AmapSingleLocationHelper on the shadow LocationManager's GPS provider.
 * setUp grants consent and the fine-location permission and enables location and GPS before the
 * helper is built. Each test makes requests and simulates fixes. Each callback appends
 * "name:latitude" or "name:error code" to heard, so the order of that list shows which request
 * received which fix.
 */
package com.calvotor.app.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** One-shot fixes through the helper, on the phone's GPS provider. */
@RunWith(RobolectricTestRunner.class)
public class AmapSingleLocationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callbacks; a new test instance starts it empty.
     */
    private final List<String> heard = new ArrayList<>();
    private LocationManager manager;
    private AmapSingleLocationHelper helper;

    @Before
    public void setUp() {
        PrivacyConsent.grant(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        helper = new AmapSingleLocationHelper(app);
    }

    private AmapSingleLocationHelper.LocationCallback callback(String name) {
        return new AmapSingleLocationHelper.LocationCallback() {
            public void onSuccess(AMapLocation location) { heard.add(name + ":" + location.getLatitude()); }
            public void onError(int errorCode, String errorInfo) { heard.add(name + ":error " + errorCode); }
        };
    }

    /**
     * Only the latitude is set, because it is the only value the callbacks record.
     */
    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void aSecondRequestMadeBeforeTheFirstResultStillGetsItsFix() {
        helper.getLocation(callback("first"));
        fix(31.0);
        // This request is made after the first fix was simulated but before the looper has run, so
        // results posted to the main thread are still pending.
        helper.getLocation(callback("second"));
        ShadowLooper.idleMainLooper();
        fix(32.0);
        ShadowLooper.idleMainLooper();
        // Each request gets exactly one fix: first gets 31.0 only and second gets 32.0 only.
        assertEquals(List.of("first:31.0", "second:32.0"), heard);
    }

    @Test
    public void aCancelledRequestIsSilentAndALaterRequestIsAnswered() {
        helper.getLocation(callback("cancelled"));
        helper.cancel();
        // This fix arrives while no request is active; the expected list shows it reaches neither
        // the cancelled callback nor the request made after it.
        fix(31.0);
        helper.getLocation(callback("next"));
        fix(33.0);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("next:33.0"), heard);
    }
}
