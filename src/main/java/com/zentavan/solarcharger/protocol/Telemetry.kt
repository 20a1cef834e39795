package com.zentavan.solarcharger.protocol

/**
 * Decoded telemetry reported by the charge controller.
 */
data class Telemetry(
    val pvVoltageV: Double,
    val pvCurrentA: Double,
    val batteryVoltageV: Double,
    val batteryCurrentA: Double,
    val batteryType: BatteryType,
    val lfpCells: Int,
    val liCells: Int,
    val gelCells: Int,
    val cumulativeEnergyKwh: Double,
    val pcbTemperatureC: Int,
    val firmwareVersionRaw: Int,
    val protectionBits: Int,
    val energy24hKwh: Double,
    val receivedAtMillis: Long = System.currentTimeMillis()
) {
    /** PV input power, watts. */
    val pvPowerW: Double get() = pvVoltageV * pvCurrentA

    /** Battery charging power, watts. */
    val chargingPowerW: Double get() = batteryVoltageV * batteryCurrentA

    /**
     * Adds the 24-hour figure to the cumulative one: 12.5 + 0.3 gives 12.8 kWh.
     */
    val totalEnergyKwh: Double get() = cumulativeEnergyKwh + energy24hKwh

    /**
     * Raw value is in hundredths: 123 renders as v1.23.
     */
    val firmwareVersion: String get() = "v%.2f".format(firmwareVersionRaw * 0.01)

    /**
     * Whether the connected device is in demo mode, reported as battery type GEL with 7 cells.
     */
    val isDeviceDemoMode: Boolean
        get() = batteryType == BatteryType.GEL && gelCells == 7

    /**
     * Cell count of the active battery chemistry, or null if the type is unknown.
     */
    val activeCellCount: Int?
        get() = when (batteryType) {
            // Only the reported type's count is used; the other two fields are ignored.
            BatteryType.LFP -> lfpCells
            BatteryType.LI -> liCells
            BatteryType.GEL -> gelCells
            BatteryType.UNKNOWN -> null
        }

    /** Nominal system voltage (48 V, 60 V or 72 V) derived from the active chemistry's cell count. */
    val systemVoltageV: Double?
        get() = when (batteryType) {
            // Any cell count outside the three listed, such as 17 LFP cells, yields null.
            BatteryType.LFP -> when (lfpCells) { 16 -> 48.0; 20 -> 60.0; 24 -> 72.0; else -> null }
            BatteryType.LI -> when (liCells) { 12 -> 48.0; 15 -> 60.0; 18 -> 72.0; else -> null }
            BatteryType.GEL -> when (gelCells) { 4 -> 48.0; 5 -> 60.0; 6 -> 72.0; else -> null }
            BatteryType.UNKNOWN -> null
        }
}
