package com.calvotor.app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.calvotor.app.utils.PrivacyConsent;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BLEConnectModuleTest {

    private final List<String> settled = new CopyOnWriteArrayList<>();
    private BLEConnectModule module;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PrivacyConsent.grant(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        module = new BLEConnectModule(new ReactApplicationContext(app));
    }

    private Promise promise() {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    Object first = args == null ? null : args[0];
                    if (first instanceof ReadableMap) first = ((ReadableMap) first).toHashMap();
                    settled.add(method.getName() + ":" + first);
                    return null;
                });
    }

    private void await(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (settled.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void scanForANameThatNoDeviceAdvertisesRejectsOnTimeout() throws Exception {
        module.scanForName("Robot-1", 300, promise());
        await(5000);
        assertEquals("[reject:SCAN_TIMEOUT]", settled.toString());
    }

    @Test
    public void scanForNameResolvesTheAdvertisingDevice() throws Exception {
        module.scanForName("Robot-1", 5000, promise());
        Thread.sleep(500);
        List<ScanCallback> callbacks = null;
        for (int i = 0; i < 40; i++) {
            callbacks = new java.util.ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
            if (!callbacks.isEmpty()) break;
            Thread.sleep(50);
        }
        assertTrue("no scan started", !callbacks.isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Robot-1");
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(1, new ScanResult(device, null, -40, 0));
        }
        await(3000);
        assertEquals(1, settled.size());
        assertTrue(settled.get(0), settled.get(0).startsWith("resolve:") && settled.get(0).contains("id=00:11:22:33:44:55"));
    }
}
