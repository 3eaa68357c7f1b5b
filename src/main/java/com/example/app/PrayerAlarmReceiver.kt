/*
 * Handles a fired prayer alarm: it posts a notification when the prayer is enabled, then
 * reschedules all prayer alarms. The intent carries the prayer id and its planned fire time. That
 * time is stored per prayer after posting, so a second delivery for the same time posts nothing.
 * On Android 13 and later, nothing is posted without notification permission.
 */
package com.example.app

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Приёмник будильника молитвы: показывает уведомление о наступлении
 * времени молитвы и переставляет будильники.
 */
class PrayerAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Settings are initialised before any read below, because the receiver can be the first
        // code to run in the process.
        PrayerTimesSettings.init(context)
        // A null intent or missing extras give -1, which skips the notification but still
        // reschedules.
        val prayer = intent?.getIntExtra("prayer", -1) ?: -1
        val fireAt = intent?.getLongExtra("fireAt", -1L) ?: -1L
        if (prayer >= 0 && PrayerTimesSettings.isPrayerEnabled(prayer)) {
            showNotification(context, prayer, fireAt)
        }
        // Переставляем все активные уведомления на следующий раз.
        PrayerNotificationScheduler.rescheduleAll(context)
    }

    private fun showNotification(context: Context, prayer: Int, fireAt: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
        // Дедупликация: не показываем дважды за один и тот же момент срабатывания.
        if (fireAt > 0 && fireAt == PrayerTimesSettings.getLastNotifiedAt(prayer)) return
        // Sunrise and any unknown value have no name, so nothing is shown for them.
        val name = nameFor(prayer) ?: return
        PrayerNotificationScheduler.ensureChannels(context)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code prayer + 5200 gives each prayer its own tap intent; for example, a prayer
        // value of 2 uses 5202.
        val pending = PendingIntent.getActivity(
            context, prayer + 5200, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(
            context,
            PrayerNotificationScheduler.currentChannelId()
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Время намаза")
            .setContentText("Наступило время молитвы: $name")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The id prayer + 5300 is fixed per prayer, so a new notification for that prayer replaces
        // the previous one.
        NotificationManagerCompat.from(context).notify(prayer + 5300, notification)
        if (fireAt > 0) PrayerTimesSettings.setLastNotifiedAt(prayer, fireAt)
    }

    /**
     * Only the five notifiable prayers have names. A null result stops showNotification before it
     * posts.
     */
    private fun nameFor(prayer: Int): String? = when (prayer) {
        PrayerTimesSettings.PRAYER_FAJR -> "Фаджр"
        PrayerTimesSettings.PRAYER_DHUHR -> "Зухр"
        PrayerTimesSettings.PRAYER_ASR -> "Аср"
        PrayerTimesSettings.PRAYER_MAGHRIB -> "Магриб"
        PrayerTimesSettings.PRAYER_ISHA -> "Иша"
        else -> null
    }
}
