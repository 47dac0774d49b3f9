package com.dorbevia.tracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One recorded fix of the track. */
@Entity(tableName = "location_points")
data class LocationPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Float,
    val accuracy: Float,
    val provider: String,
    val timestamp: Long
)
