/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * purchase-admin.php — the purchase sub-ledger: supplier bills, stock receipts, credits, returns,
 * bill/receipt matches and reversals. Documents are kept in the form `get` returns. Each write
 * (save, approve, post, reopen, cancel, and exportToLedger, the ledger export of a posted document)
 * is checked against the revision it was made for, raises it by one, goes into the document's
 * history with its reason and is stored under its requestId, so a repeated request gets the stored
 * reply (replayed) and `request` tells what became of one. Saving checks the document against the company's
 * suppliers, received originals, items and warehouses and builds its posting plan: debit and credit
 * entries on the document's accounts that balance, and the stock movements.
 */
package com.valmevia.dir.portal

import java.math.BigDecimal
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PurchaseBook {
    val documents = mutableListOf<JSONObject>()
    /** requestId → the request as sent (canonical JSON) and the reply it got. */
    val requests = mutableMapOf<String, Pair<String, JSONObject>>()
    /** The stock warehouses that lines may name: {id, code, name}. */
    val warehouses = mutableListOf<JSONObject>()
    /** Set by tests: the next write fails with 502 before anything is stored. */
    var failNextWrite = false
    /** Set by tests: the next write is stored, but its reply is lost (502), as when the connection drops. */
    var loseNextReply = false

    fun document(id: Long) = documents.firstOrNull { it.getLong("id") == id }
        ?: throw PortalError(404, "not_found", "Dokument ne obstaja.")
}

private const val PAGE = 20
/** action → the state a document must be in and the state it goes to. */
private val STEPS = mapOf("approve" to ("draft" to "approved"), "post" to ("approved" to "posted"), "reopen" to ("approved" to "draft"), "cancel" to ("draft" to "cancelled"), "exportToLedger" to ("posted" to "posted"))

private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

private fun refuse(status: Int, code: String, message: String): Nothing = throw PortalError(status, code, message)

/** Object keys sorted, so that a repeated request matches whatever order its keys come in. */
private fun canonical(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
    is String -> JSONObject.quote(value)
    else -> value.toString()
}

fun purchaseAdmin(call: Call): JSONObject {
    val company = call.company("received.read")
    if (call.body.optLong("orgId") != company.id) refuse(409, "org_changed", "Podjetje se je spremenilo.")
    val book = company.purchases
    return when (call.action) {
        "bootstrap" -> bootstrap(call, company)
        "list" -> page(book, call.body.optLong("beforeId").takeIf { it > 0 })
        "get" -> JSONObject().put("document", JSONObject(book.document(call.body.optLong("id")).toString()))
        "request" -> call.body.optString("requestId").let { id ->
            JSONObject().put("requestId", id).put("result", book.requests[id]?.let { JSONObject(it.second.toString()).put("replayed", true) } ?: JSONObject.NULL)
        }
        "save", in STEPS -> write(call, company)
        else -> call.unknownAction()
    }
}

private fun canPost(call: Call, company: Company) = company.members.getValue(call.user().id) in setOf("admin", "owner")

private fun bootstrap(call: Call, company: Company): JSONObject {
    val book = company.purchases
    val sourceId = call.body.optString("sourceId")
    val sources = if (sourceId.isEmpty()) company.received.invoices else listOf(company.received.invoice(sourceId))
    val counterpartId = call.body.optLong("counterpartDocumentId")
    val counterparts = if (counterpartId > 0) listOf(book.document(counterpartId)) else book.documents.filter { it.getString("state") == "posted" }
    return page(book, null)
        .put("suppliers", JSONArray(company.partners.filter { it.optBoolean("isSupplier") && !it.optBoolean("archived") }.map {
            JSONObject().put("id", it.getLong("id")).put("tax_no", it.optString("taxNo")).put("name", it.optString("name"))
        }))
        .put("catalogue", JSONArray(company.items.map {
            JSONObject().put("id", it.getLong("id")).put("code", it.optString("code")).put("name", it.optString("name")).put("unit", it.optString("unit"))
        }))
        .put("warehouses", JSONArray(book.warehouses))
        .put("sources", JSONArray(sources.map { invoice ->
            JSONObject().apply { listOf("public_id", "candidate", "classification_revision", "line_classifications").forEach { put(it, invoice.get(it)) } }
        }))
        .put("counterparts", JSONArray(counterparts.filter { it.getString("kind") in setOf("bill", "receipt") }.flatMap { doc ->
            doc.getJSONArray("lines").objects().filter { !it.isNull("open_units") }.map { line ->
                JSONObject().put("id", line.getLong("id")).put("kind", doc.getString("kind")).put("document_id", doc.getLong("id"))
                    .put("position", line.getInt("position")).put("allocated_units", 0)
                    .put("data", JSONObject().put("quantity_units", line.getJSONObject("data").getLong("quantity_units")))
                    .put("supplier_id", doc.getJSONObject("data").get("supplier_id"))
            }
        }))
        .put("canPrepare", call.can(company, "received.write")).put("canPost", canPost(call, company))
        .put("vatRegistered", company.settings.optBoolean("sellerVatRegistered"))
}

