/*
 * Binds edit to one store, selection, text state and error state as a (String) -> Unit, so a text
 * field can take it directly.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

internal class EditFieldRef(
  private val store: InvoiceScanStore,
  private val selected: MutableState<String>,
  private val dataText: MutableState<String>,
  private val error: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(newText: String) {
    edit(store, selected, dataText, error, newText)
  }
}
