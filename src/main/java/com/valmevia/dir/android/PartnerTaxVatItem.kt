/*
 * Renders one lazy-list row with the tax number and VAT ID fields side by side, each bound to the
 * shared Partner state and given !busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PartnerTaxVatItem(
    private val busy: Boolean,
    private val state: MutableState<Partner>
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Equal weights of 1 give each field half of the width left after the 8 dp gap.
            EditField("Davčna št.", state.value.taxNo, !busy, Modifier.weight(1f)) { state.value = state.value.copy(taxNo = it) }
            // Each callback copies the Partner with only its own field changed, so the other field
            // keeps its value.
            EditField("ID za DDV", state.value.vatId, !busy, Modifier.weight(1f)) { state.value = state.value.copy(vatId = it) }
        }
    }
}
