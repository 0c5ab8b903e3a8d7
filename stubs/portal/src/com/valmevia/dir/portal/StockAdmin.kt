/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * stock-admin.php — on-hand quantities per warehouse and item with their unit cost, the valuation
 * of that stock, and stocktakes (inventure). A stocktake is saved against the revision it was read
 * at (409 on a stale one), takes its before quantities and values from the stock on hand, and
 * posting it sets the stock on hand to the counted quantities and prices. The warehouses are the
 * company's register (PurchaseBook.warehouses). Needs plan level 2 (stock.read / stock.write).
 */
package com.valmevia.dir.portal

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Quantity on hand in one warehouse and the unit cost in cents that values it. */
class OnHand(var qty: BigDecimal, var unitCents: Long)

class StockBook {
    /** (warehouse id, item id) → what is on hand. */
    val onHand = linkedMapOf<Pair<Long, Long>, OnHand>()
    /** Stocktakes in the form getStocktake returns them. */
    val stocktakes = mutableListOf<JSONObject>()

    fun qty(warehouseId: Long, itemId: Long): BigDecimal = onHand[warehouseId to itemId]?.qty ?: BigDecimal.ZERO
    fun unitCents(warehouseId: Long, itemId: Long): Long = onHand[warehouseId to itemId]?.unitCents ?: 0L

    /** Adds [delta] (negative takes away); a receipt with [unitCents] sets the cost. */
    fun add(warehouseId: Long, itemId: Long, delta: BigDecimal, unitCents: Long? = null) {
        val entry = onHand.getOrPut(warehouseId to itemId) { OnHand(BigDecimal.ZERO, 0L) }
        entry.qty = entry.qty.add(delta)
        if (unitCents != null) entry.unitCents = unitCents
    }
}

/** The value in cents of [qty] at [unitCents], rounded half up. */
fun valueCents(qty: BigDecimal, unitCents: Long): Long =
    qty.multiply(BigDecimal.valueOf(unitCents)).setScale(0, RoundingMode.HALF_UP).toLong()

private val QUANTITY = Regex("[0-9]+(?:\\.[0-9]{1,4})?")

private fun refuse(status: Int, code: String, message: String): Nothing = throw PortalError(status, code, message)

fun stockAdmin(call: Call): JSONObject {
    val company = call.company("stock.read")
    val book = company.stock
    fun write() = call.company("stock.write")
    return when (call.action) {
        "valuation" -> valuation(company)
        "warehouses" -> JSONObject().put("items", JSONArray(company.purchases.warehouses.map { JSONObject(it.toString()) }))
        "stocktakes" -> JSONObject().put("items", JSONArray(book.stocktakes.sortedByDescending { it.getLong("id") }.map { doc ->
            JSONObject().apply { listOf("id", "revision", "warehouseId", "countedOn", "status").forEach { put(it, doc.get(it)) } }
        }))
        "onHand" -> JSONObject().put("items", JSONArray(book.onHand.map { (key, entry) ->
            JSONObject().put("warehouseId", key.first).put("itemId", key.second)
                .put("qty", entry.qty.toPlainString()).put("unitCents", entry.unitCents)
        }))
        "getStocktake" -> JSONObject().put("document", JSONObject(stocktake(book, call.body.optLong("id")).toString()))
        "saveStocktake" -> write().let { saveStocktake(call, it) }
        "postStocktake" -> write().let { postStocktake(call, it) }
        else -> call.unknownAction()
    }
}

private fun valuation(company: Company): JSONObject {
    val method = company.settings.optString("stockCostMethod", "fifo")
    val rows = company.stock.onHand.filter { it.value.qty.signum() != 0 }.map { (key, entry) ->
        val item = company.items.firstOrNull { it.getLong("id") == key.second } ?: JSONObject()
        val warehouse = company.purchases.warehouses.firstOrNull { it.getLong("id") == key.first } ?: JSONObject()
        JSONObject().put("itemId", key.second).put("name", item.optString("name")).put("code", item.optString("code"))
            .put("unit", item.optString("unit")).put("qty", entry.qty.toPlainString())
            .put("warehouseCode", warehouse.optString("code")).put("warehouseName", warehouse.optString("name"))
            .put("unitCents", entry.unitCents).put("valueCents", valueCents(entry.qty, entry.unitCents))
    }
    return JSONObject().put("method", method)
        .put("methodLabel", mapOf("fifo" to "FIFO", "lifo" to "LIFO", "avg" to "Povprečna cena")[method] ?: method)
        .put("totalCents", rows.sumOf { it.getLong("valueCents") })
        .put("negativeStockVarianceCents", -rows.filter { it.getLong("valueCents") < 0 }.sumOf { it.getLong("valueCents") })
        .put("items", JSONArray(rows))
}

