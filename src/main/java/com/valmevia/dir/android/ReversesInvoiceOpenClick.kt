/*
 * Click handler that passes the invoice's reversesInvoiceId, not its own id, to the open callback.
 */
package com.valmevia.dir.android

// Odpre račun, ki ga ta račun stornira.
internal class ReversesInvoiceOpenClick(
    private val open: (Long) -> Unit,
    private val invoice: Invoice,
) : Function0<Unit> {
    override fun invoke() {
        open.invoke(invoice.reversesInvoiceId)
    }
}
