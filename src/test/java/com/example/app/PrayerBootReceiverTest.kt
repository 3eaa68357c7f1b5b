package com.example.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerBootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootSetsEnabledPrayerAndUserAlarmsAndOtherActionsNone() {
        PrayerTimesSettings.init(app)
        PrayerTimesSettings.setPrayerEnabled(PrayerTimesSettings.PRAYER_FAJR, true)
        PrayerTimesSettings.setPrayerEnabled(PrayerTimesSettings.PRAYER_ISHA, true)
        app.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit()
            .putString("alarms", "7:30:1,22:15:0,6:00:1").commit()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        PrayerBootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals(0, alarms.scheduledAlarms.size)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Prayer alarms 5100 (Fajr) and 5104 (Isha); user alarms 6100 and 6102, the disabled 6101 none.
        assertEquals(listOf(5100, 5104, 6100, 6102), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted())
    }
}
