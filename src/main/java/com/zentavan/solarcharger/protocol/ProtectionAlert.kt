/*
 * One decoded protection flag: its bit position, label and warning flag.
 */
package com.zentavan.solarcharger.protocol

data class ProtectionAlert(
    val bit: Int,
    val name: String,
    val isWarning: Boolean = true
)
