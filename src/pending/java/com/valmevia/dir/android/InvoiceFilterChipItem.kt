/*
 * Renders one chip per index of a lazy row: the filter is looked up by index and shown as selected
 * only when it is the very same instance held in the shared filter state. The chip also gets a
 * remembered click handler and a label built from the filter and the browser result.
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

// Čip posameznega filtra v vrstici filtrov seznama računov.
internal class InvoiceFilterChipItem(
    private val items: List<InvoiceFilter>,
    private val filterDelegate: MutableState<InvoiceFilter>,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val grid: LazyGridState,
    private val result: InvoiceBrowserResult,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val filter = items[index]
        // Compares by reference (===), not with equals.
        val selected = getInvoiceFilter(filterDelegate) === filter
        // Keyed on these inputs so the handler object survives recomposition and is rebuilt only
        // when one of them changes.
        val onClick = remember(filterDelegate, filter, focus, scope, grid) {
            FilterChipClick(filter, focus, filterDelegate, scope, grid)
        }
        FilterChip(selected, onClick, FilterChipLabel(filter, result))
    }
}
