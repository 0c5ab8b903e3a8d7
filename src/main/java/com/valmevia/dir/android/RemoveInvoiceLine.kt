/*
 * Removes one invoice line, picked by index at construction, from the invoice held in Compose
 * state each time it is invoked.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

private class RemoveInvoiceLine(
    private val state: MutableState<Invoice>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        val invoice = state.value
        val lines = invoice.lines.toMutableList()
        // The index must lie within the current lines, or removeAt throws.
        lines.removeAt(index)
        // Keep at least one blank line so the editor never ends up empty.
        state.value = invoice.copy(lines = lines.ifEmpty { mutableListOf(InvoiceLine()) })
    }
}
