/*
 * Sets up the activity's Compose content: it restores the battery-care reminder schedule, draws
 * edge to edge, then hosts SolarCarChargerApp inside SolarTheme. The darkTheme flow from
 * SolarViewModel drives both the theme and the system bar icon colours, so the two stay in step.
 */
package com.zentavan.solarcharger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zentavan.solarcharger.notification.BatteryCareReminder
import com.zentavan.solarcharger.ui.theme.SolarTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including recreation after a configuration change.
        BatteryCareReminder.restoreSchedule(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            val viewModel: SolarViewModel = viewModel()
            val darkTheme by viewModel.darkTheme.collectAsState()
            // Runs after each successful recomposition, giving dark bar icons on a light theme and
            // light icons on a dark one.
            SideEffect {
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }
            SolarTheme(darkTheme = darkTheme) {
                SolarCarChargerApp(viewModel = viewModel)
            }
        }
    }
}
