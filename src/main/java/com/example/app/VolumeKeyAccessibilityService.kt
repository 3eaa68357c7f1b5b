package com.example.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Accessibility Service для перехвата кнопок громкости: пока работает
 * [FloatingButtonService], нажатия засчитываются как внешний тап.
 *
 * Работает только если пользователь вручную включит службу в специальных
 * возможностях — без этого события клавиш не попадают в onKeyEvent().
 */
class VolumeKeyAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        serviceInfo = AccessibilityServiceInfo().apply {
            // Without this flag, key events are not delivered to onKeyEvent.
            flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Other keys return false so the system handles them normally.
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
        ) return false
        // With the floating service stopped, the volume keys keep their normal function.
        if (!FloatingButtonService.isRunning) return false
        // Засчитывается только нажатие (ACTION_DOWN); отпускание тоже проходит
        // через onKeyEvent, но не считается отдельным тапом.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Only ACTION_DOWN counts, but the matching ACTION_UP is still consumed below.
            FloatingButtonService.registerExternalTap()
        }
        // true — событие поглощено этим слоем и дальше не передаётся.
        return true
    }
}
