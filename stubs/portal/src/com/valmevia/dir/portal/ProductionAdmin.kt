/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * production-admin.php — bills of materials (normativi) and production orders. A BOM makes
 * outputQty of one item from component lines (quantity per batch plus waste in basis points).
 * Availability and cost of a quantity are computed from the BOM and the stock on hand
 * (StockBook). Finishing an order takes its components out of the warehouse and puts the product
 * in at their cost; with too little stock it is refused. Needs plan level 3.
 */
package com.valmevia.dir.portal

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class ProductionBook {
    val boms = mutableListOf<JSONObject>()
    val orders = mutableListOf<JSONObject>()

    fun bom(id: Long) = boms.firstOrNull { it.getLong("id") == id } ?: throw PortalError(404, "not_found", "Normativ ne obstaja.")
    fun order(id: Long) = orders.firstOrNull { it.getLong("id") == id } ?: throw PortalError(404, "not_found", "Nalog ne obstaja.")
}

private fun refuse(status: Int, code: String, message: String): Nothing = throw PortalError(status, code, message)

private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

private fun quantity(text: String): BigDecimal = text.replace(',', '.').toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
    ?: refuse(422, "invalid_qty", "Količina mora biti pozitivna.")

fun productionAdmin(call: Call): JSONObject {
    val company = call.company("production.read")
    val book = company.production
    fun write() = call.company("production.write")
    return when (call.action) {
        "orders" -> JSONObject().put("items", JSONArray(book.orders.sortedByDescending { it.getLong("id") }))
        "boms" -> JSONObject().put("items", JSONArray(book.boms))
        "bom" -> JSONObject().put("bom", book.bom(call.body.optLong("id")))
        "availability" -> availability(company, call.body).let { needs ->
            JSONObject().put("available", needs.all { it.optBoolean("enough") }).put("lines", JSONArray(needs))
        }
        "estimate-cost" -> cost(company, call.body)
        "saveBom" -> write().let { saveBom(call, it) }
        "saveOrder" -> write().let { saveOrder(call, it) }
        "finishOrder" -> write().let { finishOrder(it, book.order(call.body.optLong("id"))) }
        "cancelOrder" -> write().let {
            val order = book.order(call.body.optLong("id"))
            if (order.getString("status") != "planned") refuse(409, "state_conflict", "Nalog ni več odprt.")
            order.put("status", "cancelled")
            JSONObject().put("message", "Delovni nalog ${order.getString("number")} je preklican.")
        }
        else -> call.unknownAction()
    }
}

/** What [qty] of the BOM's output needs of each component in the warehouse, and whether it is there. */
private fun availability(company: Company, body: JSONObject): List<JSONObject> {
    val bom = company.production.bom(body.optLong("bomId"))
    val warehouseId = body.optLong("warehouseId").takeIf { it > 0 } ?: bom.optLong("warehouseId")
    val batches = quantity(body.optString("qty", body.optString("plannedQty"))).divide(BigDecimal(bom.getString("outputQty")), 8, RoundingMode.HALF_UP)
    return bom.getJSONArray("lines").objects().map { line ->
        val waste = BigDecimal.ONE.add(BigDecimal.valueOf(line.optLong("wasteBps"), 4))
        val needed = BigDecimal(line.getString("quantity")).multiply(waste).multiply(batches).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros()
        val onHand = company.stock.qty(warehouseId, line.getLong("itemId"))
        JSONObject().put("itemId", line.getLong("itemId")).put("warehouseId", warehouseId).put("neededQty", needed.toPlainString())
            .put("onHandQty", onHand.toPlainString()).put("enough", onHand >= needed)
            .put("costCents", needed.multiply(BigDecimal.valueOf(company.stock.unitCents(warehouseId, line.getLong("itemId")))).setScale(0, RoundingMode.HALF_UP).toLong())
    }
}

private fun euros(cents: BigDecimal) = cents.movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString()

private fun cost(company: Company, body: JSONObject): JSONObject {
    val total = availability(company, body).sumOf { it.getLong("costCents") }.toBigDecimal()
    val qty = quantity(body.optString("qty"))
    return JSONObject().put("total_cost", euros(total)).put("unit_cost", euros(total.divide(qty, 4, RoundingMode.HALF_UP)))
}

