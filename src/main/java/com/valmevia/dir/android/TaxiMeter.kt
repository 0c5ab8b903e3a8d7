/*
 * Turns a tariff plus measured time and distance into a fare in cents, and estimates the remaining
 * route length and arrival time toward a destination. It also folds each location fix into the
 * meter state through withFix. withFix checks the segment with taxiSegmentIsPlausible, splits time
 * into moving or waiting, adds distance, and then refreshes the estimate. toTrip copies a meter
 * state into a trip record. The JSON writers and readers use matching keys, and the readers fill
 * in defaults for missing keys.
 */
package com.valmevia.dir.android

import java.util.Locale
import kotlin.math.roundToLong

import org.json.JSONObject

/**
 * Example with the default distance tariff (base 300, 150 per km, 35 per waiting minute, minimum
 * 400), 2500 m billable, 600000 ms elapsed and 90000 ms waiting: the distance part is
 * ceil(2500·150/1000) = 375, so the movement fare is 675. The waiting part is ceil(90·35/60) = 53,
 * giving a total of 728, which is above the minimum.
 */
fun calculateTaxiFareCents(
    tariff: TaxiTariff,
    billableDistanceMetres: Double,
    elapsedMillis: Long,
    waitingMillis: Long,
): Long {
    // Integer division truncates to whole seconds, so 1999 ms counts as 1 s. Negative inputs
    // become 0.
    val elapsedSeconds = elapsedMillis.coerceAtLeast(0) / 1_000
    // Capping waiting at elapsed keeps the moving time derived on the next line from going
    // negative before the included seconds are taken off.
    val waitingSeconds = (waitingMillis.coerceAtLeast(0) / 1_000).coerceAtMost(elapsedSeconds)
    // Moving time here is elapsed minus waiting, not the state's movingMillis. Free seconds are
    // subtracted before pricing.
    val movingSeconds = (elapsedSeconds - waitingSeconds - tariff.includedSeconds).coerceAtLeast(0)
    // toLong truncates the fractional metres left after the free distance.
    val chargeableMetres = (billableDistanceMetres - tariff.includedMetres).coerceAtLeast(0.0).toLong()
    // Fixed mode ignores distance, time and waiting, and only raises the fixed price to the
    // minimum fare. Any mode string not named in this function gets just the base plus waiting.
    if (tariff.pricingMode == "fixed") {
        return tariff.fixedCents.coerceAtLeast(tariff.minimumFareCents).coerceAtLeast(0L)
    }
    val movementFare = tariff.baseCents +
        if (tariff.pricingMode == "time" || tariff.pricingMode == "combined") {
            taxiCeilRatio(movingSeconds, tariff.perMinuteCents, 60L)
        } else {
            0L
        } +
        if (tariff.pricingMode == "distance" || tariff.pricingMode == "combined") {
            taxiCeilRatio(chargeableMetres, tariff.perKilometreCents, 1_000L)
        } else {
            0L
        }
    // Waiting is charged in every non-fixed mode, including time mode.
    val waitingFare = taxiCeilRatio(waitingSeconds, tariff.waitingPerMinuteCents, 60L)
    // The minimum-fare floor comes first; the zero floor still catches a negative minimum.
    return (movementFare + waitingFare)
        .coerceAtLeast(tariff.minimumFareCents)
        .coerceAtLeast(0L)
}

/**
 * Ceiling division of units·unitCents by divisor: 90 s at 35 per minute gives (3150 + 59) / 60 =
 * 53. Non-positive units or prices give 0. multiplyExact and addExact throw ArithmeticException on
 * overflow instead of wrapping.
 */
private fun taxiCeilRatio(units: Long, unitCents: Long, divisor: Long): Long {
    if (units <= 0L || unitCents <= 0L) return 0L
    return Math.addExact(Math.multiplyExact(units, unitCents), divisor - 1L) / divisor
}

/**
 * Returns null unless both destination coordinates are present. Example: a 1000 m straight line
 * becomes 1220 m of route. At the fallback 35 km/h (about 9.72 m/s) that takes about 125.5 s, so
 * arrival is now plus 125486 ms.
 */