/** Newest first, [PAGE] at a time; nextCursor is the beforeId of the next page, null on the last. */
private fun page(book: PurchaseBook, beforeId: Long?): JSONObject {
    val older = book.documents.filter { beforeId == null || it.getLong("id") < beforeId }.sortedByDescending { it.getLong("id") }
    val items = older.take(PAGE).map { doc ->
        JSONObject().apply { listOf("id", "revision", "kind", "state", "supplier_name", "external_ref", "document_date").forEach { put(it, doc.get(it)) } }
    }
    return JSONObject().put("items", JSONArray(items)).put("nextCursor", if (older.size > PAGE) items.last().getLong("id") else JSONObject.NULL)
}

private fun write(call: Call, company: Company): JSONObject {
    val body = call.body
    val book = company.purchases
    if (!call.can(company, "received.write")) refuse(403, "forbidden", "Za pripravo nabave nimate pravic.")
    if (call.action in setOf("approve", "post", "reopen", "exportToLedger") && !canPost(call, company)) refuse(403, "forbidden", "Pregled in knjiženje potrdi administrator.")
    val requestId = body.optString("requestId")
    if (runCatching { UUID.fromString(requestId).toString() }.getOrNull() != requestId) refuse(422, "invalid_request", "Neveljavna identiteta zahtevka.")
    book.requests[requestId]?.let { (sent, reply) ->
        if (sent != canonical(body)) refuse(409, "request_conflict", "Identiteta zahtevka pripada drugemu vnosu.")
        return JSONObject(reply.toString()).put("replayed", true)
    }
    if (book.failNextWrite) { book.failNextWrite = false; refuse(502, "unavailable", "Portal trenutno ni dosegljiv.") }
    val reason = body.optString("reason").trim()
    if (reason.isEmpty() || reason.length > 1000) refuse(422, "reason_required", "Vnesite razlog.")
    val existing = if (body.has("id")) book.document(body.optLong("id")).also {
        if (body.optLong("revision") != it.getLong("revision")) refuse(409, "revision_conflict", "Dokument se je spremenil.")
    } else null
    val document = if (call.action == "save") save(call, company, existing) else {
        val doc = existing ?: refuse(422, "invalid_request", "Manjka dokument.")
        val (from, to) = STEPS.getValue(call.action)
        if (doc.getString("state") != from) refuse(409, "state_conflict", "Dokument ni v pravem stanju za to dejanje.")
        if (call.action == "post") post(book, doc)
        doc.put("state", to)
    }
    document.put("revision", document.getLong("revision") + 1)
    document.getJSONArray("history").put(JSONObject().put("created_at", Instant.now().toString()).put("action", call.action).put("reason", reason))
    val reply = JSONObject().put("ok", true).put("requestId", requestId).put("replayed", false).put("document", JSONObject(document.toString()))
    book.requests[requestId] = canonical(body) to reply
    if (book.loseNextReply) { book.loseNextReply = false; refuse(502, "unavailable", "Portal trenutno ni dosegljiv.") }
    return JSONObject(reply.toString())
}

