/*
 * Serializable wrapper that holds exactly one Role value as its role field.
 */
package com.dorbevia.tracker.data.remote

import com.dorbevia.tracker.model.Role
import kotlinx.serialization.Serializable

@Serializable
data class RoleRequest(val role: Role)
