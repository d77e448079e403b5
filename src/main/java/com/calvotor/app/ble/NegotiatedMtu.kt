/*
 * Wraps MTU negotiation on a client GATT connection into one suspending call.
 */
package com.calvotor.app.ble

import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt

// Requests an MTU of 512 and returns the value the peer agreed to.
internal suspend fun requestNegotiatedMtu(gatt: ClientBleGatt): Int {
    return gatt.requestMtu(512)
}
