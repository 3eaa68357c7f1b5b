package com.example.app

import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class VolumeKeyAccessibilityServiceTest {

    @Test
    fun volumeKeysCountAsTapsOnlyWhileTheFloatingButtonRuns() {
        val keys = Robolectric.setupService(VolumeKeyAccessibilityService::class.java)
        // The system hands key events to the protected onKeyEvent.
        val onKeyEvent = VolumeKeyAccessibilityService::class.java
            .getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        fun press(code: Int) = onKeyEvent(keys, KeyEvent(KeyEvent.ACTION_DOWN, code)) to
            onKeyEvent(keys, KeyEvent(KeyEvent.ACTION_UP, code))

        val floating = Robolectric.buildService(FloatingButtonService::class.java).create()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(
            RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java))
        val button = windows.views.single() as Button
        assertEquals(true to true, press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals("1", button.text.toString())
        button.performClick()
        assertEquals("2", button.text.toString())
        assertEquals(false to false, press(KeyEvent.KEYCODE_ENTER))
        assertEquals("2", button.text.toString())

        floating.destroy()
        assertFalse(FloatingButtonService.isRunning)
        assertEquals(false to false, press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(windows.views.isEmpty())
    }
}