private fun stocktake(book: StockBook, id: Long) = book.stocktakes.firstOrNull { it.getLong("id") == id }
    ?: refuse(404, "not_found", "Inventura ne obstaja.")

/** A stored stocktake, checked against the revision the app read it at. */
private fun current(book: StockBook, body: JSONObject): JSONObject = stocktake(book, body.optLong("id")).also {
    if (body.optLong("revision") != it.getLong("revision")) refuse(409, "stale_revision", "Inventuro je medtem spremenil nekdo drug. Preberite jo znova.")
    if (it.getString("status") == "posted") refuse(409, "posted", "Inventura je že knjižena.")
}

private fun saveStocktake(call: Call, company: Company): JSONObject {
    val body = call.body
    val book = company.stock
    val existing = if (body.optLong("id") > 0) current(book, body) else null
    val warehouse = company.purchases.warehouses.firstOrNull { it.getLong("id") == body.optLong("warehouseId") && it.optBoolean("active", true) }
        ?: refuse(422, "warehouse_required", "Izberite skladišče.")
    val countedOn = body.optString("countedOn")
    if (runCatching { LocalDate.parse(countedOn) > LocalDate.now() }.getOrDefault(true)) refuse(422, "invalid_date", "Datum inventure ni veljaven ali je v prihodnosti.")
    if (body.optString("note").isBlank()) refuse(422, "note_required", "Vnesite razlog inventure.")
    val sent = body.optJSONArray("lines")?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty()
    if (sent.isEmpty() || sent.size > 500 || sent.map { it.optLong("itemId") }.toSet().size != sent.size) refuse(422, "invalid_lines", "Dodajte od 1 do 500 različnih artiklov.")
    val lines = sent.map { line ->
        val item = company.items.firstOrNull { it.getLong("id") == line.optLong("itemId") && it.optBoolean("trackStock") }
            ?: refuse(422, "invalid_item", "Artikel ne vodi zaloge.")
        val counted = line.optString("countedQty").takeIf { it.matches(QUANTITY) } ?: refuse(422, "invalid_qty", "Neveljavna količina.")
        val before = book.qty(warehouse.getLong("id"), item.getLong("id"))
        val unitCents = line.optLong("unitCents")
        JSONObject().put("itemId", item.getLong("id")).put("itemLabel", "${item.optString("code")} · ${item.optString("name")}")
            .put("unit", item.optString("unit", "kos")).put("countedQty", BigDecimal(counted).toPlainString()).put("unitCents", unitCents)
            .put("beforeQty", before.toPlainString())
            .put("beforeValueCents", valueCents(before, book.unitCents(warehouse.getLong("id"), item.getLong("id"))))
            .put("afterValueCents", valueCents(BigDecimal(counted), unitCents))
    }
    val document = existing ?: JSONObject().put("id", call.state.nextId()).put("revision", 0).put("status", "draft")
        .also { book.stocktakes += it }
    document.put("warehouseId", warehouse.getLong("id")).put("warehouseLabel", "${warehouse.optString("code")} · ${warehouse.optString("name")}")
        .put("countedOn", countedOn).put("note", body.optString("note")).put("orgName", company.name)
        .put("lines", JSONArray(lines)).put("revision", document.getLong("revision") + 1)
    return JSONObject().put("document", JSONObject(document.toString()))
}

/** Posting sets the stock on hand to what was counted, at the counted prices. */
private fun postStocktake(call: Call, company: Company): JSONObject {
    val book = company.stock
    val document = current(book, call.body)
    val warehouseId = document.getLong("warehouseId")
    val lines = document.getJSONArray("lines")
    for (i in 0 until lines.length()) {
        val line = lines.getJSONObject(i)
        book.onHand[warehouseId to line.getLong("itemId")] = OnHand(BigDecimal(line.getString("countedQty")), line.getLong("unitCents"))
    }
    document.put("status", "posted").put("revision", document.getLong("revision") + 1)
    return JSONObject().put("document", JSONObject(document.toString()))
}
