/*
 * Suspends while the peer's GATT services are discovered, then returns the discovered service
 * collection.
 */
package com.calvotor.app.ble

import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattServices

internal suspend fun discoverGattServices(gatt: ClientBleGatt): ClientBleGattServices {
    return gatt.discoverServices()
}
