/*
 * Checks parseManufacturerDeviceInfo: two little-endian bytes give the type id (0x34, 0x12 →
 * 0x1234) and the rest the serial, while a payload with no serial, or only a space, gives null.
 */
package com.calvotor.app.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParseManufacturerDeviceInfoTest {

    @Test
    fun readsTheLittleEndianTypeIdAndTheSerial() {
        val bytes = byteArrayOf(0x34, 0x12) + "SN001".toByteArray()
        assertEquals(BLEManufacturerDeviceInfo(0x1234, "SN001"), parseManufacturerDeviceInfo(bytes))
    }

    @Test
    fun aPayloadWithNoSerialGivesNull() {
        assertNull(parseManufacturerDeviceInfo(byteArrayOf(0x01, 0x00)))
        assertNull(parseManufacturerDeviceInfo(byteArrayOf(0x01, 0x00, 0x20)))
    }
}
