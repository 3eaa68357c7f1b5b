package com.example.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/**
 * Ставит будильники пользователя из [AlarmStore]. Идемпотентен: у каждого
 * будильника один PendingIntent, который заменяется или отменяется.
 * Срабатывание открывает приложение на экране будильников, как тап по виджету.
 */
object AlarmScheduler {

    private const val REQUEST_CODE_BASE = 6100

    fun rescheduleAll(context: Context) {
        val app = context.applicationContext
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        for ((i, alarm) in AlarmStore.alarms.withIndex()) {
            val intent = Intent(app, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("open_screen", "alarms")
            }
            val pending = PendingIntent.getActivity(
                app, REQUEST_CODE_BASE + i, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            if (!alarm.enabled) {
                alarmManager.cancel(pending)
                continue
            }
            val fireAt = nextOccurrenceMillis(alarm.hour, alarm.minute)
            // Без права на точные будильники — неточный, как у намазов.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending)
            } else {
                alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(fireAt, pending), pending)
            }
        }
    }

    /** Today at hour:minute if that is still ahead, else tomorrow. */
    private fun nextOccurrenceMillis(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }
}
