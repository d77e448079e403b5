package com.calvotor.app.ble

/**
 * 厂商数据解析结果
 */
data class BLEManufacturerDeviceInfo(
    val deviceTypeId: Int,
    val deviceSn: String
)
