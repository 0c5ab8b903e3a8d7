/*
 * Checks invoice settings before saving and returns a canonical copy. The first failed rule throws
 * with its message.
 */
package com.valmevia.dir.android

object PortalSettingsPolicy {
    val formats = setOf("furs", "year", "yearPremise", "yearPremiseNo", "numeric")

    fun prepare(value: InvoiceSettings): InvoiceSettings {
        // "year_sequence" is renamed to "year" first, so it passes the formats check.
        val canonical = value.copy(
            invoiceNumberFormat = if (value.invoiceNumberFormat == "year_sequence") "year"
            else value.invoiceNumberFormat
        )
        require(canonical.sellerName.isNotBlank()) { "Naziv izdajatelja je obvezen." }
        require(canonical.invoiceNumberFormat in formats) {
            "Izberite podprto obliko številčenja."
        }
        require(canonical.invoiceYearDigits in setOf(2, 4)) { "Leto mora imeti 2 ali 4 mesta." }
        require(canonical.stockCostMethod in setOf("fifo", "lifo", "avg")) {
            "Izberite FIFO, LIFO ali povprečno ceno."
        }
        require(canonical.invoiceDefaultDueDays in 0..365) {
            "Rok plačila mora biti med 0 in 365 dni."
        }
        // Basis points, so 10,000 is 100% and 2,200 is 22%.
        require(canonical.invoiceDefaultVatBps in 0..10_000) {
            "DDV mora biti med 0 in 100 %."
        }
        return canonical
    }
}
