/*
 * Reads the current value of an already resolved characteristic.
 */
package com.calvotor.app.ble

import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray

internal suspend fun readCharacteristicData(
    target: BLEConnectManager.GattCharacteristicContext,
): DataByteArray = target.characteristic.read()
