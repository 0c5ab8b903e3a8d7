/*
 * Click handler that passes the invoice's own id to the open callback.
 */
package com.valmevia.dir.android

// Odpre izbrani račun.
internal class InvoiceOpenClick(
    private val open: (Long) -> Unit,
    private val invoice: Invoice,
) : Function0<Unit> {
    override fun invoke() {
        open.invoke(invoice.id)
    }
}
