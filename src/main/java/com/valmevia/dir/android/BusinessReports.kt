/*
 * Formats cents with Slovenian number formatting, so 123456 in "EUR" gives "1.234,56 €". Other
 * currency codes are appended as given.
 */
package com.valmevia.dir.android

import java.math.BigDecimal
import java.util.Locale

fun formatReportMoney(cents: Long, currency: String): String {
    val amount = BigDecimal.valueOf(cents, 2)
    return "${String.format(Locale("sl", "SI"), "%,.2f", amount)} ${if (currency == "EUR") "€" else currency}"
}
