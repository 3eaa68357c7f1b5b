package com.example.app

import android.appwidget.AppWidgetManager
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PrayerWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun widgetShowsTheStoredTimesTheNextPrayerOrTheClockAndOpensTheAlarmsScreen() {
        PrayerTimesSettings.init(app)
        PrayerTimesSettings.latitude = 55.7558
        // A zone, with the longitude to match, where it is now about 10:00: the next prayer is today's Dhuhr.
        val offset = (10 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(offset)))
        PrayerTimesSettings.longitude = 15.0 * offset
        PrayerTimesSettings.method = PrayerTimeCalculator.METHOD_RUSSIA
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(PrayerWidgetProvider::class.java, R.layout.prayer_widget_2x2)
        fun view(viewId: Int): View = widgets.getViewFor(id).findViewById(viewId)!!
        fun text(viewId: Int) = (view(viewId) as TextView).text.toString()

        val data = PrayerWidgetData.compute()
        val timeIds = listOf(R.id.time_fajr, R.id.time_dhuhr, R.id.time_asr, R.id.time_maghrib, R.id.time_isha)
        val barIds = listOf(R.id.bar_fajr, R.id.bar_dhuhr, R.id.bar_asr, R.id.bar_maghrib, R.id.bar_isha)
        assertEquals(data.times.toList(), timeIds.map(::text))
        assertEquals(data.nextTime, text(R.id.widget_big_time))
        assertEquals(data.nextName, text(R.id.widget_big_label))
        assertEquals(1, data.currentIndex)
        val barColors = barIds.map { (view(it).background as GradientDrawable).color!!.defaultColor }
        assertEquals(List(5) { if (it == data.currentIndex) 0xFF5A4A1A.toInt() else 0xFF1C3038.toInt() }, barColors)

        PrayerTimesSettings.widgetBigDisplay = PrayerTimesSettings.WIDGET_BIG_DISPLAY_CLOCK
        PrayerWidgetProvider.updateAll(app)
        assertEquals(View.VISIBLE, view(R.id.widget_clock).visibility)
        assertEquals(View.GONE, view(R.id.widget_big_time).visibility)

        view(R.id.widget_root).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("alarms", opened.getStringExtra("open_screen"))
    }
}
