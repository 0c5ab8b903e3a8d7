package com.valmevia.dir.android

/**
 * A data market: the country whose portal holds the company's data. domain is the portal host,
 * with an optional port; an unavailable market can be shown but not selected.
 */
data class DirMarket(
    val countryCode: String,
    val countryName: String,
    val domain: String,
    val available: Boolean,
)
