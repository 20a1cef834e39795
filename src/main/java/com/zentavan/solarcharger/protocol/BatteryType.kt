/*
 * Maps the charger's battery-type byte to an enum with full and short labels; anything besides 1,
 * 2 or 3 becomes UNKNOWN.
 */
package com.zentavan.solarcharger.protocol

enum class BatteryType(val displayName: String, val shortDisplayName: String) {
    GEL("GEL 胶体铅酸", "铅酸电池"), LFP("LFP 磷酸铁锂", "磷酸铁锂"), LI("Li 三元锂", "三元锂"), UNKNOWN("未知", "未知");

    companion object {
        fun from(raw: Int): BatteryType =
            when (raw) {
                1 -> GEL
                2 -> LFP
                3 -> LI
                else -> UNKNOWN
            }
    }
}
