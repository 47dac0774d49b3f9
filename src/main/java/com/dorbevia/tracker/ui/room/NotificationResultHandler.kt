package com.dorbevia.tracker.ui.room

/**
 * Stateless singleton, so one shared instance can serve as the single-permission callback.
 */
internal object NotificationResultHandler : (Boolean) -> Unit {
    // The permission result is ignored here
    override fun invoke(granted: Boolean) { }
}
