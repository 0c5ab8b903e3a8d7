/*
 * Holds one team member's id, email, name, active flag and role.
 */
package com.valmevia.dir.android

data class TeamMember(
    val id: Long,
    val email: String,
    val name: String,
    val active: Boolean,
    val role: String,
)
