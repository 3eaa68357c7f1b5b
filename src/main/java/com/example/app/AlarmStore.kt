package com.example.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Будильники пользователя: время суток и признак включения у каждого.
 * Хранятся в SharedPreferences `alarms` одной строкой вида "7:30:1,22:15:0"
 * (часы:минуты:включён); номер будильника — его место в строке.
 */
object AlarmStore {

    private const val PREFS_NAME = "alarms"

    private lateinit var appContext: Context

    /** Must be called before [alarms] is read. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    class Alarm(val hour: Int, val minute: Int, val enabled: Boolean)

    val alarms: List<Alarm>
        get() = prefs().getString("alarms", "").orEmpty().split(',').filter { it.isNotBlank() }.map {
            val (hour, minute, enabled) = it.trim().split(':')
            Alarm(hour.toInt(), minute.toInt(), enabled == "1")
        }
}
