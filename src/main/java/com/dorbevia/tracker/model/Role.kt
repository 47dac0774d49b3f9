/*
 * Serializable role constants, each carrying a Chinese display label.
 */
package com.dorbevia.tracker.model

import kotlinx.serialization.Serializable

@Serializable
enum class Role(val label: String) {
    SUPER_ADMIN("超级管理员"),
    GAME_ADMIN("游戏管理员"),
    PLAYER("玩家")
}
