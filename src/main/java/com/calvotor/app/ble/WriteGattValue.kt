/*
 * Wraps raw bytes and writes them to the context's characteristic with the default write type.
 */
package com.calvotor.app.ble

import no.nordicsemi.android.kotlin.ble.core.data.BleWriteType
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray

private suspend fun BLEConnectManager.writeGattValue(
    target: BLEConnectManager.GattCharacteristicContext,
    value: ByteArray
) {
    target.characteristic.write(DataByteArray(value), writeType = BleWriteType.DEFAULT)
}
