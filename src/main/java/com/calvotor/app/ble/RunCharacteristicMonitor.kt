/*
 * Enables notifications on one characteristic and passes each incoming value to a collector until
 * the flow ends, fails or is cancelled. It first cancels and waits for any earlier monitor, then
 * resolves the characteristic against the expected GATT and generation. Notifications are enabled
 * inside the manager's timeout wrapper, and success is reported before collecting starts. Failures
 * are mapped to error codes for onError. The finally block removes the key from the shared
 * notificationJobs map only while this monitor is still the value stored there.
 */
package com.calvotor.app.ble

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.cancelAndJoin
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt

internal suspend fun runCharacteristicMonitor(
    previousMonitor: BLEConnectManager.NotificationMonitor?,
    manager: BLEConnectManager,
    serviceUuid: UUID,
    characteristicUuid: UUID,
    expectedGatt: ClientBleGatt,
    expectedGeneration: Long,
    onError: (code: String, message: String) -> Unit,
    onSuccess: () -> Unit,
    key: BLEConnectManager.NotificationKey,
    notificationMonitor: Ref.ObjectRef<BLEConnectManager.NotificationMonitor>,
) {
    try {
        // Waiting for the old job to finish keeps two collectors from running for the same key at
        // once.
        previousMonitor?.job?.cancelAndJoin()
        manager.log(
            level = "info",
            message = "开始监听特征值通知，serviceUuid: $serviceUuid, characteristicUuid: $characteristicUuid",
        )

        val target = manager.findCharacteristic(
            serviceUuid = serviceUuid,
            characteristicUuid = characteristicUuid,
            expectedGatt = expectedGatt,
            expectedGeneration = expectedGeneration,
            onError = onError,
        ) ?: return

        val notifications = manager.runGattOperationWithTimeout(
            operationName = "Enabling notifications",
            expectedGatt = target.gatt,
            expectedGeneration = target.generation,
        ) {
            target.characteristic.getNotifications()
        }
        // This is called once notifications are enabled, before any value arrives, because collect
        // suspends until the flow completes.
        onSuccess()
        notifications.collect(
            collector = CharacteristicValueCollector(
                manager = manager,
                serviceUuid = serviceUuid,
                characteristicUuid = characteristicUuid,
            ),
        )
    } catch (cancellation: CancellationException) {
        onError("OperationCancelled", cancellation.message ?: "BLE notification monitoring was cancelled")
    } catch (error: Throwable) {
        manager.log("error", "监听特征值通知失败: ${error.message ?: error}")
        // Timeouts from the wrapper get their own code, and every other failure is reported as
        // MonitorFailed.
        onError(
            if (error is BLEConnectManager.BleOperationTimeoutException) {
                "OperationTimeout"
            } else {
                "MonitorFailed"
            },
            error.message ?: "Enabling notifications failed",
        )
    } finally {
        // The monitor reference is expected to be assigned before this coroutine finishes.
        manager.notificationJobs.remove(
            key,
            notificationMonitor.element
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property notificationMonitor has not been initialized",
                ),
        )
    }
}
