/*
 * Makes the same service discovery call as discoverGattServices and returns the discovered
 * services unchanged.
 */
package com.calvotor.app.ble

import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattServices

internal suspend fun findCharacteristicServices(gatt: ClientBleGatt): ClientBleGattServices {
    return gatt.discoverServices()
}
