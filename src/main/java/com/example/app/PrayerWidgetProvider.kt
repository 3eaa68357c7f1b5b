/*
 * Redraws the 2×2 prayer widget. onUpdate and updateAll both send every widget id through
 * updateWidget. updateWidget loads settings, computes a fresh PrayerWidgetData, fills a
 * RemoteViews with the countdown, big display, five times and highlighted current prayer, attaches
 * a tap intent and pushes the result to the AppWidgetManager. No state is kept between calls, so
 * each update rebuilds the whole view.
 */
package com.example.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

/**
 * Виджет 2×2: ближайший намаз крупно, живой обратный отсчёт до него
 * через Chronometer и пять времён намазов в ряд.
 * Тап по виджету открывает экран будильников приложения.
 * Логика вычисления времени — в [PrayerWidgetData].
 */
class PrayerWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Провайдер может быть вызван до загрузки настроек — инициализируем их.
            PrayerTimesSettings.init(context)

            // This must follow init, because compute reads every value from PrayerTimesSettings.
            val data = PrayerWidgetData.compute()

            val views = RemoteViews(context.packageName, R.layout.prayer_widget_2x2)
            PrayerWidgetData.applyCountdown(views, R.id.widget_countdown, data)

            // Крупное отображение — часы или следующий намаз (большое время и название).
            val showClock = PrayerTimesSettings.widgetBigDisplay == PrayerTimesSettings.WIDGET_BIG_DISPLAY_CLOCK
            // Either the clock or the big time with its label is visible, never both; the big
            // texts are filled either way.
            views.setViewVisibility(R.id.widget_clock, if (showClock) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.widget_big_time, if (showClock) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.widget_big_label, if (showClock) View.GONE else View.VISIBLE)
            views.setTextViewText(R.id.widget_big_time, data.nextTime)
            views.setTextViewText(R.id.widget_big_label, data.nextName)

            val timeIds = intArrayOf(R.id.time_fajr, R.id.time_dhuhr, R.id.time_asr, R.id.time_maghrib, R.id.time_isha)
            val barIds = intArrayOf(R.id.bar_fajr, R.id.bar_dhuhr, R.id.bar_asr, R.id.bar_maghrib, R.id.bar_isha)
            val letterIds = intArrayOf(R.id.letter_fajr, R.id.letter_dhuhr, R.id.letter_asr, R.id.letter_maghrib, R.id.letter_isha)
            // Index i lines up with the PRAYER_IDS order and the times array. When currentIndex is
            // -1, no slot is marked active and all slots get the inactive background and color.
            for (i in 0 until 5) {
                views.setTextViewText(timeIds[i], data.times[i])
                val active = i == data.currentIndex
                views.setInt(barIds[i], "setBackgroundResource",
                    if (active) R.drawable.prayer_widget_bar_active_bg else R.drawable.prayer_widget_bar_bg)
                // toInt is needed because these ARGB literals exceed the Int range and are typed
                // as Long.
                val color = if (active) 0xFFE4C878.toInt() else 0xFF9FB6BC.toInt()
                views.setTextColor(timeIds[i], color)
                views.setTextColor(letterIds[i], color)
            }

            // Тап — в приложение на экране будильников.
            val intent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("open_screen", "alarms")
            }
            // Request code 0 is shared by every widget instance. FLAG_UPDATE_CURRENT makes them
            // share one PendingIntent whose extras are replaced with these.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Sends the fully built views for this one widget id, so settings or setup steps added
            // above must come before this call.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Обновляет все размещённые виджеты.
         */
        fun updateAll(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // When no widgets are placed, the array is empty and the loop does nothing.
            val ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, PrayerWidgetProvider::class.java)
            )
            for (appWidgetId in ids) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