fun taxiRouteEstimate(
    latitude: Double,
    longitude: Double,
    destinationLatitude: Double?,
    destinationLongitude: Double?,
    measuredMetres: Double,
    movingMillis: Long,
    nowMillis: Long,
): TaxiRouteEstimate? {
    if (destinationLatitude == null || destinationLongitude == null) return null
    val straightLineMetres = haversineMetres(latitude, longitude, destinationLatitude, destinationLongitude)
    val roadFactor = 1.22
    val routeMetres = straightLineMetres * roadFactor
    // A measured speed is trusted only after 2 minutes moving and 500 m. For example, 3000 m in
    // 300000 ms is 36 km/h; measured speeds are clamped to 18–90 km/h.
    val averageKph = if (movingMillis >= 120_000 && measuredMetres >= 500.0) {
        val movingHours = movingMillis / 3_600_000.0
        (measuredMetres / movingHours / 1000.0).coerceIn(18.0, 90.0)
    } else {
        35.0
    }
    // Dividing km/h by 3.6 gives metres per second.
    val remainingSeconds = routeMetres / (averageKph / 3.6)
    return TaxiRouteEstimate(
        metres = routeMetres,
        arrivalAtMillis = nowMillis + (remainingSeconds * 1000).roundToLong().coerceAtLeast(0L),
    )
}

/**
 * Haversine great-circle distance on a sphere of radius 6,371,000 m; inputs are in degrees.
 */
private fun haversineMetres(
    latitude: Double,
    longitude: Double,
    destinationLatitude: Double,
    destinationLongitude: Double,
): Double {
    val latitudeDelta = Math.toRadians(destinationLatitude - latitude)
    val longitudeDelta = Math.toRadians(destinationLongitude - longitude)
    val a = Math.sin(latitudeDelta / 2).let { it * it } +
        Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(destinationLatitude)) *
        Math.sin(longitudeDelta / 2).let { it * it }
    return 6_371_000.0 * 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a))
}

/**
 * Uses the device locale, so 1234.5 m prints as "1.23 km" or "1,23 km" depending on the decimal
 * separator.
 */
fun formatTaxiDistance(metres: Double): String =
    String.format(Locale.getDefault(), "%.2f km", metres / 1_000.0)

/**
 * Negative input shows as zero. 3725000 ms gives "1:02:05", while 65000 ms drops the hour field
 * and gives "01:05".
 */
fun formatTaxiDuration(millis: Long): String {
    val seconds = millis.coerceAtLeast(0) / 1_000
    val hours = seconds / 3_600
    val minutes = (seconds % 3_600) / 60
    val remainder = seconds % 60
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, remainder)
    } else {
        String.format("%02d:%02d", minutes, remainder)
    }
}

/**
 * Keeps the session identity, times, distances, tariff, total and portal job and organisation IDs.
 * Live fields such as speed, coordinates, estimates and sync status are not carried into the trip.
 */
internal fun TaxiMeterState.toTrip(): TaxiTrip =
    TaxiTrip(sessionId, passenger, origin, destination, startedAtMillis, endedAtMillis,
        elapsedMillis, movingMillis, waitingMillis, actualDistanceMetres, billableDistanceMetres, tariff, totalCents,
        portalJobId, portalOrgId)

/**
 * The Float threshold is written as a Double, and tariffFromJson narrows it back to Float.
 */
fun TaxiTariff.toJson(): JSONObject = JSONObject()
    .put("name", name).put("pricingMode", pricingMode).put("fixedCents", fixedCents)
    .put("baseCents", baseCents).put("perMinuteCents", perMinuteCents)
    .put("perKilometreCents", perKilometreCents).put("waitingPerMinuteCents", waitingPerMinuteCents)
    .put("includedSeconds", includedSeconds).put("includedMetres", includedMetres)
    .put("minimumFareCents", minimumFareCents).put("waitingThresholdKph", waitingThresholdKph.toDouble())

/**
 * JSONObject throws JSONException on malformed text, and that exception is not caught here.
 */
internal fun tariffFromJson(raw: String): TaxiTariff = tariffFromJson(JSONObject(raw))

/**
 * An empty object yields a distance tariff: base 300, 150 per km, 35 per waiting minute, minimum
 * 400 and a 10 km/h waiting threshold.
 */
private fun tariffFromJson(json: JSONObject): TaxiTariff = TaxiTariff(
    name = json.optString("name", "Lokalna tarifa"),
    pricingMode = json.optString("pricingMode", "distance"),
    fixedCents = json.optLong("fixedCents", 0),
    baseCents = json.optLong("baseCents", 300),
    perMinuteCents = json.optLong("perMinuteCents", 0),
    perKilometreCents = json.optLong("perKilometreCents", 150),
    waitingPerMinuteCents = json.optLong("waitingPerMinuteCents", 35),
    includedSeconds = json.optLong("includedSeconds", 0),
    includedMetres = json.optDouble("includedMetres", 0.0),
    minimumFareCents = json.optLong("minimumFareCents", 400),
    waitingThresholdKph = json.optDouble("waitingThresholdKph", 10.0).toFloat(),
)

/**
 * org.json's put removes the key when the value is null, so null coordinates, estimates and fare
 * are simply absent. The optional readers in stateFromJson turn those missing keys back into null.
 */
