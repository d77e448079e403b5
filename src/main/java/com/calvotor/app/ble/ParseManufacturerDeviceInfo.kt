/*
 * Hands raw manufacturer bytes to BLEManufacturerDataParser, whose result may be null.
 */
package com.calvotor.app.ble

internal fun parseManufacturerDeviceInfo(bytes: ByteArray): BLEManufacturerDeviceInfo? =
    BLEManufacturerDataParser.parse(bytes)
