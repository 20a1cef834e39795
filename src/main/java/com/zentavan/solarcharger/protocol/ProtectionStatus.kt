/*
 * Turns a protection bitmask into alerts, testing the low bits in ascending order, so the list
 * follows bit position and is empty for zero.
 */
package com.zentavan.solarcharger.protocol

object ProtectionStatus {

    fun decode(bits: Int): List<ProtectionAlert> {
        val alerts = mutableListOf<ProtectionAlert>()
        if (bits and 0x0001 != 0) alerts.add(ProtectionAlert(0, "PV 电压异常", false))
        if (bits and 0x0002 != 0) alerts.add(ProtectionAlert(1, "电池过压", false))
        if (bits and 0x0004 != 0) alerts.add(ProtectionAlert(2, "电池过流", false))
        if (bits and 0x0008 != 0) alerts.add(ProtectionAlert(3, "电池低压/放电截止", false))
        if (bits and 0x0010 != 0) alerts.add(ProtectionAlert(4, "PCB 过温", false))
        // bit 5 is not reported
        if (bits and 0x0040 != 0) alerts.add(ProtectionAlert(6, "PV 过流/保留状态", false))
        // Bits 7 to 15 collapse into one alert tagged bit 7; 0x0180 yields one alert, and bits
        // above 15 are ignored.
        val highBits = (bits ushr 7) and 0x1FF
        if (highBits != 0) alerts.add(ProtectionAlert(7, "未知设备状态", false))
        return alerts
    }
}