internal fun TaxiMeterState.toJson(): JSONObject = JSONObject()
    .put("stage", stage.name).put("sessionId", sessionId).put("passenger", passenger)
    .put("origin", origin).put("destination", destination).put("startedAtMillis", startedAtMillis)
    .put("endedAtMillis", endedAtMillis).put("elapsedMillis", elapsedMillis).put("movingMillis", movingMillis)
    .put("waitingMillis", waitingMillis).put("actualDistanceMetres", actualDistanceMetres)
    .put("billableDistanceMetres", billableDistanceMetres).put("currentSpeedKph", currentSpeedKph.toDouble())
    .put("accuracyMetres", accuracyMetres).put("acceptedFixes", acceptedFixes)
    .put("tariff", tariff.toJson()).put("portalJobId", portalJobId)
    .put("portalFareCents", portalFareCents)
    .put("portalSyncedAtMillis", portalSyncedAtMillis).put("portalSyncStatus", portalSyncStatus)
    .put("portalPaymentUrl", portalPaymentUrl).put("portalBillingMode", portalBillingMode)
    .put("portalOrgId", portalOrgId)
    .put("currentLatitude", currentLatitude)
    .put("currentLongitude", currentLongitude)
    .put("destinationLatitude", destinationLatitude)
    .put("destinationLongitude", destinationLongitude)
    .put("estimatedRemainingMetres", estimatedRemainingMetres)
    .put("estimatedArrivalAtMillis", estimatedArrivalAtMillis)
    .put("message", message)

/**
 * Any failure, such as malformed JSON or a stage name that valueOf does not know, makes the whole
 * result null. Missing keys read as 0 for longs, an empty string for strings, and NaN for doubles
 * read with optDouble.
 */
internal fun stateFromJson(raw: String): TaxiMeterState? = runCatching {
    val json = JSONObject(raw)
    TaxiMeterState(
        stage = TaxiMeterStage.valueOf(json.optString("stage", TaxiMeterStage.Idle.name)),
        sessionId = json.optString("sessionId"), passenger = json.optString("passenger"),
        origin = json.optString("origin"), destination = json.optString("destination"),
        startedAtMillis = json.optLong("startedAtMillis"), endedAtMillis = json.optLong("endedAtMillis"),
        elapsedMillis = json.optLong("elapsedMillis"), movingMillis = json.optLong("movingMillis"),
        waitingMillis = json.optLong("waitingMillis"), actualDistanceMetres = json.optDouble("actualDistanceMetres"),
        billableDistanceMetres = json.optDouble("billableDistanceMetres"),
        currentSpeedKph = json.optDouble("currentSpeedKph").toFloat(),
        accuracyMetres = json.optDouble("accuracyMetres").takeUnless(Double::isNaN)?.toFloat(),
        acceptedFixes = json.optInt("acceptedFixes"),
        tariff = tariffFromJson(json.optJSONObject("tariff") ?: JSONObject()),
        portalJobId = json.optLong("portalJobId"),
        portalFareCents = optionalLong(json, "portalFareCents"),
        portalSyncedAtMillis = json.optLong("portalSyncedAtMillis"),
        portalSyncStatus = json.optString("portalSyncStatus"),
        portalPaymentUrl = json.optString("portalPaymentUrl"),
        portalBillingMode = json.optString("portalBillingMode"),
        portalOrgId = json.optLong("portalOrgId"),
        currentLatitude = optionalDouble(json, "currentLatitude"),
        currentLongitude = optionalDouble(json, "currentLongitude"),
        destinationLatitude = optionalDouble(json, "destinationLatitude"),
        destinationLongitude = optionalDouble(json, "destinationLongitude"),
        estimatedRemainingMetres = optionalDouble(json, "estimatedRemainingMetres"),
        estimatedArrivalAtMillis = optionalLong(json, "estimatedArrivalAtMillis"),
        message = json.optString("message"),
    )
}.getOrNull()

internal fun TaxiTrip.toJson(): JSONObject = JSONObject()
    .put("sessionId", sessionId).put("passenger", passenger).put("origin", origin)
    .put("destination", destination).put("startedAtMillis", startedAtMillis)
    .put("endedAtMillis", endedAtMillis).put("elapsedMillis", elapsedMillis)
    .put("movingMillis", movingMillis).put("waitingMillis", waitingMillis)
    .put("actualDistanceMetres", actualDistanceMetres).put("billableDistanceMetres", billableDistanceMetres)
    .put("tariff", tariff.toJson()).put("totalCents", totalCents)
    .put("portalJobId", portalJobId).put("portalOrgId", portalOrgId)

/**
 * getString throws JSONException when sessionId is missing, so a trip without an ID cannot be
 * read. Other missing fields become 0, an empty string or NaN.
 */
