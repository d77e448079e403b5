/*
 * Drives BLEConnectModule against StandInPeripheral under Robolectric, the way JS would. Every
 * call gets a promise that records its outcome as a string, and await polls until enough outcomes
 * arrive. The checks compare the recorded sequence and the events emitted through
 * ShadowReactContext. The cases are a scan that times out, a scan that finds the advertiser and
 * stops, connect followed by monitor, write and read with the echoed notification, a link lost
 * from the peripheral's side, and reads that reject.
 */
package com.calvotor.app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.calvotor.app.host.RnHost;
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

import rnbridge.ShadowReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BLEConnectModuleTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String SERVICE = StandInPeripheral.SERVICE.toString();
    private static final String CHARACTERISTIC = StandInPeripheral.CHARACTERISTIC.toString();

    /**
     * Callbacks from the peripheral's scheduler thread may add entries while await reads the size
     * on the test thread, hence a thread-safe list.
     */
    private final List<String> settled = new CopyOnWriteArrayList<>();
    private BLEConnectModule module;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PrivacyConsent.grant(app);
        adapter = StandInPeripheral.radioOn(app);
        module = new BLEConnectModule(new ReactApplicationContext(app));
    }

    private Promise promise() {
        return RnHost.recordingPromise(settled);
    }

    /**
     * Polls every 50 ms until count outcomes are recorded or ms elapse, idling the main looper
     * each round so work the module posts there runs; it never fails by itself, the asserts after
     * it do.
     */
    private void await(int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (settled.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Looks for a BLECharacteristicChanged event whose params carry this base64 value; index 2 of
     * a recorded call holds the event name and index 3 its params.
     */
    private static boolean notified(String valueBase64) {
        for (Object[] call : ShadowReactContext.EMITTED) {
            if (call.length > 3 && "BLECharacteristicChanged".equals(call[2])
                    && valueBase64.equals(((ReadableMap) call[3]).getString("value"))) return true;
        }
        return false;
    }

    private static boolean disconnected() {
        return ShadowReactContext.EMITTED.stream().anyMatch(call -> "BLEDisconnected".equals(call[2]));
    }

    @Test
    public void scanForANameThatNoDeviceAdvertisesRejectsOnTimeout() throws Exception {
        module.scanForName("Robot-1", 300, promise());
        await(1, 5000);
        assertEquals("[reject:SCAN_TIMEOUT]", settled.toString());
    }

    @Test
    public void scanForNameResolvesTheAdvertisingDevice() throws Exception {
        StandInPeripheral.start(adapter, ADDRESS, "Robot-1", 0x1234, "SN001");
        module.scanForName("Robot-1", 5000, promise());
        await(1, 6000);
        // Gives the peripheral, which advertises every 100 ms, time to produce further results;
        // the one-entry list then shows the promise settled once.
        Thread.sleep(500);
        assertEquals("the scan stops at the first match",
                "[resolve:{name=Robot-1, rssi=-45.0, id=00:11:22:33:44:55, deviceSn=null}]", settled.toString());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectWriteReadAndMonitorRunOnThePeripheral() throws Exception {
        StandInPeripheral.start(adapter, ADDRESS, "Robot-1", 0x1234, "SN001");
        ShadowReactContext.EMITTED.clear();
        module.connect(ADDRESS, promise());
        // Each step waits for the previous outcome, so the four entries arrive in call order.
        await(1, 10000);
        module.monitor("m1", SERVICE, CHARACTERISTIC, promise());
        await(2, 10000);
        module.write(SERVICE, CHARACTERISTIC, "aGVsbG8=", promise());
        await(3, 10000);
        // The read returns what the write just stored on the characteristic.
        module.read(SERVICE, CHARACTERISTIC, promise());
        await(4, 10000);
        assertEquals("[resolve:{name=Robot-1, rssi=0.0, id=00:11:22:33:44:55, deviceSn=null}, resolve:null, resolve:null, "
                + "resolve:aGVsbG8=]", settled.toString());
        // The echo is sent 50 ms after the write, and only once monitor has enabled notifications;
        // this waits up to 2 s for it.
        for (int i = 0; i < 40 && !notified("aGVsbG8="); i++) Thread.sleep(50);
        assertTrue(notified("aGVsbG8="));
    }

    @Test
    public void aLinkLostByThePeripheralIsReportedAndItsGattReleased() throws Exception {
        StandInPeripheral robot = StandInPeripheral.start(adapter, ADDRESS, "Robot-1", 0x1234, "SN001");
        ShadowReactContext.EMITTED.clear();
        module.connect(ADDRESS, promise());
        await(1, 10000);
        // The peripheral side drops the link through the GATT shadow.
        shadowOf(robot.gatt).notifyDisconnection(ADDRESS);
        for (int i = 0; i < 40 && !disconnected(); i++) Thread.sleep(50);
        assertTrue(disconnected());
        assertTrue(shadowOf(robot.gatt).isClosed());
        assertTrue("the bonding receiver is unregistered", shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                .stream().noneMatch(r -> r.getIntentFilter().hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
    }

    @Test
    public void readBeforeConnectAndAnUnknownCharacteristicReject() throws Exception {
        module.read(SERVICE, CHARACTERISTIC, promise());
        await(1, 5000);
        StandInPeripheral.start(adapter, ADDRESS, "Robot-1", 0x1234, "SN001");
        module.connect(ADDRESS, promise());
        await(2, 10000);
        module.read(SERVICE, "00005a38-0000-1000-8000-00805f9b34fb", promise());
        await(3, 10000);
        // Entry 1 is connect's resolve, so only entries 0 and 2 are checked.
        assertEquals("reject:NotConnected", settled.get(0));
        assertEquals("reject:CharacteristicNotFound", settled.get(2));
    }
}
