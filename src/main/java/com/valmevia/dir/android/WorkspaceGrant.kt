/*
 * Holds one workspace key, the set of device IDs assigned to it, and a status string.
 */
package com.valmevia.dir.android

data class WorkspaceGrant(
    val key: String,
    val assignedDeviceIds: Set<String>,
    val status: String,
)
