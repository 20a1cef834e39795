/*
 * Checks the battery-care reminder under Robolectric: the notification-permission prompt on
 * launch, the alarm that posts the reminder and re-arms itself, and how enabling, app start and
 * disabling keep the stored due time and the AlarmManager alarm in step. Each test drives
 * BatteryCareReminder or a launch, then reads the result back through the AlarmManager and
 * NotificationManager shadows and the "battery_care_reminder" preferences. The launch, activity,
 * scenario, answerPermissions, text and passSeconds helpers are inherited from AppTest.
 */
package com.zentavan.solarcharger

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import com.zentavan.solarcharger.notification.BatteryCareReminder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ReminderTest : AppTest() {
    /**
     * Getters, so every access reads the shadows and preferences afresh rather than keeping values
     * from construction.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val reminderPrefs get() = app.getSharedPreferences("battery_care_reminder", Context.MODE_PRIVATE)

    /**
     * Milliseconds from now until the alarm fires, by default the next scheduled one; it throws
     * when no alarm is scheduled. An alarm set one second ahead gives about 1000.
     */
    private fun dueIn(alarm: ShadowAlarmManager.ScheduledAlarm? = alarms.peekNextScheduledAlarm()) =
        alarm!!.triggerAtMs - System.currentTimeMillis()

    @Test
    fun notificationPermissionIsAskedOnceAndItsDenialShown() {
        // Bluetooth is granted but notifications are not, so the launch's single prompt should be
        // the notification one.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        launch(granted = false)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity()).lastRequestedPermission.requestedPermissions.single())
        // The reminder is already enabled while the prompt is still unanswered.
        assertTrue(BatteryCareReminder.isEnabled(app))
        answerPermissions(granted = false)
        text("未开启通知权限，其他功能仍可正常使用").assertIsDisplayed()

        // After one answer, a new launch must not ask again, so lastRequestedPermission stays
        // null.
        scenario.close()
        launch(granted = false)
        assertNull(shadowOf(activity()).lastRequestedPermission)
    }

    /** Arms the reminder as overdue, so that its alarm is due in a second, and fires that alarm. */
    private fun fireOverdueAlarm() {
        // A due time of 1 ms after the epoch is long past, so restoreSchedule treats the reminder
        // as overdue and arms it one second ahead, which the next line checks within 500 ms.
        reminderPrefs.edit().putBoolean("enabled", true).putLong("next_reminder_at", 1).commit()
        BatteryCareReminder.restoreSchedule(app)
        assertEquals(1_000.0, dueIn().toDouble(), 500.0)
        // Sends the alarm's PendingIntent directly, as AlarmManager would when it fires.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        passSeconds(0)
    }

    @Test
    fun theAlarmPostsTheReminderAndArmsTheNextOne() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fireOverdueAlarm()
        val posted = notifications.allNotifications.single()
        assertEquals("⚡ 电池养护提醒", shadowOf(posted).contentTitle)
        assertEquals(R.drawable.ic_notification_battery_care, posted.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        // The next alarm is INTERVAL_MILLIS ahead, allowing a minute of slack.
        assertEquals(BatteryCareReminder.INTERVAL_MILLIS.toDouble(), dueIn().toDouble(), 60_000.0)

        // Without the permission the next alarm is still armed, but nothing is posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Clears the first post, so the empty check below sees only what the second firing posted.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        fireOverdueAlarm()
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(BatteryCareReminder.INTERVAL_MILLIS.toDouble(), dueIn().toDouble(), 60_000.0)
    }

    @Test
    fun enablingKeepsAFutureDueTimeStartRestoresALostOneAndDisablingCancels() {
        // A second enable must keep the due time the first one stored, not push it later.
        BatteryCareReminder.setEnabled(app, true)
        val due = reminderPrefs.getLong("next_reminder_at", 0)
        BatteryCareReminder.setEnabled(app, true)
        assertEquals(due, reminderPrefs.getLong("next_reminder_at", 0))

        // The alarm is lost and its due time has passed: the app's start re-arms it at once.
        BatteryCareReminder.markNotificationPermissionRequested(app)
        app.getSystemService(AlarmManager::class.java).cancel(alarms.peekNextScheduledAlarm()!!.operation!!)
        reminderPrefs.edit().putLong("next_reminder_at", System.currentTimeMillis() - 1_000).commit()
        val before = System.currentTimeMillis()
        launch()
        val after = System.currentTimeMillis()
        // An overdue time is re-armed one second after start: with launch taking from before to
        // after, the trigger lies in before+1000..after+1000.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs in before + 1_000..after + 1_000)

        // Disabling both cancels the alarm and removes the stored due time.
        BatteryCareReminder.setEnabled(app, false)
        assertNull(alarms.peekNextScheduledAlarm())
        assertFalse(reminderPrefs.contains("next_reminder_at"))
    }
}
