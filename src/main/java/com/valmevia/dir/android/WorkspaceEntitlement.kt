/*
 * Immutable value pairing an active flag with a display label and explanation.
 */
package com.valmevia.dir.android

data class WorkspaceEntitlement(
    val active: Boolean,
    val label: String,
    val explanation: String
)
