/*
 * Shows the placeholder for an invoice grid with nothing to list: an icon, a title and at most one
 * action button. The title separates an invoice store that holds nothing from a store whose
 * invoices are all hidden by the search text, filter, premise or device. The button either clears
 * all four of those states or, when nothing is active and the list may be written, calls the
 * supplied create callback.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class InvoiceListEmptyItem(
    private val state: DirState,
    private val queryState: MutableState<String>,
    private val filterState: MutableState<InvoiceFilter>,
    private val premiseState: MutableState<String>,
    private val deviceState: MutableState<String>,
    private val focus: FocusManager,
    private val coroutineScope: CoroutineScope,
    private val grid: LazyGridState,
    private val writable: Boolean,
    private val create: () -> Unit,
) {

    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Default.ReceiptLong,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            Spacer(Modifier.height(12.dp))
            // The title checks only state.invoices, not the visible rows: with two stored invoices
            // hidden by a filter, the second text shows.
            Text(
                if (state.invoices.isEmpty()) "Ni računov" else "Ni zadetkov",
                style = MaterialTheme.typography.titleLarge,
            )
            // Any active search or filter offers a reset; otherwise a writable, empty list offers creation.
            val clear = queryState.value.isNotBlank() || filterState.value != InvoiceFilter.All || premiseState.value.isNotEmpty() || deviceState.value.isNotEmpty()
            // The query counts only when it has non-whitespace text, while premise and device
            // count when they have any characters. A query of two spaces with filter All and empty
            // premise and device gives false.
            if (clear) {
                // All four states are reset before focus is cleared and resetPosition is called,
                // so the repositioned grid reflects the unfiltered list.
                TextButton(
                    onClick = {
                        queryState.value = ""
                        filterState.value = InvoiceFilter.All
                        premiseState.value = ""
                        deviceState.value = ""
                        focus.clearFocus()
                        resetPosition(coroutineScope, grid)
                    },
                ) { clearFiltersLabel() }
            } else if (writable && state.invoices.isEmpty()) {
                // Offered only when nothing is active, writing is allowed and no invoices exist at
                // all; if invoices exist, no button appears.
                TextButton(onClick = create) { createInvoiceLabel() }
            }
        }
    }
}
