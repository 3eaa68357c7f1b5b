/*
 * After device boot, re-registers the prayer alarms and the alarms kept in AlarmStore. Each store
 * is initialised before its scheduler reads it.
 */
package com.example.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Приёмник повторной установки будильников после перезагрузки устройства.
 */
class PrayerBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions are ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        PrayerTimesSettings.init(context)
        PrayerNotificationScheduler.rescheduleAll(context)
        AlarmStore.init(context)
        AlarmScheduler.rescheduleAll(context)
    }
}
