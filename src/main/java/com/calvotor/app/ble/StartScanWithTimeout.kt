/*
 * Bounds a device scan with a timeout and turns each way it can end into a callback. A timeout
 * logs a warning and calls onTimeout, a plain cancellation returns quietly, and any other failure
 * logs and calls onError.
 */
package com.calvotor.app.ble

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

private suspend fun BLEConnectManager.startScanWithTimeout(
    timeoutMs: Long,
    cancellation: () -> Unit,
    onTimeout: () -> Unit,
    onError: (String, String) -> Unit,
    matches: (BLEConnectManager.Device) -> Boolean,
    stopAfterFirstMatch: Boolean,
    onDevice: (BLEConnectManager.Device) -> Unit
) {
    try {
        // A timeout of zero or less becomes 1 ms, so a value of -5 times out almost at once.
        withTimeout(timeoutMs.coerceAtLeast(1L).milliseconds) {
            collectScanResults(
                scope = this,
                matches = matches,
                stopAfterFirstMatch = stopAfterFirstMatch,
                onDevice = onDevice,
                cancellation = cancellation
            )
        }
    } catch (_: TimeoutCancellationException) {
        clearScanCancellation(cancellation)
        log("warn", "蓝牙扫描超时")
        onTimeout()
    } catch (_: CancellationException) {
        return
    } catch (e: Throwable) {
        clearScanCancellation(cancellation)
        log("error", "扫描错误: ${e.message ?: e}")
        onError("ScanFailed", e.message ?: "BLE scan failed")
    }
}
