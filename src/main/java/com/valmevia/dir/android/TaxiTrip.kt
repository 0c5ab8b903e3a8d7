/*
 * Holds one completed taxi trip as immutable values: timing split into moving and waiting, actual
 * versus billable distance, the tariff applied and the total in cents.
 */
package com.valmevia.dir.android

data class TaxiTrip(
    val sessionId: String,
    val passenger: String,
    val origin: String,
    val destination: String,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val elapsedMillis: Long,
    val movingMillis: Long,
    val waitingMillis: Long,
    val actualDistanceMetres: Double,
    val billableDistanceMetres: Double,
    val tariff: TaxiTariff,
    val totalCents: Long,
    val portalJobId: Long = 0L,
    val portalOrgId: Long = 0L,
)
