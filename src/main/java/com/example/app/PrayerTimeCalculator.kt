package com.example.app

import java.util.Calendar
import java.util.Locale
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Prayer time calculation engine.
 *
 * A self-contained implementation of the NOAA sunrise/sunset equations plus
 * the standard prayer-time angle definitions. Where the sun does not reach the
 * required elevation, a fraction of the night is used instead.
 *
 * All times are returned in the local time zone of the supplied Calendar, as
 * fractional hours (e.g. 13.5 == 13:30).
 */
object PrayerTimeCalculator {

    private const val SUN_ELEVATION_SUNRISE_SUNSET = -0.833

    // Default Muslim World League angles.
    const val ANGLE_FAJR_MWL = 18.0
    const val ANGLE_ISHA_MWL = 17.0

    // Calculation methods.
    const val METHOD_MWL = 0                    // Muslim World League: 18,17
    const val METHOD_ISNA = 1                   // ISNA: 15,15
    const val METHOD_EGYPTIAN = 2               // Egyptian General Authority: 19.5,17.5
    const val METHOD_UMM_AL_QURA = 3            // Makkah (Umm al-Qura): 18.5 Fajr, 90 min after Maghrib for Isha
    const val METHOD_KARACHI = 4                // University of Karachi: 18,18
    const val METHOD_KUWAIT = 5                 // Kuwait Ministry of Awqaf: 18,17.5
    const val METHOD_QATAR = 6                  // Qatar Awqaf: 18 Fajr, 90 min after Maghrib for Isha
    const val METHOD_SINGAPORE = 7              // Singapore: 20,18
    const val METHOD_TURKEY = 8                 // Turkey (Diyanet): 18,17
    const val METHOD_RUSSIA = 9                 // Russia (Spiritual Administration): 16,15
    const val METHOD_MOONSIGHTING_WORLDWIDE = 10 // Moonsighting Committee Worldwide: 18,18

    // Asr shadow factors: shadow >= factor * object-length.
    const val ASR_SHAFI = 1
    const val ASR_HANAFI = 2

    // Interval after sunset (minutes) used for Isha when the method's convention
    // is "fixed time after Maghrib" instead of a sun-elevation angle.
    private const val ISHA_INTERVAL_MINUTES_UMM_AL_QURA = 90
    private const val ISHA_INTERVAL_MINUTES_QATAR = 90

    /** (fajrAngle, ishaAngle) for each calculation method. */
    fun anglesForMethod(method: Int): DoubleArray = when (method) {
        METHOD_ISNA -> doubleArrayOf(15.0, 15.0)
        METHOD_EGYPTIAN -> doubleArrayOf(19.5, 17.5)
        METHOD_UMM_AL_QURA -> doubleArrayOf(18.5, 17.0) // Isha uses fixed interval instead
        METHOD_KARACHI -> doubleArrayOf(18.0, 18.0)
        METHOD_KUWAIT -> doubleArrayOf(18.0, 17.5)
        METHOD_QATAR -> doubleArrayOf(18.0, 17.0)       // Isha uses fixed interval instead
        METHOD_SINGAPORE -> doubleArrayOf(20.0, 18.0)
        METHOD_TURKEY -> doubleArrayOf(18.0, 17.0)
        METHOD_RUSSIA -> doubleArrayOf(16.0, 15.0)
        METHOD_MOONSIGHTING_WORLDWIDE -> doubleArrayOf(18.0, 18.0)
        else -> doubleArrayOf(ANGLE_FAJR_MWL, ANGLE_ISHA_MWL) // METHOD_MWL and fallback
    }

    /**
     * Minutes after sunset (Maghrib) used for Isha when the method uses a fixed interval.
     * Returns null for methods that use the sun-elevation angle.
     */
    fun ishaFixedIntervalMinutes(method: Int): Int? = when (method) {
        METHOD_UMM_AL_QURA -> ISHA_INTERVAL_MINUTES_UMM_AL_QURA
        METHOD_QATAR -> ISHA_INTERVAL_MINUTES_QATAR
        else -> null
    }

