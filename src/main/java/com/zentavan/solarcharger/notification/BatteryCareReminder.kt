/*
 * Runs a repeating battery-care reminder that, while enabled, posts a notification every
 * INTERVAL_MILLIS and then re-arms itself. The enabled flag and next due time live in a private
 * SharedPreferences file. setEnabled and restoreSchedule read that time to arm a one-shot
 * AlarmManager broadcast to BatteryCareReminderReceiver. onAlarm posts when allowed, then stores
 * and arms the following time. Every arm and cancel rebuilds the same PendingIntent, so a new
 * alarm replaces the old one rather than adding another.
 */
package com.zentavan.solarcharger.notification

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zentavan.solarcharger.MainActivity
import com.zentavan.solarcharger.R

object BatteryCareReminder {
    /**
     * Ten days: 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms.
     */
    const val INTERVAL_MILLIS: Long = 10L * 24L * 60L * 60L * 1000L

    private const val PREFS_NAME = "battery_care_reminder"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_NEXT_REMINDER_AT = "next_reminder_at"
    private const val KEY_PERMISSION_PROMPT_HANDLED = "permission_prompt_handled"
    private const val CHANNEL_ID = "battery_care"
    private const val NOTIFICATION_ID = 1001
    private const val REQUEST_CODE_ALARM = 1001
    private const val REQUEST_CODE_CONTENT = 1002
    private const val ACTION_REMIND = "com.zentavan.solarcharger.action.BATTERY_CARE_REMINDER"

    /**
     * Defaults to false, so reminders stay off until start or setEnabled(true) runs.
     */
    fun isEnabled(context: Context): Boolean {
        return preferences(context).getBoolean(KEY_ENABLED, false)
    }

    /**
     * True until markNotificationPermissionRequested has run once; it reads only the stored flag,
     * not whether the permission is granted.
     */
    fun shouldRequestNotificationPermission(context: Context): Boolean {
        return !preferences(context).getBoolean(KEY_PERMISSION_PROMPT_HANDLED, false)
    }

    fun markNotificationPermissionRequested(context: Context) {
        preferences(context).edit()
            .putBoolean(KEY_PERMISSION_PROMPT_HANDLED, true)
            .apply()
    }

    fun start(context: Context) {
        setEnabled(context, true)
    }

    /**
     * Example: enabling at time T with nothing stored (0L) arms T + 864,000,000 ms; enabling again
     * before then keeps that earlier due time.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        val prefs = preferences(context)
        prefs.edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()

        if (enabled) {
            ensureNotificationChannel(context)
            // Keep a pending reminder that is still in the future; otherwise start a new interval.
            val nextReminderAt = prefs.getLong(KEY_NEXT_REMINDER_AT, 0L)
                .takeIf { it > System.currentTimeMillis() }
                ?: nextReminderAt(System.currentTimeMillis())
            saveAndSchedule(context, nextReminderAt)
        } else {
            // Dropping the stored time makes a later re-enable start a fresh ten-day interval.
            prefs.edit()
                .remove(KEY_NEXT_REMINDER_AT)
                .apply()
            alarmManager(context).cancel(alarmPendingIntent(context))
        }
    }

    /**
     * Re-arms from the stored due time and does nothing while disabled; unlike setEnabled, a
     * passed time is not replaced by a new interval.
     */
    fun restoreSchedule(context: Context) {
        if (!isEnabled(context)) {
            return
        }

        ensureNotificationChannel(context)
        val now = System.currentTimeMillis()
        // A reminder that came due while the alarm was lost fires almost immediately.
        val nextReminderAt = preferences(context).getLong(KEY_NEXT_REMINDER_AT, 0L)
            .takeIf { it > now }
            ?: now + 1_000L
        saveAndSchedule(context, nextReminderAt)
    }

    /**
     * Without notification permission the text is skipped, but the next alarm is still armed, so
     * the chain continues.
     */
    internal fun onAlarm(context: Context) {
        if (!isEnabled(context)) {
            return
        }

        ensureNotificationChannel(context)
        if (canPostNotifications(context)) {
            postNotification(
                context = context,
                body = "已超过 10 天未使用市电充电，建议进行一次完整的市电充电以延长电池寿命。"
            )
        }

        // Counts from when the alarm ran, so a delayed alarm pushes every later reminder back by
        // the same delay.
        saveAndSchedule(context, nextReminderAt(System.currentTimeMillis()))
    }

    private fun saveAndSchedule(context: Context, dueAtMillis: Long) {
        preferences(context).edit()
            .putLong(KEY_NEXT_REMINDER_AT, dueAtMillis)
            .apply()
        // The due time is stored first so restoreSchedule can re-arm it; setAndAllowWhileIdle may
        // fire in idle mode but can be delivered later than dueAtMillis.
        alarmManager(context).setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            dueAtMillis,
            alarmPendingIntent(context)
        )
    }

    private fun alarmPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, BatteryCareReminderReceiver::class.java).setAction(ACTION_REMIND)
        // FLAG_IMMUTABLE is required on Android 12 and later; the fixed request code and action
        // let cancel match this intent.
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_ALARM,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun postNotification(context: Context, body: String) {
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK allows starting from a non-activity context; CLEAR_TOP closes activities
            // above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            REQUEST_CODE_CONTENT,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // PRIORITY_HIGH matters only before Android 8, where channels don't exist; tapping removes
        // the notification, and the fixed NOTIFICATION_ID replaces one still shown.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_battery_care)
            .setContentTitle("⚡ 电池养护提醒")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentPendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    /**
     * Channels exist only from API 26; repeating the call with the same ID keeps a single channel.
     */
    private fun ensureNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val channel = NotificationChannel(
            CHANNEL_ID,
            "电池养护提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "每 10 天提醒进行一次完整的市电充电"
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions always
     * count as allowed.
     */
    private fun canPostNotifications(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun preferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun alarmManager(context: Context): AlarmManager {
        return context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    internal fun nextReminderAt(nowMillis: Long): Long {
        return nowMillis + INTERVAL_MILLIS
    }
}
