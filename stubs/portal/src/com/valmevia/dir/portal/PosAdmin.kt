/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * workspace-admin.php's Bar and Restaurant actions. posBootstrap lists a workspace's orders, with
 * their lines and totals, and the company's active catalogue items at their gross price;
 * createOrder opens an order or table, addOrderItem adds an item, sendOrderLines sends the new
 * lines to the kitchen, removeOrderLine takes a line off, setOrderStatus cancels an open order or
 * marks it paid, createOrderInvoice issues the order's invoice through invoice-admin.php's store.
 * A repeated eventId is answered once, as replayed. Only an installation that holds an assigned
 * Bar or Restaurant grant may call them (the licence).
 */
package com.valmevia.dir.portal

import java.time.LocalDate
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/** A company's orders (both workspaces), its service points ({id, label}) and the events already counted. */
class PosBook {
    val orders = mutableListOf<JSONObject>()
    val servicePoints = mutableListOf<JSONObject>()
    val events = mutableMapOf<String, JSONObject>()
}

private val posBooks = WeakHashMap<Company, PosBook>()
val Company.pos: PosBook get() = synchronized(posBooks) { posBooks.getOrPut(this) { PosBook() } }

val POS_ACTIONS = setOf("posBootstrap", "createOrder", "addOrderItem", "sendOrderLines", "removeOrderLine", "setOrderStatus", "createOrderInvoice")

private val POS_KEYS = mapOf("bar" to setOf("bar"), "restaurant" to setOf("restaurant", "restavracija"))
private val PAYMENT_METHODS = setOf("cash", "card", "transfer")

fun posAdmin(call: Call): JSONObject {
    val workspace = call.body.optString("workspace")
    val keys = POS_KEYS[workspace] ?: throw PortalError(400, "invalid_request", "Neznan vmesnik: $workspace")
    val company = if (call.action == "posBootstrap") call.company() else call.company("service.write")
    val device = call.body.optString("installationUuid")
    if (company.workspaceGrants.none { it.key in keys && it.status in setOf("active", "trial", "past_due") && device in it.assignedDeviceIds }) {
        throw PortalError(402, "not_assigned", "Tej napravi ni dodeljen vmesnik dIR ${if (workspace == "bar") "Bar" else "Restavracija"}.")
    }
    val book = company.pos
    if (call.action == "posBootstrap") return posBootstrap(company, workspace)
    if (call.action == "createOrder") return createOrder(call, book, workspace)
    val eventId = call.body.optString("eventId")
    if (eventId.isBlank()) throw PortalError(400, "invalid_request", "Manjka oznaka dogodka.")
    book.events[eventId]?.let { return JSONObject(it.toString()).put("replayed", true) }
    val order = book.orders.firstOrNull { it.getLong("id") == call.body.optLong("orderId") && it.getString("workspace") == workspace }
        ?: throw PortalError(404, "not_found", "Naročilo ne obstaja.")
    val reply = when (call.action) {
        "addOrderItem" -> addOrderItem(call, company, open(order))
        "sendOrderLines" -> sendOrderLines(call, open(order))
        "removeOrderLine" -> removeOrderLine(call, open(order))
        "setOrderStatus" -> setOrderStatus(call, open(order))
        else -> createOrderInvoice(call, company, open(order))
    }.put("replayed", false)
    book.events[eventId] = JSONObject(reply.toString())
    return reply
}

/** An order can change only while it is open. */
private fun open(order: JSONObject): JSONObject = order.also {
    if (it.getString("status") != "open") throw PortalError(409, "conflict", "Naročilo je že zaključeno (${it.getString("status")}).")
}

private fun lines(order: JSONObject): JSONArray = order.getJSONArray("lines")

private fun lineList(order: JSONObject): List<JSONObject> = lines(order).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

private fun posBootstrap(company: Company, workspace: String): JSONObject = JSONObject()
    .put("orders", JSONArray(company.pos.orders.filter { it.getString("workspace") == workspace }))
    .put("servicePoints", JSONArray(company.pos.servicePoints))
    .put("items", JSONArray(company.items.filter { it.optBoolean("active", true) }.map {
        val net = it.optLong("unitCents")
        JSONObject().put("id", it.getLong("id")).put("name", it.optString("name")).put("category", it.optString("category"))
            .put("favourite", it.optBoolean("favourite")).put("unitCents", net).put("vatBps", it.optInt("vatBps"))
            .put("unitGrossCents", net + vat(net, it.optInt("vatBps")))
    }))

private fun createOrder(call: Call, book: PosBook, workspace: String): JSONObject {
    val body = call.body
    val guests = body.optString("guestCount").trim().toIntOrNull()
    if (guests == null || guests !in 1..99) throw PortalError(422, "invalid_request", "Število gostov mora biti med 1 in 99.")
    val method = body.optString("paymentMethod")
    if (method !in PAYMENT_METHODS) throw PortalError(422, "invalid_request", "Neznan način plačila: $method")
    val pointId = body.optString("servicePointId").trim().ifBlank { "0" }.toLongOrNull()
        ?: throw PortalError(422, "invalid_request", "Prodajno mesto ni veljavno.")
    val point = if (pointId == 0L) null else book.servicePoints.firstOrNull { it.getLong("id") == pointId }
        ?: throw PortalError(404, "not_found", "Prodajno mesto ne obstaja.")
    val order = JSONObject().put("id", call.state.nextId()).put("workspace", workspace)
        .put("customerName", body.optString("customerName").trim())
        .put("stationLabel", point?.getString("label") ?: body.optString("stationLabel").trim())
        .put("servicePointId", pointId).put("guestCount", guests).put("paymentMethod", method).put("status", "open")
        .put("lines", JSONArray()).put("netCents", 0).put("vatCents", 0).put("grossCents", 0).put("invoiceId", 0)
    book.orders += order
    return JSONObject().put("order", order)
}

