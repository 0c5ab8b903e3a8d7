/*
 * Holds one taxi job as an immutable, module-internal value; destination coordinates may be null.
 */
package com.valmevia.dir.android

internal data class PreparedTaxi(val jobId: Long, val tariff: TaxiTariff, val passenger: String, val origin: String, val destination: String, val destinationLatitude: Double?, val destinationLongitude: Double?, val billingMode: String)
