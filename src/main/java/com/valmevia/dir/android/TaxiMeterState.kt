/*
 * Holds one immutable snapshot of a taxi meter trip: its stage, passenger and route text, elapsed
 * time split into moving and waiting, actual versus billable distance, GPS fix data, the tariff
 * and portal job details. The total fare is not stored but worked out from these fields on each
 * read.
 */
package com.valmevia.dir.android

/**
 * Every field has a default, so TaxiMeterState() is an idle meter with zero counters and empty
 * text. A portalJobId of 0 means no portal job, which makes the fare use billableDistanceMetres.
 * Position, accuracy and arrival estimates stay null until values are given.
 */
data class TaxiMeterState(
    val stage: TaxiMeterStage = TaxiMeterStage.Idle,
    val sessionId: String = "",
    val passenger: String = "",
    val origin: String = "",
    val destination: String = "",
    val startedAtMillis: Long = 0,
    val endedAtMillis: Long = 0,
    val elapsedMillis: Long = 0,
    val movingMillis: Long = 0,
    val waitingMillis: Long = 0,
    val actualDistanceMetres: Double = 0.0,
    val billableDistanceMetres: Double = 0.0,
    val currentSpeedKph: Float = 0f,
    val accuracyMetres: Float? = null,
    val acceptedFixes: Int = 0,
    val tariff: TaxiTariff = TaxiTariff(),
    val portalJobId: Long = 0L,
    val portalFareCents: Long? = null,
    val portalSyncedAtMillis: Long = 0L,
    val portalSyncStatus: String = "",
    val portalPaymentUrl: String = "",
    val portalBillingMode: String = "",
    val portalOrgId: Long = 0L,
    val currentLatitude: Double? = null,
    val currentLongitude: Double? = null,
    val destinationLatitude: Double? = null,
    val destinationLongitude: Double? = null,
    val estimatedRemainingMetres: Double? = null,
    val estimatedArrivalAtMillis: Long? = null,
    val message: String = "Pripravljen za novo vožnjo."
) {
    // A fare reported by the portal wins; portal jobs are otherwise billed on the actual distance.
    val totalCents: Long get() = portalFareCents ?: calculateTaxiFareCents(
        tariff,
        if (portalJobId > 0) actualDistanceMetres else billableDistanceMetres,
        elapsedMillis,
        waitingMillis
    )
}
