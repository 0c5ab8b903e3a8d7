/*
 * Renders a list header that edits two states owned by the caller: two chips toggle reviewOnly,
 * and an outlined button opens a dropdown that writes the chosen category key. The chips, the
 * button label and the menu check marks all read and write the same MutableState objects given to
 * the constructor, so whatever owns them recomposes with the new filter. Only the menu's open flag
 * is kept locally.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * List header of the bank screen: review-only filter chips, the category menu and a hint line.
 */
internal class BankScreenFilterItem(
    private val reviewOnly: MutableState<Boolean>,
    private val categories: Map<String, String>,
    private val category: MutableState<String>,
) {
    /**
     * Must run inside composition. It emits three siblings into the caller's layout: the chip row,
     * the category button with its menu, and a hint line.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both chips derive their selection from one boolean, so exactly one is ever selected.
            // The first chip is selected when reviewOnly is false.
            FilterChip(
                selected = !this@BankScreenFilterItem.reviewOnly.value,
                onClick = { this@BankScreenFilterItem.reviewOnly.value = false },
                label = { Text(text = "Vse") },
            )
            FilterChip(
                selected = this@BankScreenFilterItem.reviewOnly.value,
                onClick = { this@BankScreenFilterItem.reviewOnly.value = true },
                label = { Text(text = "Nepovezano") },
            )
        }
        // Remembered per item, so the open flag survives recomposition but resets if the item
        // leaves composition.
        var menuExpanded by remember { mutableStateOf(false) }
        Box(modifier = Modifier) {
            OutlinedButton(onClick = { menuExpanded = true }) {
                // Finds the label for the current key with a linear scan over the map. If the key
                // is not in categories, the placeholder text is shown instead.
                var match = this@BankScreenFilterItem.categories.entries.find { it.key == this@BankScreenFilterItem.category.value }
                // weight(1f) in the button's row lets the label take the remaining width, so long
                // labels are ellipsized and the trailing icon stays visible.
                Text(
                    text = match?.value ?: "Kategorija",
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(Icons.Default.FilterList, contentDescription = null)
            }
            // Dismissing only closes the menu and leaves category unchanged.
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // Items appear in the map's iteration order. Picking one stores its key, not its
                // label, and then closes the menu.
                for (entry in this@BankScreenFilterItem.categories.entries) {
                    DropdownMenuItem(
                        text = { Text(text = entry.value) },
                        onClick = {
                            this@BankScreenFilterItem.category.value = entry.key
                            menuExpanded = false
                        },
                        leadingIcon = {
                            if (entry.key == this@BankScreenFilterItem.category.value) {
                                // Only the entry whose key equals the current category gets a
                                // check, so at most one item is marked.
                                Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                            }
                        },
                    )
                }
            }
        }
        Text(
            text = "Zadnjih do 500 transakcij · odprite za povezane račune in priloge",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
