/*
 * Renders a partner's tax number and VAT ID as two equal-width edit fields in one lazy list item,
 * each passed the negation of busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PartnerTaxFields(
    private val busy: Boolean,
    private val state: MutableState<Partner>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Equal weights of 1 give each field half of the row width left after the 8 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EditField(
                "Davčna št.",
                state.value.taxNo,
                !busy,
                Modifier.weight(1f),
                onValue = { state.value = state.value.copy(taxNo = it) },
            )
            // Each edit replaces the whole Partner with a copy that changes only vatId, so other
            // pending edits stay intact.
            EditField(
                "ID za DDV",
                state.value.vatId,
                !busy,
                Modifier.weight(1f),
                onValue = { state.value = state.value.copy(vatId = it) },
            )
        }
    }
}
