/*
 * Builds one dropdown item for each InvoiceSort entry, in declaration order. Choosing an item
 * stores that sort in the shared state, closes the menu through sortMenuOpen, then calls
 * resetPosition on the grid. Each click lambda is remembered per sort, so recomposition reuses it
 * until its keys change.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class InvoiceSortMenu(
    private val sortState: MutableState<InvoiceSort>,
    private val coroutineScope: CoroutineScope,
    private val grid: LazyGridState,
    private val sortMenuOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        InvoiceSort.entries.forEach { sort ->
            val sortClick = remember(sortState, sort, coroutineScope, grid) {
                {
                    sortState.value = sort
                    sortMenuOpen.value = false
                    resetPosition(coroutineScope, grid)
                }
            }
            // The trailing slot gets the shared sort state so it can compare the current choice
            // with this entry.
            DropdownMenuItem(
                text = { InvoiceSortLabel(sort) },
                onClick = sortClick,
                trailingIcon = { InvoiceSortTrailing(sort, sortState) },
            )
        }
    }
}
