/*
 * The start, not a test: Robolectric is the app's host here, as no phone is. This launches
 * MainActivity with Bluetooth on and the charge-controller stand-in in range, runs the main looper
 * and saves what the screen shows as target/screen.png. Run it with the README's start command.
 */
package com.zentavan.solarcharger.stubs

import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.zentavan.solarcharger.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Run as a JUnit test, it draws with Robolectric's native graphics on a fixed 360×640 dp xhdpi
 * configuration, not on a phone's screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)
        shadowOf(manager.adapter).setEnabled(true)
        ChargeControllerStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app's screen is saved as ${file.absolutePath}")
    }
}
