/*
 * Immutable record of one organisation: numeric id, name, role, plan and an optional icon data
 * URI.
 */
package com.valmevia.dir.android

data class Org(val id: Long, val name: String, val role: String, val plan: String, val iconDataUri: String = "")
