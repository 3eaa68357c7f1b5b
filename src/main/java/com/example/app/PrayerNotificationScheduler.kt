package com.example.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Расписывает будильники на 5 молитв по текущим настройкам PrayerTimesSettings.
 * Идемпотентен: отменяет PendingIntent для каждого request-code и затем
 * ставит будильники для включённых молитв.
 *
 * На SDK 31+ без права на точные будильники используется
 * `setAndAllowWhileIdle` (неточный, но срабатывает и в Doze).
 */
object PrayerNotificationScheduler {

    /** Основной канал — со звуком по умолчанию. */
    const val CHANNEL_ID_DEFAULT = "prayer_times_channel"

    /** Тихий канал — без звука. */
    const val CHANNEL_ID_SILENT = "prayer_times_channel_silent"

    /** ID канала, выбираемый по текущему режиму. */
    fun currentChannelId(): String {
        // Only the silent mode selects the silent channel. Every other value uses the default one.
        return if (PrayerTimesSettings.notificationSoundMode == PrayerTimesSettings.NOTIFICATION_SOUND_SILENT) CHANNEL_ID_SILENT else CHANNEL_ID_DEFAULT
    }

    // Молитвы, для которых ставятся уведомления.
    private val NOTIFIABLE_PRAYERS = intArrayOf(
        PrayerTimesSettings.PRAYER_FAJR,
        PrayerTimesSettings.PRAYER_DHUHR,
        PrayerTimesSettings.PRAYER_ASR,
        PrayerTimesSettings.PRAYER_MAGHRIB,
        PrayerTimesSettings.PRAYER_ISHA
    )

    /** Базовый request-code для PendingIntent будильника молитвы. */
    private const val REQUEST_CODE_BASE = 5100

    /**
     * Перестраивает все 5 будильников. Безопасно звать после любого изменения
     * настроек, а также при перезагрузке устройства.
     */
    fun rescheduleAll(context: Context) {
        // The application context keeps the alarms from holding on to a receiver's short-lived
        // context.
        val app = context.applicationContext
        ensureChannels(app)
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val lat = PrayerTimesSettings.latitude
        val lon = PrayerTimesSettings.longitude
        // Сначала отменяем старые PendingIntent'ы всех request-кодов.
        cancelAll(app, alarmManager)
        // The request code follows the list index, not the prayer number: 0→5100, 2→5101, 3→5102,
        // 4→5103, 5→5104. cancelAll must use the same mapping.
        for ((i, p) in NOTIFIABLE_PRAYERS.withIndex()) {
            if (PrayerTimesSettings.isPrayerEnabled(p)) {
                val fireAt = PrayerTimeCalculator.nextOccurrenceMillis(p, lat, lon)
                scheduleAt(app, alarmManager, p, REQUEST_CODE_BASE + i, fireAt)
            }
        }
    }

    /**
     * Создаёт каналы уведомлений «Время намаза»: со звуком и тихий.
     */
    fun ensureChannels(context: Context) {
        // Notification channels exist only on API 26+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        val title = "Время намаза"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val defaultChannel = NotificationChannel(CHANNEL_ID_DEFAULT, title, importance).apply {
            description = title
        }
        // A channel's sound cannot be changed after creation, so sound mode switches between two
        // channels.
        nm.createNotificationChannel(defaultChannel)
        val silentChannel = NotificationChannel(CHANNEL_ID_SILENT, title, importance).apply {
            description = title
            setSound(null, null)
        }
        nm.createNotificationChannel(silentChannel)
    }

    private fun cancelAll(context: Context, alarmManager: AlarmManager) {
        for ((i, p) in NOTIFIABLE_PRAYERS.withIndex()) {
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Extras are
            // ignored in matching, so the missing fireAt still matches.
            val pending = buildPendingIntent(context, p, REQUEST_CODE_BASE + i,
                PendingIntent.FLAG_NO_CREATE)
            if (pending != null) {
                alarmManager.cancel(pending)
                // This drops the PendingIntent itself, so later NO_CREATE lookups find nothing.
                pending.cancel()
            }
        }
    }

    private fun scheduleAt(
        context: Context,
        alarmManager: AlarmManager,
        prayer: Int,
        requestCode: Int,
        fireAt: Long
    ) {
        // FLAG_UPDATE_CURRENT replaces the extras, so the receiver gets this fireAt.
        val pending = buildPendingIntent(context, prayer, requestCode,
            PendingIntent.FLAG_UPDATE_CURRENT, fireAt) ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                // Без права на точные будильники ставим неточный,
                // который срабатывает и в режиме Doze.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending)
            }
        } catch (_: SecurityException) {
            // The exact-alarm permission can be revoked between the check and the call, so this
            // falls back to an inexact alarm.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending)
        }
    }

    private fun buildPendingIntent(
        context: Context,
        prayer: Int,
        requestCode: Int,
        flagsBase: Int,
        fireAt: Long = -1
    ): PendingIntent? {
        val intent = Intent(context, PrayerAlarmReceiver::class.java).apply {
            // A distinct action per prayer keeps the intents from matching each other.
            action = "com.example.app.PRAYER_ALARM_$prayer"
            putExtra("prayer", prayer)
            if (fireAt > 0) putExtra("fireAt", fireAt)
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or flagsBase)
    }
}
