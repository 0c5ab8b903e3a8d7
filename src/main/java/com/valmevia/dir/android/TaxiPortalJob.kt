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

/** An order that can still be driven: its meter has not stopped and it is neither completed nor cancelled. */
internal val TaxiPortalJob.open: Boolean get() = meterState != "stopped" && status !in setOf("completed", "cancelled")
