/*
 * Wraps a private SharedPreferences file so that each property reads its key on every access and
 * writes through apply(). apply() updates the in-memory values at once and saves to disk
 * asynchronously, so a read straight after a set already sees the new value.
 */
package com.zentavan.solarcharger.data

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("solar_charger", Context.MODE_PRIVATE)

    var privacyAccepted: Boolean
        get() = prefs.getBoolean("privacy_accepted", false)
        set(value) = prefs.edit().putBoolean("privacy_accepted", value).apply()

    /**
     * The address and name are written in separate edits, so the two keys are not updated together
     * atomically.
     */
    var recentDeviceAddress: String?
        get() = prefs.getString("recent_device_address", null)
        set(value) = prefs.edit().putString("recent_device_address", value).apply()

    var recentDeviceName: String?
        get() = prefs.getString("recent_device_name", null)
        set(value) = prefs.edit().putString("recent_device_name", value).apply()

    /**
     * Defaults to true, so the dark theme is on until a false value is stored.
     */
    var darkTheme: Boolean
        get() = prefs.getBoolean("dark_theme", true)
        set(value) = prefs.edit().putBoolean("dark_theme", value).apply()
}
