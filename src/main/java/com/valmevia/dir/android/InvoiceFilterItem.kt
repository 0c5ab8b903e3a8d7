/*
 * Renders one filter chip per grid index, marked selected when the shared filter state equals that
 * index's filter. Its click handler comes from filterChipClick and is remembered against state,
 * filter, focus manager, scope and grid, so recomposition reuses it until one of those changes;
 * the label comes from filterChipLabel with the browser result.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

internal class InvoiceFilterItem(
    private val items: List<InvoiceFilter>,
    private val filterState: MutableState<InvoiceFilter>,
    private val focus: FocusManager,
    private val coroutineScope: CoroutineScope,
    private val grid: LazyGridState,
    private val result: InvoiceBrowserResult,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val filter = items[index]
        val selected = filterState.value == filter
        val click = remember(filterState, filter, focus, coroutineScope, grid) {
            filterChipClick(filter, focus, filterState, coroutineScope, grid)
        }
        FilterChip(
            selected = selected,
            onClick = click,
            label = { filterChipLabel(filter, result) },
        )
    }
}
