/*
 * Settles the extra charge on a parking pass: it reloads the stored pass, checks a positive amount
 * is due, then issues a cash invoice, marks it paid and closes the pass.
 */
package com.valmevia.dir.android

import kotlin.collections.listOf

internal suspend fun DirViewModel.savedParkingPayment(given: AccessPass): AccessPass {
    // Reloads by token so the checks use the stored state, not the caller's copy; a missing pass
    // throws IllegalStateException.
    val pass = checkNotNull(offline.accessPassByToken(given.token)) { "Parkirna seja ne obstaja." }
    require(pass.kind == AccessPassKind.Parking && pass.state == AccessPassState.PaymentDue) { "Doplačilo ni potrebno." }
    val now = System.currentTimeMillis()
    val amount = pass.extraDueCents(now)
    require(amount > 0) { "Doplačilo ni potrebno." }
    val settings = offline.invoiceSettings()
    val today = java.time.LocalDate.now().toString()
    val invoice = offline.saveInvoice(
        Invoice(
            issueDate = today,
            serviceDate = today,
            dueDate = today,
            recipientName = pass.holder.ifBlank { "Parkirna stranka" },
            recipientEmail = pass.email,
            note = "Doplačilo za parkirno sejo računa ${pass.invoiceNumber}.",
            paymentMethod = "cash",
            lines = listOf(InvoiceLine(description = "Doplačilo parkiranja", unitCents = amount))
        )
    )
    // The draft is issued with the current settings, then marked paid for exactly the extra
    // amount.
    val issued = offline.issueInvoice(invoice.id, settings)
    offline.markPaid(issued.id, amount)
    // Keeps a positive closedAt, otherwise uses now, and links the surcharge invoice number.
    return offline.saveAccessPass(
        pass.copy(
            state = AccessPassState.Closed,
            closedAt = pass.closedAt.takeIf { it > 0 } ?: now,
            paidExtraCents = pass.paidExtraCents + amount,
            surchargeInvoiceNumber = issued.number
        )
    )
}
