package com.example.app

import android.app.AlarmManager
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun showsTodaysTimesAndAPrayerSwitchSetsItsAlarm() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val data = PrayerWidgetData.compute()
        val texts = shownNodes(activity).map { it.second }
        for (time in data.times) assertTrue(texts.toString(), texts.any { time!! in it })
        assertTrue(texts.toString(), texts.any { it.startsWith("Следующий намаз: ${data.nextName}") })

        // The switch row, not the countdown line that also starts with the name after Isha.
        val fajr = shownNodes(activity).first { it.second.startsWith("Фаджр") && SemanticsActions.OnClick in it.first.config }.first
        fajr.config[SemanticsActions.OnClick].action!!.invoke()

        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(5100, shadowOf(alarm.operation).requestCode)
        assertEquals(PrayerTimeCalculator.nextOccurrenceMillis(PrayerTimesSettings.PRAYER_FAJR,
            PrayerTimesSettings.latitude, PrayerTimesSettings.longitude), alarm.triggerAtMs)
        assertTrue(shownNodes(activity).any { it.second.startsWith("Фаджр") && it.second.endsWith("вкл") })
    }

    /** The committed R.java keeps its ids: each resource that is written has R.java's value. */
    @Test
    fun handWrittenRMatchesTheResourceTable() {
        val app = RuntimeEnvironment.getApplication()
        var written = 0
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            // Style names keep their dots in the table (Theme.App is R.style.Theme_App).
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            val actual = app.resources.getIdentifier(name, type.simpleName, app.packageName)
            if (actual == 0) continue
            assertEquals("${type.simpleName}.${field.name}", field.getInt(null), actual)
            written++
        }
        assertEquals(31, written)
    }
}
