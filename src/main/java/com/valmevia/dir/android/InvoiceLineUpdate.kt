/*
 * Replaces the line at a fixed index by writing a copied invoice into the state; an out-of-range
 * index throws.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class InvoiceLineUpdate(private val state: MutableState<Invoice>, private val index: Int) : (InvoiceLine) -> Unit {
  override fun invoke(line: InvoiceLine) {
    val invoice = state.value
    val lines = invoice.lines.toMutableList()
    lines[index] = line
    state.value = invoice.copy(lines = lines)
  }
}
