/*
 * Renders the payment-days entry of the partner form and parses the typed text into an integer in
 * the shared partner state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/**
 * Sitno composable: jedno polje forme PartnerDialog. Unos koji nije broj sprema se kao 0.
 */
internal class PartnerDialogPaymentDaysField(
    private val busy: Boolean,
    private val partnerState: MutableState<Partner>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Empty text and numbers beyond the Int range also parse to null, so clearing the field
        // stores 0 and the field then shows "0" again.
        EditField("Rok plačila (dni)", partnerState.value.defaultPaymentDays.toString(), !busy, keyboardType = KeyboardType.Number, onChange = { s -> partnerState.value = partnerState.value.copy(defaultPaymentDays = s.toIntOrNull() ?: 0) })
    }
}
