package com.zentavan.solarcharger

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentavan.solarcharger.data.AppPreferences
import java.time.Duration
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity under Robolectric the way a phone would, and drives it by what it shows. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application = ApplicationProvider.getApplicationContext()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(accepted: Boolean = true, granted: Boolean = true, bluetoothOn: Boolean = true) {
        if (accepted) AppPreferences(app).privacyAccepted = true
        if (granted) {
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        }
        shadowOf(adapter).setEnabled(bluetoothOn)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    fun activity(): MainActivity {
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        return activity
    }

    fun viewModel(): SolarViewModel = androidx.lifecycle.ViewModelProvider(activity())[SolarViewModel::class.java]

    /** Lets the main looper's clock run on, as time passes on a phone. */
    fun passSeconds(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    fun text(value: String) = compose.onNodeWithText(value)

    fun tap(value: String) {
        text(value).performClick()
        compose.waitForIdle()
    }
}
