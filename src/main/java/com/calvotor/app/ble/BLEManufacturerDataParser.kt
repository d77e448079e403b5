/*
 * Reads the device info that a device advertises in its manufacturer specific data: a little-endian
 * 16-bit device type id, then the serial number as ASCII text. Too short a payload, or one with no
 * serial, gives null.
 */
package com.calvotor.app.ble

internal object BLEManufacturerDataParser {
    fun parse(bytes: ByteArray): BLEManufacturerDeviceInfo? {
        if (bytes.size < 3) return null
        val typeId = (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
        val serial = String(bytes, 2, bytes.size - 2, Charsets.US_ASCII).trim { it <= ' ' }
        return if (serial.isEmpty()) null else BLEManufacturerDeviceInfo(typeId, serial)
    }
}
