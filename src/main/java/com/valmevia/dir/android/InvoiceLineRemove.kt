package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import kotlin.Unit

/**
 * Removes the line at index; an index outside the current lines throws instead of being ignored.
 */
internal class InvoiceLineRemove(private val state: MutableState<Invoice>, private val index: Int) : () -> Unit {
  override fun invoke() {
    val invoice = state.value
    val lines = invoice.lines.toMutableList()
    lines.removeAt(index)
    // An invoice always keeps at least one (empty) line.
    state.value = invoice.copy(lines = lines.ifEmpty { mutableListOf(InvoiceLine()) })
  }
}
