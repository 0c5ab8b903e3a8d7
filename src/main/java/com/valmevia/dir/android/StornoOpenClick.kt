/*
 * Click handler that passes the invoice's stornoId, not its own id, to the open callback.
 */
package com.valmevia.dir.android

// Odpre storno račun, povezan z računom.
internal class StornoOpenClick(
    private val open: (Long) -> Unit,
    private val invoice: Invoice,
) : Function0<Unit> {
    override fun invoke() {
        open.invoke(invoice.stornoId)
    }
}
