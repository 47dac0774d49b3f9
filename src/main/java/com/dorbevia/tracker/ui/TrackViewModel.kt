/*
 * Holds the UI state of a location track: the latest fix, a tracking flag, and the stored points
 * and their count, each as a read-only state flow. At construction it copies the repository's
 * point and count streams into those flows, so points and count follow what the repository emits,
 * not the tracking loop directly. startTracking runs one collection job that saves each fix
 * through the repository, stopTracking cancels that job, and clearTrack asks the repository to
 * clear.
 */
package com.dorbevia.tracker.ui

import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbevia.tracker.data.LocationPoint
import com.dorbevia.tracker.data.TrackRepository
import com.dorbevia.tracker.location.LocationProvider
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TrackViewModel @Inject constructor(
    private val locationProvider: LocationProvider,
    private val repository: TrackRepository
) : ViewModel() {

    private val _latest = MutableStateFlow<Location?>(null)
    val latest: StateFlow<Location?> = _latest.asStateFlow()

    private val _isTracking = MutableStateFlow(false)
    val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

    private val _points = MutableStateFlow<List<LocationPoint>>(emptyList())
    val points: StateFlow<List<LocationPoint>> = _points.asStateFlow()

    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    /**
     * Kept so stopTracking can cancel the running collection; null whenever tracking is off.
     */
    private var trackingJob: Job? = null

    /**
     * Both collections run until viewModelScope is cancelled when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            repository.observePoints().collect { _points.value = it }
        }
        viewModelScope.launch {
            repository.observeCount().collect { _count.value = it }
        }
    }

    fun startTracking() {
        // Without this guard a second call would start another job and overwrite trackingJob, so
        // the first job could no longer be cancelled and each fix would be saved twice.
        if (_isTracking.value) return
        _isTracking.value = true

        // Every received fix becomes the latest location and is stored as a track point.
        trackingJob = viewModelScope.launch {
            locationProvider.observeLocations().collect { location ->
                _latest.value = location
                repository.addPoint(
                    LocationPoint(
                        latitude = location.latitude,
                        longitude = location.longitude,
                        altitude = location.altitude,
                        speed = location.speed,
                        accuracy = location.accuracy,
                        provider = location.provider ?: "unknown",
                        timestamp = location.time
                    )
                )
            }
        }
    }

    fun stopTracking() {
        // latest keeps its last fix after stopping, and calling this while not tracking changes
        // nothing.
        _isTracking.value = false
        trackingJob?.cancel()
        trackingJob = null
    }

    fun clearTrack() {
        // Tracking is not stopped here, so fixes that arrive after the clear are still saved.
        viewModelScope.launch {
            repository.clear()
        }
    }
}
