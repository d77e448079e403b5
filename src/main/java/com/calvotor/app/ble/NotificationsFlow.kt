/*
 * Returns the notification flow of the characteristic held in a GATT characteristic context.
 */
package com.calvotor.app.ble

import kotlinx.coroutines.flow.Flow

import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray

internal suspend fun getCharacteristicNotifications(target: BLEConnectManager.GattCharacteristicContext): Flow<DataByteArray> {
    return target.characteristic.getNotifications()
}
