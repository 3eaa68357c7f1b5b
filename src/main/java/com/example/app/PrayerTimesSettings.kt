/*
 * Keeps the prayer-time settings in one private SharedPreferences file, fetched again on every
 * read and write, so init must run before any property is touched. Prayer ids index the six offset
 * keys directly, while the enabled flags and last-notified times use a five-slot index that skips
 * sunrise. Setters use apply(), which updates the in-memory values at once and writes to disk in
 * the background. The calculation method, Asr madhab and offsets are read back by the prayer-time
 * calculator.
 */
package com.example.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Small SharedPreferences-backed settings store.
 */
object PrayerTimesSettings {

    private const val PREFS_NAME = "prayer_times"

    /**
     * Holds the application context rather than the caller's, so no Activity is retained; reading
     * it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /** Must be called before any other accessor. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // --- Prayer identifiers -------------------------------------------------
    const val PRAYER_FAJR = 0
    /**
     * These ids are also positions in offsetKeys, so their order must match it, e.g. PRAYER_ASR
     * (3) reads "offset_asr".
     */
    const val PRAYER_SUNRISE = 1
    const val PRAYER_DHUHR = 2
    const val PRAYER_ASR = 3
    const val PRAYER_MAGHRIB = 4
    const val PRAYER_ISHA = 5

    /**
     * These are stored values, not the calculator's shadow factors (1 and 2);
     * toCalculatorAsrFactor maps between them.
     */
    const val ASR_MADHAB_SHAFI = 0
    const val ASR_MADHAB_HANAFI = 1

    // --- Asr madhab ---------------------------------------------------------
    var asrMadhab: Int
        get() = prefs().getInt("asr_madhab", ASR_MADHAB_SHAFI)
        set(value) = prefs().edit().putInt("asr_madhab", value).apply()

    // --- Calculation method -------------------------------------------------
    var method: Int
        get() = prefs().getInt("method", PrayerTimeCalculator.METHOD_MWL)
        set(value) = prefs().edit().putInt("method", value).apply()

    // --- Per-prayer minute offsets -----------------------------------------
    private val offsetKeys = arrayOf(
        "offset_fajr", "offset_sunrise", "offset_dhuhr",
        "offset_asr", "offset_maghrib", "offset_isha"
    )

    /**
     * An id outside 0..5 throws ArrayIndexOutOfBoundsException; an unset offset reads as 0
     * minutes.
     */
    fun getOffsetMinutes(prayer: Int): Int =
        prefs().getInt(offsetKeys[prayer], 0)

    fun setOffsetMinutes(prayer: Int, minutes: Int) {
        prefs().edit().putInt(offsetKeys[prayer], minutes).apply()
    }

    // --- Per-prayer enabled flag (sunrise has none) -------------------------
    private val enabledKeys = arrayOf(
        "enabled_fajr", "enabled_dhuhr", "enabled_asr", "enabled_maghrib", "enabled_isha"
    )

    /**
     * Must keep the same slot order as enabledKeys, since both are indexed through
     * enabledIndexFor.
     */
    private val lastNotifiedKeys = arrayOf(
        "last_notified_fajr", "last_notified_dhuhr", "last_notified_asr",
        "last_notified_maghrib", "last_notified_isha"
    )

    /**
     * Sunrise and unknown ids report false, and a prayer never set is disabled by default.
     */
    fun isPrayerEnabled(prayer: Int): Boolean {
        val idx = enabledIndexFor(prayer) ?: return false
        return prefs().getBoolean(enabledKeys[idx], false)
    }

    fun setPrayerEnabled(prayer: Int, enabled: Boolean) {
        val idx = enabledIndexFor(prayer) ?: return
        prefs().edit().putBoolean(enabledKeys[idx], enabled).apply()
    }

    // --- App/notification modes --------------------------------------------
    const val NOTIFICATION_SOUND_DEFAULT = 0
    const val NOTIFICATION_SOUND_AZAN = 1
    const val NOTIFICATION_SOUND_SILENT = 2

    const val WIDGET_BIG_DISPLAY_PRAYER = 0
    const val WIDGET_BIG_DISPLAY_CLOCK = 1

    /**
     * Used whenever no location has been saved; hasStoredLocation tells the two cases apart.
     */
    private const val DEFAULT_LATITUDE = 21.4225
    private const val DEFAULT_LONGITUDE = 39.8262

    // Stored location; coordinates are kept as the long bits of the double.

    var latitude: Double
        get() {
            // SharedPreferences has no double type, so the raw long bits are stored and every
            // double round-trips exactly, which putFloat would not.
            val bits = prefs().getLong("latitude_bits", java.lang.Double.doubleToLongBits(DEFAULT_LATITUDE))
            return java.lang.Double.longBitsToDouble(bits)
        }
        set(v) = prefs().edit().putLong("latitude_bits", java.lang.Double.doubleToLongBits(v)).apply()

    var longitude: Double
        get() {
            val bits = prefs().getLong("longitude_bits", java.lang.Double.doubleToLongBits(DEFAULT_LONGITUDE))
            return java.lang.Double.longBitsToDouble(bits)
        }
        set(v) = prefs().edit().putLong("longitude_bits", java.lang.Double.doubleToLongBits(v)).apply()

    /**
     * Only the latitude key is checked, assuming both coordinates are always written together.
     */
    fun hasStoredLocation(): Boolean = prefs().contains("latitude_bits")

    /** Display name of the stored location; empty when unset. */
    var cityLabel: String
        get() = prefs().getString("city_label", "") ?: ""
        set(v) = prefs().edit().putString("city_label", v).apply()

    // --- App/notification modes --------------------------------------------
    var notificationSoundMode: Int
        get() = prefs().getInt("notification_sound_mode", NOTIFICATION_SOUND_DEFAULT)
        set(value) = prefs().edit().putInt("notification_sound_mode", value).apply()

    var widgetBigDisplay: Int
        get() = prefs().getInt("widget_big_display", WIDGET_BIG_DISPLAY_PRAYER)
        set(value) = prefs().edit().putInt("widget_big_display", value).apply()

    // Last prayer time (epoch ms) for which a notification was already shown.
    // Sentinel -1 = "nothing notified yet". Stored per enabled prayer slot.
    fun getLastNotifiedAt(prayer: Int): Long {
        // Returns -1 both for sunrise or unknown ids and for a slot never written.
        val idx = enabledIndexFor(prayer) ?: return -1L
        return prefs().getLong(lastNotifiedKeys[idx], -1L)
    }

    fun setLastNotifiedAt(prayer: Int, fireAt: Long) {
        val idx = enabledIndexFor(prayer) ?: return
        prefs().edit().putLong(lastNotifiedKeys[idx], fireAt).apply()
    }

    /**
     * Packs the five notifiable ids into 0..4, skipping sunrise, e.g. PRAYER_ISHA (5) maps to 4
     * and PRAYER_SUNRISE to null.
     */
    private fun enabledIndexFor(prayer: Int): Int? = when (prayer) {
        PRAYER_FAJR -> 0
        PRAYER_DHUHR -> 1
        PRAYER_ASR -> 2
        PRAYER_MAGHRIB -> 3
        PRAYER_ISHA -> 4
        else -> null
    }

    // Mapping helpers between the stored asrMadhab value and the calculator's
    // `asrFactor` argument (shafi == 1, hanafi == 2).
    fun toCalculatorAsrFactor(madhab: Int): Int =
        if (madhab == ASR_MADHAB_HANAFI) PrayerTimeCalculator.ASR_HANAFI
        else PrayerTimeCalculator.ASR_SHAFI
}
