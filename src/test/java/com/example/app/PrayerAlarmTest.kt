package com.example.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun enableAsr() {
        PrayerTimesSettings.init(app)
        PrayerTimesSettings.setPrayerEnabled(PrayerTimesSettings.PRAYER_ASR, true)
        PrayerNotificationScheduler.rescheduleAll(app)
    }

    /** Fires the one alarm, which must be Asr's at its next time, and runs the receiver. */
    private fun fireAlarm() {
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(5102, shadowOf(alarm.operation).requestCode)
        assertEquals(PrayerTimeCalculator.nextOccurrenceMillis(PrayerTimesSettings.PRAYER_ASR,
            PrayerTimesSettings.latitude, PrayerTimesSettings.longitude), alarm.triggerAtMs)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun enabledPrayerIsNotifiedOnceAndScheduledAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val fired = shadowOf(alarms.scheduledAlarms.single().operation).savedIntent
        fireAlarm()

        val notification = notifications.allNotifications.single()
        assertEquals("Время намаза", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Наступило время молитвы: Аср", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(PrayerNotificationScheduler.CHANNEL_ID_DEFAULT, notification.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(1, alarms.scheduledAlarms.size)

        // The same fireAt again is not notified twice.
        NotificationManagerCompat.from(app).cancelAll()
        PrayerAlarmReceiver().onReceive(app, fired)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun silentModeUsesTheSilentChannelAndNoPermissionShowsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PrayerTimesSettings.notificationSoundMode = PrayerTimesSettings.NOTIFICATION_SOUND_SILENT
        fireAlarm()
        assertEquals(PrayerNotificationScheduler.CHANNEL_ID_SILENT, notifications.allNotifications.single().channelId)

        NotificationManagerCompat.from(app).cancelAll()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PrayerTimesSettings.setLastNotifiedAt(PrayerTimesSettings.PRAYER_ASR, -1L)
        fireAlarm()
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
