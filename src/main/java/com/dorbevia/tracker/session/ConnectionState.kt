/*
 * Three-value link status for a session: connected, reconnecting or disconnected.
 */
package com.dorbevia.tracker.session

/** 连接状态 */
enum class ConnectionState {
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}
