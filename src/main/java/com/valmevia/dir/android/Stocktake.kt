/*
 * Models an inventory count for one warehouse, with its counted lines and posting status. validate
 * checks an editable draft and throws IllegalArgumentException carrying a user-facing message at
 * the first broken rule. json builds the editable payload, snapshot extends it with display and
 * valuation fields, and parse reads the keys snapshot writes.
 */
package com.valmevia.dir.android

import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Stocktake(
    val id: Long = 0L,
    val revision: Long = 0L,
    val warehouseId: Long = 0L,
    val countedOn: String = LocalDate.now().toString(),
    val note: String = "",
    val status: String = "draft",
    val orgName: String = "",
    val warehouseLabel: String = "",
    val lines: List<StocktakeLine> = emptyList(),
) {
    /**
     * Only the exact status "posted" counts, and once it is true validate rejects any change.
     */
    val posted get() = status == "posted"

    fun validate(today: LocalDate = LocalDate.now()) {
        require(!posted) { "Knjižene inventure ni mogoče spreminjati." }
        require(warehouseId > 0) { "Izberite skladišče." }
        require(countedOn.isNotBlank() && ExportPolicy.validOptionalDate(countedOn)) {
            "Datum inventure ni veljaven ali je v prihodnosti."
        }
        // Plain string comparison, which follows calendar order for ISO yyyy-MM-dd text as
        // LocalDate.toString produces it.
        require(countedOn <= today.toString()) { "Datum inventure ni veljaven ali je v prihodnosti." }
        require(note.isNotBlank() && note.length <= 2000) { "Vnesite razlog inventure (do 2000 znakov)." }
        // Item ids must be unique: ids 3, 7, 3 give two distinct values for three lines, so the
        // check fails.
        require(lines.size in 1..500 && lines.map { it.itemId }.distinct().size == lines.size) {
            "Dodajte od 1 do 500 različnih artiklov."
        }
        for (it in lines) {
            // The comma becomes a point before matching, so "2,5" passes as 2.5, while "-1", ".5"
            // and "1.23456" fail.
            require(it.itemId > 0 && it.countedQty.replace(',', '.').matches(Regex("[0-9]+(?:\\.[0-9]{1,4})?"))) {
                "Štetje: nič ali pozitivna količina, največ štiri decimalke."
            }
            // BigDecimal cannot throw here, because the regex above already passed for this line.
            require(BigDecimal(it.countedQty.replace(',', '.')) <= BigDecimal("9999999999") &&
                it.unitCents in 0..2_147_483_647) { "Količina ali cena je previsoka." }
        }
    }

    /**
     * Only editable fields go out, and each line is reduced to id, quantity and price.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("revision", revision).put("warehouseId", warehouseId)
        .put("countedOn", countedOn).put("note", note)
        .put("lines", JSONArray().also { items -> lines.forEach { items.put(it.json()) } })

    /**
     * A second put of "lines" replaces the array from json() with richer per-line objects.
     */
    fun snapshot(): JSONObject = json()
        .put("status", status).put("orgName", orgName).put("warehouseLabel", warehouseLabel)
        .put("lines", JSONArray().also { items ->
            lines.forEach { line ->
                items.put(line.json()
                    .put("itemLabel", line.itemLabel).put("unit", line.unit)
                    .put("beforeQty", line.beforeQty)
                    .put("beforeValueCents", line.beforeValueCents)
                    .put("afterValueCents", line.afterValueCents))
            }
        })

    companion object {
        // A missing lines array gives an empty list.
        fun parse(j: JSONObject) = Stocktake(
            id = j.long("id"), revision = j.long("revision"),
            warehouseId = j.long("warehouseId"), countedOn = j.text("countedOn"),
            note = j.text("note"), status = j.text("status"), orgName = j.text("orgName"),
            warehouseLabel = j.text("warehouseLabel"),
            lines = j.optJSONArray("lines")?.objects().orEmpty().map { obj ->
                StocktakeLine(
                    itemId = obj.long("itemId"), itemLabel = obj.text("itemLabel"),
                    unit = obj.text("unit"), countedQty = obj.text("countedQty"),
                    unitCents = obj.long("unitCents"), beforeQty = obj.text("beforeQty"),
                    beforeValueCents = obj.long("beforeValueCents"),
                    afterValueCents = obj.long("afterValueCents"),
                )
            },
        )
    }
}
