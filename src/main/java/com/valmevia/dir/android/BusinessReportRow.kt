/*
 * Holds the raw string values of one report row and formats a single cell for display according to
 * the column type.
 */
package com.valmevia.dir.android

data class BusinessReportRow(
    val values: Map<String, String>,
    /** ključ dokumenta vrstice; 0 = ni povezave z dokumentom */
    val documentId: Long = 0,
    /** parametri za drilldown; prazno, če jih ni */
    val drill: Map<String, String> = emptyMap()
) {
    fun display(column: BusinessReportColumn): String {
        val raw = values[column.key].orEmpty()
        // A missing key and an empty value both show as a dash.
        if (raw.isEmpty()) return "—"
        // A money value is taken as cents in the row's own currency. A pct value is taken as
        // hundredths, so "1250" shows as "12,5 %". A qty value of "2.500" shows as "2,5".
        // Unparsable values are shown as they are.
        return when (column.type) {
            "money" -> raw.toLongOrNull()?.let { formatReportMoney(it, values["currency"].orEmpty()) } ?: raw
            "pct" -> raw.toBigDecimalOrNull()?.movePointLeft(2)?.stripTrailingZeros()?.toPlainString()
                ?.replace('.', ',')?.plus(" %") ?: raw
            "qty" -> raw.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()?.replace('.', ',') ?: raw
            else -> raw
        }
    }
}
