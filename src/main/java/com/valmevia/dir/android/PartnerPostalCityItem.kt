/*
 * Renders one lazy-list row with the postal code and city fields side by side, each bound to the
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

class PartnerPostalCityItem(
    private val busy: Boolean,
    private val state: MutableState<Partner>
) {
    /**
     * Reading state.value here means any replacement of the Partner recomposes this row.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Weights 0.7 and 1.3 split the width left after the 8 dp gap: postal gets 0.7/2.0 =
            // 35%, city 65%.
            EditField("Pošta", state.value.postal, !busy, Modifier.weight(0.7f)) { state.value = state.value.copy(postal = it) }
            EditField("Kraj", state.value.city, !busy, Modifier.weight(1.3f)) { state.value = state.value.copy(city = it) }
        }
    }
}
