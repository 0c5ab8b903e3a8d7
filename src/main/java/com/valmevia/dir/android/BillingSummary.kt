/*
 * Holds a billing summary, including its BillingAddon entries, as an immutable value.
 */
package com.valmevia.dir.android

/**
 * With no arguments, fields become empty strings, zero price and no add-ons.
 */
data class BillingSummary(
    val planLabel: String = "",
    val status: String = "",
    val periodEnd: String = "",
    val priceCents: Long = 0,
    val payerName: String = "",
    val addons: List<BillingAddon> = emptyList(),
)
