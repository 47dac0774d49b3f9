/*
 * Passes each track call straight through to TrackDao, so callers share one injected singleton to
 * read, add and clear recorded fixes.
 */
package com.dorbevia.tracker.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class TrackRepository @Inject constructor(private val dao: TrackDao) {
    fun observePoints(): Flow<List<LocationPoint>> = dao.observePoints()
    fun observeCount(): Flow<Int> = dao.observeCount()
    suspend fun addPoint(point: LocationPoint) = dao.insert(point)
    suspend fun clear() = dao.clear()
}
