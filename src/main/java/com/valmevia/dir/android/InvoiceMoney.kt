package com.valmevia.dir.android

import java.math.BigDecimal
import java.util.Locale

internal fun Invoice.displayMoney(cents: Long): String {
    // BigDecimal.valueOf(cents, 2) moves the point two digits, so 123456 cents becomes 1234.56
    // before Slovenian grouping and decimal separators are applied.
    val number = String.format(Locale("sl", "SI"), "%,.2f", BigDecimal.valueOf(cents, 2))
    val code = if (currency.equals("EUR", ignoreCase = true)) "€" else currency.uppercase()
    return "$number $code"
}

/** The function-call form used by the receipt, the PDF and the invoice cards. */
@JvmName("displayMoneyOf")
internal fun displayMoney(invoice: Invoice, cents: Long): String = invoice.displayMoney(cents)
