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

    private final List<String> settled = new ArrayList<>();
    private List<NativeModule> modules;
    private final List<ViewManager> viewManagers = new ArrayList<>();

    @Before
    public void setUp() {
        modules = RnHost.modules(new ReactApplicationContext(RuntimeEnvironment.getApplication()), viewManagers);
        ShadowReactContext.EMITTED.clear();
    }

    private Promise promise() {
        return RnHost.recordingPromise(settled);
    }

    private void call(String name, Object... args) throws Exception {
        RnHost.call(modules, name, new org.json.JSONArray(args).toString());
    }

    private <T> T module(Class<T> type) {
        for (NativeModule m : modules) if (type.isInstance(m)) return type.cast(m);
        throw new AssertionError(type);
    }

    @Test
    public void everyModuleAndViewManagerIsRegistered() {
        List<String> names = new ArrayList<>();
        for (NativeModule m : modules) names.add(m.getName());
        for (ViewManager v : viewManagers) names.add(v.getName());
        assertEquals("[AndroidModule, BLEConnectModule, ZhuoyitongRuntime, GLBModule, MQTTModule, MiniTaskPAGView,"
                + " MiniTaskPAGSurfaceView, SurveyWrapperView, QRCodeScanWrapperView, TakePhotoSecWrapperView,"
                + " TakePhotoWrapperView, IOTRemoteControlWrapperView, IOTTakePhotoWrapperView, RemoteControlView]",
                names.toString());
    }

    @Test
    public void androidModuleKeepsLanguageAndHeadersOpensTheWebViewAndEmitsRtcLogs() throws Exception {
        AndroidModule android = module(AndroidModule.class);
        android.setLanguage("zh");
        android.getLanguage(promise());
        assertEquals("[resolve:zh]", settled.toString());

        android.setHeaders(JavaOnlyMap.of("User-Id", "42", "Token", "t"));
        assertEquals("42", MainApplication.headers.get("User-Id"));

        android.openWebView("https://example.com/a", "Terms");
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/a", started.getStringExtra("url"));

        AndroidModule.sendIoTRTCDevLog("rtc line");
        Object[] event = ShadowReactContext.EMITTED.get(0);
        assertEquals("IoTRTCDevLog", event[2]);
        assertEquals("rtc line", ((ReadableMap) event[3]).getString("line"));
    }

    @Test
    public void locationResolvesAFixAndRejectsWhenLocationIsOff() {
        Application app = RuntimeEnvironment.getApplication();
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
        ShadowLooper.idleMainLooper();
        assertEquals(1, settled.size());
        assertTrue(settled.get(0), settled.get(0).startsWith("resolve:") && settled.get(0).contains("latitude=31.2"));

        shadowOf(lm).setLocationEnabled(false);
        module(AndroidModule.class).getLocation(promise());
        ShadowLooper.idleMainLooper();
        assertTrue(settled.toString(), settled.get(1).startsWith("reject:LOCATION_ERROR"));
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
        assertEquals("[resolve:{error=models/none.glb, success=false}]", settled.toString());
    }

    @Test
    public void bleReadWithAMalformedUuidRejects() {
        module(com.calvotor.app.ble.BLEConnectModule.class).read("not-a-uuid", "x", promise());
        assertEquals("[reject:INVALID_UUID]", settled.toString());
    }
}
