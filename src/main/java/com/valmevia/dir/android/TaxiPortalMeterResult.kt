/*
 * Pairs a fare, held as whole cents in a Long, with a payment URL string that a caller may leave
 * out.
 */
package com.valmevia.dir.android

internal data class TaxiPortalMeterResult(
    val fareCents: Long,
    val paymentUrl: String = ""
)
