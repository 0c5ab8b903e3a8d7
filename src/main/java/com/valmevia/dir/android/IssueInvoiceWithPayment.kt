/*
 * Issues a saved invoice. When a payment is given and the issued invoice accepts payments, it also
 * records a payment for the invoice's whole open amount.
 */
package com.valmevia.dir.android

internal suspend fun DirViewModel.issueInvoiceWithPayment(
    saved: Invoice,
    sellerSettings: InvoiceSettings,
    payment: IssuePayment?,
): Invoice {
    val issued = offline.issueInvoice(saved.id, sellerSettings)
    return if (payment == null || !issued.acceptsPayments) issued else offline.addPayment(
        issued.id,
        issued.openCents,
        payment.paidOn,
        payment.method,
        "",
    )
}
