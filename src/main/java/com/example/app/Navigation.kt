/*
 * Sets up single-screen navigation: a back stack starting with the Main key is shown by
 * NavDisplay, which draws MainScreen for Main. MainScreen gets a callback that pushes any key onto
 * this same stack, and the back action removes the top key.
 */
package com.example.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.app.ui.main.MainScreen
import kotlinx.serialization.Serializable

/** Ключ раздела «Главное». */
@Serializable
data object Main : NavKey

/**
 * Корневая навигация приложения: один раздел — «Главное».
 */
@Composable
fun MainNavigation() {
    val backStack = rememberNavBackStack(Main)

    NavDisplay(
        backStack = backStack,
        onBack = { backStack.removeLastOrNull() },
        entryProvider = entryProvider {
            entry<Main> {
                // Main is the only key with an entry here, so a key pushed through this callback
                // is shown only if it is given an entry of its own.
                MainScreen(
                    { navKey -> backStack.add(navKey) },
                    modifier = Modifier
                        .safeDrawingPadding()
                        .padding(16.dp)
                )
            }
        }
    )
}
