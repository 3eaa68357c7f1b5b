package com.example.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PrayerTimeCalculatorTest {
    private val calc = PrayerTimeCalculator

    private fun day(zone: String, year: Int, month: Int, day: Int) =
        Calendar.getInstance(TimeZone.getTimeZone(zone)).apply { set(year, month, day, 12, 0) }

    private fun assertAbout(expected: String, hours: Double) {
        val (h, m) = expected.split(':').map { it.toInt() }
        assertTrue("expected about $expected, was ${calc.formatHours(hours)}", abs(h * 60 + m - hours * 60) <= 2)
    }

    /** Makkah on the March equinox (UTC+3): solar noon 12:28, the sun near the equator. */
    @Test
    fun methodsAndAsrFactorsGiveTheKnownTimes() {
        val equinox = day("Asia/Riyadh", 2024, Calendar.MARCH, 20)
        fun times(method: Int, asrFactor: Int): PrayerTimeCalculator.Times {
            val angles = calc.anglesForMethod(method)
            return calc.calculate(equinox, 21.4225, 39.8262, angles[0], angles[1], asrFactor)
        }
        val mwl = times(PrayerTimeCalculator.METHOD_MWL, PrayerTimeCalculator.ASR_SHAFI)
        assertAbout("05:10", mwl.fajr)
        assertAbout("06:24", mwl.sunrise)
        assertAbout("12:28", mwl.dhuhr)
        assertAbout("15:53", mwl.asr)
        assertAbout("18:33", mwl.maghrib)
        assertAbout("19:41", mwl.isha)
        assertAbout("05:24", times(PrayerTimeCalculator.METHOD_ISNA, PrayerTimeCalculator.ASR_SHAFI).fajr)
        assertAbout("16:50", times(PrayerTimeCalculator.METHOD_MWL, PrayerTimeCalculator.ASR_HANAFI).asr)
        assertEquals(PrayerTimeCalculator.ASR_HANAFI,
            PrayerTimesSettings.toCalculatorAsrFactor(PrayerTimesSettings.ASR_MADHAB_HANAFI))
    }

    /** Where the sun never dips 18°/17° (65°N at midsummer), a fraction of the night is used. */
    @Test
    fun highLatitudeFallsBackToAFractionOfTheNight() {
        val t = calc.calculate(day("Europe/Helsinki", 2024, Calendar.JUNE, 21), 65.0, 25.5, 18.0, 17.0, 1)
        val night = 24.0 - (t.maghrib - t.sunrise)
        assertEquals(t.sunrise - 0.3 * night, t.fajr, 1e-9)
        assertEquals(t.maghrib + 17.0 / 60.0 * night, t.isha, 1e-9)
    }

    private fun minutes(hhmm: String?) = hhmm!!.split(':').let { it[0].toInt() * 60 + it[1].toInt() }

    @Test
    fun fixedIntervalIshaAndOffsetsApplyToTheShownTimes() {
        PrayerTimesSettings.init(RuntimeEnvironment.getApplication())
        PrayerTimesSettings.method = PrayerTimeCalculator.METHOD_UMM_AL_QURA
        val before = PrayerWidgetData.compute()
        assertEquals(90, (minutes(before.times[4]) - minutes(before.times[3]) + 1440) % 1440)

        PrayerTimesSettings.setOffsetMinutes(PrayerTimesSettings.PRAYER_DHUHR, 10)
        val after = PrayerWidgetData.compute()
        assertEquals(minutes(before.times[1]) + 10, minutes(after.times[1]))
        assertEquals(before.times[0], after.times[0])
    }

    /** A clock that reads 12:00 now, once with a one-hour daylight saving switch at 01:00 today and once without. */
    @Test
    fun nextTimesFallAtTheSameInstantOnADaylightSavingSwitchDay() {
        PrayerTimesSettings.init(RuntimeEnvironment.getApplication())
        val zone = TimeZone.getDefault()
        val offsetMinutes = ((720 - System.currentTimeMillis() / 60_000 % 1440 + 2160) % 1440 - 720).toInt()
        val fixed = SimpleTimeZone(offsetMinutes * 60_000, "fixed")
        val today = Calendar.getInstance(fixed)
        val end = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 60) }
        val switching = SimpleTimeZone(offsetMinutes * 60_000 - 3_600_000, "switching",
            today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 3_600_000,
            end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 3_600_000)
        fun nextTimes(tz: TimeZone): List<Long> {
            TimeZone.setDefault(tz)
            val next = calc.nextPrayer(0.0, offsetMinutes / 4.0)!!
            return listOf(next.prayer.toLong(), next.timeMillis,
                calc.nextOccurrenceMillis(PrayerTimesSettings.PRAYER_ASR, 0.0, offsetMinutes / 4.0))
        }
        try {
            assertEquals(nextTimes(fixed), nextTimes(switching))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun formatHoursRoundsWrapsAndCarriesToTheNextHour() {
        assertEquals("13:30", calc.formatHours(13.5))
        assertEquals("14:00", calc.formatHours(13.9999))
        assertEquals("00:00", calc.formatHours(23.9999))
        assertEquals("23:30", calc.formatHours(-0.5))
    }
}
