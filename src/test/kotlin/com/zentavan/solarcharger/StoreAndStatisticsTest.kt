/*
 * Tests EnergySampleStore's SQLite table of energy samples and two statistics-screen composables
 * under Robolectric. Readings come from reading(), a Telemetry whose other values are fixed and
 * whose cumulative kWh and timestamp vary; the store records them per device address, prunes old
 * rows and sums recent gains in rolling24hDelta. One test writes a version-1 database file by hand
 * before the store opens it, to check the upgrade keeps rows. The last test renders header and
 * trend items in a LazyColumn and looks for their texts.
 */
package com.zentavan.solarcharger

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.zentavan.solarcharger.data.EnergySampleStore
import com.zentavan.solarcharger.protocol.BatteryType
import com.zentavan.solarcharger.protocol.Telemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreAndStatisticsTest {
    /**
     * An empty rule, because the content is set on an activity Robolectric builds, not one the
     * rule launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private val hour = 60 * 60 * 1000L

    /**
     * Only cumulative kWh and the sample time vary; hoursAgo 3.0 stamps the reading 10,800,000 ms
     * before now.
     */
    private fun reading(kwh: Double, hoursAgo: Double = 0.0) =
        Telemetry(36.0, 4.0, 54.0, 2.5, BatteryType.LFP, 16, 0, 0, kwh, 40, 0, 0, 0.0,
            System.currentTimeMillis() - (hoursAgo * hour).toLong())

    @Test
    fun rolling24hDeltaAddsOnlyIncreasesOfOneDevice() {
        val store = EnergySampleStore(context)
        // No sample gives null, while a single sample gives 0.0.
        assertNull(store.rolling24hDelta("A"))
        store.record("A", reading(10.0, hoursAgo = 3.0))
        assertEquals(0.0, store.rolling24hDelta("A")!!, 0.0)
        listOf(10.4 to 2.0, 0.1 to 1.0, 0.3 to 0.0).forEach { (kwh, ago) -> store.record("A", reading(kwh, ago)) }
        store.record("B", reading(50.0))
        // From 10.0: to 10.4 adds 0.4, the drop to 0.1 adds nothing, and 0.1 to 0.3 adds 0.2, so
        // 0.6; B's 50.0 is not counted for A.
        assertEquals(0.6, store.rolling24hDelta("A")!!, 1e-9)
        assertEquals(0.0, store.rolling24hDelta("B")!!, 0.0)
    }

    @Test
    fun samplesOlderThan25HoursArePruned() {
        val store = EnergySampleStore(context)
        store.record("A", reading(1.0, hoursAgo = 26.0))
        store.record("A", reading(2.0, hoursAgo = 24.5))
        // The 26-hour-old row is pruned and the 24.5-hour one kept, yet it lies outside the
        // 24-hour window, so the delta is null.
        assertEquals(1L, DatabaseUtils.queryNumEntries(store.readableDatabase, "energy_sample"))
        assertNull(store.rolling24hDelta("A"))
    }

    @Test
    fun aVersion1DatabaseKeepsItsRows() {
        // Creates the file at the path the store opens, making the databases folder first since it
        // may not exist yet.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("solar_energy.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE energy_sample (id INTEGER PRIMARY KEY AUTOINCREMENT, device_address TEXT NOT NULL, sampled_at INTEGER NOT NULL, cumulative_kwh REAL NOT NULL)")
            val now = System.currentTimeMillis()
            db.execSQL("INSERT INTO energy_sample(device_address, sampled_at, cumulative_kwh) VALUES('A', ?, 5.0), ('A', ?, 5.5)", arrayOf(now - hour, now))
            // Sets SQLite's user_version to 1, the number the store's open compares with its own
            // version to run the upgrade.
            db.version = 1
        }
        val store = EnergySampleStore(context)
        // A delta of 0.5, from 5.0 an hour ago to 5.5 now, shows both old rows survived the
        // upgrade to version 2.
        assertEquals(0.5, store.rolling24hDelta("A")!!, 1e-9)
        assertEquals(2, store.readableDatabase.version)
    }

    @Test
    fun statisticsPiecesRenderTheirValues() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val live = reading(1.0)
        activity.setContent {
            LazyColumn {
                // Each item function returns content taking the LazyItemScope, so it is invoked
                // with this; the empty lambda is its trailing argument.
                item { StatisticsScreenItemHeader(DemoScenario.NORMAL, true) {}(this) }
                item { StatisticsScreenItemHeader(null, true) {}(this) }
                item { StatisticsScreenItemHeader(null, false) {}(this) }
                item { StatisticsScreenItemTrend(live)(this) }
                item { StatisticsScreenItemTrend(null)(this) }
            }
        }
        // Live values print with two decimals, 36.0 as "36.00 V" and 4.0 as "4.00 A"; a null
        // reading shows dashes.
        listOf("演示", "BLE", "未连接", "36.00 V", "4.00 A", "-- V", "-- A").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
    }
}
