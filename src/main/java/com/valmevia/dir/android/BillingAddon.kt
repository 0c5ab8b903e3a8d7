/*
 * Holds one billing add-on as an immutable value.
 */
package com.valmevia.dir.android

/**
 * Quantity defaults to one and deviceIds to an empty set.
 */
data class BillingAddon(
    val key: String,
    val label: String,
    val quantity: Int = 1,
    val deviceIds: Set<String> = emptySet(),
)
