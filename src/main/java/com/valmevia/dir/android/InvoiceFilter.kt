/*
 * Maps each invoice list tab to its label and to a check built from Invoice properties; only
 * Overdue needs the current date passed in.
 */
package com.valmevia.dir.android

import java.time.LocalDate

enum class InvoiceFilter(val label: String) {
    All("Vsi"),
    Open("Odprti"),
    Overdue("Zapadli"),
    Partial("Delno plačani"),
    Paid("Plačani"),
    Drafts("Osnutki"),
    Storno("Storno");

    fun includes(invoice: Invoice, today: LocalDate): Boolean = when (this) {
        All -> true
        // An open balance alone is not enough; the invoice must also accept payments.
        Open -> invoice.acceptsPayments && invoice.openCents > 0
        Overdue -> invoice.isOverdue(today)
        Partial -> invoice.isPartiallyPaid
        Paid -> invoice.isPaid
        Drafts -> invoice.isDraft
        // Matches invoices that are storno and also those that have one.
        Storno -> invoice.isStorno || invoice.hasStorno
    }
}
