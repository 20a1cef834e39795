/*
 * Forwards every broadcast it receives to BatteryCareReminder.onAlarm. It reads neither the
 * intent's action nor its extras.
 */
package com.zentavan.solarcharger.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the battery-care alarm and hands it to [BatteryCareReminder.onAlarm], which posts the
 * reminder and arms the next one.
 */
class BatteryCareReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        BatteryCareReminder.onAlarm(context)
    }
}
