/*
 * Builds a snapshot for the prayer widget. compute reads location, calculation method and Asr
 * madhab from PrayerTimesSettings, gets today's times from PrayerTimeCalculator and applies a
 * minute offset to each prayer. It then asks for the next prayer to fill in its name, time and
 * countdown. The result is plain mutable state, filled once per call and then read by the widget
 * provider. applyCountdown turns that snapshot into either a self-ticking Chronometer or static
 * text on a RemoteViews.
 */
package com.example.app

import android.os.SystemClock
import android.widget.RemoteViews
import java.util.Calendar
import kotlin.math.max

/**
 * Вычисление данных для виджета намазов.
 */
class PrayerWidgetData {
    /** Время пяти намазов, отформатированное под текущие настройки. */
    val times: Array<String?> = arrayOfNulls(5)
    /**
     * Sunrise is kept apart from times because it has no slot among the five indicator positions.
     */
    var sunriseTime = ""
    /** Индекс индикатора текущего намаза (0..4) либо -1. */
    var currentIndex = -1
    /**
     * These fields and the countdown fields stay empty when nextPrayer returns null, because
     * compute returns before it sets them.
     */
    var nextName = ""
    var nextTime = ""
    /** Готовый текст обратного отсчёта. */
    var countdownText = ""
    /**
     * Same phrase as countdownText, but with %s where the Chronometer inserts its running value.
     */
    var countdownFormat = ""
    /**
     * Wall-clock milliseconds of the next prayer. A value of 0 means none was found, and
     * applyCountdown then falls back to countdownText.
     */
    var nextTimeMillis = 0L

    companion object {
        /**
         * The order matches the indices of times and currentIndex, and the five view-id arrays in
         * the widget provider.
         */
        val PRAYER_IDS = intArrayOf(
            PrayerTimesSettings.PRAYER_FAJR,
            PrayerTimesSettings.PRAYER_DHUHR,
            PrayerTimesSettings.PRAYER_ASR,
            PrayerTimesSettings.PRAYER_MAGHRIB,
            PrayerTimesSettings.PRAYER_ISHA
        )

        fun compute(): PrayerWidgetData {
            val data = PrayerWidgetData()
            val lat = PrayerTimesSettings.latitude
            val lon = PrayerTimesSettings.longitude

            val now = Calendar.getInstance()
            val factor = PrayerTimesSettings.toCalculatorAsrFactor(PrayerTimesSettings.asrMadhab)
            val method = PrayerTimesSettings.method
            val angles = PrayerTimeCalculator.anglesForMethod(method)
            val ishaFixed = PrayerTimeCalculator.ishaFixedIntervalMinutes(method)
            val pt = PrayerTimeCalculator.calculate(
                now, lat, lon, angles[0], angles[1], factor
            )
            // With a fixed interval, Isha is counted from Maghrib in hours; for example, 90
            // minutes adds 1.5 to pt.maghrib.
            if (ishaFixed != null) pt.isha = pt.maghrib + ishaFixed / 60.0

            data.times[0] = PrayerTimeCalculator.applyOffsetToHours(
                pt.fajr, PrayerTimesSettings.getOffsetMinutes(PrayerTimesSettings.PRAYER_FAJR)
            )
            data.sunriseTime = PrayerTimeCalculator.applyOffsetToHours(
                pt.sunrise, PrayerTimesSettings.getOffsetMinutes(PrayerTimesSettings.PRAYER_SUNRISE)
            )
            data.times[1] = PrayerTimeCalculator.applyOffsetToHours(
                pt.dhuhr, PrayerTimesSettings.getOffsetMinutes(PrayerTimesSettings.PRAYER_DHUHR)
            )
            data.times[2] = PrayerTimeCalculator.applyOffsetToHours(
                pt.asr, PrayerTimesSettings.getOffsetMinutes(PrayerTimesSettings.PRAYER_ASR)
            )
            data.times[3] = PrayerTimeCalculator.applyOffsetToHours(
                pt.maghrib, PrayerTimesSettings.getOffsetMinutes(PrayerTimesSettings.PRAYER_MAGHRIB)
            )
            data.times[4] = PrayerTimeCalculator.applyOffsetToHours(
                pt.isha, PrayerTimesSettings.getOffsetMinutes(PrayerTimesSettings.PRAYER_ISHA)
            )

            val next = PrayerTimeCalculator.nextPrayer(lat, lon) ?: return data
            val nextCal = Calendar.getInstance().apply { timeInMillis = next.timeMillis }
            // Both day of year and year are compared, so the same day number in another year does
            // not count as today.
            val isToday = nextCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) &&
                nextCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
            for (i in PRAYER_IDS.indices) {
                if (PRAYER_IDS[i] == next.prayer) {
                    // Индикатор подсвечивается, только если следующий намаз сегодня.
                    if (isToday) data.currentIndex = i
                    data.nextName = nameFor(PRAYER_IDS[i])
                    break
                }
            }

            // Converts the next prayer's instant into fractional hours for formatHours; for
            // example, 18:30:00.000 becomes 18.5.
            val nextHours = nextCal.get(Calendar.HOUR_OF_DAY) + nextCal.get(Calendar.MINUTE) / 60.0 +
                nextCal.get(Calendar.SECOND) / 3600.0 + nextCal.get(Calendar.MILLISECOND) / 3600000.0
            data.nextTime = PrayerTimeCalculator.formatHours(nextHours)

            // Оставшееся время в виде "X ч Y мин" или "Y мин".
            val minutes = max(0L, (next.timeMillis - System.currentTimeMillis()) / 60000)
            val h = minutes / 60
            val m = minutes % 60
            val countdown = if (h > 0) "$h ч $m мин" else "$m мин"
            data.countdownText = "${data.nextName} через $countdown"
            data.countdownFormat = "${data.nextName} через %s"
            // Живой отсчёт через Chronometer — хронометр тикает сам, не дожидаясь
            // обновления виджета.
            data.nextTimeMillis = next.timeMillis
            return data
        }

        /**
         * Выставляет живой обратный отсчёт: вместо статического текста в виджете
         * хронометр отсчитывает оставшееся время сам, без участия приложения.
         */
        fun applyCountdown(rv: RemoteViews, viewId: Int, data: PrayerWidgetData) {
            if (data.nextTimeMillis > 0L) {
                // A Chronometer base runs on the elapsedRealtime clock, so the remaining
                // wall-clock time is added to it. With 90 minutes left, the base lies 5,400,000 ms
                // ahead and counts down to it.
                val base = SystemClock.elapsedRealtime() +
                    max(0L, data.nextTimeMillis - System.currentTimeMillis())
                rv.setChronometer(viewId, base, data.countdownFormat, true)
                rv.setChronometerCountDown(viewId, true)
            } else {
                rv.setTextViewText(viewId, data.countdownText)
            }
        }

        /**
         * Returns an empty string for any id outside the five prayers.
         */
        fun nameFor(prayer: Int) = when (prayer) {
            PrayerTimesSettings.PRAYER_FAJR -> "Фаджр"
            PrayerTimesSettings.PRAYER_DHUHR -> "Зухр"
            PrayerTimesSettings.PRAYER_ASR -> "Аср"
            PrayerTimesSettings.PRAYER_MAGHRIB -> "Магриб"
            PrayerTimesSettings.PRAYER_ISHA -> "Иша"
            else -> ""
        }
    }
}
