/*
 * React Native module "BLEConnectModule" over BLEConnectManager. Each method hands its arguments to
 * the manager and settles the promise from the manager's callbacks (errors reject with the
 * manager's code and message). The module is the manager's Listener and forwards disconnects,
 * notifications and log lines to JavaScript as BLEDisconnected, BLECharacteristicChanged and
 * BLELog events; scanAll reports each device as a BLEDeviceFound event.
 */
package com.calvotor.app.ble

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.UUID

class BLEConnectModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), BLEConnectManager.Listener {

    /**
     * The manager lives as long as this module and reports to it through the Listener methods at
     * the bottom of this class, which turn its callbacks into JavaScript events; invalidate
     * destroys it.
     */
    private val manager = BLEConnectManager(reactContext).also { it.listener = this }

    override fun getName(): String = "BLEConnectModule"

    private fun emit(event: String, params: WritableMap) {
        // Events are sent by name through RCTDeviceEventEmitter, so JavaScript subscribes to
        // "BLEDeviceFound", "BLEDisconnected", "BLECharacteristicChanged" or "BLELog" with a
        // matching listener.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, params)
    }

    /**
     * The same map shape serves scan and connect results; deviceTypeId is only put when the
     * manager has one, so JavaScript sees the key missing rather than null for a device without
     * parsed manufacturer data.
     */
    private fun deviceMap(device: BLEConnectManager.Device): WritableMap =
        Arguments.createMap().apply {
            putString("id", device.id)
            putString("name", device.name)
            putInt("rssi", device.rssi)
            device.deviceTypeId?.let { putInt("deviceTypeId", it) }
            putString("deviceSn", device.deviceSn)
        }

    /** Parses the two UUIDs, or rejects with INVALID_UUID. */
    private inline fun withUuids(service: String, characteristic: String, promise: Promise, block: (UUID, UUID) -> Unit) {
        // UUID.fromString throws on a malformed string and runCatching turns that into null, so
        // one bad UUID of the two is enough to reject, and the manager is never called.
        val uuids = runCatching { UUID.fromString(service) to UUID.fromString(characteristic) }.getOrNull()
        if (uuids == null) {
            promise.reject("INVALID_UUID", "Invalid service or characteristic UUID")
            return
        }
        // The block only starts the manager call; the promise is settled later by the onSuccess or
        // onError lambda the block passes on.
        block(uuids.first, uuids.second)
    }

    @ReactMethod
    fun bluetoothState(promise: Promise) {
        promise.resolve(manager.bluetoothState())
    }

    @ReactMethod
    fun isConnected(deviceId: String, promise: Promise) {
        promise.resolve(manager.isConnectedDevice(deviceId))
    }

    @ReactMethod
    fun hasPermissions(promise: Promise) {
        promise.resolve(manager.hasRequiredPermissions())
    }

    @ReactMethod
    fun scanForName(name: String, timeoutMs: Double, promise: Promise) {
        // JavaScript numbers arrive as Double and toLong truncates, so 5000.9 becomes a 5000 ms
        // timeout; the first device the manager reports resolves the promise, and the timeout
        // rejects with SCAN_TIMEOUT naming the searched name.
        manager.scanForName(name, timeoutMs.toLong(),
            onFound = { promise.resolve(deviceMap(it)) },
            onError = { code, message -> promise.reject(code, message) },
            onTimeout = { promise.reject("SCAN_TIMEOUT", "No device named $name found") })
    }

    @ReactMethod
    fun scanAll(timeoutMs: Double, promise: Promise) {
        // Unlike scanForName, found devices do not settle the promise: each one goes out as a
        // BLEDeviceFound event, and the promise resolves with null only when the manager reports
        // the scan finished.
        manager.scanAll(timeoutMs.toLong(),
            onDevice = { emit("BLEDeviceFound", deviceMap(it)) },
            onError = { code, message -> promise.reject(code, message) },
            onFinished = { promise.resolve(null) })
    }

    @ReactMethod
    fun stopScan() {
        manager.stopScan()
    }

    @ReactMethod
    fun connect(deviceId: String, promise: Promise) {
        manager.connect(deviceId,
            onSuccess = { promise.resolve(deviceMap(it)) },
            onError = { code, message -> promise.reject(code, message) })
    }

    @ReactMethod
    fun read(serviceUuid: String, characteristicUuid: String, promise: Promise) =
        withUuids(serviceUuid, characteristicUuid, promise) { service, characteristic ->
            manager.readCharacteristic(service, characteristic,
                onSuccess = { promise.resolve(it) },
                onError = { code, message -> promise.reject(code, message) })
        }

    /**
     * The value stays Base64 text here; decoding it is left to the manager, and success resolves
     * with null.
     */
    @ReactMethod
    fun write(serviceUuid: String, characteristicUuid: String, valueBase64: String, promise: Promise) =
        withUuids(serviceUuid, characteristicUuid, promise) { service, characteristic ->
            manager.writeCharacteristic(service, characteristic, valueBase64,
                onSuccess = { promise.resolve(null) },
                onError = { code, message -> promise.reject(code, message) })
        }

    /**
     * The promise only confirms that monitoring started; later values arrive as
     * BLECharacteristicChanged events, and the same monitorId with the same UUIDs is what
     * stopMonitor passes back to end it.
     */
    @ReactMethod
    fun monitor(monitorId: String, serviceUuid: String, characteristicUuid: String, promise: Promise) =
        withUuids(serviceUuid, characteristicUuid, promise) { service, characteristic ->
            manager.monitorCharacteristic(monitorId, service, characteristic,
                onSuccess = { promise.resolve(null) },
                onError = { code, message -> promise.reject(code, message) })
        }

    @ReactMethod
    fun stopMonitor(monitorId: String, serviceUuid: String, characteristicUuid: String) {
        // With no promise to reject, a malformed UUID here just makes the call do nothing.
        runCatching { UUID.fromString(serviceUuid) to UUID.fromString(characteristicUuid) }.getOrNull()
            ?.let { (service, characteristic) -> manager.stopMonitoringCharacteristic(monitorId, service, characteristic) }
    }

    @ReactMethod
    fun disconnect() {
        manager.disconnect()
    }

    override fun onDisconnected(deviceId: String, code: Int, message: String) {
        emit("BLEDisconnected", Arguments.createMap().apply {
            putString("deviceId", deviceId)
            putInt("code", code)
            putString("message", message)
        })
    }

    override fun onCharacteristicChanged(deviceId: String, serviceUuid: UUID, characteristicUuid: UUID, valueBase64: String) {
        emit("BLECharacteristicChanged", Arguments.createMap().apply {
            putString("deviceId", deviceId)
            putString("serviceUuid", serviceUuid.toString())
            putString("characteristicUuid", characteristicUuid.toString())
            putString("value", valueBase64)
        })
    }

    override fun onLog(level: String, message: String, function: String) {
        emit("BLELog", Arguments.createMap().apply {
            putString("level", level)
            putString("message", message)
            putString("function", function)
        })
    }

    override fun invalidate() {
        // The manager is destroyed before the base class cleanup runs.
        manager.destroy()
        super.invalidate()
    }
}
