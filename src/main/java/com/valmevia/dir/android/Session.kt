/*
 * Holds a user's identity, current and available orgs, capabilities and plan usage; omitted fields
 * default to non-admin, null grants, zero id.
 */
package com.valmevia.dir.android

data class Session(
    val email: String,
    val name: String,
    val org: Org,
    val orgs: List<Org>,
    val capabilities: Set<String>,
    val level: Int,
    val planLabel: String,
    val invoicesUsed: Int,
    val invoicesLimit: Int,
    val platformAdmin: Boolean = false,
    val workspaceGrants: List<WorkspaceGrant>? = null,
    val userId: Long = 0
)