    /**
     * Raw result: every event expressed as hours-of-day (floating).
     */
    class Times {
        var fajr = 0.0
        var sunrise = 0.0
        var dhuhr = 0.0
        var asr = 0.0
        var maghrib = 0.0
        var isha = 0.0
    }

    /**
     * Compute prayer times for the calendar day [date] (only its day of year and
     * zone offset are used) at the given coordinates.
     *
     * @param fajrAngle  sun depression below the horizon in degrees (e.g. 18.0)
     * @param ishaAngle  sun depression below the horizon in degrees (e.g. 17.0)
     * @param asrFactor  ASR_SHAFI (1) or ASR_HANAFI (2)
     */
    fun calculate(
        date: Calendar,
        latitude: Double,
        longitude: Double,
        fajrAngle: Double,
        ishaAngle: Double,
        asrFactor: Int
    ): Times {
        // Local UTC offset of the device/time zone at this date, in hours.
        val tzHours = date.timeZone.getOffset(date.timeInMillis) / 3_600_000.0
        val doy = date.get(Calendar.DAY_OF_YEAR)

        // --- NOAA solar equations (fractional year, in radians) -------------
        val g = 2.0 * PI / 365.0 * (doy - 1 + 0.5)
        // Equation of time in minutes; 229.18 ≈ 1440 / 2π converts the radian series into minutes
        // of a 24-hour day.
        val eqTime = 229.18 * (
                0.000075 +
                        0.001868 * cos(g) -
                        0.032077 * sin(g) -
                        0.014615 * cos(2 * g) -
                        0.040849 * sin(2 * g))
        // Solar declination in radians, passed straight to sin/cos in hourAngle without
        // conversion.
        val decl = 0.006918 -
                0.399912 * cos(g) +
                0.070257 * sin(g) -
                0.006758 * cos(2 * g) +
                0.000907 * sin(2 * g) -
                0.002697 * cos(3 * g) +
                0.00148 * sin(3 * g)

        // Solar noon, in local decimal hours.
        val dhuhrHours = 12.0 - (eqTime + 4.0 * (longitude - tzHours * 15.0)) / 60.0
        val latRad = Math.toRadians(latitude)

        val times = Times()
        // Longitude is degrees east and each degree is 4 minutes; at longitude 39.8262 and UTC+3
        // with eqTime 0, dhuhr = 12 - 4 × (39.8262 - 45) / 60 ≈ 12.345, about 12:21.
        times.dhuhr = dhuhrHours

        // Sunrise / Maghrib (sun's upper limb at -0.833 deg).
        val srHa = hourAngle(SUN_ELEVATION_SUNRISE_SUNSET, latRad, decl)
        times.sunrise = dhuhrHours - srHa
        times.maghrib = dhuhrHours + srHa
        // Daylight spans 2 × srHa hours, so an srHa of 6 h gives a 12 h night.
        val nightLength = 24.0 - srHa * 2.0

        // Fajr. Where the sun never reaches the required dip, a fixed fraction of
        // the night is taken back from sunrise instead: (fajrAngle/60)*night for
        // Fajr, (ishaAngle/60)*night after Maghrib for Isha.
        val fajrHa = hourAngle(-fajrAngle, latRad, decl)
        times.fajr = if (fajrHa.isNaN()) {
            times.sunrise - (fajrAngle / 60.0) * nightLength
        } else {
            dhuhrHours - fajrHa
        }

        // Isha (sun-elevation angle).
        val ishaHa = hourAngle(-ishaAngle, latRad, decl)
        times.isha = if (ishaHa.isNaN()) {
            times.maghrib + (ishaAngle / 60.0) * nightLength // night-fraction fallback
        } else {
            ishaHa + dhuhrHours
        }

        // Asr (shafi / hanafi by shadow rule).
        val shadowRatio = asrFactor + tan(Math.abs(latRad - decl))
        val asrHa = hourAngle(Math.toDegrees(atan(1.0 / shadowRatio)), latRad, decl)
        times.asr = if (asrHa.isNaN()) dhuhrHours + nightLength / 4.0 else dhuhrHours + asrHa

        return times
    }

