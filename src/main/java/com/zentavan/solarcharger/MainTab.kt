/*
 * Two constants naming the main tabs; they carry no data.
 */
package com.zentavan.solarcharger

enum class MainTab {
    DASHBOARD,
    SETTINGS
}
