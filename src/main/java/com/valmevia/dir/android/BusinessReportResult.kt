/*
 * Turns a portal JSON response into a report with columns, rows, totals and warnings, and sorts
 * rows locally by one column. parse builds every row through parseRow, then rejects the whole
 * response if its structure or any money cell is invalid. sortedRows chooses a numeric or a
 * case-insensitive text comparison from the column type. For money columns it groups rows by
 * currency first.
 */
package com.valmevia.dir.android

import java.math.BigDecimal
import org.json.JSONObject

data class BusinessReportResult(
    val report: String,
    val label: String,
    val columns: List<BusinessReportColumn>,
    val rows: List<BusinessReportRow>,
    val totals: List<BusinessReportRow>,
    val warnings: List<String>
) {
    /** Lokalno razvrščanje brez ponovnega klica portala. Neznan ključ vrne vrstice nespremenjene. */
    fun sortedRows(key: String, descending: Boolean): List<BusinessReportRow> {
        val col = columns.firstOrNull { it.key == key } ?: return rows
        // Numeric types compare as BigDecimal. A missing or unparsable value counts as zero, so
        // "abc" sorts together with 0.
        var cmp: Comparator<BusinessReportRow> = if (col.type in setOf("money", "int", "qty", "pct")) {
            compareBy { it.values[key]?.toBigDecimalOrNull() ?: BigDecimal.ZERO }
        } else {
            compareBy { it.values[key].orEmpty().lowercase() }
        }
        // The order is reversed before the currency key is put in front. Currencies therefore stay
        // ascending, and only the amounts within each currency run in descending order.
        if (descending) cmp = cmp.reversed()
        // zneske primerjamo le znotraj ene valute, zato najprej razvrstimo po valuti
        if (col.type == "money") cmp = compareBy<BusinessReportRow> { it.values["currency"].orEmpty() }.then(cmp)
        return rows.sortedWith(cmp)
    }

    companion object {
        /**
         * Every key except "drill" goes into values, "docId" included. Each value is read through
         * text().
         */
        private fun parseRow(obj: JSONObject): BusinessReportRow = BusinessReportRow(
            values = obj.keys().asSequence().filterNot { it == "drill" }
                .associateWith { obj.text(it) },
            // brez "docId" je 0
            documentId = obj.optLong("docId"),
            // parametri za drilldown; brez njih prazna mapa
            drill = obj.optJSONObject("drill")?.let { d -> d.keys().asSequence().associateWith { d.text(it) } }
                .orEmpty()
        )

        fun parse(j: JSONObject): BusinessReportResult {
            // The result is built in full before it is validated. has("rows") then separates a
            // missing array from an empty one, and an empty "rows" array is accepted.
            val result = BusinessReportResult(
                report = j.text("report"),
                label = j.text("label"),
                columns = j.optJSONArray("columns")?.objects()
                    ?.map { BusinessReportColumn(it.text("key"), it.text("label"), it.text("type")) }.orEmpty(),
                rows = j.optJSONArray("rows")?.objects()?.map(::parseRow).orEmpty(),
                totals = j.optJSONArray("totals")?.objects()?.map(::parseRow).orEmpty(),
                warnings = j.optJSONArray("warnings")?.strings().orEmpty()
            )
            // zavrni odgovor brez vrstic, brez stolpcev ali z neznanim poročilom
            if (!j.has("rows") || result.columns.isEmpty() ||
                result.report !in BusinessReportQuery.reportKeys
            ) throw IllegalArgumentException("Portal je vrnil neveljavno poročilo.")
            // vsak prisoten znesek v stolpcu tipa "money" mora biti celo število centov
            (result.rows + result.totals).forEach { row ->
                result.columns.filter { it.type == "money" && it.key in row.values }.forEach { column ->
                    if (row.values[column.key]?.toLongOrNull() == null)
                        // A money column whose key is absent from the row is skipped. A present
                        // "1250" passes, but "12.50" throws.
                        throw IllegalArgumentException("Portal je vrnil neveljaven znesek v centih.")
                }
            }
            return result
        }
    }
}
