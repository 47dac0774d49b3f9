/*
 * Room database with only the location_points table, at schema version 1, exposing its DAO.
 */
package com.dorbevia.tracker.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [LocationPoint::class], version = 1, exportSchema = false)
abstract class TrackDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
}
