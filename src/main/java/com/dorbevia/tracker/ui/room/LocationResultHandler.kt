package com.dorbevia.tracker.ui.room

/**
 * Stateless singleton, so one shared instance can serve as the multi-permission callback.
 */
internal object LocationResultHandler : (Map<String, Boolean>) -> Unit {
    // The permission result is ignored here
    override fun invoke(results: Map<String, Boolean>) { }
}