private fun saveBom(call: Call, company: Company): JSONObject {
    val body = call.body
    val item = company.items.firstOrNull { it.getLong("id") == body.optLong("itemId") } ?: refuse(422, "item_required", "Izberite izdelek.")
    if (body.optString("name").isBlank()) refuse(422, "name_required", "Vnesite ime normativa.")
    quantity(body.optString("outputQty"))
    val lines = body.optJSONArray("lines")?.objects().orEmpty()
    if (lines.isEmpty()) refuse(422, "lines_required", "Dodajte sestavine.")
    lines.forEach { line ->
        if (company.items.none { it.getLong("id") == line.optLong("itemId") } || line.optLong("itemId") == item.getLong("id")) refuse(422, "invalid_line", "Neveljavna sestavina.")
        quantity(line.optString("quantity"))
    }
    val bom = if (body.optLong("id") > 0) company.production.bom(body.optLong("id"))
    else JSONObject().put("id", call.state.nextId()).also { company.production.boms += it }
    bom.put("itemId", item.getLong("id")).put("itemName", item.optString("name")).put("name", body.optString("name"))
        .put("outputQty", BigDecimal(body.optString("outputQty").replace(',', '.')).toPlainString()).put("active", body.optBoolean("active", true))
        .put("warehouseId", body.optLong("warehouseId"))
        .put("lines", JSONArray(lines.map { JSONObject().put("itemId", it.getLong("itemId")).put("quantity", it.getString("quantity").replace(',', '.')).put("wasteBps", it.optLong("wasteBps")) }))
    return JSONObject().put("id", bom.getLong("id")).put("bom", JSONObject(bom.toString()))
}

private fun saveOrder(call: Call, company: Company): JSONObject {
    val body = call.body
    val bom = company.production.bom(body.optLong("bomId"))
    val warehouse = company.purchases.warehouses.firstOrNull { it.getLong("id") == body.optLong("warehouseId") } ?: refuse(422, "warehouse_required", "Izberite skladišče.")
    val qty = quantity(body.optString("qty", body.optString("plannedQty")))
    val item = company.items.firstOrNull { it.getLong("id") == bom.getLong("itemId") } ?: JSONObject()
    val order = JSONObject().put("id", call.state.nextId()).put("number", "DN-${company.production.orders.size + 1}")
        .put("bomId", bom.getLong("id")).put("itemId", bom.getLong("itemId")).put("itemName", item.optString("name"))
        .put("itemUnit", item.optString("unit", "kos")).put("plannedQty", qty.toPlainString()).put("producedQty", "0")
        .put("warehouseId", warehouse.getLong("id")).put("warehouseCode", warehouse.optString("code"))
        .put("note", body.optString("note")).put("status", "planned").put("createdAt", LocalDate.now().toString())
    company.production.orders += order
    return JSONObject().put("id", order.getLong("id")).put("order", JSONObject(order.toString()))
}

private fun finishOrder(company: Company, order: JSONObject): JSONObject {
    if (order.getString("status") != "planned") refuse(409, "state_conflict", "Nalog ni več odprt.")
    val request = JSONObject().put("bomId", order.getLong("bomId")).put("qty", order.getString("plannedQty")).put("warehouseId", order.getLong("warehouseId"))
    val needs = availability(company, request)
    if (needs.any { !it.optBoolean("enough") }) refuse(422, "insufficient_stock", "Sestavin na zalogi ni dovolj za nalog ${order.getString("number")}.")
    val warehouseId = order.getLong("warehouseId")
    needs.forEach { company.stock.add(warehouseId, it.getLong("itemId"), BigDecimal(it.getString("neededQty")).negate()) }
    val qty = BigDecimal(order.getString("plannedQty"))
    val cost = needs.sumOf { it.getLong("costCents") }.toBigDecimal()
    company.stock.add(warehouseId, order.getLong("itemId"), qty, cost.divide(qty, 0, RoundingMode.HALF_UP).toLong())
    order.put("status", "finished").put("producedQty", qty.toPlainString())
    return JSONObject().put("result", JSONObject().put("consumed", JSONArray(needs)).put("producedQty", qty.toPlainString()))
        .put("message", "Delovni nalog ${order.getString("number")} je zaključen.")
}