    /**
     * Hour-angle in hours (15 deg == 1 h) such that the sun is at elevation
     * [sunAngleDeg] on either side of solar noon. NaN when unreachable.
     */
    private fun hourAngle(sunAngleDeg: Double, latRad: Double, decl: Double): Double {
        // cos H = (sin h - sin φ sin δ) / (cos φ cos δ); a magnitude above 1 means the sun never
        // reaches that elevation on this day.
        val cosHa = (sin(Math.toRadians(sunAngleDeg)) - sin(latRad) * sin(decl)) /
                (cos(latRad) * cos(decl))
        if (cosHa < -1.0 || cosHa > 1.0) return Double.NaN
        // Converts degrees to hours at 15 degrees per hour, so 90 degrees gives 6.0.
        return Math.toDegrees(acos(cosHa)) / 15.0
    }

    /**
     * Formats a fractional-hour time (e.g. 13.5) as "HH:mm" in 24-hour form.
     * Rounds to the nearest minute.
     */
    fun formatHours(hoursIn: Double): String {
        var hours = hoursIn
        // Wrap into a single 24h day.
        while (hours < 0.0) hours += 24.0
        while (hours >= 24.0) hours -= 24.0
        var h = hours.toInt()
        var m = Math.rint((hours - h) * 60.0).toInt()
        // Rounding can yield 60 minutes, as with 13.9999 giving 13:60; this carries to 14:00, and
        // 23.9999 carries to 00:00.
        if (m == 60) {
            m = 0
            h = (h + 1) % 24
        }
        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", h, m)
    }

    /**
     * Applies a minute offset to an already-computed time and formats the result.
     */
    fun applyOffsetToHours(hours: Double, offsetMinutes: Int): String =
        formatHours(hours + offsetMinutes / 60.0)

    /**
     * Returns the id (from [PrayerTimesSettings]) and absolute time of the next
     * daily prayer (sunrise excluded), looking at today and tomorrow, using the
     * user's current settings. Returns null if none is found.
     */
    fun nextPrayer(latitude: Double, longitude: Double): NextPrayer? {
        val now = System.currentTimeMillis()
        val method = PrayerTimesSettings.method
        val anglePair = anglesForMethod(method)
        val ishaFixed = ishaFixedIntervalMinutes(method)
        val asrFactor = PrayerTimesSettings.toCalculatorAsrFactor(PrayerTimesSettings.asrMadhab)
        for (dayOffset in 0..1) {
            // This day at the current time of day; calculate reads only its day of year and
            // zone offset.
            val day = Calendar.getInstance()
            day.add(Calendar.DAY_OF_YEAR, dayOffset)
            val dayTimes = calculate(
                day,
                latitude,
                longitude,
                anglePair[0],
                anglePair[1],
                asrFactor
            )
            // Fixed-interval methods replace the angle-based Isha after calculation, because
            // calculate only knows angles.
            if (ishaFixed != null) {
                dayTimes.isha = dayTimes.maghrib + ishaFixed / 60.0
            }
            // Times are added to local midnight as milliseconds, so values below 0 or at 24 and
            // above land on the adjacent day.
            val midnight = day.clone() as Calendar
            midnight.set(Calendar.HOUR_OF_DAY, 0)
            midnight.set(Calendar.MINUTE, 0)
            midnight.set(Calendar.SECOND, 0)
            midnight.set(Calendar.MILLISECOND, 0)
            // calculate used the zone offset at `day`; on a daylight saving switch day midnight has
            // the other one, and the difference moves the times back to their instants.
            val switchMillis = midnight.timeZone.getOffset(midnight.timeInMillis) -
                day.timeZone.getOffset(day.timeInMillis)
            // Iterates in chronological order and returns the first time after now, so the order
            // of DAILY_PRAYERS_IN_ORDER decides the result.
            for (prayerId in DAILY_PRAYERS_IN_ORDER) {
                val adjustedHours = hoursFor(dayTimes, prayerId)
                val offsetMinutes = PrayerTimesSettings.getOffsetMinutes(prayerId)
                val cal = midnight.clone() as Calendar
                // At most about 24 h of milliseconds (86,400,000), which fits in an Int.
                cal.add(Calendar.MILLISECOND, Math.rint((adjustedHours + offsetMinutes / 60.0) * 3_600_000.0).toInt() + switchMillis)
                if (cal.timeInMillis > now) {
                    return NextPrayer(prayerId, cal.timeInMillis)
                }
            }
        }
        // Reached only when every prayer today and tomorrow is at or before now.
        return null
    }

