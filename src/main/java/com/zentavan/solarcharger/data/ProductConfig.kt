/*
 * Constant per-kWh factors for distance in kilometres and carbon in kilograms.
 */
package com.zentavan.solarcharger.data

object ProductConfig {
    const val MILEAGE_KM_PER_KWH = 33.0
    const val CARBON_REDUCTION_KG_PER_KWH = 0.5703
}
