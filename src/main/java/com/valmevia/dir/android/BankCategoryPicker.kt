/*
 * Shows a bank transaction's category as an outlined button that opens a dropdown of categories,
 * with a note underneath. The button is disabled unless writable; the menu items come from
 * BankCategoryMenuContent, which receives the same expanded state so that choosing a category also
 * closes the menu.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

internal class BankCategoryPicker(
  private val writable: Boolean,
  private val categories: Map<String, String>,
  private val selected: BankDetail,
  private val vm: DirViewModel,
  private val detailState: MutableState<BankDetail?>
) {
  /**
   * The open flag is remembered across recompositions, so the menu starts closed and stays open
   * while the row redraws.
   */
  @Composable fun LazyItemScope.Content() { val expanded = remember { mutableStateOf(false) }
  Box { OutlinedButton(onClick = { expanded.value = true }, enabled = writable) { BankCategoryButtonLabel(categories, selected) }
    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) { with(BankCategoryMenuContent(categories, vm, selected, detailState, expanded)) { Content() } } }
  Text("Skupina in priloge so za pregled; ne knjižijo stroška ali prevzema zaloge.", style = MaterialTheme.typography.bodySmall)
}
}
