/*
 * Stores per-device cumulative energy readings in SQLite and reports how much energy was added in
 * the last 24 hours. record() inserts one reading and then prunes old rows, and rolling24hDelta()
 * reads the device's recent rows in time order. Both use the helper's database, which is opened
 * when first needed.
 */
package com.zentavan.solarcharger.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zentavan.solarcharger.protocol.Telemetry

/**
 * Database version 2: existing databases at a lower version go through onUpgrade, while new ones
 * are built by onCreate.
 */
class EnergySampleStore(context: Context) : SQLiteOpenHelper(context, "solar_energy.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE energy_sample (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                device_address TEXT NOT NULL,
                sampled_at INTEGER NOT NULL,
                cumulative_kwh REAL NOT NULL
            )
            """.trimIndent(),
        )
        // The composite index matches rolling24hDelta's filter on device and time, and its
        // ordering by time.
        db.execSQL("CREATE INDEX idx_energy_sample_device_time ON energy_sample(device_address, sampled_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Rebuilds the table by copying into a new table, dropping the old one and renaming; the
        // id values are copied so existing rows keep their ids.
        if (oldVersion < 2) {
            db.execSQL(
                """
                CREATE TABLE energy_sample_v2 (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    device_address TEXT NOT NULL,
                    sampled_at INTEGER NOT NULL,
                    cumulative_kwh REAL NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                "INSERT INTO energy_sample_v2(id, device_address, sampled_at, cumulative_kwh) " +
                    "SELECT id, device_address, sampled_at, cumulative_kwh FROM energy_sample",
            )
            db.execSQL("DROP TABLE energy_sample")
            db.execSQL("ALTER TABLE energy_sample_v2 RENAME TO energy_sample")
            // Dropping the old table also dropped its index, so the index is created again on the
            // renamed table.
            db.execSQL("CREATE INDEX idx_energy_sample_device_time ON energy_sample(device_address, sampled_at)")
        }
    }

    fun record(deviceAddress: String, telemetry: Telemetry) {
        // The sampled time comes from the telemetry's receive time, not from when the row is
        // inserted.
        writableDatabase.execSQL(
            "INSERT INTO energy_sample(device_address, sampled_at, cumulative_kwh) VALUES(?, ?, ?)",
            arrayOf(deviceAddress, telemetry.receivedAtMillis, telemetry.cumulativeEnergyKwh),
        )
        // Pruning is measured from the current wall-clock time and deletes old rows for every
        // device, not only for this one.
        writableDatabase.execSQL(
            "DELETE FROM energy_sample WHERE sampled_at < ?",
            arrayOf(System.currentTimeMillis() - RETENTION_MILLIS),
        )
    }

    /**
     * Returns null when the device has no sample in the last 24 hours; a single sample gives 0.0.
     */
    fun rolling24hDelta(deviceAddress: String): Double? {
        val since = System.currentTimeMillis() - DAY_MILLIS
        readableDatabase.rawQuery(
            "SELECT cumulative_kwh FROM energy_sample WHERE device_address=? AND sampled_at>=? ORDER BY sampled_at ASC",
            arrayOf(deviceAddress, since.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            var previous = cursor.getDouble(0)
            var delta = 0.0
            while (cursor.moveToNext()) {
                val value = cursor.getDouble(0)
                // Only increases of the cumulative counter add to the delta
                if (value >= previous) delta += value - previous
                // previous also moves down after a drop, so after a counter reset the delta counts
                // up from the new lower value; for example, 5, 6, 1, 2 gives 1 + 1 = 2.
                previous = value
            }
            return delta
        }
    }

    companion object {
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
        /**
         * Retention is 25 hours (90,000,000 ms), which keeps rows slightly longer than the 24-hour
         * query window.
         */
        private const val RETENTION_MILLIS = DAY_MILLIS + 60 * 60 * 1000L
    }
}
