/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * workspace-admin.php's entry actions. entryBootstrap lists the company's events and tickets,
 * createPass issues a ticket (one per requestUuid) with its public link, scanPass moves a ticket (read
 * as its token, IN-<id> or its public link) at the gate: enter, temporary_exit, reenter, close. A repeated eventId is answered once, as replayed.
 * Only an installation that holds an assigned Entry grant may call them (the licence).
 */
package com.valmevia.dir.portal

import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/** A company's events ({id, name}), tickets and the scan events already counted. */
class EntryBook {
    val events = mutableListOf<JSONObject>()
    val passes = mutableListOf<JSONObject>()
    val scans = mutableMapOf<String, JSONObject>()
}

private val entryBooks = WeakHashMap<Company, EntryBook>()
val Company.entry: EntryBook get() = synchronized(entryBooks) { entryBooks.getOrPut(this) { EntryBook() } }

val ENTRY_ACTIONS = setOf("entryBootstrap", "createPass", "scanPass")

fun entryAdmin(call: Call): JSONObject = when (call.action) {
    "entryBootstrap" -> entryBootstrap(licensed(call, null))
    "createPass" -> createPass(call, licensed(call, "service.write"))
    else -> scanPass(licensed(call, "service.write"))
}

private class EntryCall(val call: Call, val company: Company)

private fun licensed(call: Call, capability: String?): EntryCall {
    val company = if (capability == null) call.company() else call.company(capability)
    val device = call.body.optString("installationUuid")
    val granted = company.workspaceGrants.any {
        it.key in setOf("entry", "access", "tickets") && it.status in setOf("active", "trial", "past_due") && device in it.assignedDeviceIds
    }
    if (!granted) throw PortalError(402, "not_assigned", "Tej napravi ni dodeljen vmesnik dIR Vstop.")
    return EntryCall(call, company)
}

private fun entryBootstrap(entry: EntryCall): JSONObject = JSONObject()
    .put("events", JSONArray(entry.company.entry.events))
    .put("passes", JSONArray(entry.company.entry.passes))

private fun createPass(call: Call, entry: EntryCall): JSONObject {
    val book = entry.company.entry
    val body = call.body
    val requestUuid = body.optString("requestUuid")
    book.passes.firstOrNull { it.optString("requestUuid") == requestUuid && requestUuid.isNotBlank() }?.let { return passReply(it) }
    val label = body.optString("label").trim()
    if (label.isBlank()) throw PortalError(400, "invalid_request", "Vstopnica potrebuje ime.")
    val price = body.optLong("priceCents")
    if (price < 0) throw PortalError(400, "invalid_request", "Cena ne sme biti negativna.")
    val eventId = body.optLong("entryEventId")
    if (eventId != 0L && book.events.none { it.optLong("id") == eventId }) throw PortalError(404, "not_found", "Dogodek ne obstaja.")
    val token = UUID.randomUUID().toString().replace("-", "")
    // Public pages are served on the default port, as the client's PortalInput.publicUrl requires.
    val host = (System.getProperty("dir.portal.host") ?: "localhost").substringBefore(':')
    val pass = JSONObject().put("id", call.state.nextId()).put("label", label).put("holderName", body.optString("holderName"))
        .put("priceCents", price).put("balanceCents", price).put("validFrom", body.optString("validFrom"))
        .put("validUntil", body.optString("validUntil")).put("entryEventId", eventId).put("requestUuid", requestUuid)
        .put("token", token).put("state", "issued").put("status", "active").put("isActive", true).put("reentries", 0)
        .put("publicUrl", "https://$host/api/workspace-public.php?pass=$token")
    book.passes += pass
    return passReply(pass)
}

private fun passReply(pass: JSONObject) = JSONObject().put("pass", pass).put("publicUrl", pass.getString("publicUrl"))
    .put("scanToken", pass.getString("token"))

/** From which state each transition moves a ticket, and to which. */
private val TRANSITIONS = mapOf(
    "enter" to (setOf("issued") to "inside"),
    "temporary_exit" to (setOf("inside") to "outside"),
    "reenter" to (setOf("outside") to "inside"),
    "close" to (setOf("inside", "outside") to "closed"),
)

private fun scanPass(entry: EntryCall): JSONObject {
    val body = entry.call.body
    val book = entry.company.entry
    val eventId = body.optString("eventId")
    if (eventId.isBlank()) throw PortalError(400, "invalid_request", "Manjka oznaka dogodka.")
    book.scans[eventId]?.let { return JSONObject(it.toString()).put("replayed", true) }
    val (from, to) = TRANSITIONS[body.optString("transition")] ?: throw PortalError(400, "invalid_request", "Neznano dejanje kontrole.")
    val code = body.optString("scanToken").trim()
    val pass = book.passes.firstOrNull { it.getString("token") == code || "IN-${it.getLong("id")}" == code || it.opt("publicUrl") == code }
    val state = pass?.getString("state")
    val reason = when {
        pass == null -> "vstopnica ne obstaja"
        pass.optLong("entryEventId") != body.optLong("expectedEventId") -> "vstopnica ni za ta dogodek"
        !pass.getBoolean("isActive") -> "vstopnica ni aktivna"
        state !in from -> "vstopnica je v stanju $state"
        else -> null
    }
    val reply = JSONObject().put("accepted", reason == null).put("replayed", false)
    if (pass == null || reason != null) {
        reply.put("reason", reason)
    } else {
        pass.put("state", to)
        if (body.optString("transition") == "reenter") pass.put("reentries", pass.getInt("reentries") + 1)
        if (to == "closed") pass.put("status", "used").put("isActive", false)
        reply.put("pass", pass)
    }
    reply.put("state", pass?.optString("state").orEmpty())
    book.scans[eventId] = JSONObject(reply.toString())
    return reply
}
