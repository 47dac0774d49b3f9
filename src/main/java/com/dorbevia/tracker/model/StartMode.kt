/*
 * Serializable conditions for starting a room: full, time reached, or both.
 */
package com.dorbevia.tracker.model

import kotlinx.serialization.Serializable

@Serializable
enum class StartMode(val label: String) {
    FULL("人满即开始"),
    TIME("时间到开始"),
    FULL_AND_TIME("人满且时间到开始")
}
