/*
 * Renders one lazy-list row with an IBAN edit field, bound to the shared Partner state and given
 * !busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PartnerIbanItem(
    private val busy: Boolean,
    private val state: MutableState<Partner>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Each edit stores a copy of the Partner with only iban changed.
        EditField("IBAN", state.value.iban, !busy) { state.value = state.value.copy(iban = it) }
    }
}
