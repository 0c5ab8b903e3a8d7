/*
 * Binds the partner address entry to the shared partner state, showing its address and writing
 * each edit back.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Sitno composable: jedno polje forme PartnerDialog.
 */
internal class PartnerDialogAddressField(
    private val busy: Boolean,
    private val partnerState: MutableState<Partner>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading partnerState.value during composition makes this item recompose whenever any
        // field replaces the partner.
        EditField("Naslov", partnerState.value.address, !busy, onChange = { s -> partnerState.value = partnerState.value.copy(address = s) })
    }
}
