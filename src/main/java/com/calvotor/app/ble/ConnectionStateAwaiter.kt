/*
 * Suspends until a client reports a settled connection state, then returns that report.
 */
package com.calvotor.app.ble

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionStateWithStatus

internal suspend fun awaitConnectionState(connectedGatt: ClientBleGatt): GattConnectionStateWithStatus {
    // Null emissions are skipped, and the caller must still check whether the result is connected
    // or disconnected.
    return connectedGatt.connectionStateWithStatus
        .filterNotNull()
        .first(::isConnectedOrDisconnected)
}
