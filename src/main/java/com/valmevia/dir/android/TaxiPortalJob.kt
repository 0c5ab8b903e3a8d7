package com.valmevia.dir.android

/**
 * Coordinates are nullable and may be absent; amounts are whole cents in a Long, and meter timers
 * default to zero when unset.
 */
internal data class TaxiPortalJob(
    val id: Long,
    val status: String,
    val customerName: String,
    val pickup: String,
    val destination: String,
    val pickupLatitude: Double?,
    val pickupLongitude: Double?,
    val destinationLatitude: Double?,
    val destinationLongitude: Double?,
    val rateId: Long,
    val rateName: String,
    val tariff: TaxiTariff?,
    val plannedDistanceMetres: Double,
    val measuredDistanceMetres: Double,
    val distanceSource: String,
    val amountCents: Long,
    val meterState: String,
    val billingMode: String,
    val meterElapsedSeconds: Long = 0,
    val meterWaitingSeconds: Long = 0
)
