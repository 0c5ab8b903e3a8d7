/*
 * Renders a partner's IBAN as one edit field whose edits store a copy of the current Partner with
 * only iban replaced.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PartnerIbanField(
    private val busy: Boolean,
    private val state: MutableState<Partner>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EditField(
            "IBAN",
            state.value.iban,
            !busy,
            onValue = { state.value = state.value.copy(iban = it) },
        )
    }
}
