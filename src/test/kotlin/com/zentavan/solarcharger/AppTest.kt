/*
 * A base class for Robolectric UI tests. Each test launches the real MainActivity from a chosen
 * starting state and then acts only through the text the UI shows. launch must run first, because
 * activity(), viewModel() and answerPermissions all read the scenario it sets. Every helper that
 * changes the UI ends by waiting for idle, so the next assertion sees settled composition. Time
 * moves only when passSeconds advances the main looper, which lets tests set exactly when the
 * app's timeouts fire.
 */
package com.zentavan.solarcharger

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentavan.solarcharger.data.AppPreferences
import java.time.Duration
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Starts MainActivity under Robolectric the way a phone would, and drives it by what it shows. */
abstract class AppTest {
    /**
     * An empty compose rule starts no activity of its own. It attaches to whatever activity the
     * scenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The preference and permissions are set before the activity starts, so its first composition
     * already sees them. Passing accepted = false only skips the write; a consent stored earlier
     * in the same test stays in place.
     */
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
        // The ViewModel factory keeps the first test's Application in a static field.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    fun activity(): MainActivity {
        // The block passed to onActivity assigns the variable before this returns, so the lateinit
        // is always set when it is read.
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        return activity
    }

    /**
     * The provider is keyed to the activity's ViewModelStore, so this returns the same instance
     * the screen is using, not a new one.
     */
    fun viewModel(): SolarViewModel = ViewModelProvider(activity())[SolarViewModel::class.java]

    /** Lets the main looper's clock run on, as time passes on a phone. */
    fun passSeconds(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    /** Answers the permission request that the app made last, as the system dialog does. */
    fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity()).lastRequestedPermission
        // The shadow is granted before the result is dispatched, so any later permission check
        // agrees with the answer delivered.
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 },
            )
        // The activity's non-public dispatch method is called by reflection so that the result
        // reaches the request registered under that code, as the system dialog's answer would.
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity(), "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, result),
        )
        compose.waitForIdle()
    }

    fun text(value: String) = compose.onNodeWithText(value)

    fun tap(value: String) {
        text(value).performClick()
        compose.waitForIdle()
    }
}
