/*
 * Predicate that decides when a connection state report is final.
 */
package com.calvotor.app.ble

import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionStateWithStatus

// True once the connection attempt has settled, either connected or disconnected.
internal fun isConnectedOrDisconnected(status: GattConnectionStateWithStatus): Boolean {
    // Only the state is compared, so a disconnect reported with an error status still counts as
    // settled.
    return status.state == GattConnectionState.STATE_CONNECTED || status.state == GattConnectionState.STATE_DISCONNECTED
}
