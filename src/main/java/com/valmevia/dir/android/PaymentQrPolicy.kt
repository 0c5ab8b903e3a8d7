/*
 * Builds the text of a SEPA credit-transfer QR code for an invoice's open EUR balance. It returns
 * null when payments are off, nothing is owed, or the seller's name or IBAN is unusable. Fields
 * are flattened to one line and cut to length before being joined with newlines.
 */
package com.valmevia.dir.android

object PaymentQrPolicy {
    fun create(invoice: Invoice, seller: InvoiceSettings): PaymentQr? {
        if (!invoice.acceptsPayments || invoice.openCents <= 0 || !invoice.currency.equals("EUR", true)) return null
        val beneficiary = oneLine(seller.sellerName).take(70)
        val iban = seller.sellerIban.filterNot(Char::isWhitespace).uppercase()
        if (beneficiary.isBlank() || !validIban(iban)) return null
        // A malformed BIC becomes an empty field instead of cancelling the QR.
        val bic = seller.sellerBic.filterNot(Char::isWhitespace).uppercase().takeIf { it.matches(Regex("[A-Z0-9]{8}([A-Z0-9]{3})?")) }.orEmpty()
        val reference = oneLine(invoice.paymentReference.ifBlank { invoice.number }).take(35)
        val slRef = reference.filterNot(Char::isWhitespace).uppercase().takeIf { it.startsWith("RF") && it.matches(Regex("RF[0-9A-Z]{2,33}")) }.orEmpty()
        // Purpose text is left empty whenever an RF reference was found, so only one of the two
        // fields is filled.
        val purpose = oneLine("Račun ${invoice.number}${if (reference.isBlank()) "" else ", sklic $reference"}").take(140).takeIf { slRef.isBlank() }.orEmpty()
        // Example: 12345 cents gives EUR123.45, and 5 cents gives EUR0.05.
        val amount = "EUR${invoice.openCents / 100}.${(invoice.openCents % 100).toString().padStart(2, '0')}"
        val payload = listOf("BCD", "002", "1", "SCT", bic, beneficiary, iban, amount, "", slRef, purpose, "").joinToString("\n")
        return PaymentQr(payload, beneficiary, iban, invoice.openCents, reference)
    }

    fun validIban(value: String): Boolean {
        val compact = value.filterNot(Char::isWhitespace).uppercase()
        if (!compact.matches(Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}"))) return false
        val moved = compact.drop(4) + compact.take(4)
        val digits = moved.map { if (it.isDigit()) it.toString() else (it.code - 55).toString() }.joinToString("")
        var remainder = 0
        // Reducing one digit at a time keeps the remainder under 97, so long IBANs never overflow
        // Int.
        digits.forEach { remainder = (remainder * 10 + it.digitToInt()) % 97 }
        return remainder == 1
    }

    private fun oneLine(value: String): String = value.replace(Regex("[\\r\\n\\t]+"), " ").replace(Regex("\\s{2,}"), " ").trim()
}
