/*
 * Stand-in for the robot's BLE side (this machine has no radio), used by the BLE tests and the RN
 * host example. It runs on Robolectric's Bluetooth shadows: it advertises its name and manufacturer
 * data (little-endian device type id, then the serial) to every running LE scan, accepts a GATT
 * connection, serves the provisioning service with one characteristic that can be read, written
 * and notified, keeps what is written and notifies it back once notifications are enabled.
 */
package com.calvotor.app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StandInPeripheral {

    /**
     * Taken from BLEConnectManager so the peripheral serves exactly the service and characteristic
     * the module looks up.
     */
    public static final UUID SERVICE = BLEConnectManager.Companion.getPROVISIONING_SERVICE_UUID();
    public static final UUID CHARACTERISTIC = BLEConnectManager.Companion.getPROVISIONING_WRITE_UUID();
    /**
     * The descriptor the phone writes to turn notifications on; onCharacteristicWrite checks its
     * value before echoing.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** The phone's latest connection to this peripheral. */
    public volatile BluetoothGatt gatt;
    /**
     * One thread runs the advertising ticks and every delayed callback, so they reach the app in
     * the order scheduled; it is never shut down.
     */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();

    /** The phone's side: BLE permissions granted and the adapter on. */
    public static BluetoothAdapter radioOn(android.app.Application app) {
        // Granted to the application so permission checks on scan and connect pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager)
                app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Starts advertising every 100 ms until the process ends. */
    public static StandInPeripheral start(BluetoothAdapter adapter, String address, String name, int typeId, String serial) {
        return new StandInPeripheral(adapter, address, name, typeId, serial);
    }

    private StandInPeripheral(BluetoothAdapter adapter, String address, String name, int typeId, String serial) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Parsed once and reused for every advertising tick.
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(name, typeId, serial));
        radio.scheduleWithFixedDelay(() -> {
            // Iterates a copy because a callback that stops the scan on its first match removes
            // itself from the scanner's list.
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                // Each running scan gets the same record with an RSSI of -45, which scanForName
                // reports as -45.0.
                callback.onScanResult(1, new ScanResult(device, record, -45, System.nanoTime()));
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
        // Any connectGatt to this device hands its new BluetoothGatt to accept.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Builds two advertising structures, first the name, then the manufacturer data. Each starts
     * with a length byte that counts the type byte and the data after it. The manufacturer data
     * holds a two-byte company identifier, the type id low byte first, and then the serial. For
     * Robot-1 and SN001 the lengths come to 8 and 10.
     */
    private static byte[] advertisement(String name, int typeId, String serial) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(serialBytes.length + 5);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        // Little-endian: 0x1234 is written 0x34 then 0x12, which parseManufacturerDeviceInfo reads
        // back.
        out.write(typeId & 0xFF);
        out.write(typeId >> 8 & 0xFF);
        out.write(serialBytes, 0, serialBytes.length);
        return out.toByteArray();
    }

    /** A new connection: serve the service, echo writes, and report the link up shortly after. */
    private void accept(BluetoothGatt gatt) {
        // Kept for tests that act on the link, such as notifyDisconnection.
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(cccd);
        service.addCharacteristic(characteristic);
        // The service appears when the app runs service discovery on this connection.
        shadow.addDiscoverableService(service);
        // Allows setCharacteristicNotification on this characteristic in the shadow.
        shadow.allowCharacteristicNotification(characteristic);
        // The app's callback is captured and wrapped, so every event still reaches it and writes
        // can be echoed after it has seen them.
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) { app.onCharacteristicRead(g, c, value, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                // Copied now so a later write cannot change what the delayed notification carries.
                byte[] written = c.getValue().clone();
                // Echoes only after the app has written the enable value to the descriptor, as
                // monitor does.
                if (Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    radio.schedule(() -> app.onCharacteristicChanged(g, c, written), 50, TimeUnit.MILLISECONDS);
                }
            }
        });
        // The connected state reaches the app 50 ms later on the radio thread, after accept has
        // installed the wrapper and returned.
        radio.schedule(() -> shadow.notifyConnection(device.getAddress()), 50, TimeUnit.MILLISECONDS);
    }
}