    class NextPrayer(val prayer: Int, val timeMillis: Long)

    /**
     * Computes the next occurrence of [prayer] strictly after now, using the user's
     * current settings (method, madhhab, minute offsets) and the given lat/lon,
     * checking today and tomorrow. Falls back to two days from now.
     */
    fun nextOccurrenceMillis(prayer: Int, latitude: Double, longitude: Double): Long {
        val now = System.currentTimeMillis()
        val method = PrayerTimesSettings.method
        val anglePair = anglesForMethod(method)
        val ishaFixed = ishaFixedIntervalMinutes(method)
        val asrFactor = PrayerTimesSettings.toCalculatorAsrFactor(PrayerTimesSettings.asrMadhab)
        // Both days are derived from this one instant, and the fallback uses it too.
        val base = Calendar.getInstance()

        for (dayOffset in 0..1) {
            val day = base.clone() as Calendar
            day.add(Calendar.DAY_OF_YEAR, dayOffset)
            val times = calculate(
                day,
                latitude,
                longitude,
                anglePair[0],
                anglePair[1],
                asrFactor
            )
            if (ishaFixed != null) {
                times.isha = times.maghrib + ishaFixed / 60.0
            }
            val hours = hoursFor(times, prayer) +
                PrayerTimesSettings.getOffsetMinutes(prayer) / 60.0
            val cal = day.clone() as Calendar
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            // calculate used the zone offset at `day`, which differs from midnight's on a daylight
            // saving switch day.
            val switchMillis = cal.timeZone.getOffset(cal.timeInMillis) - day.timeZone.getOffset(day.timeInMillis)
            cal.add(Calendar.MILLISECOND, Math.rint(hours * 3_600_000.0).toInt() + switchMillis)
            if (cal.timeInMillis > now) return cal.timeInMillis
        }
        // Two days after now at the current time of day, not a computed prayer time.
        return (base.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 2) }.timeInMillis
    }

    /**
     * An unknown id maps to 0.0, which is local midnight.
     */
    private fun hoursFor(times: Times, prayer: Int): Double = when (prayer) {
        PrayerTimesSettings.PRAYER_FAJR -> times.fajr
        PrayerTimesSettings.PRAYER_SUNRISE -> times.sunrise
        PrayerTimesSettings.PRAYER_DHUHR -> times.dhuhr
        PrayerTimesSettings.PRAYER_ASR -> times.asr
        PrayerTimesSettings.PRAYER_MAGHRIB -> times.maghrib
        PrayerTimesSettings.PRAYER_ISHA -> times.isha
        else -> 0.0
    }

    /** Ordered daily prayer ids (sunrise excluded). */
    private val DAILY_PRAYERS_IN_ORDER = intArrayOf(
        PrayerTimesSettings.PRAYER_FAJR,
        PrayerTimesSettings.PRAYER_DHUHR,
        PrayerTimesSettings.PRAYER_ASR,
        PrayerTimesSettings.PRAYER_MAGHRIB,
        PrayerTimesSettings.PRAYER_ISHA
    )
}
