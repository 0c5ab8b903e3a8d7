/*
 * Checks and parses user-entered invoice fields, throwing on the first invalid value with a
 * Slovenian message. validate runs the date checks, then runs the quantity, price and net-amount
 * parsers on each line only so that they throw. ratio is shared by quantity and netCents.
 */
package com.valmevia.dir.android

import java.math.BigDecimal
import java.math.RoundingMode

object InvoiceInput {
    fun validate(value: Invoice) {
        require(value.issueDate.isNotBlank() && ExportPolicy.validOptionalDate(value.issueDate)) { "Datum izdaje ni veljaven." }
        require(listOf(value.dueDate, value.serviceDate, value.serviceFrom, value.serviceTo).all(ExportPolicy::validOptionalDate)) { "Datumi morajo biti v obliki LLLL-MM-DD." }
        require(value.serviceFrom.isBlank() == value.serviceTo.isBlank()) { "Vnesite oba datuma obdobja storitve." }
        // Dates are compared as strings, which matches date order in the LLLL-MM-DD form required
        // above.
        require(value.serviceFrom.isBlank() || value.serviceFrom <= value.serviceTo) { "Začetek obdobja je po koncu." }
        require(value.lines.isNotEmpty()) { "Dodajte postavko." }
        value.lines.forEach { line ->
            require(line.description.isNotBlank()) { "Vnesite opis postavke." }
            quantity(line.quantity)
            line.priceText?.let(::priceMills)
            require(line.discountBps in 0..10_000 && line.vatBps in 0..10_000) { "Popust ali DDV ni veljaven." }
            // Computed only so that a line whose net amount does not fit in a Long fails here.
            netCents(line)
        }
    }

    fun quantity(expression: String): BigDecimal {
        val (numerator, denominator) = ratio(expression)
        // Rounded half-up to four decimals, so "17/30" gives 0.5667.
        return numerator.divide(denominator, 4, RoundingMode.HALF_UP).also { require(it.abs() <= BigDecimal("9999999999")) { "Količina je previsoka." } }
    }

    fun ratio(expression: String): Pair<BigDecimal, BigDecimal> {
        val clean = expression.trim().replace(',', '.')
        if ('/' in clean) {
            // Both parts are whole numbers of up to six digits, and only the numerator may be
            // negative. A decimal inside a fraction, such as "1.5/2", is rejected.
            require(Regex("""-?[0-9]{1,6}\s*/\s*[0-9]{1,6}""").matches(clean)) { "Vnesite število ali ulomek, npr. 17/30." }
            val parts = clean.split('/').map { BigDecimal(it.trim()) }
            require(parts[1].signum() > 0) { "Imenovalec ne sme biti nič." }
            return parts[0] to parts[1]
        }
        require(Regex("""-?[0-9]+(?:\.[0-9]{1,4})?""").matches(clean) && clean.length <= 20) { "Količina: največ štiri decimalke ali ulomek." }
        return BigDecimal(clean) to BigDecimal.ONE
    }
    /**
     * "12,345" becomes 12345 mills, while "12.3456" has scale 4 and is rejected.
     */
    fun priceMills(value: String): Long = value.replace(',', '.').toBigDecimalOrNull()?.takeIf { it.scale() <= 3 }?.movePointRight(3)?.longValueExact() ?: throw IllegalArgumentException("Cena mora biti veljavno število z največ tremi decimalkami.")
    // Unit price in mills times quantity, less discount in basis points, rounded to cents.
    fun netCents(line: InvoiceLine): Long {
        val (numerator, denominator) = ratio(line.quantity)
        val unit = line.unitMills ?: Math.multiplyExact(line.unitCents, 10)
        // Dividing by 100000 turns mills into cents (÷10) and applies the discount in basis points
        // (÷10000). Example: "17/30" at 30000 mills with no discount gives 17·30000·10000 /
        // (30·100000) = 1700 cents.
        return numerator.multiply(BigDecimal(unit)).multiply(BigDecimal(10_000 - line.discountBps)).divide(denominator.multiply(BigDecimal(100_000)), 0, RoundingMode.HALF_UP).longValueExact()
    }
    /**
     * The service date follows the new issue date only if no service period is set and the service
     * date was blank or equal to the old issue date.
     */
    fun changeIssueDate(invoice: Invoice, date: String) = invoice.copy(issueDate = date, serviceDate = if (invoice.serviceFrom.isBlank() && (invoice.serviceDate.isBlank() || invoice.serviceDate == invoice.issueDate)) date else invoice.serviceDate)
}
