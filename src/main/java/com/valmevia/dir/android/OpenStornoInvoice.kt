/*
 * No-argument action passing the invoice's stornoId to the open callback.
 */
package com.valmevia.dir.android

private class OpenStornoInvoice(
    private val open: (Long?) -> Unit,
    private val invoice: Invoice,
) : () -> Unit {
    override fun invoke() = open(invoice.stornoId)
}