/** Posting books the plan's entries; a posted reversal marks its original as reversed. */
private fun post(book: PurchaseBook, doc: JSONObject) {
    doc.put("entries", doc.getJSONObject("snapshot").getJSONObject("plan").getJSONArray("entries"))
    if (doc.getString("kind") == "reversal") {
        val original = book.document(doc.getLong("original_id"))
        if (original.getString("state") != "posted" || !original.isNull("reversed_by")) refuse(409, "invalid_original", "Prvotni dokument ni več knjižen.")
        original.put("reversed_by", doc.getLong("id"))
    }
}

/** Checks the sent document and stores it as sent, with its lines and posting plan, in [existing] or a new draft. */
private fun save(call: Call, company: Company, existing: JSONObject?): JSONObject {
    val book = company.purchases
    val data = call.body.getJSONObject("document")
    val kind = data.optString("kind")
    if (existing != null && existing.getString("state") != "draft") refuse(409, "state_conflict", "Spremeniti je mogoče le osnutek.")
    val supplier = company.partners.firstOrNull { it.optLong("id") == data.optLong("supplier_id") && it.optBoolean("isSupplier") && !it.optBoolean("archived") }
        ?: refuse(422, "supplier_review_required", "Dobavitelj ni aktiven.")
    val ref = data.optString("external_ref").trim()
    if (book.documents.any { it !== existing && it.getString("state") != "cancelled" && it.getString("kind") == kind &&
            it.getJSONObject("data").optLong("supplier_id") == supplier.getLong("id") && it.getString("external_ref").equals(ref, ignoreCase = true) })
        refuse(409, "duplicate_document", "Dokument že obstaja.")
    val original = if (kind in setOf("credit", "return", "reversal")) book.documents.firstOrNull {
        it.getLong("id") == data.optLong("original_id") && it.getString("state") == "posted" && it.isNull("reversed_by") &&
            (kind == "reversal" || it.getString("kind") == if (kind == "credit") "bill" else "receipt")
    } ?: refuse(422, "invalid_original", "Prvotni dokument ni knjižen dokument prave vrste.") else null
    val accounts = data.getJSONObject("accounts")
    val entries = JSONArray()
    val movements = JSONArray()
    fun entry(side: String, account: String, cents: Long, line: Int) {
        if (cents == 0L) return
        entries.put(JSONObject().put("side", side).put("account_code", accounts.optString(account).ifBlank { refuse(422, "account_mapping_required", "Manjka konto $account.") })
            .put("cents", cents).put("line", line))
    }
    val sent = data.getJSONArray("lines").objects()
    if (sent.isEmpty() || sent.size > 500) refuse(422, "invalid_document", "Dokument potrebuje od 1 do 500 postavk.")
    var vat = 0L
    if (kind in setOf("bill", "credit")) {
        val source = company.received.invoices.firstOrNull { it.getString("public_id") == data.optString("source_public_id") }
            ?: refuse(422, "source_review_required", "Izvirnik dobavitelja ne obstaja.")
        if (source.getLong("classification_revision") != data.optLong("source_revision")) refuse(409, "source_changed", "Izvirnik se je spremenil.")
        if (!data.optBoolean("source_reviewed")) refuse(422, "source_review_required", "Pregled izvirnika ni potrjen.")
        val candidate = source.getJSONObject("candidate")
        if (candidate.optString("supplier_tax_id").removePrefix("SI") != supplier.optString("taxNo")) refuse(422, "supplier_company_mismatch", "Davčna številka dobavitelja se ne ujema z izvirnikom.")
        if (kind == "bill" && company.settings.optBoolean("sellerVatRegistered"))
            vat = candidate.getJSONArray("lines").objects().sumOf { it.optLong("gross_cents") - it.optLong("net_cents") }
    }
    val lines = JSONArray()
    val snapshotLines = JSONArray()
    sent.forEachIndexed { i, line ->
        val purpose = line.optString("purpose")
        val stock = kind != "reversal" && purpose != "expense"
        val units = BigDecimal(line.optString("quantity", "0")).movePointRight(4)
            .multiply(BigDecimal(line.optLong("conversion_n", 1))).divide(BigDecimal(line.optLong("conversion_d", 1)), 8, java.math.RoundingMode.DOWN)
        val quantityUnits = runCatching { units.stripTrailingZeros().longValueExact() }.getOrNull()
            ?: refuse(422, "unsupported_quantity_precision", "Količine ni mogoče natančno izraziti.")
        val cost = line.optLong("cost_cents")
        val item = company.items.firstOrNull { it.optLong("id") == line.optLong("item_id") }
        val inventory = if (purpose == "material") "material_inventory" else "inventory"
        if (stock && kind in setOf("receipt", "return")) {
            if (item == null) refuse(422, "tracked_item_required", "Izberite artikel.")
            val warehouse = book.warehouses.firstOrNull { it.getLong("id") == line.optLong("warehouse_id") } ?: refuse(422, "active_warehouse_required", "Izberite skladišče.")
            if (quantityUnits <= 0 || cost * 10_000 % quantityUnits != 0L) refuse(422, "unsupported_cost_precision", "Cene na enoto ni mogoče natančno izraziti.")
            movements.put(JSONObject().put("direction", if (kind == "receipt") "in" else "out").put("quantity_units", quantityUnits)
                .put("unit_cost_cents", cost * 10_000 / quantityUnits).put("item_id", item.getLong("id")).put("warehouse_id", warehouse.getLong("id")))
        }
        when (kind) {
            "bill" -> entry("debit", if (stock) "awaiting_receipt" else "expense", cost, i)
            "receipt" -> { entry("debit", inventory, cost, i); entry("credit", "unbilled_receipt", cost, i) }
            "credit" -> entry("credit", if (stock) "credit_clearing" else "expense", cost, i)
            "return" -> { entry("debit", "returns_clearing", cost, i); entry("credit", inventory, cost, i) }
            "match" -> { entry("debit", "unbilled_receipt", cost, i); entry("credit", "awaiting_receipt", cost, i) }
        }
        val unit = item?.optString("unit") ?: line.optString("unit")
        val open = stock && kind in setOf("bill", "receipt")
        lines.put(JSONObject().put("id", call.state.nextId()).put("position", i)
            .put("data", JSONObject(line.toString()).put("quantity_units", quantityUnits).put("unit", unit))
            .put("open_units", if (open) quantityUnits else JSONObject.NULL))
        if (kind in setOf("bill", "receipt")) snapshotLines.put(JSONObject().put("purpose", purpose).put("description", line.optString("description"))
            .put("quantity_units", quantityUnits).put("matched_quantity_units", 0).put("unit", unit))
    }
    val total = sent.sumOf { it.optLong("cost_cents") }
    when (kind) {
        "bill" -> { entry("debit", "input_vat", vat, 0); entry("credit", "payable", total + vat, 0) }
        "credit" -> entry("debit", "payable", total, 0)
        // A reversal books the original's plan with the sides swapped and the movements turned round.
        "reversal" -> original!!.getJSONObject("snapshot").getJSONObject("plan").let { plan ->
            plan.getJSONArray("entries").objects().forEach { entries.put(JSONObject(it.toString()).put("side", if (it.getString("side") == "debit") "credit" else "debit")) }
            plan.getJSONArray("movements").objects().forEach { movements.put(JSONObject(it.toString()).put("direction", if (it.getString("direction") == "in") "out" else "in")) }
        }
    }
    val side = { name: String -> entries.objects().filter { it.getString("side") == name }.sumOf { it.getLong("cents") } }
    val doc = existing ?: JSONObject().put("id", call.state.nextId()).put("org_id", company.id).put("revision", 0).put("state", "draft")
        .put("entries", JSONArray()).put("history", JSONArray()).put("allocations", JSONArray()).put("related", JSONArray())
        .put("reversed_by", JSONObject.NULL).also { book.documents += it }
    return doc.put("kind", kind).put("data", data).put("lines", lines)
        .put("snapshot", JSONObject().put("lines", snapshotLines).put("plan", JSONObject().put("debit_cents", side("debit")).put("credit_cents", side("credit"))
            .put("entries", entries).put("movements", movements)))
        .put("supplier_name", supplier.optString("name")).put("external_ref", ref).put("document_date", data.optString("document_date"))
        .put("original_id", original?.getLong("id") ?: JSONObject.NULL).put("corrected_from_id", data.opt("corrected_from_id") ?: JSONObject.NULL)
}
