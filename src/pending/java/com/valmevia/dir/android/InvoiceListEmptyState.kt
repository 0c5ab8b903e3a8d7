/*
 * Draws the centered body of the invoice grid when it has no rows to show. The title tells an
 * empty store apart from a search with no matches. A reset button appears whenever a query or
 * filter is active. Otherwise a create button appears, but only when the screen is writable and no
 * invoices exist at all.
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

// Prazno stanje seznama računov: gumb za ponastavitev iskanja in filtrov,
// ali gumb za nov račun, kadar računov še ni.
class InvoiceListEmptyState(
    private val state: DirState,
    private val query: MutableState<String>,
    private val filter: MutableState<InvoiceFilter>,
    private val premise: MutableState<String>,
    private val device: MutableState<String>,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val grid: LazyGridState,
    private val writable: Boolean,
    private val create: () -> Unit,
) : @Composable LazyGridItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        Column(
            Modifier.fillMaxWidth().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both conditions are required, so when invoices exist but none match, creating is not
            // offered.
            val creatable = writable && state.invoices.isEmpty()
            // A null content description leaves the icon decorative, so accessibility services
            // skip it.
            Icon(Icons.Filled.ReceiptLong, null, Modifier.size(48.dp))
            Spacer(Modifier.height(12.dp))
            // An empty invoice list means nothing exists yet. Otherwise invoices exist but the
            // active query or filters hide all of them.
            Text(if (state.invoices.isEmpty()) "Ni računov" else "Ni zadetkov", style = MaterialTheme.typography.titleLarge)
            // The query uses isNotBlank while premise and device use isNotEmpty, so a query of
            // only spaces counts as inactive. This branch comes before create, so an empty store
            // with a leftover filter still shows reset.
            if (getInvoiceQuery(query).isNotBlank() || getInvoiceFilter(filter) !== InvoiceFilter.All || getInvoicePremise(premise).isNotEmpty() || getInvoiceDevice(device).isNotEmpty()) {
                // Počisti iskanje in vse filtre.
                TextButton(
                    {
                        // Each value checked by the condition above is reset here, so after the
                        // click the condition is false and the button disappears.
                        query.value = ""
                        filter.value = InvoiceFilter.All
                        premise.value = ""
                        device.value = ""
                        // Drops keyboard focus before moving the grid back to its start.
                        focus.clearFocus()
                        resetInvoiceListPosition(scope, grid)
                    },
                    content = AppUiComposables.resetFiltersButtonContent,
                )
            } else if (creatable) {
                TextButton(create, content = AppUiComposables.createInvoiceButtonContent)
            }
        }
    }
}
