/*
 * Turns each notified characteristic value into Base64 text, logs it, and forwards it to the
 * manager's listener.
 */
package com.calvotor.app.ble

import android.util.Base64

import java.util.UUID

import kotlinx.coroutines.flow.FlowCollector

import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray

internal class CharacteristicValueCollector(
    private val manager: BLEConnectManager,
    private val serviceUuid: UUID,
    private val characteristicUuid: UUID
) : FlowCollector<DataByteArray> {
    override suspend fun emit(value: DataByteArray) {
        // NO_WRAP keeps the text on one line, so bytes 01 02 03 become "AQID".
        val base64Value = Base64.encodeToString(value.value, Base64.NO_WRAP)
        manager.log("info", "收到特征值通知: $base64Value")
        // With no listener the value is only logged, and a null device id is sent as an empty
        // string.
        manager.listener?.onCharacteristicChanged(
            manager.connectedDeviceId.orEmpty(),
            serviceUuid,
            characteristicUuid,
            base64Value
        )
    }
}
