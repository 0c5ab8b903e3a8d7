/*
 * Fills the bank-category dropdown with one item per category; a pick closes the menu, asks the
 * view model to set that category on the selected transaction and stores the returned detail.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BankCategoryMenuContent(
  private val categories: Map<String, String>,
  private val vm: DirViewModel,
  private val selected: BankDetail,
  private val detailState: MutableState<BankDetail?>,
  private val expandedState: MutableState<Boolean>
) {
  /**
   * The "__all" key is filtered out, so it is never offered as a choice.
   */
  @Composable fun ColumnScope.Content() { categories.filterKeys { it != "__all" }.forEach { (key, label) -> DropdownMenuItem(text = { Text(label) }, onClick = { expandedState.value = false; vm.setBankCategory(selected.transaction.id, key) { detailState.value = it } }) } }
}