/** The line's and the order's amounts, as the invoice will count them: net per line, its VAT rounded, gross. */
private fun total(order: JSONObject): JSONObject {
    val all = lineList(order)
    all.forEach {
        val net = it.getInt("quantity") * it.getLong("unitCents")
        it.put("netCents", net).put("grossCents", net + vat(net, it.getInt("vatBps")))
    }
    val net = all.sumOf { it.getLong("netCents") }
    val gross = all.sumOf { it.getLong("grossCents") }
    return order.put("netCents", net).put("vatCents", gross - net).put("grossCents", gross)
}

private fun addOrderItem(call: Call, company: Company, order: JSONObject): JSONObject {
    val item = company.items.firstOrNull { it.getLong("id") == call.body.optLong("itemId") && it.optBoolean("active", true) }
        ?: throw PortalError(404, "not_found", "Artikel ne obstaja več v ceniku.")
    val quantity = call.body.optInt("quantity", 1)
    if (quantity !in 1..999) throw PortalError(422, "invalid_request", "Količina mora biti med 1 in 999.")
    // A new line of the same item grows; once sent to the kitchen, more of it is a line of its own.
    val line = lineList(order).firstOrNull { it.getLong("itemId") == item.getLong("id") && it.getString("lineStatus") == "new" }
    if (line != null) line.put("quantity", line.getInt("quantity") + quantity)
    else lines(order).put(JSONObject().put("id", call.state.nextId()).put("itemId", item.getLong("id")).put("name", item.optString("name"))
        .put("quantity", quantity).put("unitCents", item.optLong("unitCents")).put("vatBps", item.optInt("vatBps")).put("lineStatus", "new"))
    return JSONObject().put("order", total(order))
}

private fun sendOrderLines(call: Call, order: JSONObject): JSONObject {
    val ids = call.body.optJSONArray("lineIds")?.let { array -> (0 until array.length()).map { array.getLong(it) }.toSet() }
    val sent = lineList(order).filter { it.getString("lineStatus") == "new" && (ids == null || it.getLong("id") in ids) }
    if (sent.isEmpty()) throw PortalError(409, "conflict", "Ni novih postavk za kuhinjo.")
    sent.forEach { it.put("lineStatus", "sent") }
    return JSONObject().put("order", order).put("sent", sent.size)
}

private fun removeOrderLine(call: Call, order: JSONObject): JSONObject {
    val index = lineList(order).indexOfFirst { it.getLong("id") == call.body.optLong("lineId") }
    if (index < 0) throw PortalError(404, "not_found", "Postavka ne obstaja.")
    val line = lines(order).remove(index) as JSONObject
    order.put("removedLines", (order.optJSONArray("removedLines") ?: JSONArray()).put(line.put("reason", call.body.optString("reason"))))
    return JSONObject().put("order", total(order))
}

private fun setOrderStatus(call: Call, order: JSONObject): JSONObject {
    when (val status = call.body.optString("status")) {
        "cancelled" -> order.put("status", status)
        "paid" -> {
            val method = call.body.optString("paymentMethod")
            if (method !in PAYMENT_METHODS) throw PortalError(422, "invalid_request", "Neznan način plačila: $method")
            order.put("status", status).put("paymentMethod", method)
        }
        else -> throw PortalError(422, "invalid_request", "Neznano stanje naročila: $status")
    }
    return JSONObject().put("order", order)
}

/** Issues the order's invoice, paid with the given method, through invoice-admin.php's save and issue, and closes the order as paid. */
private fun createOrderInvoice(call: Call, company: Company, order: JSONObject): JSONObject {
    if (lineList(order).isEmpty()) throw PortalError(422, "invalid_request", "Naročilo nima postavk za račun.")
    val method = call.body.optString("paymentMethod")
    if (method !in PAYMENT_METHODS) throw PortalError(422, "invalid_request", "Neznan način plačila: $method")
    val today = LocalDate.now().toString()
    val draft = JSONObject().put("action", "save").put("docType", "invoice").put("recipientName", order.getString("customerName").ifBlank { "Gost" })
        .put("issueDate", today).put("serviceDate", today).put("dueDate", today).put("premiseId", company.premiseId)
        .put("deviceId", company.deviceId).put("paymentMethod", method)
        .put("lines", JSONArray(lineList(order).map {
            JSONObject().put("description", it.getString("name")).put("quantity", it.getInt("quantity").toString())
                .put("unitCents", it.getLong("unitCents")).put("vatBps", it.getInt("vatBps")).put("itemId", it.getLong("itemId"))
        }))
    val invoiceId = invoiceAdmin(Call(call.state, draft, call.token, company.id)).getJSONObject("invoice").getLong("id")
    val issue = JSONObject().put("action", "issue").put("id", invoiceId).put("payment", JSONObject().put("paidOn", today).put("method", method))
    try {
        invoiceAdmin(Call(call.state, issue, call.token, company.id))
    } catch (e: PortalError) {
        company.invoices.removeAll { it.optLong("id") == invoiceId }
        throw e
    }
    order.put("status", "paid").put("paymentMethod", method).put("invoiceId", invoiceId)
    return JSONObject().put("invoiceId", invoiceId).put("order", order)
}
