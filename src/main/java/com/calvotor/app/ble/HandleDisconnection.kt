/*
 * Waits for a connected GATT to drop and then tears down the manager's connection state. The flow
 * skips every state until the first STATE_CONNECTED, so an initial disconnected state is ignored.
 * It stops at the next STATE_DISCONNECTED.
 */
package com.calvotor.app.ble

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState

internal suspend fun handleDisconnection(
    connectedGatt: ClientBleGatt,
    manager: BLEConnectManager,
    generation: Long,
    deviceId: String?,
) {
    try {
        val disconnectedState = connectedGatt.connectionStateWithStatus
            .filterNotNull()
            .dropWhile { state ->
                state.state != GattConnectionState.STATE_CONNECTED
            }
            .first { state ->
                state.state == GattConnectionState.STATE_DISCONNECTED
            }
        // A newer connection with a changed generation or replaced gatt, or readiness already
        // cleared, makes this observer return without touching the current state.
        if (manager.connectionGeneration.get() != generation ||
            manager.gatt !== connectedGatt ||
            !manager.connectionReady
        ) {
            return
        }
        // Clearing readiness first makes a second observer of the same GATT fail the check above.
        manager.connectionReady = false
        manager.connectedDeviceId = null
        manager.cancelOperationJobs()
        // Monitors are cancelled before the map is cleared, so their own finally removals later
        // find nothing.
        manager.notificationJobs.values.forEach { monitor ->
            monitor.job.cancel()
        }
        manager.notificationJobs.clear()

        val reason = "BLE device disconnected: ${disconnectedState.status}"
        manager.log("error", "蓝牙断开连接：$reason")
        manager.listener?.onDisconnected(deviceId.orEmpty(), BLEConnectManager.DEVICE_DISCONNECTED_ERROR_CODE, reason)
        manager.closeGatt(connectedGatt)
        manager.gatt = null
    } catch (cancellation: CancellationException) {
        // Cancellation ends the observation silently.
    } catch (error: Throwable) {
        manager.log("warn", "监听蓝牙断开状态失败: ${error.message ?: error}")
    }
}
