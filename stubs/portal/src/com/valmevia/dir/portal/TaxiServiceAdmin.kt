/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * service-admin.php, taxi part — bootstrap lists the company's taxi jobs and rates; saveJob creates a
 * taxi job; meterStart/meterUpdate/meterStop carry the meter's readings, the fare computed with the
 * client's rules (base, per km and per minute rounded up per charge, waiting, minimum, fixed);
 * paymentLink gives the passenger's payment page for a stopped job.
 */
package com.valmevia.dir.portal

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.WeakHashMap

class TaxiRate(val id: Long, val name: String, val pricingMode: String = "distance", val fixedCents: Long = 0, val baseCents: Long = 300,
    val perMinuteCents: Long = 0, val perKmCents: Long = 150, val waitingMinuteCents: Long = 35, val includedSeconds: Long = 0,
    val includedMeters: Long = 0, val minimumCents: Long = 400)

class TaxiJob(val id: Long, val customerName: String, val pickup: String, val dropoff: String, val rate: TaxiRate, val plannedDistanceM: Long) {
    var status = "planned"; var meterState = "idle"; var elapsedSeconds = 0L; var distanceM = 0L; var waitingSeconds = 0L
    var amountCents = 0L; var paymentToken = ""
}

class TaxiBook(val rates: MutableList<TaxiRate>, val jobs: MutableList<TaxiJob> = mutableListOf())

private val taxiBooks = WeakHashMap<Company, TaxiBook>()

/** The company's taxi book; a company starts with one city rate, as the portal's default tariff. */
fun Company.taxi(state: PortalState): TaxiBook = taxiBooks.getOrPut(this) { TaxiBook(mutableListOf(TaxiRate(state.nextId(), "Mestna tarifa"))) }

fun taxiServiceAdmin(call: Call): JSONObject? = when (call.action) {
    "bootstrap" -> taxiBootstrap(call)
    "saveJob" -> if (call.body.optString("serviceKind") == "taxi") saveTaxiJob(call) else null
    "meterStart", "meterUpdate", "meterStop" -> taxiMeter(call)
    "paymentLink" -> taxiPaymentLink(call)
    else -> null
}

fun serviceAdmin(call: Call): JSONObject = parkGuideServiceAdmin(call) ?: taxiServiceAdmin(call) ?: call.unknownAction()

private fun taxiBootstrap(call: Call): JSONObject {
    val book = call.company().taxi(call.state)
    return JSONObject()
        .put("rates", JSONArray(book.rates.map { it.toJson().put("serviceKind", "taxi") }))
        .put("jobs", JSONArray(book.jobs.map { job ->
            JSONObject().put("id", job.id).put("serviceKind", "taxi").put("status", job.status).put("customerName", job.customerName)
                .put("pickup", job.pickup).put("dropoff", job.dropoff).put("rateId", job.rate.id).put("rateName", job.rate.name)
                .put("rateSnapshot", job.rate.toJson()).put("plannedDistanceM", job.plannedDistanceM).put("amountCents", job.amountCents)
                .put("meterState", job.meterState)
        }))
}

private fun TaxiRate.toJson() = JSONObject().put("id", id).put("name", name).put("pricingMode", pricingMode).put("fixedCents", fixedCents)
    .put("baseCents", baseCents).put("perMinuteCents", perMinuteCents).put("perKmCents", perKmCents)
    .put("waitingMinuteCents", waitingMinuteCents).put("includedSeconds", includedSeconds).put("includedMeters", includedMeters)
    .put("minimumCents", minimumCents)

private fun saveTaxiJob(call: Call): JSONObject {
    val book = call.company("service.write").taxi(call.state)
    val rate = book.rates.firstOrNull { it.id == call.body.optLong("rateId") } ?: throw PortalError(404, "not_found", "Tarifa ne obstaja.")
    val pickup = call.body.optString("pickup").trim(); val dropoff = call.body.optString("dropoff").trim()
    if (pickup.isBlank() || dropoff.isBlank()) throw PortalError(400, "invalid_request", "Vnesite prevzem in cilj.")
    val job = TaxiJob(call.state.nextId(), call.body.optString("customerName").trim(), pickup, dropoff, rate, call.body.optLong("plannedDistanceM"))
    book.jobs += job
    return JSONObject().put("id", job.id)
}

private fun taxiJob(call: Call): TaxiJob = call.company("service.write").taxi(call.state).jobs
    .firstOrNull { it.id == call.body.optLong(if (call.action == "paymentLink") "id" else "jobId") }
    ?: throw PortalError(404, "not_found", "Vožnja ne obstaja.")

private fun taxiMeter(call: Call): JSONObject {
    val job = taxiJob(call)
    if (call.action == "meterStart") {
        if (job.meterState == "stopped") throw PortalError(409, "conflict", "Vožnja je že zaključena.")
        job.meterState = "running"; job.status = "in_progress"
        return JSONObject().put("id", job.id)
    }
    if (job.meterState != "running") throw PortalError(409, "conflict", "Taksimeter ne teče.")
    job.elapsedSeconds = call.body.optLong("elapsedSeconds").coerceAtLeast(0)
    job.distanceM = call.body.optLong("distanceM").coerceAtLeast(0)
    job.waitingSeconds = call.body.optLong("waitingSeconds").coerceAtLeast(0).coerceAtMost(job.elapsedSeconds)
    job.amountCents = taxiFare(job.rate, job.distanceM, job.elapsedSeconds, job.waitingSeconds)
    val result = JSONObject().put("fareCents", job.amountCents)
    if (call.action == "meterStop") {
        job.meterState = "stopped"; job.status = "completed"
        result.put("payment", payment(job))
    }
    return result
}

private fun taxiPaymentLink(call: Call): JSONObject {
    val job = taxiJob(call)
    if (job.meterState != "stopped") throw PortalError(409, "conflict", "Vožnja še ni zaključena.")
    return JSONObject().put("payment", payment(job))
}

private fun payment(job: TaxiJob): JSONObject {
    if (job.paymentToken.isBlank()) job.paymentToken = UUID.randomUUID().toString().replace("-", "")
    return JSONObject().put("amountCents", job.amountCents)
        .put("publicUrl", "https://${System.getProperty("dir.portal.host") ?: "localhost"}/api/service-pay.php?id=${job.id}&t=${job.paymentToken}")
}

/** The client's fare rules (TaxiMeter.calculateTaxiFareCents): each per-unit charge is rounded up. */
private fun taxiFare(rate: TaxiRate, distanceM: Long, elapsedSeconds: Long, waitingSeconds: Long): Long {
    if (rate.pricingMode == "fixed") return rate.fixedCents.coerceAtLeast(rate.minimumCents).coerceAtLeast(0)
    fun ceil(units: Long, cents: Long, per: Long) = if (units <= 0 || cents <= 0) 0L else (units * cents + per - 1) / per
    val moving = (elapsedSeconds - waitingSeconds - rate.includedSeconds).coerceAtLeast(0)
    val metres = (distanceM - rate.includedMeters).coerceAtLeast(0)
    val fare = rate.baseCents +
        (if (rate.pricingMode == "time" || rate.pricingMode == "combined") ceil(moving, rate.perMinuteCents, 60) else 0) +
        (if (rate.pricingMode == "distance" || rate.pricingMode == "combined") ceil(metres, rate.perKmCents, 1_000) else 0) +
        ceil(waitingSeconds, rate.waitingMinuteCents, 60)
    return fare.coerceAtLeast(rate.minimumCents).coerceAtLeast(0)
}
