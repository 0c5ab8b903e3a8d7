/*
 * Holds one billing document (invoice, advance invoice, credit note or storno) as plain strings
 * and cent amounts, with net, VAT and gross totals defaulting to sums over its lines. The derived
 * flags read status, docType and the storno fields to decide cancellation, whether payments are
 * accepted, paid state and archive origin.
 */
package com.valmevia.dir.android

import java.time.LocalDate

/**
 * Totals are summed from lines only when the constructor omits them; copy(lines = ...) keeps the
 * old totals, because copy passes the current values.
 */
data class Invoice(
    val id: Long = 0,
    val number: String = "",
    val docType: String = "invoice",
    val status: String = "draft",
    val locale: String = "sl",
    val issueDate: String = LocalDate.now().toString(),
    val serviceDate: String = "",
    val serviceFrom: String = "",
    val serviceTo: String = "",
    val dueDate: String = "",
    val partnerId: Long? = null,
    val recipientName: String = "",
    val recipientEmail: String = "",
    val recipientAddress: String = "",
    val recipientPostal: String = "",
    val recipientCity: String = "",
    val recipientCountry: String = "Slovenija",
    val recipientTaxNo: String = "",
    val recipientVatId: String = "",
    val paymentMethod: String = "transfer",
    val intro: String = "",
    val note: String = "",
    val lines: List<InvoiceLine> = listOf(InvoiceLine()),
    val netCents: Long = lines.sumOf { it.netCents },
    val vatCents: Long = lines.sumOf { it.vatCents },
    val grossCents: Long = lines.sumOf { it.grossCents },
    val paidCents: Long = 0,
    val currency: String = "EUR",
    val fiscalState: String = "",
    val eor: String = "",
    val zoi: String = "",
    val premiseId: String = "",
    val deviceId: String = "",
    val paymentReference: String = "",
    val importUrl: String = "",
    val sellerSnapshot: com.valmevia.dir.android.InvoiceSettings? = null,
    val reversesInvoiceId: Long = 0,
    val stornoId: Long = 0,
    val stornoStatus: String = "",
    val payments: List<InvoicePayment> = emptyList(),
    val importedFrom: String = "",
    val stornoAllowed: Boolean? = null,
    val stornoReason: String = "",
    val paymentBankAccountId: Long = 0L,
    val paymentBankAccountUnavailable: Boolean = false,
    val stockPostingState: String = "unknown",
    val stockPostingError: String = "",
    val recurrenceFrequency: String = "none",
    val stornoNumber: String = "",
    val vatOutcome: String = "",
    val vatPreference: String = "",
    val vatMessage: String = "",
    // Set by withStornoLinks on an invoice that an issued credit note reverses.
    val reversedByCredit: Boolean = false,
) {
    val isDraft: Boolean get() = status == "draft"
    // Clamped at zero, so gross 10000 with paid 12000 gives 0, not -2000.
    val openCents: Long get() = (grossCents - paidCents).coerceAtLeast(0)
    // True for a reversing document and for an invoice that a credit note reverses.
    val isStorno: Boolean get() = docType == "storno" || reversesInvoiceId > 0L || reversedByCredit
    // After a credit note the balance waits for the server's review, and a full storno could
    // reduce the invoice twice.
    val requiresCorrectionBalanceReview: Boolean get() = reversedByCredit
    val canPrepareFullStorno: Boolean get() = !requiresCorrectionBalanceReview
    val isCreditNote: Boolean get() = docType == "credit_note"
    // Three status spellings count as cancelled, as does an issued storno.
    val isCancelled: Boolean get() = stornoStatus == "issued" || status in setOf("cancelled", "canceled", "void")
    val hasStorno: Boolean get() = stornoId > 0 || stornoStatus in setOf("draft", "issued") || isCancelled
    // Only issued invoices or advance invoices with positive gross qualify, and only when they
    // neither reverse nor are reversed.
    val acceptsPayments: Boolean get() = status == "issued" && docType in setOf("invoice", "advance_invoice") && !isStorno && !hasStorno && grossCents > 0L
    // Both paid flags require acceptsPayments, so a cancelled invoice reports neither; gross 10000
    // with paid 4000 is partially paid, with 6000 open.
    val isPaid: Boolean get() = acceptsPayments && paidCents >= grossCents
    val isPartiallyPaid: Boolean get() = acceptsPayments && paidCents > 0 && paidCents < grossCents
    // Imported history records are recognised only by these two importedFrom values.
    val isArchive: Boolean get() = importedFrom in setOf("cebelca", "manual-history")
}
