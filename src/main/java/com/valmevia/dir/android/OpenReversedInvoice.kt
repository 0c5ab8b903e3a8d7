/*
 * No-argument action passing the invoice's reversesInvoiceId to the open callback.
 */
package com.valmevia.dir.android

private class OpenReversedInvoice(
    private val open: (Long?) -> Unit,
    private val invoice: Invoice,
) : () -> Unit {
    override fun invoke() = open(invoice.reversesInvoiceId)
}
