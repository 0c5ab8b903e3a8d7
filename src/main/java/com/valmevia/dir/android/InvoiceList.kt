/*
 * The Računi tab: a search field, the list header (period, premise and device, filter chips, sort,
 * reports), the empty state and one card per invoice, over the invoices already loaded in the
 * state. browseInvoices does the searching, filtering and sorting; the pieces only write the
 * selections held here.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** onNew is offered by the empty state of a writable list; onReports null hides the Poročila button. */
@Composable
fun InvoiceList(
    state: DirState,
    onOpen: (Long) -> Unit,
    onNew: () -> Unit,
    modifier: Modifier = Modifier,
    onReports: (() -> Unit)? = null,
) {
    val today = remember { LocalDate.now() }
    val query = rememberSaveable { mutableStateOf("") }
    val period = rememberSaveable { mutableStateOf("current") }
    val filter = rememberSaveable { mutableStateOf(InvoiceFilter.All) }
    val sort = rememberSaveable { mutableStateOf(InvoiceSort.Newest) }
    val premise = rememberSaveable { mutableStateOf("") }
    val device = rememberSaveable { mutableStateOf("") }
    val sortMenu = remember { mutableStateOf(false) }
    val grid = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val result = browseInvoices(state.invoices, query.value, filter.value, sort.value, today, premise.value, device.value, period.value)
    val byId = remember(state.invoices) { state.invoices.associateBy { it.id } }
    // The pairs offered by the premise and device pickers: those on loaded invoices and those the
    // portal lists for issuing.
    val pairs = (state.invoices.map { ReportDevice(it.premiseId, it.deviceId) } +
        state.premiseDevices.map { ReportDevice(it.premiseId, it.deviceId) }).distinct()
    val writable = state.mode == OperatingMode.Standalone || "invoice.write" in state.session?.capabilities.orEmpty()
    LazyVerticalGrid(
        GridCells.Adaptive(340.dp),
        modifier,
        state = grid,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            OutlinedTextField(
                query.value,
                { query.value = it; resetPosition(scope, grid) },
                Modifier.fillMaxWidth(),
                label = { Text("Iskanje") },
                singleLine = true,
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            InvoiceListItemContent(state, today, period, focus, scope, grid, filter, result, onReports, premise, device, pairs, sortMenu, sort)(this)
        }
        if (result.invoices.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            InvoiceListEmptyItem(state, query, filter, premise, device, focus, scope, grid, writable, onNew)(this)
        }
        items(result.invoices) { invoice ->
            ElevatedCard({ onOpen(invoice.id) }, Modifier.fillMaxWidth()) { InvoiceCardContent(invoice, today, onOpen, byId) }
        }
    }
}

/** The period of the list: this year, all years, or one year that has invoices. */
@Composable
fun InvoicePeriodPicker(invoices: List<Invoice>, value: String, today: LocalDate, onValueChange: (String) -> Unit) {
    ReportSelect("Obdobje", value, invoicePeriodChoices(invoices, today), modifier = Modifier.fillMaxWidth(), select = onValueChange)
}

/** Scrolls the list back to its top after a selection changed what it shows. */
internal fun resetPosition(scope: CoroutineScope, grid: LazyGridState) {
    scope.launch { grid.scrollToItem(0) }
}

internal fun filterChipClick(
    filter: InvoiceFilter,
    focus: FocusManager,
    filterState: MutableState<InvoiceFilter>,
    scope: CoroutineScope,
    grid: LazyGridState,
): () -> Unit = {
    filterState.value = filter
    focus.clearFocus()
    resetPosition(scope, grid)
}

/** The filter's name and how many invoices it would list under the current search and period. */
@Composable
internal fun filterChipLabel(filter: InvoiceFilter, result: InvoiceBrowserResult) {
    Text("${filter.label} (${result.counts[filter] ?: 0})")
}

@Composable
internal fun InvoiceSortLabel(sort: InvoiceSort) {
    Text(sort.label)
}

@Composable
internal fun InvoiceSortTrailing(sort: InvoiceSort, sortState: MutableState<InvoiceSort>) {
    if (sortState.value == sort) Icon(Icons.Default.Check, null)
}

@Composable
internal fun clearFiltersLabel() {
    Text("Počisti iskanje in filtre")
}

@Composable
internal fun createInvoiceLabel() {
    Text("Nov račun")
}
