package com.example.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, its host here: launches MainActivity through its lifecycle
 * and prints what the screen shows. Not part of the test suite (run it with -Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shownNodes(activity).forEach { println(it.second) }
    }
}