internal fun tripFromJson(json: JSONObject): TaxiTrip = TaxiTrip(
    sessionId = json.getString("sessionId"), passenger = json.optString("passenger"),
    origin = json.optString("origin"), destination = json.optString("destination"),
    startedAtMillis = json.optLong("startedAtMillis"), endedAtMillis = json.optLong("endedAtMillis"),
    elapsedMillis = json.optLong("elapsedMillis"), movingMillis = json.optLong("movingMillis"),
    waitingMillis = json.optLong("waitingMillis"), actualDistanceMetres = json.optDouble("actualDistanceMetres"),
    billableDistanceMetres = json.optDouble("billableDistanceMetres"),
    tariff = tariffFromJson(json.optJSONObject("tariff") ?: JSONObject()),
    totalCents = json.optLong("totalCents"), portalJobId = json.optLong("portalJobId"),
    portalOrgId = json.optLong("portalOrgId"),
)

/**
 * Accepts a JSON number or a numeric string. A missing key, JSON null or non-numeric text gives
 * null.
 */
private fun optionalDouble(json: JSONObject, name: String): Double? {
    val value = json.opt(name)
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }
}

/**
 * A number is truncated, so 12.9 becomes 12, but the string "12.9" gives null because toLongOrNull
 * rejects it.
 */
private fun optionalLong(json: JSONObject, name: String): Long? {
    val value = json.opt(name)
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }
}

/**
 * The && short-circuits, so the division runs only when elapsed is positive. For example, 1000 m
 * in 10000 ms is 100 m/s, which is rejected.
 */
fun taxiSegmentIsPlausible(distanceMetres: Float, elapsedMillis: Long): Boolean =
    distanceMetres >= 0f && elapsedMillis > 0 && distanceMetres / (elapsedMillis / 1_000.0) <= MAX_PLAUSIBLE_METRES_PER_SECOND

/**
 * 60 m/s equals 216 km/h.
 */
private const val MAX_PLAUSIBLE_METRES_PER_SECOND = 60.0

/**
 * One location fix taken into a tracking meter. The segment since the last accepted fix (its time is
 * startedAtMillis + elapsedMillis) is dropped whole when taxiSegmentIsPlausible rejects it. A segment
 * slower than the tariff's waiting threshold counts as waiting time and adds only to the actual
 * distance; a faster one counts as moving time and adds to both distances.
 */
internal fun TaxiMeterState.withFix(latitude: Double, longitude: Double, accuracy: Float?, nowMillis: Long): TaxiMeterState {
    // Fixes arriving in any stage other than Tracking leave the state untouched.
    if (stage != TaxiMeterStage.Tracking) return this
    // Elapsed time grows only by accepted segments, so after a rejected fix the next segment still
    // spans back to the last accepted one.
    val segmentMillis = nowMillis - startedAtMillis - elapsedMillis
    val fromLatitude = currentLatitude
    val fromLongitude = currentLongitude
    // The first fix has no previous position, so it covers 0 m: it advances the clock and sets the
    // position, and counts as waiting whenever the threshold is above 0.
    val segmentMetres = if (fromLatitude == null || fromLongitude == null) 0.0
        else haversineMetres(fromLatitude, fromLongitude, latitude, longitude)
    // Returning this also keeps the old position, so the next segment is measured from the last
    // accepted point.
    if (!taxiSegmentIsPlausible(segmentMetres.toFloat(), segmentMillis)) return this
    // Example: 50 m in 5000 ms is 10 m/s, or 36 km/h, which counts as moving under the default 10
    // km/h threshold.
    val speedKph = (segmentMetres / (segmentMillis / 1_000.0) * 3.6).toFloat()
    // The comparison is strict, so a speed exactly at the threshold counts as moving.
    val waiting = speedKph < tariff.waitingThresholdKph
    val moved = copy(
        elapsedMillis = elapsedMillis + segmentMillis,
        movingMillis = if (waiting) movingMillis else movingMillis + segmentMillis,
        waitingMillis = if (waiting) waitingMillis + segmentMillis else waitingMillis,
        actualDistanceMetres = actualDistanceMetres + segmentMetres,
        billableDistanceMetres = if (waiting) billableDistanceMetres else billableDistanceMetres + segmentMetres,
        currentSpeedKph = speedKph,
        accuracyMetres = accuracy,
        acceptedFixes = acceptedFixes + 1,
        currentLatitude = latitude,
        currentLongitude = longitude,
    )
    // The billable distance and moving time serve as the speed sample. A missing destination
    // yields null, which clears both estimate fields.
    val estimate = taxiRouteEstimate(latitude, longitude, destinationLatitude, destinationLongitude,
        moved.billableDistanceMetres, moved.movingMillis, nowMillis)
    return moved.copy(estimatedRemainingMetres = estimate?.metres, estimatedArrivalAtMillis = estimate?.arrivalAtMillis)
}
