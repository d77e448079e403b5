/*
 * Turns each scan result into a device record and passes on those that match. The device type and
 * serial come from the first manufacturer entry that parses. When told to stop after the first
 * match, it clears the manager's scan cancellation and cancels the scope running the scan, which
 * ends collection.
 */
package com.calvotor.app.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResult

internal class ScanResultCollector(
    private val matches: (BLEConnectManager.Device) -> Boolean,
    private val stopAfterFirstMatch: Boolean,
    private val manager: BLEConnectManager,
    private val onDevice: (BLEConnectManager.Device) -> Unit,
    private val cancellation: () -> Unit,
    private val scope: CoroutineScope
) : FlowCollector<BleScanResult> {
    override suspend fun emit(value: BleScanResult) {
        val manufacturerData = value.data?.scanRecord?.manufacturerSpecificData
        // First manufacturer data entry that parses into device info
        val manufacturerInfo = manufacturerData?.let { sparseArray ->
            (0 until sparseArray.size())
                .asSequence()
                .map { index -> sparseArray.valueAt(index).value }
                .mapNotNull(::parseManufacturerDeviceInfo)
                .firstOrNull()
        }

        // With no scan data the signal strength falls back to 0, and with no parsable manufacturer
        // entry the type and serial stay null.
        val device = BLEConnectManager.Device(
            id = value.device.address,
            name = value.device.name,
            rssi = value.data?.rssi ?: 0,
            deviceTypeId = manufacturerInfo?.deviceTypeId,
            deviceSn = manufacturerInfo?.deviceSn
        )

        if (matches(device)) {
            if (stopAfterFirstMatch) {
                manager.log("info", "找到目标设备: ${device.name} (${device.id})")
            }
            // A first match reaches onDevice before the scope is cancelled, so that match is
            // delivered before collection ends.
            onDevice(device)
            if (stopAfterFirstMatch) {
                manager.clearScanCancellation(cancellation)
                scope.cancel()
            }
        }
    }
}
