/*
 * Room queries over location_points: two flows that emit again whenever the table changes, with
 * rows in id order, plus insert and wipe.
 */
package com.dorbevia.tracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    @Query("SELECT * FROM location_points ORDER BY id")
    fun observePoints(): Flow<List<LocationPoint>>

    @Query("SELECT COUNT(*) FROM location_points")
    fun observeCount(): Flow<Int>

    @Insert
    suspend fun insert(point: LocationPoint)

    @Query("DELETE FROM location_points")
    suspend fun clear()
}
