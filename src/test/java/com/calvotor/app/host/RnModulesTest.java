/*
 * Checks the native modules and view managers that RnHost.modules builds over a Robolectric
 * application, calling their methods directly as the JavaScript side would. Each call gets a
 * recording promise that appends its outcome as a "resolve:…" or "reject:CODE" string to the
 * shared settled list, and most tests compare that whole list. Events emitted through the React
 * context are captured in the static ShadowReactContext.EMITTED list. Asynchronous work is settled
 * by idling the main looper, or by polling for downloads.
 */
package com.calvotor.app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.calvotor.app.MainApplication;
import com.calvotor.app.rn.AndroidModule;
import com.calvotor.app.ui.WebViewActivity;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rnbridge.ShadowReactContext;

/** The rn/ modules as MainApplication's packages hand them out, called as the JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class RnModulesTest {

    /**
     * JUnit 4 makes a new instance for each test, so this list starts empty every time. Entries
     * keep settlement order, so "[resolve:…, reject:…]" asserts the order as well as the outcomes.
     */
    private final List<String> settled = new ArrayList<>();
    private List<NativeModule> modules;
    private ReactApplicationContext context;
    /**
     * Passed to RnHost.modules in setUp; the registration test expects it to be filled by then.
     */
    private final List<ViewManager> viewManagers = new ArrayList<>();

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        modules = RnHost.modules(context, viewManagers);
        // EMITTED is static and outlives each test, so clearing it here makes index 0 the first
        // event of the current test.
        ShadowReactContext.EMITTED.clear();
    }

    /**
     * Every promise writes into the same settled list, so a test's calls build one ordered record.
     */
    private Promise promise() {
        return RnHost.recordingPromise(settled);
    }

    private void call(String name, Object... args) throws Exception {
        RnHost.call(modules, name, new org.json.JSONArray(args).toString());
    }

    /**
     * Returns the first registered module of the given class, or fails with an AssertionError
     * naming that class.
     */
    private <T> T module(Class<T> type) {
        for (NativeModule m : modules) if (type.isInstance(m)) return type.cast(m);
        throw new AssertionError(type);
    }

    @Test
    public void everyModuleAndViewManagerIsRegistered() {
        List<String> names = new ArrayList<>();
        for (NativeModule m : modules) names.add(m.getName());
        for (ViewManager v : viewManagers) names.add(v.getName());
        // Module names come first, then view manager names, each in registration order, so
        // reordering either list breaks this string.
        assertEquals("[AndroidModule, BLEConnectModule, ZhuoyitongRuntime, GLBModule, MQTTModule, MiniTaskPAGView,"
                + " MiniTaskPAGSurfaceView, SurveyWrapperView, QRCodeScanWrapperView, TakePhotoSecWrapperView,"
                + " TakePhotoWrapperView, IOTRemoteControlWrapperView, IOTTakePhotoWrapperView, RemoteControlView]",
                names.toString());
    }

    @Test
    public void androidModuleKeepsLanguageAndHeadersOpensTheWebViewAndEmitsRtcLogs() throws Exception {
        AndroidModule android = module(AndroidModule.class);
        android.setLanguage("zh");
        // No looper idling comes before the assertion, so getLanguage must settle during the call.
        android.getLanguage(promise());
        assertEquals("[resolve:zh]", settled.toString());

        android.setHeaders(JavaOnlyMap.of("User-Id", "42", "Token", "t"));
        assertEquals("42", MainApplication.headers.get("User-Id"));

        android.openWebView("https://example.com/a", "Terms");
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/a", started.getStringExtra("url"));

        AndroidModule.sendIoTRTCDevLog("rtc line");
        // Each captured event is an array with the event name at index 2 and its payload map at
        // index 3.
        Object[] event = ShadowReactContext.EMITTED.get(0);
        assertEquals("IoTRTCDevLog", event[2]);
        assertEquals("rtc line", ((ReadableMap) event[3]).getString("line"));
    }

    @Test
    public void locationResolvesAFixAndRejectsWhenLocationIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        // Consent, both location permissions and an enabled GPS provider are set before the first
        // request. Only the location-services switch is turned off for the second request.
        com.calvotor.app.utils.PrivacyConsent.grant(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm =
                (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        module(AndroidModule.class).getLocation(promise());
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        shadowOf(lm).simulateLocation(fix);
        // Runs the main-thread work that delivers the simulated fix, so the first promise settles
        // before the size check.
        ShadowLooper.idleMainLooper();
        assertEquals(1, settled.size());
        assertTrue(settled.get(0), settled.get(0).startsWith("resolve:") && settled.get(0).contains("latitude=31.2"));

        shadowOf(lm).setLocationEnabled(false);
        module(AndroidModule.class).getLocation(promise());
        ShadowLooper.idleMainLooper();
        // The second request is the only change after the first, so its result is at index 1.
        assertTrue(settled.toString(), settled.get(1).startsWith("reject:LOCATION_ERROR"));
    }

    @Test
    public void aDocumentIsSavedWithTheDownloadedBytesAndAFailedDownloadRejects() throws Exception {
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody("%PDF-1.4 manual"));
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(404));
        server.start();
        // The host is cleared before hostActivity(context) and torn down through pause, stop and
        // destroy at the end.
        RnHost.host = null;
        RnHost.hostActivity(context);
        java.io.File saved = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "manual.pdf");
        // MockWebServer serves enqueued responses in order, so pass 0 gets the PDF body and pass 1
        // gets the 404. Each pass answers the picker activity that saveDocument started with the
        // saved file.
        for (int i = 0; i < 2; i++) {
            module(AndroidModule.class).saveDocument(server.url("/manual.pdf").toString(), "manual.pdf", "application/pdf", promise());
            ShadowLooper.idleMainLooper();
            RnHost.pickDocument(context, shadowOf(RnHost.host.get()).getNextStartedActivityForResult(), saved);
            // Polls every 20 ms for up to 5 seconds until this pass's promise settles, i.e. until
            // settled grows past i.
            for (long end = System.currentTimeMillis() + 5000; settled.size() == i && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        }
        RnHost.host.pause().stop().destroy();
        server.shutdown();
        assertEquals("[resolve:{saved=true}, reject:DOWNLOAD_FAILED]", settled.toString());
        // The file still holds the first response body after the failed second download.
        assertEquals("%PDF-1.4 manual", new String(java.nio.file.Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void zhuoyitongConstantsSayNoneOffThatRuntime() {
        Map<String, Object> constants = module(com.calvotor.app.rn.ZhuoyitongRuntimeModule.class).getConstants();
        assertEquals(false, constants.get("isZhuoyitong"));
        assertEquals("none", constants.get("matchDetail"));
    }

    @Test
    public void glbCopyOfAMissingAssetResolvesWithTheError() throws Exception {
        module(com.calvotor.app.rn.GLBModule.class).copyAssetToSandbox("models/none.glb", promise());
        // A missing asset resolves rather than rejects, with success=false and the asset path as
        // the error.
        assertEquals("[resolve:{error=models/none.glb, success=false}]", settled.toString());
    }

    @Test
    public void bleReadWithAMalformedUuidRejects() {
        module(com.calvotor.app.ble.BLEConnectModule.class).read("not-a-uuid", "x", promise());
        assertEquals("[reject:INVALID_UUID]", settled.toString());
    }
}
