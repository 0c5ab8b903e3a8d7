/*
 * Replaces the line at a fixed index in the shared invoice state, then writes back a copied
 * invoice holding the new list.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

private class InvoiceLineUpdater(
    private val state: MutableState<Invoice>,
    private val index: Int,
) : (InvoiceLine) -> Unit {
    override fun invoke(line: InvoiceLine) {
        val current = state.value
        val lines = state.value.lines.toMutableList()
        lines[index] = line
        state.value = current.copy(lines = lines)
    }
}
