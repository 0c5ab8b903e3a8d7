/*
 * Converts taxi portal API JSON into TaxiPortalRate and TaxiPortalJob values, and a JSON array
 * into a list of strings. A job's rate snapshot is parsed into its own rate, then turned into a
 * meter tariff, while the job's remaining fields are read from the outer object.
 */
package com.valmevia.dir.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the rate fields directly from this object; a blank pricingMode falls back to "distance".
 */
internal fun JSONObject.toTaxiPortalRate(): TaxiPortalRate = TaxiPortalRate(
    id = long("id"),
    name = text("name"),
    pricingMode = text("pricingMode").ifBlank { "distance" },
    fixedCents = long("fixedCents"),
    baseCents = long("baseCents"),
    perMinuteCents = long("perMinuteCents"),
    perKmCents = long("perKmCents"),
    waitingMinuteCents = long("waitingMinuteCents"),
    includedSeconds = long("includedSeconds"),
    includedMeters = long("includedMeters").toDouble(),
    minimumCents = long("minimumCents"),
)

internal fun JSONObject.toTaxiPortalJob(): TaxiPortalJob {
    // The snapshot may arrive as a nested object or as JSON text; unparsable text becomes null
    // instead of throwing, so the job is still built, just without a tariff.
    val snapshot = when (val value = opt("rateSnapshot")) {
        is JSONObject -> value
        is String -> runCatching { JSONObject(value) }.getOrNull()
        else -> null
    }
    // The id comes from the job's rateId, not the snapshot, and a blank snapshot name falls back
    // to the job's rateName.
    val tariff = snapshot?.let { json ->
        TaxiPortalRate(
            id = long("rateId"),
            name = json.text("name").ifBlank { text("rateName") },
            pricingMode = json.text("pricingMode").ifBlank { "distance" },
            fixedCents = json.long("fixedCents"),
            baseCents = json.long("baseCents"),
            perMinuteCents = json.long("perMinuteCents"),
            perKmCents = json.long("perKmCents"),
            waitingMinuteCents = json.long("waitingMinuteCents"),
            includedSeconds = json.long("includedSeconds"),
            includedMeters = json.long("includedMeters").toDouble(),
            minimumCents = json.long("minimumCents"),
        ).asMeterTariff()
    }
    // Destination fields are read from the "dropoff" keys; a blank billingMode defaults to
    // "direct".
    return TaxiPortalJob(
        id = long("id"),
        status = text("status"),
        customerName = text("customerName"),
        pickup = text("pickup"),
        destination = text("dropoff"),
        pickupLatitude = nullableDouble("pickupLat"),
        pickupLongitude = nullableDouble("pickupLng"),
        destinationLatitude = nullableDouble("dropoffLat"),
        destinationLongitude = nullableDouble("dropoffLng"),
        rateId = long("rateId"),
        rateName = text("rateName"),
        tariff = tariff,
        plannedDistanceMetres = long("plannedDistanceM").toDouble(),
        measuredDistanceMetres = long("distanceM").toDouble(),
        distanceSource = text("distanceSource"),
        amountCents = long("amountCents"),
        meterState = text("meterState"),
        billingMode = text("billingMode").ifBlank { "direct" },
        meterElapsedSeconds = long("meterElapsedSeconds"),
        meterWaitingSeconds = long("meterWaitingSeconds"),
    )
}

/**
 * Accepts numbers or numeric strings, so "48.2" gives 48.2, while "abc" or a missing key gives
 * null.
 */
private fun JSONObject.nullableDouble(name: String): Double? = when (val value = opt(name)) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull()
    else -> null
}

/**
 * Drops blank entries, so ["a", "", " "] yields ["a"].
 */
fun JSONArray.strings(): List<String> = buildList {
    for (index in 0 until length()) {
        val value = optString(index)
        if (value.isNotBlank()) add(value)
    }
}
