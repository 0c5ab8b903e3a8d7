/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * service-admin.php, Park and Guide part (taxi is in TaxiServiceAdmin.kt). bootstrap adds the
 * parking stays, zones and guide/caddy/tutor jobs to taxi's reply; createParking books a stay in a
 * zone (its price from the zone's hourly rate); saveJob (any kind but taxi) creates a tour;
 * startLeg/updateLeg/stopLeg run its leg (a repeated eventId is answered once, as replayed);
 * settleJob settles a stopped tour or an unpaid stay (a parking id comes as jobId) and issues its
 * invoice, paid, into the company's invoice store. The requests carry no installation: only a
 * company holding a Park or Guide grant assigned to a device may use them (the licence).
 */
package com.valmevia.dir.portal

import java.time.LocalDate
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/** A company's parking zones ({id, name, hourlyCents}), stays, tours and the leg events already counted. */
class ServiceBook {
    val zones = mutableListOf(JSONObject().put("id", 1).put("name", "Cona A").put("hourlyCents", 120))
    val parking = mutableListOf<JSONObject>()
    val jobs = mutableListOf<JSONObject>()
    val events = mutableMapOf<String, JSONObject>()
}

private val serviceBooks = WeakHashMap<Company, ServiceBook>()
val Company.service: ServiceBook get() = synchronized(serviceBooks) { serviceBooks.getOrPut(this) { ServiceBook() } }

private val PARK_KEYS = setOf("park", "parking")
private val GUIDE_KEYS = setOf("guide", "vodic")
private val GUIDE_KINDS = setOf("guide", "caddy", "tutor")

/** The Park and Guide actions; null leaves the call to taxi (a taxi saveJob, an id that is not a stay or tour). */
fun parkGuideServiceAdmin(call: Call): JSONObject? = when (call.action) {
    "bootstrap" -> taxiServiceAdmin(call)?.let { serviceBootstrap(call, it) }
    "createParking" -> createParking(call)
    "saveJob" -> if (call.body.optString("serviceKind").ifBlank { "guide" } in GUIDE_KINDS) saveGuideJob(call) else null
    "startLeg", "updateLeg", "stopLeg" -> leg(call)
    "settleJob" -> settle(call)
    else -> null
}

private fun granted(company: Company, keys: Set<String>) = company.workspaceGrants.any {
    it.key in keys && it.status in setOf("active", "trial", "past_due") && it.assignments.isNotEmpty()
}

private fun licensed(call: Call, keys: Set<String>, name: String): Company = call.company("service.write").also {
    if (!granted(it, keys)) throw PortalError(402, "not_assigned", "Podjetje nima napravi dodeljenega vmesnika $name.")
}

private fun serviceBootstrap(call: Call, taxi: JSONObject): JSONObject {
    val company = call.company()
    val book = company.service
    if (granted(company, PARK_KEYS)) taxi.put("parking", JSONArray(book.parking)).put("zones", JSONArray(book.zones))
    if (granted(company, GUIDE_KEYS)) book.jobs.forEach { taxi.getJSONArray("jobs").put(it) }
    return taxi.put("fiscalConfirm", company.fursMode != "off")
}

private fun createParking(call: Call): JSONObject {
    val company = licensed(call, PARK_KEYS, "dIR Park")
    val body = call.body
    val zone = company.service.zones.firstOrNull { it.optLong("id") == body.optLong("zoneId") }
        ?: throw PortalError(400, "invalid_request", "Izberite parkirno cono.")
    val plate = body.optString("vehicleRegistration").trim()
    if (plate.isBlank()) throw PortalError(400, "invalid_request", "Vnesite stroj ali registracijo.")
    val minutes = body.optString("minutes").toIntOrNull()
    if (minutes == null || minutes !in 1..1440) throw PortalError(400, "invalid_request", "Minute morajo biti med 1 in 1440.")
    // The zone's hourly rate for the booked minutes, rounded up to the cent.
    val amount = (minutes * zone.getLong("hourlyCents") + 59) / 60
    val stay = JSONObject().put("id", call.state.nextId()).put("customerName", body.optString("customerName").trim())
        .put("customerId", body.optLong("customerId")).put("vehicleRegistration", plate).put("minutes", minutes)
        .put("zoneId", zone.getLong("id")).put("zoneName", zone.getString("name")).put("amountCents", amount)
        .put("status", "active").put("invoiceId", 0)
    company.service.parking += stay
    return JSONObject().put("id", stay.getLong("id")).put("amountCents", amount)
}

private fun saveGuideJob(call: Call): JSONObject {
    val company = licensed(call, GUIDE_KEYS, "dIR Vodič")
    val body = call.body
    val dropoff = body.optString("dropoff").trim()
    if (dropoff.isBlank()) throw PortalError(400, "invalid_request", "Vnesite, kje naj gost pobere.")
    val job = JSONObject().put("id", call.state.nextId()).put("serviceKind", body.optString("serviceKind").ifBlank { "guide" })
        .put("customerName", body.optString("customerName").trim()).put("customerId", body.optLong("customerId"))
        .put("dropoff", dropoff).put("meetingPoint", body.optString("meetingPoint").trim())
        .put("amountCents", body.optLong("amountCents", body.optLong("priceCents"))).put("status", "planned")
        .put("activeLegId", 0).put("durationSeconds", 0).put("distanceM", 0).put("updatedAt", 0).put("invoiceId", 0)
    company.service.jobs += job
    return JSONObject().put("id", job.getLong("id"))
}

/** A leg: planned → (startLeg) in_progress → (stopLeg) completed; updateLeg records the actual duration, distance and price until paid. */
private fun leg(call: Call): JSONObject {
    val company = licensed(call, GUIDE_KEYS, "dIR Vodič")
    val book = company.service
    val eventId = call.body.optString("eventId")
    if (eventId.isBlank()) throw PortalError(400, "invalid_request", "Manjka oznaka dogodka.")
    book.events[eventId]?.let { return JSONObject(it.toString()).put("replayed", true) }
    val job = book.jobs.firstOrNull { it.getLong("id") == call.body.optLong("jobId") }
        ?: throw PortalError(404, "not_found", "Vodenje ne obstaja.")
    val status = job.getString("status")
    fun refuse(message: String): Nothing = throw PortalError(409, "conflict", message)
    when (call.action) {
        "startLeg" -> {
            if (status != "planned") refuse("Vodenje je v stanju $status.")
            job.put("status", "in_progress").put("activeLegId", call.state.nextId()).put("note", call.body.optString("note"))
        }
        "stopLeg" -> {
            if (status != "in_progress") refuse("Odsek ne teče.")
            job.put("status", "completed").put("activeLegId", 0)
        }
        else -> {
            if (status == "paid") refuse("Vodenje je že poravnano.")
            val seconds = call.body.optString("durationSeconds").toLongOrNull()
            val metres = call.body.optString("distanceM").toLongOrNull()
            val price = call.body.optString("price").trim().replace(',', '.').toBigDecimalOrNull()
            if (seconds == null || seconds < 0 || metres == null || metres < 0) throw PortalError(400, "invalid_request", "Trajanje in razdalja sta celi števili.")
            if (price == null || price.signum() < 0 || price.scale() > 2) {
                throw PortalError(400, "invalid_request", "Cena: nič ali pozitiven znesek z največ dvema decimalkama.")
            }
            job.put("durationSeconds", seconds).put("distanceM", metres).put("amountCents", price.movePointRight(2).longValueExact())
        }
    }
    job.put("updatedAt", job.getLong("updatedAt") + 1)
    val reply = JSONObject().put("id", job.getLong("id")).put("status", job.getString("status")).put("replayed", false)
    book.events[eventId] = JSONObject(reply.toString())
    return reply
}

/** Settles an unpaid stay or a completed tour: issues its invoice, paid with the given method, and marks it paid. */
private fun settle(call: Call): JSONObject? {
    val id = call.body.optLong("jobId")
    val company = call.company("service.write")
    val stay = company.service.parking.firstOrNull { it.getLong("id") == id }
    val job = company.service.jobs.firstOrNull { it.getLong("id") == id }
    val record = stay ?: job ?: return null
    if (stay != null) licensed(call, PARK_KEYS, "dIR Park") else licensed(call, GUIDE_KEYS, "dIR Vodič")
    val status = record.getString("status")
    if (status == "paid") throw PortalError(409, "conflict", "Zapis je že poravnan.")
    if (job != null && status != "completed") throw PortalError(409, "conflict", "Najprej zaključite vodenje.")
    val amount = record.getLong("amountCents")
    if (amount <= 0) throw PortalError(400, "invalid_request", "Najprej vnesite dogovorjeno ceno.")
    val description = if (stay != null) "Parkiranje ${stay.getString("vehicleRegistration")} · ${stay.getInt("minutes")} min · ${stay.getString("zoneName")}"
        else "Vodenje · ${job!!.getString("dropoff")}"
    val line = JSONObject().put("description", description).put("quantity", "1").put("unitCents", amount)
        .put("vatBps", company.settings.optInt("invoiceDefaultVatBps", 2200))
    val today = LocalDate.now().toString()
    val draft = JSONObject().put("action", "save").put("docType", "invoice").put("recipientName", record.getString("customerName").ifBlank { "Gost" })
        .put("partnerId", record.optLong("customerId")).put("issueDate", today).put("serviceDate", today).put("dueDate", today)
        .put("premiseId", call.body.optString("premiseId").ifBlank { company.premiseId })
        .put("deviceId", call.body.optString("deviceId").ifBlank { company.deviceId })
        .put("paymentMethod", call.body.optString("paymentMethod")).put("lines", JSONArray().put(line))
    // Through invoice-admin.php's own save and issue, as the portal's settlement does.
    val invoiceId = invoiceAdmin(Call(call.state, draft, call.token, company.id)).getJSONObject("invoice").getLong("id")
    val issue = JSONObject().put("action", "issue").put("id", invoiceId)
        .put("payment", JSONObject().put("paidOn", today).put("method", call.body.optString("paymentMethod")))
    try {
        invoiceAdmin(Call(call.state, issue, call.token, company.id))
    } catch (e: PortalError) {
        company.invoices.removeAll { it.optLong("id") == invoiceId }
        throw e
    }
    record.put("status", "paid").put("invoiceId", invoiceId)
    if (job != null) job.put("updatedAt", job.getLong("updatedAt") + 1)
    return JSONObject().put("id", id).put("invoiceId", invoiceId).put("amountCents", amount)
}
