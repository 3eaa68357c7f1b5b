package com.example.app

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button

/**
 * Плавающая кнопка-счётчик поверх других приложений. Каждый тап по ней
 * и каждое нажатие громкости из [VolumeKeyAccessibilityService] добавляют единицу.
 */
class FloatingButtonService : Service() {

    private lateinit var windowManager: WindowManager
    private lateinit var button: Button
    private var count = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        button = Button(this).apply {
            text = count.toString()
            setOnClickListener { countTap() }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.END }
        windowManager.addView(button, params)
        instance = this
    }

    override fun onDestroy() {
        instance = null
        windowManager.removeView(button)
        super.onDestroy()
    }

    private fun countTap() {
        count++
        button.text = count.toString()
    }

    companion object {
        private var instance: FloatingButtonService? = null

        /** True from the service's start to its end. */
        val isRunning: Boolean
            get() = instance != null

        /** Counts one tap, as a tap on the button does; nothing while the service is stopped. */
        fun registerExternalTap() {
            instance?.countTap()
        }
    }
}
