/*
 * Starts a low-latency scan that leaves out stored bonded devices and feeds every result to a
 * ScanResultCollector. It suspends until the flow ends or the given scope is cancelled.
 */
package com.calvotor.app.ble

import kotlinx.coroutines.CoroutineScope
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanMode
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScannerSettings

internal suspend fun BLEConnectManager.collectScanResults(
    scope: CoroutineScope,
    matches: (BLEConnectManager.Device) -> Boolean,
    stopAfterFirstMatch: Boolean,
    onDevice: (BLEConnectManager.Device) -> Unit,
    cancellation: () -> Unit
) {
    val settings = BleScannerSettings(
        scanMode = BleScanMode.SCAN_MODE_LOW_LATENCY,
        includeStoredBondedDevices = false
    )
    // The caller's scope is handed on so that a first match can cancel the scan from inside the
    // collector.
    scanner.scan(settings = settings).collect(
        ScanResultCollector(
            matches = matches,
            stopAfterFirstMatch = stopAfterFirstMatch,
            manager = this,
            onDevice = onDevice,
            cancellation = cancellation,
            scope = scope
        )
    )
}
