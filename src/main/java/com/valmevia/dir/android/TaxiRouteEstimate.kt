package com.valmevia.dir.android

/**
 * Estimated road distance left to the destination and the expected arrival time.
 */
data class TaxiRouteEstimate(
    val metres: Double,
    val arrivalAtMillis: Long,
)
